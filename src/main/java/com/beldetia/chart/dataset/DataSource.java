package com.beldetia.chart.dataset;

import com.beldetia.chart.model.SelectionModel;

import java.util.Map;

/**
 * DataSources describe data that is represented on a plot - it's main purpose
 * is to provide a DataSet to render.
 *
 * @param <E> the type of the {@link DataSetEntry} in the {@link DataSet}
 */
public interface DataSource<E> {

    Interval<Double> getDomain();

    Interval<Double> getRange();

    void setDomain(Interval<Double> domain);

    void setRange(Interval<Double> range);

    public Map<String, Object> getRenderingProperties();

    /**
     * Create a DataSet from the DataSource.
     *
     * @param samplingDistance the minimal distance between two coordinate
     * elements in the view.
     * @param viewArea the area of the view.
     * @return a new DataSet instance.
     */
    DataSet<E> getDataSet(double samplingDistance, Area<Double> viewArea);

    /**
     * Returns the SelectionModel of the data source.
     *
     * @return the selection model of the source.
     */
    SelectionModel<E> getSelectionModel();

    /**
     * Get the area of the source.
     *
     * @return the area of the source
     */
    Area<Double> getArea();
}
