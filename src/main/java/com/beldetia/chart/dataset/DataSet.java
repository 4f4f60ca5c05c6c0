package com.beldetia.chart.dataset;

import com.beldetia.chart.renderer.DataSetRenderer;

import java.util.List;
import java.util.Map;

/**
 * This interfaces represents the list of data entries to be rendered by
 * DataSetRenderers.
 *
 * <p> Every DataSet has its own set of rendering properties and a value type
 * describing how the data will be represented. Each DataSet keeps track of
 * its own domain and range.
 *
 * @param <E> the type of the DataSetEntry created by the {@link DataSource}.
 */
public interface DataSet<E> extends List<DataSetEntry<E>> {

    Interval<Double> getDomain();

    Interval<Double> getRange();

    void setDomain(Interval<Double> domain);

    void setRange(Interval<Double> range);

    DataSetRenderer getRenderer();

    /**
     * Identifies the value type.
     *
     * @return the value type of the dataset.
     */
    ValueType getValueType();

    /**
     * Additional feature of the dataset.
     *
     * @return set of rendering features.
     */
    Map<String, Object> getRenderingProperties();

    /**
     * Create an empty dataset of the type of the current one.
     *
     * @return an empty instances of the current dataset.
     */
    public DataSet<E> createEmptySet();

    /**
     * Types of data a dataset can represent.
     */
    static enum ValueType {

        TEXT,
        POINT,
        TRIANGLE,
        SQUARE,
        IMAGE,
        LINE,
        LINEPEAKS,
        INTERVAL_INFO,
        DIFFERENCE,
        BAR,
        RASTER,
        BUBBLE,
        SUMMARY,
        PIE,
        SCATTER,
        /**
         * NONE is a value type of its own.
         */
        NONE
    }
}
