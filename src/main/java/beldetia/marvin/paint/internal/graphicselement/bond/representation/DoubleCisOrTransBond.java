package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * A double bond queried as "cis or trans" (either configuration, but a defined one): two centred
 * lines, the second one dashed.
 */
public class DoubleCisOrTransBond extends AbstractBondRepresentation {

    public DoubleCisOrTransBond(MolBond bond, BondConfigurer configuration) {
        super(bond, configuration, null);
    }

    @Override
    protected Shape createBondShape() {
        Point2D[] ends = getEndPoints();
        float w = getConfiguration().getLineWidth(getBond());
        // Half a spacing each way keeps the pair centred on the axis. No alignment rule or ring
        // side is used.
        double s = getConfiguration().getLineSpacing() / 2;
        Area area = new Area(LineShapes.solid(LineShapes.offset(ends, s, 0, 0), w));
        // The dashed line goes on the negative side, the solid one on the positive side.
        area.add(new Area(LineShapes.dashed(LineShapes.offset(ends, -s, 0, 0), w, 1.5)));
        return area;
    }
}
