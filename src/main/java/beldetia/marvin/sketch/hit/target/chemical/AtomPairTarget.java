package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.AtomPairPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MolAtom;

import java.awt.geom.Point2D;

/**
 * Hit target of an atom pair (a possible electron flow end): the weighted point between the two
 * atoms, by default their midpoint.
 */
public class AtomPairTarget extends AbstractChemicalTarget {

    /**
     * Both atoms must stay non-null, because contains reads their locations on every test.
     */
    private final MolAtom atom1;
    private final MolAtom atom2;
    private final double[] weights;

    AtomPairTarget(MolAtom atom1, MolAtom atom2, MolPainterTransformations transforms,
            double[] weights) {
        super(transforms);
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.weights = weights;
    }

    @Override
    public boolean contains(Point2D point, double hitRadius) {
        Point2D p1 = transformToGraphical(atom1.getLocation());
        Point2D p2 = transformToGraphical(atom2.getLocation());
        double w1 = 0.5;
        double w2 = 0.5;
        // Weights are used only when there are at least two and their sum is not zero; otherwise
        // the midpoint is used.
        if (weights != null && weights.length >= 2 && weights[0] + weights[1] != 0) {
            // The two weights are normalised to sum to 1, so weights {1, 3} give 0.25 and 0.75,
            // which puts the point three quarters of the way toward atom2.
            w1 = weights[0] / (weights[0] + weights[1]);
            w2 = weights[1] / (weights[0] + weights[1]);
        }
        Point2D c = new Point2D.Double(w1 * p1.getX() + w2 * p2.getX(),
                                       w1 * p1.getY() + w2 * p2.getY());
        // The test is strict, so a point exactly at hitRadius misses.
        return c.distance(point) < hitRadius;
    }

    @Override
    public PointedObject getAsPointedObject() {
        return new AtomPairPO(new MolAtom[] {atom1, atom2}, weights);
    }
}
