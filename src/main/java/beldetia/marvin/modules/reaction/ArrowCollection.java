package beldetia.marvin.modules.reaction;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.List;

/**
 * The arrows of a structure's document that can serve as a reaction arrow: reaction arrows
 * ({@link MRArrow}) first, then straight two-point polylines with an arrow head.
 */
public class ArrowCollection {
    private final List<MPolyline> arrows = new ArrayList<MPolyline>();

    public ArrowCollection(MoleculeGraph mol) {
        MDocument doc = mol.getDocument();
        // A structure outside a document has no arrows, and getFirstArrow returns null.
        if (doc == null) {
            return;
        }
        // Plain arrows are collected apart, so every MRArrow comes before them whatever the
        // document order.
        List<MPolyline> plain = new ArrayList<MPolyline>();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // MRArrow is an MPolyline, so it must be tested first or the next branch would take
            // it.
            if (o instanceof MRArrow) {
                arrows.add((MRArrow) o);
            } else if (o instanceof MPolyline && couldBeReactionArrow((MPolyline) o)) {
                plain.add((MPolyline) o);
            }
        }
        arrows.addAll(plain);
    }

    /**
     * Whether the polyline can be a reaction arrow: a reaction arrow, or a straight line of two
     * points with an arrow head.
     */
    public static boolean couldBeReactionArrow(MPolyline p) {
        if (p == null) {
            return false;
        }
        if (p instanceof MRArrow) {
            return true;
        }
        // Lines with more than two points, or without an arrow head, are left out.
        return p.getPointCount() == 2 && p.isArrow();
    }

    /** The first arrow, or null. */
    public MPolyline getFirstArrow() {
        return arrows.isEmpty() ? null : arrows.get(0);
    }
}
