package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

import java.awt.Point;

import javax.swing.text.StyledDocument;

/**
 * What an inline label editor works on: the atom, its label as an editable styled document, the
 * sketch panel and canvas it sits on, the formatting toolbar and the coordinate conversion that
 * places it over the atom.
 */
public class LabelEditorContext {

    private final MolAtom atom;
    private final SketchPanel panel;
    private final LabelEditorToolBar toolbar;
    private final GraphicalPointCalculator gpCalc;
    private final StyledDocument document;

    public LabelEditorContext(MolAtom atom, SketchPanel panel, LabelEditorToolBar toolbar,
                              GraphicalPointCalculator gpCalc) {
        this.atom = atom;
        this.panel = panel;
        this.toolbar = toolbar;
        this.gpCalc = gpCalc;
        // The initial label's tokens are exchanged before the styled document is built. The
        // document is created once here and shared by every caller of getDocument.
        this.document = new SimpleTeXDocument(
                ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), initialLabel(atom)));
    }

    /** @return the atom's formatted label, else its alias, else its symbol */
    static String initialLabel(MolAtom atom) {
        // Precedence: the stored formatted label, then a non-empty alias, then the element symbol.
        // An empty alias counts as none.
        Object formatted = atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
        if (formatted != null) {
            // Any stored value is taken through toString.
            return formatted.toString();
        }
        String alias = atom.getAliasstr();
        return alias != null && !alias.isEmpty() ? alias : atom.getSymbol();
    }

    public MolAtom getAtom() {
        return atom;
    }

    public StyledDocument getDocument() {
        return document;
    }

    public SketchPanel getPanel() {
        return panel;
    }

    public SketchCanvas getCanvas() {
        // Read from the panel on every call.
        return panel.getCanvas();
    }

    public LabelEditorToolBar getToolbar() {
        return toolbar;
    }

    /** @return the pixel of the atom on the canvas */
    public Point getAtomLocation() {
        // Computed on every call from the atom's current coordinates, so it follows a moved atom.
        return gpCalc.calcGP(atom.getX(), atom.getY(), atom.getZ());
    }
}
