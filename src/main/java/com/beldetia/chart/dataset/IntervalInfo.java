package com.beldetia.chart.dataset;

/**
 * A class representing interval-related data of third parties.
 *
 */
public class IntervalInfo {
    /**
     * Public fields with no checks; either may be null.
     */
    public Interval<Double> interval;
    public Object data;
}
