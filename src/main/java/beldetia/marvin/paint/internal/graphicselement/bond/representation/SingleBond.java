package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A bond drawn as one line in the shape its calculator gives (plain, wedge, hashed, wavy, bold).
 */
public class SingleBond extends AbstractBondRepresentation {

    public SingleBond(MolBond bond, BondConfigurer configuration, ShapeCalculator calculator) {
        super(bond, configuration, calculator);
    }

    @Override
    protected Shape createBondShape() {
        Point2D[] ends = getEndPoints();
        // A null calculator is allowed and gives a plain line of the bond's own width.
        ShapeCalculator calc = getMainShapeCalculator() != null ? getMainShapeCalculator() : ShapeCalculator.PLAIN;
        return calc.createShape(ends[0], ends[1], getBond(), getConfiguration());
    }
}
