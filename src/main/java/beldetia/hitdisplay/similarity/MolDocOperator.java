package beldetia.hitdisplay.similarity;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds the decorations of a similarity display to a molecule's document: a box with a label
 * around the molecule, the (dis)similarity score as text, colours of the query's atom and bond
 * sets, and places a query next to its target.
 */
public class MolDocOperator {

    private static final double MARGIN = 0.8;
    private static final double TEXT_HEIGHT = 0.6;

    private final Molecule mol;
    private final MDocument doc;
    private final List<MTextBox> ownTexts = new ArrayList<>();

    public MolDocOperator(Molecule mol) {
        this.mol = mol;
        // A molecule without a document gets a new one; every object this operator adds goes into
        // doc.
        this.doc = mol.getDocument() != null ? mol.getDocument() : new MDocument(mol);
    }

    /** The bounds of the molecule: minX, minY, maxX, maxY. */
    private double[] bounds() {
        // Starting from the extremes lets the first atom set all four values.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.min(b[1], a.getY());
            b[2] = Math.max(b[2], a.getX());
            b[3] = Math.max(b[3], a.getY());
        }
        // With no atoms the extremes would be left in place, so the box and texts are put around
        // the origin instead.
        if (mol.getAtomCount() == 0) {
            b = new double[] {0, 0, 0, 0};
        }
        return b;
    }

    private MTextBox text(String s, double x1, double y1, double x2, double y2) {
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(x1, y1), new MPoint(x2, y2));
        box.getTextDocument().setPlainText(s);
        doc.addObject(box);
        // These boxes are kept so that resizeSmallQueryFonts leaves this operator's texts at their
        // own size.
        ownTexts.add(box);
        return box;
    }

    /** Draws a box around the molecule with the label above it. */
    public void drawLabelAndBox(String label) {
        double[] b = bounds();
        // Corners are top-left and bottom-right, with each side MARGIN away from the outermost
        // atoms.
        doc.addObject(new MRectangle(new MPoint(b[0] - MARGIN, b[3] + MARGIN), new MPoint(b[2] + MARGIN, b[1] - MARGIN)));
        // The label takes a band TEXT_HEIGHT high that sits on the box's upper edge.
        text(label, b[0] - MARGIN, b[3] + MARGIN + TEXT_HEIGHT, b[2] + MARGIN, b[3] + MARGIN);
    }

    /**
     * Writes the score under the molecule, e.g. "SIMILARITY: 0.83". With the query shown and
     * labelled, the text goes below the box.
     */
    public void attachValueAsText(boolean queryDisplay, boolean labelsAndBoxes, float value, String type) {
        double[] b = bounds();
        // With boxes drawn, the score drops one more MARGIN below the box. For example, minY 2.0
        // gives y 1.2 without boxes and 0.4 with them.
        double y = b[1] - MARGIN - (labelsAndBoxes ? MARGIN : 0);
        // Locale.US keeps the decimal point whatever the default locale is. Two decimals turn
        // 0.834 into "0.83".
        text(type + ": " + String.format(Locale.US, "%.2f", value), b[0], y, b[2] + MARGIN, y - TEXT_HEIGHT);
    }

    /** Scales the fonts of the texts that are not this operator's (the query's) by the ratio. */
    public void resizeSmallQueryFonts(double ratio) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MTextBox && !ownTexts.contains(o)) {
                MTextBox t = (MTextBox) o;
                t.setFontScale(t.getFontScale() * ratio);
            }
        }
    }

    /** Colours the query atom and bond sets (3 non-hit, 4 hit) of the document. */
    public void setColors(int hitRGB, int nonHitRGB) {
        doc.setAtomSetRGB(SimilaritySearchDisplay2.QUERY_HIT_ATOM, hitRGB);
        doc.setAtomSetColorMode(SimilaritySearchDisplay2.QUERY_HIT_ATOM, 1);
        doc.setAtomSetRGB(SimilaritySearchDisplay2.QUERY_NON_HIT_ATOM, nonHitRGB);
        doc.setAtomSetColorMode(SimilaritySearchDisplay2.QUERY_NON_HIT_ATOM, 1);
        doc.setBondSetRGB(SimilaritySearchDisplay2.QUERY_HIT_BOND, hitRGB);
        doc.setBondSetColorMode(SimilaritySearchDisplay2.QUERY_HIT_BOND, 1);
        doc.setBondSetRGB(SimilaritySearchDisplay2.QUERY_NON_HIT_BOND, nonHitRGB);
        doc.setBondSetColorMode(SimilaritySearchDisplay2.QUERY_NON_HIT_BOND, 1);
    }

    /** Moves the query (with its document objects) to the right of the target. */
    public static void alignMolecule(MolDocOperator query, MolDocOperator target) {
        double[] qb = query.bounds();
        double[] tb = target.bounds();
        // The query's left edge is placed 3 * MARGIN (2.4) right of the target's right edge. For
        // example, target maxX 5 and query minX 1 give dx 6.4. dy lines up the vertical centres.
        double dx = tb[2] + 3 * MARGIN - qb[0];
        double dy = (tb[1] + tb[3]) / 2 - (qb[1] + qb[3]) / 2;
        CTransform3D t = new CTransform3D();
        t.setTranslation(dx, dy, 0);
        query.mol.transform(t);
        // The loop starts at 1, so the first document object is not transformed here; the molecule
        // itself is moved by the call above.
        for (int i = 1; i < query.doc.getObjectCount(); i++) {
            query.doc.getObject(i).transform(t, 0, null);
        }
    }
}
