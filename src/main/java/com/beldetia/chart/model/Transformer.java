package com.beldetia.chart.model;

import com.beldetia.chart.renderer.RenderOptions;

/**
 * Converts between chart coordinates (the domain and range of the render options) and pixels
 * (their pixel intervals). The vertical axis grows upwards; the horizontal one grows to the right,
 * or to the left with a reversed domain (as NMR spectra are drawn).
 */
public class Transformer {

    private final RenderOptions options;
    private boolean reverseDomain = false;

    public Transformer(RenderOptions options) {
        this.options = options;
    }

    public RenderOptions getOptions() {
        return options;
    }

    public boolean isReverseDomain() {
        return reverseDomain;
    }

    /** Whether the domain grows from right to left. */
    public void setReverseDomain(boolean reverseDomain) {
        this.reverseDomain = reverseDomain;
    }

    /** Pixels per unit of the domain. */
    public double getHorizontalRatio() {
        // The pixel size over the domain size. For example, size 400 over size 100 gives 4 pixels
        // per unit.
        return RenderOptions.getSizeOfInt(options.getHorizontalPixels())
                / RenderOptions.getSizeOfDouble(options.getDomain());
    }

    /** Pixels per unit of the range. */
    public double getVerticalRatio() {
        return RenderOptions.getSizeOfInt(options.getVerticalPixels())
                / RenderOptions.getSizeOfDouble(options.getRange());
    }

    /** The pixel column of a domain element. */
    public int getHorizontalPixel(double x) {
        double d = (x - options.getDomain().getMin()) * getHorizontalRatio();
        // Reversed, the distance is taken leftward from the max pixel. With pixels 40..440, domain
        // 0..100 and x 25, d is 100, giving pixel 140, or 340 reversed.
        return (int) Math.round(reverseDomain ? options.getHorizontalPixels().getMax() - d
                : options.getHorizontalPixels().getMin() + d);
    }

    /** The pixel row of a range element. */
    public int getVerticalPixel(double y) {
        // The max pixel row stands for the range min, because screen rows grow downward. With rows
        // 20..220 and range 0..10, y 2 maps to 180.
        return (int) Math.round(options.getVerticalPixels().getMax()
                - (y - options.getRange().getMin()) * getVerticalRatio());
    }

    /** The domain element at a pixel column. */
    public double getDomainElement(int x) {
        // The inverse of getHorizontalPixel, without rounding. With the numbers above, pixel 140
        // gives 25.
        double d = reverseDomain ? options.getHorizontalPixels().getMax() - x
                : x - options.getHorizontalPixels().getMin();
        return options.getDomain().getMin() + d / getHorizontalRatio();
    }

    /** The range element at a pixel row. */
    public double getRangeElement(int y) {
        return options.getRange().getMin() + (options.getVerticalPixels().getMax() - y) / getVerticalRatio();
    }
}
