package beldetia.marvin.io.formats.fasta.fastaimport;

import beldetia.formats.MolInputStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the FASTA import: the definition line and the sequence text of a record.
 */
public final class FastaUtil {

    /** The sequence types of FASTA files. */
    public enum Format {
        DNA, RNA, PEPTIDE, UNSPECIFIED
    }

    /** The fields of a definition line. */
    public static class FastaHeaderInfo {
        /**
         * The header as molecule properties: "FASTA_HEADER" (the whole line after '>'),
         * "FASTA_ID" (its first word) and "FASTA_DESCRIPTION" (the rest), where present.
         */
        public final Map<String, String> properties = new LinkedHashMap<String, String>();
    }

    private FastaUtil() {
    }

    /**
     * Parses the definition line (">id description") of a record; a line without '>' (or null)
     * gives no properties.
     */
    public static FastaHeaderInfo readDefLine(String line) {
        FastaHeaderInfo info = new FastaHeaderInfo();
        if (line == null) {
            return info;
        }
        String s = line.trim();
        // A line starting with ';' is also taken as a definition line.
        if (!s.startsWith(">") && !s.startsWith(";")) {
            return info;
        }
        s = s.substring(1).trim();
        if (s.isEmpty()) {
            return info;
        }
        info.properties.put("FASTA_HEADER", s);
        // Only a space splits the ID from the description, not a tab. ">sp|P1 Human kinase" gives
        // the ID "sp|P1" and the description "Human kinase".
        int sp = s.indexOf(' ');
        info.properties.put("FASTA_ID", sp < 0 ? s : s.substring(0, sp));
        if (sp >= 0 && !s.substring(sp + 1).trim().isEmpty()) {
            info.properties.put("FASTA_DESCRIPTION", s.substring(sp + 1).trim());
        }
        return info;
    }

    /**
     * Reads the rest of the record: the sequence lines joined, without white space, comment
     * lines (';'), the terminating '*' and gap characters ('-'), in upper case.
     */
    public static String preprocess(MolInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Input that is empty or already at its end gives "".
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            String t = l.trim();
            // Comment lines are skipped anywhere in the record, not only after the header.
            if (t.startsWith(";")) {
                continue;
            }
            // The next record's '>' line has been read by then and is not part of the returned
            // text.
            if (t.startsWith(">")) {
                break;
            }
            for (int i = 0; i < t.length(); ++i) {
                char c = t.charAt(i);
                // Digits and other letters are kept; "acg-t *" gives "ACGT".
                if (!Character.isWhitespace(c) && c != '*' && c != '-') {
                    sb.append(Character.toUpperCase(c));
                }
            }
        }
        return sb.toString();
    }
}
