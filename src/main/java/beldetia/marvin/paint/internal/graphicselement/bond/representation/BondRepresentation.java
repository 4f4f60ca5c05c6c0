package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Interface of the graphical representations of a bond.
 */
public interface BondRepresentation {

	/**
	 * Draws this representation onto g using its own shape and paint.
	 */
	void paint(Graphics2D g);
	
	/**
	 * The bounds of the representation.
	 */
	Rectangle2D getBounds();

}
