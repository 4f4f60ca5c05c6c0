/*
 * Recognizes the XYZ coordinate format, where each record is an atom-count line, a title line, and
 * then one atom line per atom. tryToRecognize keeps the record layout across calls in atomCount
 * and firstLineInRecord, and it passes over a '#' first line. The decision comes on the record's
 * third line: an atom line there confirms xyz, anything else removes it. isXYZCountLine and
 * isXYZAtomLine do the per-line checks, built on the whitespace scanners below.
 */
package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class XYZRecognizer extends Recognizer {

    /**
     * Atom count from the last count line read; zero until one is parsed.
     */
    private int atomCount;
    /**
     * Absolute line number of the current record's first line; shifted by a leading '#' line and
     * by each completed record.
     */
    private int firstLineInRecord = 1;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String str, int lineNumber) {
        List<String> formatNamesToRemove = new ArrayList<>();
        if (isLastLine() && lineNumber < 2) {
            formatNamesToRemove.add("xyz");
        }
        if (lineNumber == 1 && str.startsWith("#")) {
            //start with a comment line, or superfluous first line
            //next line should be an atom count line, or maybe another comment line
            firstLineInRecord++;
            return super.tryToRecognize(str, lineNumber);
        } else {
            //line number relative to the first line of the current record
            lineNumber -= firstLineInRecord - 1;
            //step to the next record when the previous one is complete
            if (lineNumber == atomCount + 3) {  //line is at the start of another molecule
                firstLineInRecord += atomCount + 2;
                lineNumber -= atomCount + 2;
            }
        }

        if (lineNumber == 1) {
            // A count line sets atomCount and an atom line is tolerated, but anything else
            // excludes xyz at once.
            if (isXYZCountLine(str)) {
                atomCount = Integer.parseInt(str.trim());
            } else if (isXYZAtomLine(str)) {
                //nothing. probably a first long label line
            } else {
                formatNamesToRemove.add("xyz");
                needsMore = false;
            }
        } else if (lineNumber >= 3) {
            //decide on the third line of the record
            needsMore = false;
            if (isXYZAtomLine(str)) {
                // return correct
                return new Pair<>(true, Arrays.asList("xyz"));
            }
            //return wrong
            formatNamesToRemove.add("xyz");
        }

        return new Pair<>(false, formatNamesToRemove);
    }

    /**
     * Accepts only a trimmed string that Integer.parseInt fully parses to a positive value, so
     * '0', '-3' and '12 C' are rejected.
     */
    public static boolean isXYZCountLine(String line) {
        try {
            int n = Integer.parseInt(line.trim());
            return n > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * The first token must start with an element symbol: one letter upper-cased, plus any
     * following lowercase letters, that MolAtom.numOf maps to a nonzero number. Anything else in
     * the token up to whitespace is skipped, so 'C1' is looked up as 'C'. Three numeric tokens
     * must follow.
     */
    public static boolean isXYZAtomLine(String line) {
        int i, j;

        if ((i = findNonWS(line, 0)) < 0) {
            return false; //blank string
        }
        for (j = i + 1; j < line.length(); j++) {
            char c = line.charAt(j);
            if (c < 'a' || c > 'z') {
                break;
            }
        }
        if (i < line.length()) {
            String s = line.substring(i, i + 1).toUpperCase() + line.substring(i + 1, j);
            int atno = MolAtom.numOf(s);
            if (atno == 0) {
                return false;
            }
        } else {
            return false;
        }

        j = findWS(line, j);
        if (findReals(line, j, 3) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads count whitespace-separated tokens from i, each of which must parse with
     * Double.valueOf. Returns the index just past the last one, or -1 if a token is missing or not
     * numeric; extra tokens after them are ignored.
     */
    protected static int findReals(String s, int i, int count) {
        int j = i;

        for (int k = 0; k < count; k++) {
            if ((i = findNonWS(s, j)) < 0) {
                return -1;
            }
            j = findWS(s, i);
            String r = s.substring(i, j);

            try {
                Double.valueOf(r);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return j;
    }

    /**
     * Returns the first index at or after i holding a space, tab, CR or LF, or s.length() if there
     * is none.
     */
    protected static int findWS(String s, int i) {
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);

            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                return j;
            }
        }
        return s.length();
    }

    /**
     * Unlike findWS, CR and LF count as non-whitespace here; returns -1 when only spaces and tabs
     * remain.
     */
    protected static int findNonWS(String s, int i) {
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);

            if (c != ' ' && c != '\t') {
                return j;
            }
        }
        return -1;
    }

}
