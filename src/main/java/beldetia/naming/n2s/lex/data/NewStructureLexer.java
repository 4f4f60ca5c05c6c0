package beldetia.naming.n2s.lex.data;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.ParseRulesResults;
import uk.ac.cam.ch.wwmm.opsin.ParsingException;

import java.util.Locale;

/**
 * The vocabulary of structure words of systematic names (parent hydrides, substituent prefixes,
 * suffixes ...). The vocabulary and its word grammar are those of OPSIN's parse rules, which
 * the systematic converter uses too.
 */
public class NewStructureLexer {

    private NewStructureLexer() {
    }

    /**
     * Whether a short word (like "Urea" or "Boc") is made of structure words only, in which case
     * its capital letter carries no meaning and may be lowered.
     */
    public static boolean isShortToken(String name) {
        String w = name.toLowerCase(Locale.ROOT);
        try {
            ParseRulesResults r = NameToStructure.getOpsinParser().getParses(w);
            return !r.getParseTokensList().isEmpty() && r.getUninterpretableName().isEmpty();
        } catch (ParsingException ex) {
            return false;
        }
    }
}
