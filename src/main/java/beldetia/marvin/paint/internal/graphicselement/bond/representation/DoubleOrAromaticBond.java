package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * A double-or-aromatic query bond: a solid line and a dashed line beside it, placed like a double bond's second line.
 */
public class DoubleOrAromaticBond extends AbstractBondRepresentation {

    public DoubleOrAromaticBond(MolBond bond, BondConfigurer configuration, ShapeCalculator calculator) {
        super(bond, configuration, calculator);
    }

    @Override
    protected Shape createBondShape() {
        Point2D[] ends = getEndPoints();
        BondConfigurer config = getConfiguration();
        float w = config.getLineWidth(getBond());
        double spacing = config.getLineSpacing();
        DoubleBondAlignment.Value align = DoubleBondAlignment.getAlignment(getBond(), config, false);
        Area area = new Area();
        Point2D[] second;
        // When centred, the two lines sit half a spacing either side of the bond axis, and neither
        // line is shortened.
        if (align == DoubleBondAlignment.Value.ALIGN_CENTER) {
            area.add(new Area(LineShapes.solid(LineShapes.offset(ends, spacing / 2, 0, 0), w)));
            second = LineShapes.offset(ends, -spacing / 2, 0, 0);
        } else {
            // Otherwise the main line keeps the bond's own shape on the axis. A null calculator
            // falls back to a plain line.
            ShapeCalculator main = getMainShapeCalculator() != null ? getMainShapeCalculator() : ShapeCalculator.PLAIN;
            area.add(new Area(main.createShape(ends[0], ends[1], getBond(), config)));
            // The dashed line goes a full spacing to one side: positive for ALIGN_LEFT, negative
            // otherwise. It is shortened at each end without a visible label.
            double side = align == DoubleBondAlignment.Value.ALIGN_LEFT ? 1 : -1;
            second = LineShapes.offset(ends, side * spacing,
                    LineShapes.innerCut(ends, spacing, config.isLabel1Visible(getBond())),
                    LineShapes.innerCut(ends, spacing, config.isLabel2Visible(getBond())));
        }
        // Dashes and gaps are each 2.5 line widths long.
        area.add(new Area(LineShapes.dashed(second, w, 2.5)));
        return area;
    }
}
