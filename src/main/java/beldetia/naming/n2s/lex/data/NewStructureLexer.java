package beldetia.naming.n2s.lex.data;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.ParseRulesResults;
import uk.ac.cam.ch.wwmm.opsin.ParseTokens;
import uk.ac.cam.ch.wwmm.opsin.ParsingException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The vocabulary of structure words of systematic names (parent hydrides, substituent prefixes,
 * multipliers, suffixes ...). The vocabulary and its word grammar are those of OPSIN's parse
 * rules, which the systematic converter uses too: a word is split into OPSIN's tokens, each of
 * which becomes a token of the lexed name.
 */
public class NewStructureLexer {

    private NewStructureLexer() {
    }

    /**
     * Reads the longest run of letters at the start of the text that the vocabulary splits into
     * structure words, and adds their tokens.
     * @return the number of characters read, 0 if the text does not start with a known word
     */
    public static int addStructures(Reader r, ArrayList<Token> res) {
        StringBuilder word = new StringBuilder();
        try {
            // Reading stops at the first non-letter or at the end; the character that stops it is
            // taken from the reader but not counted in the result.
            for (int c = r.read(); c >= 0 && Character.isLetter(c); c = r.read()) {
                word.append((char) c);
            }
        } catch (IOException ex) {
            // A failed read counts as no word read.
            return 0;
        }
        // Longest prefix first: for a run of 9 letters, prefixes of 9, 8, ... letters are tried
        // until one splits fully. That costs one parse per length tried.
        for (int len = word.length(); len > 0; len--) {
            List<String> parts = split(word.substring(0, len));
            if (parts != null) {
                for (String p : parts) {
                    res.add(new Token(p));
                }
                return len;
            }
        }
        return 0;
    }

    /** The structure words a word consists of, or null if the vocabulary does not cover it. */
    private static List<String> split(String word) {
        try {
            // Lower-cased with the root locale, so the default locale's case rules cannot change
            // the letters parsed.
            ParseRulesResults r = NameToStructure.getOpsinParser().getParses(word.toLowerCase(Locale.ROOT));
            // No parse, or text the parser could not interpret, means the vocabulary does not
            // cover the word.
            if (r.getParseTokensList().isEmpty() || !r.getUninterpretableName().isEmpty()) {
                return null;
            }
            // Only the first parse is used.
            ParseTokens pt = r.getParseTokensList().get(0);
            List<String> res = new ArrayList<>();
            int pos = 0;
            for (String t : pt.getTokens()) {
                // Tokens are cut from the word as written, by length, so they keep its original
                // case; empty tokens take no characters.
                if (!t.isEmpty()) {
                    res.add(word.substring(pos, pos + t.length()));
                    pos += t.length();
                }
            }
            // The tokens must cover the whole word; a shorter total rejects it.
            return pos == word.length() ? res : null;
        } catch (ParsingException | IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * The annotation of a word that the vocabulary knows as one structure word, null otherwise.
     */
    public static String getValue(String name) {
        try {
            ParseRulesResults r = NameToStructure.getOpsinParser().getParses(name.toLowerCase(Locale.ROOT));
            if (r.getParseTokensList().isEmpty() || !r.getUninterpretableName().isEmpty()) {
                return null;
            }
            ParseTokens pt = r.getParseTokensList().get(0);
            StringBuilder sb = new StringBuilder();
            // The annotation characters of the first parse, joined in order.
            for (Character a : pt.getAnnotations()) {
                sb.append(a);
            }
            return sb.toString();
        } catch (ParsingException ex) {
            return null;
        }
    }

    /**
     * Whether a short word (like "Urea" or "Boc") is made of structure words only, in which case
     * its capital letter carries no meaning and may be lowered.
     */
    public static boolean isShortToken(String name) {
        // The same check as addStructures, but the whole word must split, not just a prefix.
        return split(name) != null;
    }
}
