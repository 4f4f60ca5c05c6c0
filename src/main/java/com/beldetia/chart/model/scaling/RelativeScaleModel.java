package com.beldetia.chart.model.scaling;

import com.beldetia.chart.dataset.Interval;

/**
 * Ticks at multiples of a step, per axis: a fixed step, or (step 0) the round step (1, 2 or 5
 * times a power of ten) that divides the visible interval into at most the given number of parts.
 */
public class RelativeScaleModel extends ScaleModel {

    private final double horizontalStep;
    private final double verticalStep;
    private final int horizontalCount;
    private final int verticalCount;

    /**
     * @param horizontalStep  the step of the horizontal axis, 0 for a round step by the count
     * @param verticalStep    the step of the vertical axis, 0 for a round step by the count
     * @param horizontalCount the most parts of the horizontal axis
     * @param verticalCount   the most parts of the vertical axis
     */
    public RelativeScaleModel(double horizontalStep, double verticalStep, int horizontalCount, int verticalCount) {
        this.horizontalStep = horizontalStep;
        this.verticalStep = verticalStep;
        this.horizontalCount = horizontalCount;
        this.verticalCount = verticalCount;
    }

    @Override
    public double[] getTicks(Interval<Double> interval, boolean horizontal) {
        double min = interval.getMin();
        double max = interval.getMax();
        double step = horizontal ? horizontalStep : verticalStep;
        if (step <= 0) {
            // The count is at least 1, so a zero count cannot divide by zero. For example,
            // interval 0..7 with count 5 gives 1.4, rounded up to step 2.
            step = roundStep((max - min) / Math.max(1, horizontal ? horizontalCount : verticalCount));
        }
        // Rejects NaN and zero (an empty or reversed interval) and an infinite step.
        if (!(step > 0) || Double.isInfinite(step)) {
            return new double[0];
        }
        long first = (long) Math.ceil(min / step - 1e-9);
        // The 1e-9 tolerance keeps ticks on bounds that are multiples only up to rounding. For
        // example, 0.3 / 0.1 is 2.9999999999999996, which would otherwise floor to 2 and drop the
        // tick at 0.3.
        long last = (long) Math.floor(max / step + 1e-9);
        // None if last is below first, and at most 10000 ticks.
        int n = (int) Math.max(0, Math.min(last - first + 1, 10000));
        double[] ticks = new double[n];
        for (int i = 0; i < n; i++) {
            // Each tick is multiplied from its index rather than summed, so rounding errors do not
            // add up.
            ticks[i] = (first + i) * step;
        }
        return ticks;
    }

    /** The least of 1, 2, 5 times a power of ten not below x. */
    static double roundStep(double x) {
        if (!(x > 0)) {
            return 0;
        }
        // The power of ten at or below x. For example, x 0.2 gives 0.1, and x 3 gives 1.
        double p = Math.pow(10, Math.floor(Math.log10(x)));
        for (double m : new double[] {1, 2, 5, 10}) {
            // The tolerance accepts an m times p that is a hair below x, as 2 times 0.1 can be
            // against 0.2. For example, x 3 gives 5 and x 1.4 gives 2.
            if (m * p >= x * (1 - 1e-9)) {
                return m * p;
            }
        }
        return 10 * p;
    }
}
