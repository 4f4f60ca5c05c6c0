/*
 * Paints guide lines as one-pixel strokes spanning the whole screen area, each placed at its
 * location mapped through the current transformations, and adds two small round handles near both
 * ends of any focused guide. The screen size, guides and transformations are set through chained
 * setters before painting. The screen falls back to the paint settings only when none was set. All
 * drawing goes to a copy of the Graphics, so stroke and colour changes do not reach later layers.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.swing.canvas.guides.GuideLine;
import beldetia.marvin.sketch.swing.canvas.guides.Orientation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.LinkedList;
import java.util.List;

public class GuideLayer implements Layer {

	private static final Color COLOR = new Color(0, 100, 120, 120);
	private static final Color COLOR_CTRL = new Color(100, 100, 100, 120);

	private List<GuideLine> guideLines = new LinkedList<>();
	private Dimension screen;
	private MolPainterTransformations transformations;

	@Override
	public void paintToGraphics(final Graphics2D g, final PaintSettings settings) {
		// The settings' screen is read only while no screen is set, so a size given through
		// onScreen or taken on an earlier paint is kept even if the settings later report another
		// one.
		if (screen == null) {
			screen = settings.getScreen();
		}

		// The copy takes the stroke and colour changes and is disposed once the loop ends.
		Graphics2D guideGraphics = (Graphics2D) g.create();
		BasicStroke stroke = new BasicStroke(1f);
		guideGraphics.setStroke(stroke);

		for (GuideLine guideLine : guideLines) {
			// Reset on every guide because drawControlPoint leaves the handle outline colour set.
			guideGraphics.setColor(COLOR);
			double transformedLocation = guideLine.getTransformedLocation(transformations);

			if (guideLine.getOrientation() == Orientation.VERTICAL) {
				guideGraphics.draw(new Line2D.Double(transformedLocation, 0, transformedLocation, screen.getHeight()));
				if (guideLine.isFocused()) {
					// Handles are 10 by 10, so subtracting 5 centres them on the line; the bottom
					// one ends 10 px above the lower edge and the top one starts 10 px below it,
					// e.g. height 400 and location 100 give handles at (95,380) and (95,10).
					double x = transformedLocation - 5;
					double y = screen.getHeight() -20;
					drawControlPoint(guideGraphics, x, y);
					y = 10;
					drawControlPoint(guideGraphics, x, y);
				}
			} else if (guideLine.getOrientation() == Orientation.HORIZONTAL) {
				guideGraphics.draw(new Line2D.Double(0, transformedLocation, screen.getWidth(), transformedLocation));
				if (guideLine.isFocused()) {
					// Same placement turned sideways: a handle 10 px in from the right edge and
					// one 10 px in from the left, both centred on the line.
					double x = screen.getWidth() - 20;
					double y = transformedLocation - 5;
					drawControlPoint(guideGraphics, x, y);
					x = 10;
					drawControlPoint(guideGraphics, x, y);
				}
			}
		}
		guideGraphics.dispose();
	}
	
	/**
	 * Filling white before outlining hides the guide line under the handle.
	 */
	private void drawControlPoint(Graphics2D guideGraphics, double x, double y) {
		Ellipse2D.Double ctrl = new Ellipse2D.Double(x, y, 10, 10);
		guideGraphics.setColor(Color.WHITE);
		guideGraphics.fill(ctrl);
		guideGraphics.setColor(COLOR_CTRL);
		guideGraphics.draw(ctrl);
	}

	/**
	 * The {@link Dimension} of the used {@link Canvas}
	 * @param screen
	 * @return The {@link GuideLayer} instance.
	 */
	public GuideLayer onScreen(final Dimension screen) {
		this.screen = screen;
		return this;
	}

	/**
	 * The {@link GuideLine}s to be drawn.
	 * @param guideLines
	 * @return The {@link GuideLayer} instance.
	 */
	public GuideLayer withGuides(final List<GuideLine> guideLines) {
		this.guideLines = guideLines;
		return this;
	}

	/**
	 * The {@link MolPainterTransformations} to use
	 * @param transformations
	 * @return The {@link GuideLayer} instance.
	 */
	public GuideLayer withTransformations(MolPainterTransformations transformations) {
		this.transformations = transformations;
		return this;
	}
}
