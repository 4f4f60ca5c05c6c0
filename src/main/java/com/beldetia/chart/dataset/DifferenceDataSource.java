package com.beldetia.chart.dataset;

import com.beldetia.chart.model.PointSelectionModel;
import com.beldetia.chart.model.SelectionModel;

import java.util.HashMap;
import java.util.Map;

/**
 * A difference data source represents the difference between two functions.
 * This source does not contain any samplings, the data set is generated
 * dynamically by the getDataSet method from the data sets of the two
 * functions on the intersection of their areas.
 *
 */
public class DifferenceDataSource implements DataSource<DifferenceSet> {

    private final DataSource<?> source1;
    private final DataSource<?> source2;
    private Map<String, Object> renderingProperties;
    private final Area<Double> area;

    /**
     * Creates a difference source between the two specified sources.
     *
     * @param source1 the first data source. Cannot be <code>null</code>.
     * No check performed to ensure the argument is not <code>null</code>.
     *
     * @param source2 the second data source. Cannot be <code>null</code>.
     * No check performed to ensure the argument is not <code>null</code>.
     */
    public DifferenceDataSource(final AbstractFunction source1,
            final AbstractFunction source2) {
        this.source1 = source1;
        this.source2 = source2;
        // Domain and range are fixed once, as the intersection of both functions, and are not
        // updated if the sources change later.
        this.area = new Area<Double>(
                source1.getDomain().getIntersection(source2.getDomain()),
                source1.getRange().getIntersection(source2.getRange()));
        renderingProperties = new HashMap<String, Object>();
    }

    @Override
    public Interval<Double> getDomain() {
        // A fresh interval is returned each call, so callers cannot mutate the stored area through
        // it.
        if (area.getDomain() == null) {
            return null;
        }
        return new Interval<Double>(area.getDomain().getMin(),
                area.getDomain().getMax());
    }

    @Override
    public Interval<Double> getRange() {
        if (area.getRange() == null) {
            return null;
        }
        return new Interval<Double>(area.getRange().getMin(),
                area.getRange().getMax());
    }

    /**
     * Sets the rendering properties of the dataset. The dataset renderer
     * will use these properties to render <code>DataPoints</code> if
     * defined.
     *
     * @param properties the rendering properties of the dataset
     */
    public void setRenderingProperties(final Map<String, Object> properties) {
        this.renderingProperties = properties;
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        return renderingProperties;
    }

    @Override
    public DataSet<DifferenceSet> getDataSet(final double samplingDistance,
            final Area<Double> area) {
        // The requested area is clipped to this source's area first; a null intersection on either
        // axis yields an empty result instead of sampling.
        if (getDomain() == null || getRange() == null) {
            return DifferenceSet.createEmptySet();
        }
        final Area<Double> newArea = new Area<Double>(
                getDomain().getIntersection(area.getDomain()),
                getRange().getIntersection(area.getRange()));
        if (newArea.getDomain() != null && newArea.getRange() != null) {
            return DifferenceSet.createDifferenceDataSet(
                    source1.getDataSet(samplingDistance, newArea),
                    source2.getDataSet(samplingDistance, newArea),
                    newArea.getDomain(), renderingProperties);
        } else {
            return DifferenceSet.createEmptySet();
        }
    }

    @Override
    public SelectionModel<DifferenceSet> getSelectionModel() {
        // A new selection model is created on each call, so selection state is not kept between
        // calls.
        return new PointSelectionModel<DifferenceSet>(this);
    }

    /**
     * Not implemented.
     */
    @Override
    public void setDomain(final Interval<Double> domain) {
        // The bounds derive from the two sources and cannot be set directly.
        throw new UnsupportedOperationException();
    }

    /**
     * Not implemented.
     */
    @Override
    public void setRange(final Interval<Double> range) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Area<Double> getArea() {
        return new Area<Double>(getDomain(),
                getRange());
    }
}
