/*
 * Draws each scatter entry at its pixel position in the color, size and shape from its
 * ScatterDataSource.Point data. Both paintPoint variants only choose the color and then share
 * drawPoint, and entries with other data draw nothing.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.ScatterDataSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Scatter renderer implementation. Each point is drawn with the color, size and
 * shape stored in its {@link ScatterDataSource.Point} data; the color is only
 * applied when not painting a selection.
 */

public class ScatterRenderer extends PointRenderer {

    @Override
    protected void paintPoint(Graphics2D g2d, int intX, int intY,
            DataSetEntry<?> entry) {
    	if(entry.getData() instanceof ScatterDataSource.Point) {
    		final ScatterDataSource.Point point = (ScatterDataSource.Point) entry
                .getData();
    		// While a selection is painted, the color already on the graphics is kept, so the
    		// point's own color is used only in normal painting.
    		if(!selection)
    			g2d.setColor(point.getColor());
    		drawPoint(g2d, intX, intY, point);
    	}
    }
    
    protected void paintPoint(Graphics2D g2d, int intX, int intY,
            DataSetEntry<?> entry, int alpha) {
    	if(entry.getData() instanceof ScatterDataSource.Point) {
    		final ScatterDataSource.Point point = (ScatterDataSource.Point) entry
                .getData();
    		// Works like the plain variant, but the point's RGB is combined with the given alpha,
    		// which must lie in 0–255.
    		if(!selection)
    			g2d.setColor(
    					new Color(point.getColor().getRed(),point.getColor().getGreen(),
    							point.getColor().getBlue(),alpha));
    		drawPoint(g2d, intX, intY, point);
    	}
    }
    
    private void drawPoint(Graphics2D g2d, int intX, int intY,
			ScatterDataSource.Point point) {
		// Integer division turns the size into a half-width, e.g. size 7 gives 3 and size 6 gives
		// 2; radius and diameter are read after this call.
		setSize((point.getSize() - 1) / 2);
        switch (point.getShape()) {
        case CROSS:
            g2d.drawLine(intX - radius, intY, intX + radius, intY);
            g2d.drawLine(intX, intY - radius, intX, intY + radius);
            break;
        case POINT:
            g2d.fillOval(intX - radius, intY - radius, diameter, diameter);
            break;
        case RECTANGLE:
            g2d.fillRect(intX - radius, intY - radius, diameter, diameter);
            break;
        case TRIANGLE:
            // Pixel y grows downward, so the apex at intY - radius points up and the base sits at
            // intY + radius.
            g2d.fill(new Polygon(new int[] { intX - radius, intX, intX + radius},
                                 new int[] { intY + radius, intY - radius, intY + radius}, 3));
            break;
        case CIRCLE:
            g2d.drawOval(intX - radius, intY - radius, diameter, diameter);
            break;
        default:
            break;
        }
	}
}
