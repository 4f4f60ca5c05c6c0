/*
 * Base for bond drawings: a subclass builds the shape, the paint comes from the subclass's
 * AbstractBondPaint or a default single-bond paint, and a strategy chosen from the Graphics type
 * fills the shape. The bond's end points are read from the configuration once, in the constructor,
 * and getEndPoints returns that stored array.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.AbstractBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies.PaintStrategySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class AbstractBondRepresentation implements BondRepresentation {

	protected final float BASIC_MITERLIMIT = 10f;
	private final MolBond bond;
	private final BondConfigurer configuration;
	private final Point2D[] endPoints;	
	private final ShapeCalculator mainShapeCalculator;

	public AbstractBondRepresentation(MolBond bond, BondConfigurer configuration, ShapeCalculator mainShapeCalculator) {
		this.bond = bond;
		this.configuration = configuration;
		// The getters used here read the bond and configuration fields, so those two must be
		// assigned before this line.
		this.endPoints = getConfiguration().getEndingPoints(getBond());
		this.mainShapeCalculator = mainShapeCalculator;
	}

	/**
	 * Creates the representation specific shape.
	 */
	protected abstract Shape createBondShape();
	
	/* BondRepresentation implementation */

	public final void paint(Graphics2D g){
		Shape shape = createBondShape();
		// The same shape goes to the paint, which may size a gradient from it, and to the strategy
		// that fills it.
		Paint bondPaint = createBondPaint(shape); 
		PaintStrategySelector.getStrategyFor(g).execute(g, shape, getEndPoints(), bondPaint);
	}
	
	public final Rectangle2D getBounds() {
		// Builds a fresh shape on every call rather than reusing the one from paint.
		return createBondShape().getBounds2D();
	}
	
	protected final Paint createBondPaint(Shape bondShape) {
		AbstractBondPaint paint = createPaintInstance();
		if (paint != null) {					
			return paint.getPaint(bond, bondShape,  configuration);
		}
		return AbstractBondPaint.createDefaultPaint().getPaint(bond, bondShape, configuration);
	}

	protected ShapeCalculator getMainShapeCalculator() {
		return mainShapeCalculator;
	}
	
	/**
	 * Paint instance for the bond paint. By default it returns a null object. In this case, an instance of the default paint class is created.
	 */
	protected AbstractBondPaint createPaintInstance() {
		return null;
	}
	
	protected Point2D[] getEndPoints() {			
		return endPoints;
	}
	
	protected MolBond getBond() {	
		return bond;
	}
	
	protected BondConfigurer getConfiguration() {
		return configuration;
	}
	
	protected double getLength() {
		return getEndPoints()[0].distance(getEndPoints()[1]);
	}

	/**
	 * Maps a shape drawn from the origin along the positive x axis onto the bond: rotation by the
	 * bond angle, then translation to the first end point; for end points (0,0) and (0,10) the
	 * angle is pi/2 and (10,0) lands on (0,10).
	 */
	protected Shape positionShape(Shape shape) {
		Point2D[] endPoints = getEndPoints();
		double angle = Math.atan2(endPoints[1].getY() - endPoints[0].getY(), endPoints[1].getX() - endPoints[0].getX());
		AffineTransform at = new AffineTransform();
		at.translate(endPoints[0].getX(), endPoints[0].getY());
		at.rotate(angle);
		return at.createTransformedShape(shape);
	}	

}
