package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * A single-or-aromatic query bond: a solid line and a dotted line centred beside each other.
 */
public class SingleOrAromaticBond extends AbstractBondRepresentation {

    public SingleOrAromaticBond(MolBond bond, BondConfigurer configuration, ShapeCalculator calculator) {
        super(bond, configuration, calculator);
    }

    @Override
    protected Shape createBondShape() {
        Point2D[] ends = getEndPoints();
        float w = getConfiguration().getLineWidth(getBond());
        double spacing = getConfiguration().getLineSpacing();
        Area area = new Area(LineShapes.solid(LineShapes.offset(ends, spacing / 2, 0, 0), w));
        // The dotted line uses dashes and gaps of one line width (factor 1.0), shorter than the
        // 2.5 of the single-or-double dashes, so the two query types look different.
        area.add(new Area(LineShapes.dashed(LineShapes.offset(ends, -spacing / 2, 0, 0), w, 1.0)));
        return area;
    }
}
