package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * A triple bond: three parallel lines, one bond spacing apart.
 */
public class TripleBond extends AbstractBondRepresentation {

    public TripleBond(MolBond bond, BondConfigurer configuration) {
        super(bond, configuration, null);
    }

    @Override
    protected Shape createBondShape() {
        Point2D[] ends = getEndPoints();
        float w = getConfiguration().getLineWidth(getBond());
        double spacing = getConfiguration().getLineSpacing();
        // The middle line stays on the bond axis and the outer two sit a full spacing either side,
        // so the drawing spans two spacings plus one line width.
        Area area = new Area(LineShapes.solid(ends, w));
        area.add(new Area(LineShapes.solid(LineShapes.offset(ends, spacing, 0, 0), w)));
        area.add(new Area(LineShapes.solid(LineShapes.offset(ends, -spacing, 0, 0), w)));
        return area;
    }
}
