package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * Text box showing calculated properties (name, mass, formula ...) of a molecule. Its text is
 * written by the analysis box updater from the terms; the user does not edit it.
 */
public class MAnalysisBox extends MTextBox {
    private static final long serialVersionUID = 1L;

    private final Molecule molecule;
    private List<MAnalysisBoxTerm> terms;

    /**
     * Creates an empty auto sized box; the updater fills and positions it.
     * @param molecule the molecule the terms are calculated for
     * @param terms the terms, in display order
     */
    public MAnalysisBox(Molecule molecule, List<MAnalysisBoxTerm> terms) {
        // Empty text at the origin with zero size. Auto size lets the box fit the text the updater
        // writes.
        super("", new DPoint3(), 0, 0);
        this.molecule = molecule;
        // Copied, so later changes to the caller's list do not change the box.
        this.terms = new ArrayList<MAnalysisBoxTerm>(terms);
        setHorizontalAlignment(ALIGN_START);
        setVerticalAlignment(ALIGN_START);
        setAutoSize(true);
        setEditable(false);
    }

    @Override
    public MAnalysisBox clone() {
        MAnalysisBox b = (MAnalysisBox) super.clone();
        // Gives the clone its own list instead of sharing this box's terms.
        b.terms = new ArrayList<MAnalysisBoxTerm>(terms);
        return b;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Returns the terms; the list is the one the box holds.
     */
    public List<MAnalysisBoxTerm> getTerms() {
        return terms;
    }

    public void setTerms(List<MAnalysisBoxTerm> t) {
        // Copied, so the box does not share the caller's list.
        terms = new ArrayList<MAnalysisBoxTerm>(t);
    }

    /**
     * Reads terms from their settings form, see {@link MAnalysisBoxTerm#toString()}.
     */
    public static List<MAnalysisBoxTerm> getTermsFromString(String s) {
        return MAnalysisBoxTerm.parseTerms(s);
    }

    /**
     * Replaces the text with unformatted text.
     */
    public void setText(String s) {
        getTextDocument().setPlainText(s);
        // Puts the cursor at the end, matching getCursorPos.
        setCursorPos(s.length(), false);
    }

    /**
     * The box is not edited, its cursor stays at the end of the text, where new lines go.
     */
    @Override
    public int getCursorPos() {
        // The stored cursor is ignored; this always returns the text length.
        return getTextDocument().length();
    }
}
