package com.beldetia.chart.dataset;

/**
 * A function of a real variable.
 *
 */
public interface Function extends DataSource<Double>{

    /**
     * Value of the function at the given x location.
     */
    double getValueAt(double location);
}
