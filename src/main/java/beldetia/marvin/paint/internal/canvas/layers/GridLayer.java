package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.PaintSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Draws a grid of lines one standard bond length (1.54 Angstrom) apart, through the origin of the
 * molecule coordinates, in a faint colour.
 */
public class GridLayer implements Layer {

    private static final double GRID_UNIT = 1.54;

    private Point2D origo = new Point2D.Double();
    private double relativeScale = 1.0;
    private Dimension screen;

    /** Sets the graphical position of the molecule origin; @return this layer */
    public GridLayer withOrigo(Point2D origo) {
        this.origo = origo;
        return this;
    }

    /** Sets the factor of the painter scale the grid is drawn at; @return this layer */
    public GridLayer withRelativeScale(double relativeScale) {
        this.relativeScale = relativeScale;
        return this;
    }

    /** Sets the size of the screen; @return this layer */
    public GridLayer onScreen(Dimension screen) {
        this.screen = screen;
        return this;
    }

    @Override
    public void paintToGraphics(Graphics2D g, PaintSettings settings) {
        Dimension d = screen != null ? screen : settings.getScreen();
        double step = GRID_UNIT * settings.getScale() * relativeScale;
        // Lines closer than 4 pixels are not drawn. The check also keeps a zero or negative step,
        // which would never advance, out of the loops.
        if (d == null || step < 4) {
            return;
        }
        // Drawing on a copy leaves the caller's colour and stroke unchanged; the copy is disposed
        // at the end.
        Graphics2D gg = (Graphics2D) g.create();
        boolean light = ColorCollection.isLight(settings.getColors().getBackground());
        // Translucent black on light backgrounds and translucent white on dark ones, so the grid
        // stays faint on both.
        gg.setColor(light ? new Color(0, 0, 0, 28) : new Color(255, 255, 255, 40));
        gg.setStroke(new BasicStroke(1f));
        // First line at or right of 0 that is aligned with the origin. Origin 100 and step 30 give
        // 100 - 3·30 = 10; origin -20 gives -20 + 30 = 10.
        double x0 = origo.getX() - Math.floor(origo.getX() / step) * step;
        for (double x = x0; x <= d.width; x += step) {
            gg.draw(new Line2D.Double(x, 0, x, d.height));
        }
        double y0 = origo.getY() - Math.floor(origo.getY() / step) * step;
        for (double y = y0; y <= d.height; y += step) {
            gg.draw(new Line2D.Double(0, y, d.width, y));
        }
        gg.dispose();
    }
}
