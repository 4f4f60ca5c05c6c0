package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.PaintSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Fills the screen with the painter's background colour.
 */
public class BackgroundLayer implements Layer {

    private Dimension screen;

    /** Sets the size of the screen to fill; @return this layer */
    public BackgroundLayer onScreen(Dimension screen) {
        this.screen = screen;
        return this;
    }

    @Override
    public void paintToGraphics(Graphics2D g, PaintSettings settings) {
        // A screen set on the layer wins over the painter's; with neither, nothing is painted.
        Dimension d = screen != null ? screen : settings.getScreen();
        if (d == null) {
            return;
        }
        // The previous colour is restored for whatever draws next with the same Graphics.
        Color old = g.getColor();
        g.setColor(settings.getColors().getBackground());
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(old);
    }
}
