/*
 * Picks the fill strategy per target: EMF graphics get two flat colors in place of gradients, any
 * other graphics get the gradient-capable strategy.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Graphics;

import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Factory class for the paint strategies.
 */
public class PaintStrategySelector {

	public static PaintStrategy getStrategyFor(Graphics g) {
		if (g instanceof EMFGraphics2D) {
			return new GradientUnsupportedPaintStrategy();
		}
		return new GradientSupportedPaintStrategy();
	}
}
