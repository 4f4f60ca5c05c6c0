package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * A double bond of unspecified cis/trans configuration: two crossed lines.
 */
public class DoubleCisOrTransOrUnspecBond extends AbstractBondRepresentation {

    public DoubleCisOrTransOrUnspecBond(MolBond bond, BondConfigurer configuration) {
        super(bond, configuration, null);
    }

    @Override
    protected Shape createBondShape() {
        Point2D[] ends = getEndPoints();
        float w = getConfiguration().getLineWidth(getBond());
        double s = getConfiguration().getLineSpacing() / 2;
        // Each line runs from one side at the first end to the other side at the second, so the
        // two cross at the bond's midpoint. With spacing 8, each end pair sits 4 either side of
        // the axis.
        Point2D[] up = LineShapes.offset(ends, s, 0, 0);
        Point2D[] down = LineShapes.offset(ends, -s, 0, 0);
        Area area = new Area(LineShapes.solid(new Point2D[]{up[0], down[1]}, w));
        area.add(new Area(LineShapes.solid(new Point2D[]{down[0], up[1]}, w)));
        return area;
    }
}
