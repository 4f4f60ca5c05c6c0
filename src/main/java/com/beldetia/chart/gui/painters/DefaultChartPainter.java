package com.beldetia.chart.gui.painters;

import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.ChartRenderer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Paints the background, the grid lines (at the ticks of the options' grid scaler), the data,
 * the frame, and the scales: the values at the ticks of the count scaler written beside the
 * frame (in the margins the shifts and limits of the options leave, or inside the frame if there
 * is no room), with the axis names of the chart.
 */
public class DefaultChartPainter implements ChartPainter {

    private static final int TICK = 4;

    private int horizontalDecimals = 1;
    private int verticalDecimals = 1;

    @Override
    public void setDecimalCount(int horizontalDecimals, int verticalDecimals) {
        this.horizontalDecimals = horizontalDecimals;
        this.verticalDecimals = verticalDecimals;
    }

    @Override
    public void paintChart(Graphics graphics, RenderOptions options, Chart chart, ChartRenderer renderer,
            Transformer transformer) {
        // Painting on a copy keeps the hints, colors and strokes set here from reaching the
        // caller's graphics. It is disposed on both returns.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle clip = g.getClipBounds();
        // The whole clip, margins included, gets the scaling background. Without a clip nothing is
        // cleared.
        if (clip != null) {
            g.setColor(options.getScalingBackgroundColor());
            g.fill(clip);
        }
        // Without both pixel intervals there is no plot area, so only the background is painted.
        if (options.getHorizontalPixels() == null || options.getVerticalPixels() == null) {
            g.dispose();
            return;
        }
        Rectangle plot = plotArea(options);
        g.setColor(options.getBackgroundColor());
        g.fill(plot);
        // Grid, data and scales are painted only for a chart with valid options. The frame is
        // drawn either way, over the data, and paintOver comes last.
        if (chart != null && options.isValid()) {
            paintGrid(g, options, transformer, plot);
            renderer.render(chart, options, g);
            paintScales(g, options, chart, transformer, plot);
        }
        g.setColor(options.getOutlineColor());
        g.setStroke(new BasicStroke(1f));
        g.drawRect(plot.x, plot.y, plot.width, plot.height);
        paintOver(g, options, transformer, plot);
        g.dispose();
    }

    /** Paints what goes over the finished chart; nothing here. */
    protected void paintOver(Graphics2D g, RenderOptions options, Transformer transformer, Rectangle plot) {
        // the default chart has nothing over it
    }

    /** The pixel area of the data. */
    protected static Rectangle plotArea(RenderOptions options) {
        // Width is max minus min, so drawRect spans min..max. For example, horizontal pixels
        // 40..440 give x 40 and width 400.
        int x = options.getHorizontalPixels().getMin();
        int y = options.getVerticalPixels().getMin();
        return new Rectangle(x, y, options.getHorizontalPixels().getMax() - x, options.getVerticalPixels().getMax() - y);
    }

    private void paintGrid(Graphics2D g, RenderOptions options, Transformer transformer, Rectangle plot) {
        g.setColor(options.getGridlineColor());
        // Dashed, 2 pixels on and 2 off, half a pixel wide.
        g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {2f, 2f}, 0f));
        if (options.isVerticalGridlineVisible()) {
            for (double x : options.getGridScaler().getTicks(options.getDomain(), true)) {
                int px = transformer.getHorizontalPixel(x);
                g.drawLine(px, plot.y, px, plot.y + plot.height);
            }
        }
        if (options.isHorizontalGridlineVisible()) {
            for (double y : options.getGridScaler().getTicks(options.getRange(), false)) {
                int py = transformer.getVerticalPixel(y);
                g.drawLine(plot.x, py, plot.x + plot.width, py);
            }
        }
    }

    private void paintScales(Graphics2D g, RenderOptions options, Chart chart, Transformer transformer, Rectangle plot) {
        g.setColor(options.getOutlineColor());
        g.setStroke(new BasicStroke(1f));
        FontMetrics fm = g.getFontMetrics();
        if (options.isHorizontalScalingVisible()) {
            // Labels go below the frame only if the vertical limit plus the bottom inset holds a
            // text line and a tick. Otherwise ticks and labels turn inward.
            boolean below = options.getVerticalLimit() + options.getInsets().bottom >= fm.getHeight() + TICK;
            int base = plot.y + plot.height;
            // Below, the text top sits at the tick end, one ascent down. Inside, the descent stays
            // above the tick.
            int textY = below ? base + TICK + fm.getAscent() : base - TICK - fm.getDescent();
            DecimalFormat f = format(horizontalDecimals);
            for (double x : options.getCountScaler().getTicks(options.getDomain(), true)) {
                int px = transformer.getHorizontalPixel(x);
                g.drawLine(px, base, px, base + (below ? TICK : -TICK));
                String s = f.format(x);
                // The label is centred on its tick.
                g.drawString(s, px - fm.stringWidth(s) / 2, textY);
            }
            // The axis name needs a second text line under the values, and only when the values
            // are below.
            if (chart.getAxisXName() != null && below
                    && options.getVerticalLimit() + options.getInsets().bottom >= 2 * fm.getHeight() + TICK) {
                String s = chart.getAxisXName();
                g.drawString(s, plot.x + (plot.width - fm.stringWidth(s)) / 2, textY + fm.getHeight());
            }
        }
        if (options.isVerticalScalingVisible()) {
            DecimalFormat f = format(verticalDecimals);
            double[] ticks = options.getCountScaler().getTicks(options.getRange(), false);
            // The widest label is found first, so one left-or-inside choice holds for every label.
            int widest = 0;
            for (double y : ticks) {
                widest = Math.max(widest, fm.stringWidth(f.format(y)));
            }
            // Left only if the shift plus the left inset fits the widest label, the tick and a
            // 2-pixel gap.
            boolean left = options.getHorizontalShift() + options.getInsets().left >= widest + TICK + 2;
            for (double y : ticks) {
                int py = transformer.getVerticalPixel(y);
                g.drawLine(plot.x, py, plot.x + (left ? -TICK : TICK), py);
                String s = f.format(y);
                int sx = left ? plot.x - TICK - 2 - fm.stringWidth(s) : plot.x + TICK + 2;
                // Adding half the ascent roughly centres the digits on the tick row.
                g.drawString(s, sx, py + fm.getAscent() / 2);
            }
            if (chart.getAxisYName() != null && left
                    && options.getHorizontalShift() + options.getInsets().left >= widest + TICK + 2 + fm.getHeight()) {
                String s = chart.getAxisYName();
                Graphics2D r = (Graphics2D) g.create();
                // Rotated by -90 degrees, the text reads upward and its glyphs extend left of cx.
                // The descent stays clear of the value labels.
                int cx = plot.x - TICK - 2 - widest - fm.getDescent();
                // Starting half the text width below the middle centres the name. For example,
                // plot y 20, height 200 and text width 60 give cy 150, so the text spans 150..90
                // around the middle at 120.
                int cy = plot.y + (plot.height + fm.stringWidth(s)) / 2;
                r.transform(AffineTransform.getRotateInstance(-Math.PI / 2, cx, cy));
                r.drawString(s, cx, cy);
                r.dispose();
            }
        }
    }

    private static DecimalFormat format(int decimals) {
        // Locale.US gives a dot separator whatever the default locale is, and pattern "0" has no
        // grouping. Negative counts become 0. With 2 decimals, 3.14159 prints "3.14" and 3 prints
        // "3.00".
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMinimumFractionDigits(Math.max(0, decimals));
        f.setMaximumFractionDigits(Math.max(0, decimals));
        return f;
    }
}
