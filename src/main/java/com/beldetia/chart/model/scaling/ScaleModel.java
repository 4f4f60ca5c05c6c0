package com.beldetia.chart.model.scaling;

import com.beldetia.chart.dataset.Interval;

/** Places the ticks (grid lines, labelled values) of a chart axis. */
public abstract class ScaleModel {

    /**
     * The values of the interval at which the axis has ticks, in increasing order.
     *
     * @param interval   the visible interval of the axis
     * @param horizontal whether it is the horizontal axis
     */
    public abstract double[] getTicks(Interval<Double> interval, boolean horizontal);
}
