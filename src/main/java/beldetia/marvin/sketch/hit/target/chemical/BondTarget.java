/*
 * Hit target for one bond, treated as a straight segment between its two atoms' screen positions.
 * A point hits when it lies closer than hitRadius to that segment. The segment is rebuilt on every
 * test, so it follows the current atom locations and transformations.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MolBond;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class BondTarget extends AbstractChemicalTarget {

    private final MolBond bond;


    BondTarget(MolBond bond, MolPainterTransformations transforms) {
        super(transforms);
        this.bond = bond;
    }

    @Override
    public boolean contains(Point2D point, double hitRadius) {
        // ptSegDist measures to the nearest point of the finite segment, so a point beyond either
        // end is measured to that end atom. A distance exactly equal to hitRadius misses.
        return createLineFrom(bond).ptSegDist(point) < hitRadius;
    }

    private Line2D createLineFrom(MolBond bond) {
        Point2D point1 = transformToGraphical(bond.getAtom1().getLocation());
        Point2D point2 = transformToGraphical(bond.getAtom2().getLocation());
        return new Line2D.Double(point1, point2);
    }

    @Override
    public PointedObject getAsPointedObject() {
        return new BondPO(bond);
    }
}
