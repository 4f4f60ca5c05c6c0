package com.beldetia.chart.dataset;

import com.beldetia.chart.renderer.DataSetRenderer;
import com.beldetia.chart.renderer.RendererFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A modifiable, generic <code>DataSet</code> implementation. In addition to
 * the general dataset properties it supports an additional rendering
 * properties map which can parameterize the rendering (ValueTyp-specific)
 * without introducing mutable fields for the dataset object.
 *
 */
public class DefaultDataSet<E> implements DataSet<E> {

    /**
     * Entries are kept in insertion order and are not sorted by location.
     */
    private final transient List<DataSetEntry<E>> dataSet =
            new ArrayList<DataSetEntry<E>>();

    /**
     * LINE is the type used when a caller never sets one.
     */
    private ValueType valueType = ValueType.LINE;

    /**
     * The domain of the DataSet. If not set, it is calculated from the entries.
     */
    private Interval<Double> domain;

    /**
     * The range of the DataSet. If not set, it is calculated from the entries.
     */
    private Interval<Double> range;

    /**
     * The rendering properties, which can parameterize the rendering implementation
     * without using mutable fields.
     */
    private Map<String, Object> renderingProperties;

    /**
     * The renderer used to render the <code>DataSet</code>. If not set,
     * the rendering will be dependent on the <code>ValueType</code>.
     */
    private DataSetRenderer renderer;

    /**
     * With no entries this returns MAX_VALUE and getDomainMax returns -MAX_VALUE, giving an
     * inverted interval.
     */
    private double getDomainMin() {
        double min = Double.MAX_VALUE;
        for (DataSetEntry<E> entry : dataSet) {
            if (entry.getLocation() < min) {
                min = entry.getLocation();
            }
        }
        return min;
    }

    private double getDomainMax() {
        double max = -Double.MAX_VALUE;
        for (DataSetEntry<E> entry : dataSet) {
            if (entry.getLocation() > max) {
                max = entry.getLocation();
            }
        }
        return max;
    }

    private double getRangeMax() {
        double max = -Double.MAX_VALUE;
        for (DataSetEntry<E> entry : dataSet) {
            if (entry.getValue() > max) {
                max = entry.getValue();
            }
        }
        return max;
    }

    private double getRangeMin() {
        double min = Double.MAX_VALUE;
        for (DataSetEntry<E> entry : dataSet) {
            if (entry.getValue() < min) {
                min = entry.getValue();
            }
        }
        return min;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DataSetEntry<E> get(final int index) {
        DataSetEntry<E> result = null;
        // Out-of-range indexes return null here, whereas set and remove let the list throw.
        if (index >= 0 && index < size()) {
            result = dataSet.get(index);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<DataSetEntry<E>> iterator() {
        return dataSet.iterator();
    }

    @Override
    public void add(final int index, final DataSetEntry<E> entry) {
        dataSet.add(index, entry);
    }

    @Override
    public ValueType getValueType() {
        return this.valueType;
    }

    /**
     * Sets the <code>ValueType</code> that determines the rendering algorithm
     * of the dataset.
     *
     * @param valueType the <code>ValueType</code>
     */
    public void setValueType(final ValueType valueType) {
        this.valueType = valueType;
    }

    @Override
    public Interval<Double> getDomain() {
        if (domain == null) {
            // When no domain has been set, it is recomputed from the entries on every call,
            // costing a full pass each time.
            return new Interval<Double>(getDomainMin(), getDomainMax());
        }
        return domain;
    }

    @Override
    public Interval<Double> getRange() {
        if (range == null) {
            // When no range has been set, the value extremes are recomputed on every call.
            return new Interval<Double>(getRangeMin(), getRangeMax());
        }
        return range;
    }

    /**
     * Sets the <code>DataSetRenderer</code> used to render the <code>DataSet</code>.
     * If set to null, the default renderer will be used. If set, the renderer
     * will override the default renderer.
     *
     * @param renderer the new <code>DataSetRenderer</code> instance
     */
    public void setRenderer(final DataSetRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public DataSetRenderer getRenderer() {
        if (renderer != null) {
            return renderer;
        }
        // With no explicit renderer, one is looked up from this dataset on every call and is not
        // cached.
        return RendererFactory.getRenderer(this);
    }

    @Override
    public void setDomain(final Interval<Double> domain) {
        this.domain = domain;
    }

    @Override
    public void setRange(final Interval<Double> range) {
        this.range = range;
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        // The map is created lazily, so this getter never returns null unless
        // setRenderingProperties(null) is followed by no further get; even then the next get
        // replaces the null.
        if (renderingProperties == null) {
            renderingProperties = new HashMap<String, Object>();
        }
        return renderingProperties;
    }

    /**
     * Sets the rendering properties.
     *
     * @param properties the rendering properties
     */
    public void setRenderingProperties(final Map<String, Object> properties) {
        renderingProperties = properties;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(final int index, final Collection<? extends DataSetEntry<E>> c) {
        return dataSet.addAll(index, c);
    }

    @Override
    public DataSetEntry<E> set(final int index, final DataSetEntry<E> element) {
        return dataSet.set(index, element);
    }

    @Override
    public DataSetEntry<E> remove(final int index) {
        return dataSet.remove(index);
    }

    @Override
    public int indexOf(final Object o) {
        return dataSet.indexOf(o);
    }

    @Override
    public int lastIndexOf(final Object o) {
        return dataSet.lastIndexOf(o);
    }

    @Override
    public ListIterator<DataSetEntry<E>> listIterator() {
        return dataSet.listIterator();
    }

    @Override
    public ListIterator<DataSetEntry<E>> listIterator(final int index) {
        return dataSet.listIterator(index);
    }

    @Override
    public List<DataSetEntry<E>> subList(final int fromIndex, final int toIndex) {
        return dataSet.subList(fromIndex, toIndex);
    }

    @Override
    public int size() {
        return dataSet.size();
    }

    @Override
    public boolean isEmpty() {
        return dataSet.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return dataSet.contains(o);
    }

    @Override
    public Object[] toArray() {
        return dataSet.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return dataSet.toArray(a);
    }

    @Override
    public boolean add(final DataSetEntry<E> e) {
        return dataSet.add(e);
    }

    @Override
    public boolean remove(final Object o) {
        return dataSet.remove(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return dataSet.containsAll(c);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(final Collection<? extends DataSetEntry<E>> c) {
        return dataSet.addAll(c);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return dataSet.removeAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return dataSet.retainAll(c);
    }

    @Override
    public void clear() {
        dataSet.clear();
    }

    @Override
    public DataSet<E> createEmptySet() {
        final DefaultDataSet<E> result = new DefaultDataSet<E>();
        // The new set shares the same properties map instance, not a copy; domain, range and
        // renderer are not carried over.
        result.setRenderingProperties(this.getRenderingProperties());
        result.setValueType(this.getValueType());
        return result;
    }
}
