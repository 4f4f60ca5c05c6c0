package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.PaintSettings;

import java.awt.Graphics2D;

/**
 * One layer of the editor canvas, painted under or over the structure.
 */
public interface Layer {

    /** Paints the layer with the painter's settings. */
    void paintToGraphics(Graphics2D g, PaintSettings settings);
}
