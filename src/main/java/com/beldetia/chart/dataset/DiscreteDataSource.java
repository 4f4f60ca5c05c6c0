/*
 * Wraps one DataSet and serves filtered copies of it for a requested area. Domain and range set on
 * this source are kept in its own Area and override the dataset's bounds; when they are unset, the
 * dataset's bounds are used. The selection model is created on first use and bound to this source.
 * The renderer, when set, is attached to every result set.
 */
package com.beldetia.chart.dataset;

import com.beldetia.chart.model.PointSelectionModel;
import com.beldetia.chart.model.SelectionModel;
import com.beldetia.chart.renderer.DataSetRenderer;

import java.util.Map;

/**
 * Default implementation of <code>DataSource</code>, based on <code>DataSet</code>.
 *
 */
public class DiscreteDataSource<E> implements DataSource<E>{
    protected final transient DataSet<E> dataset;
    private transient SelectionModel<E> selectionModel;
    private final Area<Double> area = new Area<Double>();
    protected DataSetRenderer renderer;

    public DiscreteDataSource(final DataSet<E> dataset) {
        this.dataset = dataset;
    }

    @Override
    public Interval<Double> getDomain() {
        if (area.getDomain() != null)
            return area.getDomain();
        return dataset.getDomain();
    }

    @Override
    public Interval<Double> getRange() {
        if (area.getRange() != null)
            return area.getRange();
        return dataset.getRange();
    }

    @Override
    public DataSet<E> getDataSet(double samplingDistance, Area<Double> area) {
        // A null area gives null rather than an empty set, so callers must check the result.
        if (area == null) {
            System.out.println("NULL Domain");
            return null;
        }
        DefaultDataSet<E> result = new DefaultDataSet<E>();
        result.setRenderingProperties(getRenderingProperties());
        // The result keeps the wrapped dataset's own domain and range, not the requested area and
        // not the overrides.
        result.setDomain(dataset.getDomain());
        result.setRange(dataset.getRange());
        result.setValueType(dataset.getValueType());
        if (renderer != null)
            result.setRenderer(renderer);
        for (DataSetEntry<E> entry : dataset) {
            // The area's domain is read without a null check. Interval.contains is false when a
            // bound is null. A null range keeps every value; for example, with domain [0, 10], an
            // entry at location 5 with value 99 is kept.
            if (area.getDomain().contains(entry.getLocation())) {
                if (area.getRange() == null || area.getRange().contains(entry.getValue()))
                    result.add(entry);
            }
        }
        return result;
    }


    @Override
    public SelectionModel<E> getSelectionModel() {
        // Created on first call and then reused until setSelectionModel replaces it.
        if (selectionModel == null)
            selectionModel = new PointSelectionModel<E>(this);
        return selectionModel;
    }

    public void setSelectionModel(SelectionModel<E> selectionModel) {
        this.selectionModel = selectionModel;
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        return dataset.getRenderingProperties();
    }


    @Override
    public void setDomain(Interval<Double> domain) {
        this.area.setDomain(domain);
    }

    @Override
    public void setRange(Interval<Double> range) {
        this.area.setRange(range);
    }

    @Override
    public Area<Double> getArea() {
        // The live area is returned only when both bounds are set. Otherwise a new Area is built
        // from the fallbacks, and changes to that object do not reach this source.
        if (area.getDomain() != null && area.getRange() != null)
            return area;
        return new Area<Double>(getDomain(), getRange());
    }

    public void setRenderer(DataSetRenderer renderer) {
        this.renderer = renderer;
    }
}
