/*
 * Draws a bond as one round-capped stroke between its end points, dashed when the resolved style
 * is DASHED and solid otherwise; AUTO is first resolved from the bond's properties.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class AnyBond extends AbstractBondRepresentation {
	
	public AnyBond(MolBond bond, BondConfigurer configuration) {
		// No shape calculator is passed, since the shape comes from stroking a single line.
		super(bond, configuration, null);
	}

	@Override
	public Shape createBondShape() {		
		AnyBondStyle style = getConfiguration().getAnyBondStyle();
		if (style == AnyBondStyle.AUTO) {
			style = calculateStyle();
		}
		if (style == AnyBondStyle.DASHED) {
			return getDashedShape();
		}
		return getSolidShape();
	}

	/**
	 * Determines the line style from the properties of the bond.
	 */
	private AnyBondStyle calculateStyle() {
		return AnyBondStyle.getStyleFromPropertiesOf(getBond());
	}
	
	private Shape getSolidShape() {
		return getShapeAsLineFrom(new BasicStroke(getConfiguration().getLineWidth(getBond()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	}

	private Shape getDashedShape() {
		return getShapeAsLineFrom(new BasicStroke(getConfiguration().getLineWidth(getBond()), BasicStroke.CAP_ROUND, 
				BasicStroke.JOIN_ROUND, 
				BASIC_MITERLIMIT, 
				getDashPattern(getConfiguration().getLineWidth(getBond())), 
				0.0f));
	}
	
	private Shape getShapeAsLineFrom(BasicStroke basicStroke) {
		Point2D[] endPoints = getConfiguration().getEndingPoints(getBond());
		return basicStroke.createStrokedShape(new Line2D.Double(endPoints[0], endPoints[1]));
	}

	/**
	 * Calculates the pattern of the dashed line	
	 */
	private float[] getDashPattern(double lineWidth) {
		// Dash length is half the line width and the gap three widths: width 2 gives 1 on, 6 off;
		// the round caps add half a width at each dash end, so visible dots are about 3 long with
		// gaps near 4.
		return new float[]{(float) (lineWidth / 2d), (float) (lineWidth * 3.0d)};
	}
}
