package beldetia.struc.graphics.util;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Font;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers that write text into an {@link MTextDocument}.
 */
public final class MTextDocumentUtil {
    /**
     * Name parts set in italics by the IUPAC conventions: stereodescriptors, locants on
     * heteroatoms and the structural prefixes.
     */
    private static final Set<String> ITALIC_TOKENS = new HashSet<String>(Arrays.asList("R", "S", "E", "Z", "r", "s",
            "N", "O", "P", "H", "cis", "trans", "tert", "sec", "o", "m", "p", "endo", "exo", "syn", "anti", "rel",
            "rac", "meso", "erythro", "threo"));

    private MTextDocumentUtil() {
    }

    /**
     * Inserts a chemical name given in plain ASCII into the document, setting the
     * stereodescriptors, heteroatom locants and prefixes such as "tert" in italics. A token is
     * italic when it is one of these words and stands between separators (digits, brackets,
     * commas, hyphens, spaces), for example "R" and "S" in "(2R,3S)-butane-2,3-diol" or "N" in
     * "N,N-dimethylformamide".
     * @param name the name
     * @param doc the document
     * @param pos the insert position, clamped into the document
     * @return the position after the name
     */
    public static int addAsciiNameTerm(String name, MTextDocument doc, int pos) {
        // Out-of-range positions are clamped: -3 becomes 0, and a position past the end becomes
        // doc.length().
        int p = Math.max(0, Math.min(pos, doc.length()));
        MFont f = doc.getDefaultFont();
        // A single italic attribute set, built from the default font, is used for every italic
        // token.
        MTextAttributes italic = new MTextAttributes(0, 0, null, new MFont(f.getFamily(), Font.ITALIC,
                f.getSizeDouble()), 1.0, 0.0, 0.0);
        int i = 0;
        while (i < name.length()) {
            int j = i;
            while (j < name.length() && Character.isLetter(name.charAt(j))) {
                j++;
            }
            // A run of non-letters (digits, brackets, commas, hyphens, spaces) is inserted in
            // plain style as one piece.
            if (j == i) {
                j = i + 1;
                while (j < name.length() && !Character.isLetter(name.charAt(j))) {
                    j++;
                }
                doc.insert(p, name.substring(i, j), null);
            } else {
                String token = name.substring(i, j);
                // Any non-letter before the token counts as a separator.
                boolean sepBefore = i == 0 || !Character.isLetter(name.charAt(i - 1));
                // After the token, only the characters listed here count as separators.
                boolean sepAfter = j == name.length() || "-,)]' ".indexOf(name.charAt(j)) >= 0;
                // The match is case-sensitive and covers the whole letter run. "tert" in
                // "tert-butyl" becomes italic, but "Tert" and "Rh" do not.
                doc.insert(p, token, sepBefore && sepAfter && ITALIC_TOKENS.contains(token) ? italic : null);
            }
            // The document position and the name index advance together by the length of the
            // piece.
            p += j - i;
            i = j;
        }
        return p;
    }
}
