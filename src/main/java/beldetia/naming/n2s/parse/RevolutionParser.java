package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

/**
 * Parser of lexed systematic names. The grammar of systematic nomenclature is handed on to
 * OPSIN: the name is put together again from its tokens and OPSIN builds the structure.
 */
public class RevolutionParser {

    /**
     * Parses the tokens of a name.
     * @param dataMining whether the name comes from text mining (OCR errors were corrected by
     *        the lexer)
     * @return the structure
     * @throws NameImportException if the tokens do not make a name
     */
    public Molecule parse(List<Token> tokens, boolean dataMining) {
        // Locant lists contribute their toString text, not the text they were read from.
        String name = toText(tokens);
        OpsinResult r = NameToStructure.getInstance().parseChemicalName(name);
        // A warning status is accepted. Only a failure, or a result without SMILES, raises the
        // error with OPSIN's message.
        if (r.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE || r.getSmiles() == null) {
            throw new NameImportException("Cannot parse '" + name + "': " + r.getMessage());
        }
        try {
            // The SMILES is read again into this library's molecule. SMILES that cannot be read
            // becomes a Failure.
            return MolImporter.importMol(r.getSmiles(), "smiles");
        } catch (MolFormatException ex) {
            throw new NameImportException.Failure(ex);
        }
    }

    /** The text of tokens: each token's text, locant lists written out. */
    static String toText(List<Token> tokens) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            sb.append(t instanceof LocantList ? t.toString() : t.getName());
        }
        return sb.toString();
    }

    /** Whether a token ends a name or name part ("ion", "acid" ...). */
    public static boolean isEnding(Token t) {
        return t instanceof EndingToken;
    }

    /** Whether a token cannot be the parent structure of what precedes it. */
    public static boolean cannotBeParent(Token t) {
        // Anything that is not a Str, such as a locant list, separator or bracket, is refused.
        return !(t instanceof Str);
    }

    /**
     * Gives the hetero atoms of a Hantzsch-Widman ring their positions: the given locants in
     * order, or else the customary ones of a name written without locants (IUPAC P-22.2.2.1.3:
     * the most senior hetero atom, first in the name, at 1): "dioxane" and other two-hetero-atom
     * six-membered rings 1,4, otherwise every second position (1,3 "oxazole", 1,3,5 "trioxane"),
     * or consecutive positions when those do not fit.
     */
    public static void setLocants(ArrayList<HeteroAtomStr> heteros, LocantList locants, int ringSize) {
        int n = heteros.size();
        for (int i = 0; i < n; i++) {
            int pos;
            // Given locants are used by position, so the list must hold at least one locant per
            // hetero atom.
            if (locants != null) {
                pos = locants.getLocant(i).getValue();
            } else if (n == 2 && ringSize == 6) {
                pos = 1 + 3 * i;
            } else if (2 * n - 1 <= ringSize - 1 || n == 1) {
                pos = 1 + 2 * i;
            } else {
                pos = 1 + i;
            }
            heteros.get(i).setLocantInParent(new SimpleLocant(pos));
        }
    }
}
