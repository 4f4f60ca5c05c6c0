/*
 * Draws integral curves from a data set in which a zero value means no integral. Each run of
 * non-zero values that does not rise becomes one path, capped at both ends by a horizontal stub
 * EMPTY_WIDTH pixels long.
 */
package beldetia.calculations.ui.nmr.spectrum;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.LineRenderer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A line renderer that creates a special integral curve.
 */
public class IntegralRenderer extends LineRenderer {

    private static final int EMPTY_WIDTH = 10;

    @Override
    public void render(Graphics graphics, DataSet<?> source, Transformer transformer) {

        // Draws on a copy, disposed at the end, so the caller's Graphics keeps its settings.
        Graphics2D graphics2 = (Graphics2D) graphics.create();

        GeneralPath lines = null;
        double lastValue = 0.0;

        for (DataSetEntry<?> entry : source) {

            // A path goes on while values are non-zero and not higher than the previous one; a
            // zero or a rising value closes it, and the next qualifying entry starts a new path.
            if (entry.getValue() != 0.0 && (lastValue == 0.0 || !(lastValue < entry.getValue()))) {
                if (lines == null) {
                    lines = new GeneralPath();
                    // Starts EMPTY_WIDTH pixels to the right and draws back to the first point,
                    // leaving a short horizontal lead-in.
                    lines.moveTo(transformer.getHorizontalPixel(entry.getLocation()) + EMPTY_WIDTH,
                            transformer.getVerticalPixel(entry.getValue()));
                    lines.lineTo(transformer.getHorizontalPixel(entry.getLocation()),
                            transformer.getVerticalPixel(entry.getValue()));
                } else {
                    lines.lineTo(transformer.getHorizontalPixel(entry.getLocation()),
                            transformer.getVerticalPixel(entry.getValue()));
                }
            } else {
                if (lines == null) {
                    // no open curve: the last value is kept unchanged
                    continue;
                }
                lines.lineTo(lines.getCurrentPoint().getX() - EMPTY_WIDTH, lines.getCurrentPoint().getY());
                graphics2.draw(lines);
                lines = null;
            }

            lastValue = entry.getValue();
        }

        if (lines != null) {
            lines.lineTo(lines.getCurrentPoint().getX() - EMPTY_WIDTH, lines.getCurrentPoint().getY());
            graphics2.draw(lines);
        }
        
        graphics2.dispose();
    }
}
