package com.beldetia.chart.dataset;

import com.beldetia.chart.model.PointSelectionModel;
import com.beldetia.chart.model.SelectionModel;
import com.beldetia.chart.renderer.DataSetRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of the {@link Function} interface.
 */
public abstract class AbstractFunction implements Function {

    private final Area<Double> functionArea;
    private final Area<Double> setArea = new Area<Double>();
    private SelectionModel<Double> selectionModel;
    private Map<String, Object> renderingProperties;
    protected DataSetRenderer renderer;

    /**
     * Constructor.
     * @param area the area of the function as the valid domain and range.
     */
    public AbstractFunction(Area<Double> area) {
        this.functionArea = area;
    }

    /**
     * Constructor method for the dataset of the function.
     * @param samplingDistance the precision of the sampling to generate the dataset.
     * @param area the area of the view.
     * @return dataset of the function
     */
    @Override
    public DataSet<Double> getDataSet(double samplingDistance, Area<Double> area) {
        DefaultDataSet<Double> result = new DefaultDataSet<Double>();
        result.setValueType(DataSet.ValueType.LINE);
        result.setRenderingProperties(getRenderingProperties());
        if (renderer != null) {
            result.setRenderer(renderer);
        }
        double min = getDomain().getMin();
        // The sampled span is the overlap of the function's own domain and the view domain.
        if (min < area.getDomain().getMin()) {
            min = area.getDomain().getMin();
        }
        double max = getDomain().getMax();
        if (max > area.getDomain().getMax()) {
            max = area.getDomain().getMax();
        }
        // The upper bound is excluded; e.g. min 0, max 1, step 0.25 samples 0, 0.25, 0.5, 0.75. A
        // step of zero or less never ends the loop.
        for (double i = min; i < max; i += samplingDistance) {
            // The same function value is passed twice, as the entry's value and as its data.
            result.add(new DataSetEntry<Double>(i, getValueAt(i), getValueAt(i)));
        }
        return result;
    }

    /**
     * {@inheritDoc}
     * @return selection model of the function
     */
    @Override
    public SelectionModel<Double> getSelectionModel() {
        if (selectionModel == null) {
            selectionModel = new PointSelectionModel<Double>(this);
        }
        return selectionModel;
    }

    /**
     * {@inheritDoc}
     * @return rendering property map, key represents the property name, value represents the value.
     */
    @Override
    public Map<String, Object> getRenderingProperties() {
        if (renderingProperties == null) {
            renderingProperties = new HashMap<String, Object>();
        }
        return renderingProperties;
    }

    /**
     * {@inheritDoc}
     * @return X values range of the function
     */
    @Override
    public Interval<Double> getDomain() {
        // A domain set through setDomain overrides the one given at construction; setting null
        // restores it.
        if (setArea.getDomain() != null) {
            return setArea.getDomain();
        }
        return functionArea.getDomain();
    }

    /**
     * {@inheritDoc}
     * @return Y values range of the function
     */
    @Override
    public Interval<Double> getRange() {
        if (setArea.getRange() != null) {
            return setArea.getRange();
        }
        return functionArea.getRange();
    }

    @Override
    public void setDomain(Interval<Double> domain) {
        setArea.setDomain(domain);
    }

    @Override
    public void setRange(Interval<Double> range) {
        setArea.setRange(range);
    }

    @Override
    public Area<Double> getArea() {
        // A new Area each call, so changing it does not change this function.
        return new Area<Double>(getDomain(), getRange());
    }

    public void setRenderer(DataSetRenderer renderer) {
        this.renderer = renderer;
    }
}
