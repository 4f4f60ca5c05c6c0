package com.beldetia.chart.model;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSource;

import java.util.List;

/**
 * Tells which part of a data source a click selects.
 *
 * @param <T> the type of the data of the source
 */
public interface SelectionModel<T> {

    /**
     * The areas selected by a click at the point of the chart.
     *
     * @param x           the domain coordinate of the click
     * @param y           the range coordinate of the click
     * @param transformer the transformer of the view, for distances in pixels
     * @return the selected areas, null if nothing can be selected
     */
    List<Area<Double>> getSelection(double x, double y, Transformer transformer);

    /** The source the model selects in; null for a model that does not keep it. */
    default DataSource<T> getSelectedSource() {
        // Callers must check for null before using the source. PointSelectionModel returns its
        // source.
        return null;
    }
}
