package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Map;

/**
 * Raster renderer implementation. Each data point is snapped to a raster cell and the cell is filled.
 * The cell size is divided by the resize multiplier until a cell fits into the maximal pixel size.
 * Two levels of resolution are painted:
 * <ul>
 * <li>the cells of the current size, with an alpha that decreases as the cell grows
 * <li>the cells one multiplier smaller, with the complementary alpha
 * </ul>
 * The properties parameter of applyProperties can contain:
 * <ul>
 * <li>value of <code>foreground</code> or <code>selectionColor</code> parameter contain the Color of
 * the cells. If absent the current color of the graphics is used.
 * <li>value of <code>rasterSize</code> parameter contain the Double size of one cell.
 * <li>value of <code>rasterResize</code> parameter contain the Integer divisor of the cell size.
 * <li>value of <code>rasterPicles</code> parameter contain the Integer maximal pixel size of a cell.
 * </ul>
 */

public class RasterRenderer implements DataSetRenderer {
    /** Raster size property name. */
    public static final String PROPERTY_RASTER_SIZE = "rasterSize";
    /** Raster resize property name. */
    public static final String PROPERTY_RASTER_RESIZE_MULTIPLIER = "rasterResize";
    /** Maximal raster cell pixel size property name. */
    public static final String PROPERTY_RASTER_MAX_PIXELS = "rasterPicles";

    private transient double rasterSize = 1;
    private transient int rasterMultiplier = 2;
    private transient int maxRasterPixels = 80;
    private transient Color dotColor;

    /**
     * Cell sizes are first converted to pixels, then halved (or divided by rasterMultiplier)
     * together with the data-space cell size until both fit. With rasterSize 1, a ratio of 300 px
     * per unit and multiplier 2, the cell shrinks 300→150→75 px and currentRasterSize becomes
     * 0.25.
     */
    @Override
    public void render(final Graphics graphics, final DataSet<?> dataSet, final Transformer transformer) {
        final Graphics2D g2d = (Graphics2D) graphics.create();
        double currentRasterSize = rasterSize;
        int width = (int) (rasterSize * transformer.getHorizontalRatio());
        int height = (int) (rasterSize * transformer.getVerticalRatio());
        // This loop never ends if rasterMultiplier is 1, since width and height stay unchanged,
        // and a rasterMultiplier of 0 throws on integer division.
        while (width > maxRasterPixels || height > maxRasterPixels) {
            width /= rasterMultiplier;
            height /= rasterMultiplier;
            currentRasterSize /= rasterMultiplier;
        }
        // A cell that truncates to zero pixels in either direction is not painted at all, so
        // nothing is drawn.
        if (width != 0 && height != 0) {
            if (dotColor != null) {
                g2d.setColor(dotColor);
            }
            final Color c = g2d.getColor();
            // Larger cells fade out: a 75 px cell with maxRasterPixels 80 gives alpha (int)(255 *
            // (1 - 75/80)) = 15, and the finer level then gets 240.
            int alpha = (int) (255 * (1 - (double) Math.max(width, height) / maxRasterPixels));
            g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
            for (final DataSetEntry<?> entry : dataSet) {
                // Java's % keeps the sign of the dividend, so for negative locations the
                // truncation rounds toward zero. Subtracting one cell moves the value down to the
                // lower cell edge.
                double x = entry.getLocation() - entry.getLocation() % currentRasterSize;
                if (entry.getLocation() % currentRasterSize < 0) {
                    x -= currentRasterSize;
                }
                // The top edge of the cell is used because fillRect grows downward in pixel space.
                // A value whose remainder is not negative is therefore pushed up one cell.
                double y = entry.getValue() - entry.getValue() % currentRasterSize;
                if (entry.getValue() % currentRasterSize >= 0) {
                    y += currentRasterSize;
                }
                final int intX = transformer.getHorizontalPixel(x);
                final int intY = transformer.getVerticalPixel(y);
                g2d.fillRect(intX, intY, width - 1, height - 1);
            }
            alpha = 255 - alpha;
            g2d.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
            for (final DataSetEntry<?> entry : dataSet) {
                // The second pass repeats the snapping at one multiplier finer resolution, drawn
                // with the complementary alpha.
                double x = entry.getLocation() - entry.getLocation() % (currentRasterSize / rasterMultiplier);
                if (entry.getLocation() % (currentRasterSize / rasterMultiplier) < 0) {
                    x -= currentRasterSize / rasterMultiplier;
                }
                double y = entry.getValue() - entry.getValue() % (currentRasterSize / rasterMultiplier);
                if (entry.getValue() % (currentRasterSize / rasterMultiplier) >= 0) {
                    y += currentRasterSize / rasterMultiplier;
                }
                final int intX = transformer.getHorizontalPixel(x);
                final int intY = transformer.getVerticalPixel(y);
                g2d.fillRect(intX, intY, width / rasterMultiplier - 1, height / rasterMultiplier - 1);
            }
        }
        g2d.dispose();
    }

    @Override
    public double distance(final Point point, final DataSet<?> source, final Transformer transformer) {
        // The search compares squared pixel distances and takes the root only once. An empty data
        // set returns the square root of Double.MAX_VALUE, not MAX_VALUE.
        double result = Double.MAX_VALUE;
        for (final DataSetEntry<?> entry : source) {
            final double x = transformer.getHorizontalPixel(entry.getLocation());
            final double y = transformer.getVerticalPixel(entry.getValue());
            result = Math.min(result, Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));
        }
        return Math.sqrt(result);
    }

    @Override
    public void applyProperties(final Map<String, Object> properties) {
        // A null map leaves every setting unchanged. The casts throw if a value has the wrong
        // type.
        if (properties != null) {
            this.dotColor = null;
            if (properties.containsKey(PROPERTY_RASTER_SIZE)) {
                this.rasterSize = (Double) properties.get(PROPERTY_RASTER_SIZE);
            }
            if (properties.containsKey(PROPERTY_RASTER_RESIZE_MULTIPLIER)) {
                this.rasterMultiplier = (Integer) properties.get(PROPERTY_RASTER_RESIZE_MULTIPLIER);
            }
            if (properties.containsKey("foreground")) {
                this.dotColor = (Color) properties.get("foreground");
            }
            // When both keys are present, selectionColor wins because it is applied last.
            if (properties.containsKey("selectionColor")) {
                this.dotColor = (Color) properties.get("selectionColor");
            }
            if (properties.containsKey(PROPERTY_RASTER_MAX_PIXELS)) {
                this.maxRasterPixels = (Integer) properties.get(PROPERTY_RASTER_MAX_PIXELS);
            }
        }
    }
}
