/*
 * Draws each entry's image with its top-left corner at the entry's mapped position, optionally
 * framed, and measures the distance to the nearest such corner. applyProperties clears the frame
 * color on each call, so only a map carrying PROPERTY_SELECTION_COLOR produces a frame.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

public class ImageRenderer implements DataSetRenderer {
    
    private Color outlineColor;

    public void render(Graphics graphics, DataSet<?> dataSet, Transformer transformer) {
        Graphics2D g2d = (Graphics2D) graphics.create();
        
        for (DataSetEntry<?> entry : dataSet) {
            int x = transformer.getHorizontalPixel(entry.getLocation());
            int y = transformer.getVerticalPixel(entry.getValue());
            // Every entry's data must be a BufferedImage. The frame takes the image's pixel size.
            BufferedImage image = (BufferedImage) entry.getData();
            g2d.drawImage(image, x, y, null);
            if (outlineColor != null) {
                g2d.setColor(outlineColor);
                g2d.drawRect(x, y, image.getWidth(), image.getHeight());
            }
        }
         
        g2d.dispose();
    }

    /**
     * Measures to each image's top-left corner, not to its area, so a point inside a large image
     * can still report a sizeable distance. Squared distances are compared, and one square root is
     * taken at the end.
     */
    public double distance(Point point, DataSet<?> dataSet, Transformer transformer) {
        double result = Double.MAX_VALUE;

        for (DataSetEntry<?> entry: dataSet) {
            int x = transformer.getHorizontalPixel(entry.getLocation());
            int y = transformer.getVerticalPixel(entry.getValue());
            result = Math.min(result, Math.pow(x - point.x, 2) + Math.pow(y - point.y, 2));
        }

        return Math.sqrt(result);
    }

    public void applyProperties(Map<String, Object> renderingProperties) {
        outlineColor = null;
        if (renderingProperties != null) {
            if (renderingProperties.containsKey(PROPERTY_SELECTION_COLOR)) {
                outlineColor = (Color) renderingProperties.get(PROPERTY_SELECTION_COLOR);
            }
        }
    }
    
}
