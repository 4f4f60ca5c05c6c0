/*
 * Draws a coordinate bond as a hashed line, an arrow or a plain round-capped line, always painted
 * with SingleBondPaint. The hashed form wins when either atom has atomic number 137 and the
 * multicenter style is HASHED; otherwise the coordinate bond style picks arrow or line. The arrow
 * is built along the x axis from the origin, then moved onto the bond.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.AbstractBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.SingleBondPaint;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class CoordinateBond extends AbstractBondRepresentation {

	/** Multiplier of the graphical bond length below which the arrow head is shrunk. */
	private static final double COORDINATE_BOND_LENGTH_MULTIPLIER = 1.3;

	public CoordinateBond(MolBond bond, BondConfigurer configuration) {
		super(bond, configuration, null);
	}

	@Override
	protected AbstractBondPaint createPaintInstance() {
		return new SingleBondPaint();
	}

	private boolean connectedToMulticenter() {
		return getBond().getAtom1().getAtno() == 137 || getBond().getAtom2().getAtno() == 137;
	}


	/* AbstractBondRepresentation implementation */

	public Shape createBondShape() {
		Point2D[] points = getConfiguration().getEndingPoints(getBond());
		float lineWidth = getConfiguration().getLineWidth(getBond());
		Shape finalShape;
		if (connectedToMulticenter() && getConfiguration().getCoordinateBondOnMulticenterStyle().equals(CoordinateBondOnMulticenterStyle.HASHED)) {
			finalShape = createDashedShape(points);
		} else if (getConfiguration().getCoordinateBondStyle().equals(CoordinateBondStyle.ARROW)) {
			finalShape = createArrowShape(points, lineWidth);
		} else {
			finalShape = createLineShape(points, lineWidth);
		}
		return finalShape;
	}

	private Shape createLineShape(Point2D[] points, float lineWidth) {
		Stroke stroke = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		return stroke.createStrokedShape(new Line2D.Double(points[0], points[1]));
	}

	private Shape createDashedShape(Point2D[] points) {
		// Butt caps keep each dash exactly the hash width long, with the hash spacing between
		// dashes and the bold line width as thickness.
		float[] dash = new float[]{(float) getConfiguration().getHashWidth(getBond()), (float) getConfiguration().getHashSpacing()};
		Stroke dashedStroke = new BasicStroke(
				(float) getConfiguration().getBoldLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
				1.0f, dash, 0.0f);
		return dashedStroke.createStrokedShape(new Line2D.Double(points[0], points[1]));
	}

	private Shape createArrowShape(Point2D[] points, float lineWidth) {
		double limit = getConfiguration().getGraphicalBondLength() * COORDINATE_BOND_LENGTH_MULTIPLIER;
		double bondLength = points[0].distance(points[1]);
		double arrowHeadWidth = getConfiguration().getBoldLineWidth() * 2d;

        // Bonds shorter than 1.3 graphical bond lengths get a narrower head: with graphical length
        // 10 the limit is 13, a bond of 11.7 scales the head by 0.9 and one of 6.5 by the 0.666
        // floor.
        if (bondLength < limit)  {
			arrowHeadWidth = arrowHeadWidth * Math.max(Math.max((bondLength / limit), 1 + Math.log(bondLength / limit)), 0.666);
		}

		Area a = new Area();
		// The head is 1.5 times its width long but never more than half the bond: head width 4
		// gives 6, cut to 4 on a bond of length 8.
		double arrowHeadLength = Math.min(arrowHeadWidth * 1.5d, bondLength / 2d);		
		Stroke tail = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		// The tail runs from the origin to the head's base; its round cap reaches half a line
		// width past each end.
		a.add(new Area(tail.createStrokedShape(new Line2D.Double(0, 0, bondLength - arrowHeadLength, 0))));
		Path2D triangle = new Path2D.Double();
		triangle.moveTo(bondLength - arrowHeadLength, -arrowHeadWidth/2d);
		triangle.lineTo(bondLength - arrowHeadLength,  arrowHeadWidth/2d);
		// The apex sits at the bond length on the x axis, so after positioning it points at the
		// second end point.
		triangle.lineTo(bondLength, 0d);
		triangle.closePath();
		a.add(new Area(triangle));
		return positionShape(a);
	}
}
