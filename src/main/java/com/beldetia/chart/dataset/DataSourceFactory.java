package com.beldetia.chart.dataset;

import com.beldetia.chart.model.PointSelectionModel;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Contains helper functions to create <code>DataSource</code> objects from
 * simple data elements.
 *
 */
public final class DataSourceFactory {

    private DataSourceFactory() {}

    /**
     * Always formats to two decimal places.
     */
    public static final DecimalFormat FORMATTER = new DecimalFormat("#,##0.00");

    /**
     * Creates and returns a discrete textual DataSource with the info of
     * the <code>base</code> <code>Function</code>.
     *
     * The name element of the entries is formatted to two decimal places.
     *
     * @param base the base <code>Function</code>
     * @param locations the locations of the elements
     * @param type the <code>ValueType</code> of the dataset
     * @return a textual DataSource
     */
    public static DataSource<String> createSource(final Function base,
            final double[] locations, final DataSet.ValueType type) {
        // The domain and range come from the base function rather than the sampled points, so
        // entries outside them are kept but lie beyond the declared bounds.
        final DefaultDataSet<String> dataSet = new DefaultDataSet<String>();
        dataSet.setValueType(type);
        dataSet.setDomain(base.getDomain());
        dataSet.setRange(base.getRange());
        // Every location gets one entry; an empty array yields an empty dataset that still carries
        // the base function's domain and range.
        for (int i = 0; i < locations.length; i++) {
            // The value is evaluated twice per location, once for the entry and once for its
            // label; both calls must return the same number for the label to match the plotted
            // value.
            dataSet.add(new DataSetEntry<String>(locations[i],
                    base.getValueAt(locations[i]),
                    FORMATTER.format(base.getValueAt(locations[i]))));
        }
        final DiscreteDataSource<String> result =
                new DiscreteDataSource<String>(dataSet);
        // Only this overload attaches a selection model; the other factories return sources that
        // keep whatever default DiscreteDataSource provides.
        result.setSelectionModel(new PointSelectionModel<String>(result));
        return result;
    }

    /**
     * Creates and returns a discrete textual DataSource. The range of the
     * DataSource is calculated from the values, the domain is the maximum range
     * of the locations.
     *
     * The name element of the entries is formatted to two decimal places.
     *
     * @param locations the locations of the elements
     * @param values the values of the elements
     * @param type the <code>ValueType</code> of the dataset
     * @return a DataSource instance
     */
    public static DataSource<String> createSource(final double[] locations,
            final double[] values, final DataSet.ValueType type) {
        final DefaultDataSet<String> dataSet = new DefaultDataSet<String>();
        dataSet.setValueType(type);
        // Starting at MAX_VALUE and -MAX_VALUE means an empty values array produces the inverted
        // interval (MAX_VALUE, -MAX_VALUE) instead of failing.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < min) {
                min = values[i];
            }
            if (values[i] > max) {
                max = values[i];
            }
        }
        // The range covers every value, even those past the shorter array's length that never
        // become entries.
        dataSet.setRange(new Interval<Double>(min, max));
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        // The domain likewise spans all locations, not only the paired ones, so for locations {0,
        // 5, 9} and values {1, 2} the domain is 0..9 while only two entries exist.
        for (int i = 0; i < locations.length; i++) {
            if (locations[i] < min) {
                min = locations[i];
            }
            if (locations[i] > max) {
                max = locations[i];
            }
        }
        dataSet.setDomain(new Interval<Double>(min, max));
        // Pairing stops at the shorter array, so surplus elements of either array are silently
        // dropped.
        final int count = Math.min(locations.length, values.length);
        for (int i = 0; i < count; i++) {
            dataSet.add(new DataSetEntry<String>(locations[i], values[i],
                    FORMATTER.format(values[i])));
        }
        return new DiscreteDataSource<String>(dataSet);

    }

    /**
     * Creates a DataSource instance from three arrays. The first array contains
     * the locations, the second the values of the data set and the third array
     * are the names of the elements. Creates a discrete dataset.
     *
     * @param <T> the generic type of the DataSet
     * @param locations the locations of the elements
     * @param values the values of the elements
     * @param objects the name or info elements of the data set
     * @return a DataSource instance
     */
    public static <T> DiscreteDataSource<T> createSource(final double[]
            locations, final double[] values, final T[] objects) {
        final DefaultDataSet<T> dataSet = new DefaultDataSet<T>();
        // The value type is fixed to POINT here, unlike the textual overload that takes it as a
        // parameter.
        dataSet.setValueType(DataSet.ValueType.POINT);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < min) {
                min = values[i];
            }
            if (values[i] > max) {
                max = values[i];
            }
        }
        dataSet.setRange(new Interval<Double>(min, max));
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        for (int i = 0; i < locations.length; i++) {
            if (locations[i] < min) {
                min = locations[i];
            }
            if (locations[i] > max) {
                max = locations[i];
            }
        }
        dataSet.setDomain(new Interval<Double>(min, max));
        // The count ignores objects.length; an objects array shorter than the other two throws
        // ArrayIndexOutOfBoundsException.
        final int count = Math.min(locations.length, values.length);
        for (int i = 0; i < count; i++) {
            dataSet.add(new DataSetEntry<T>(locations[i], values[i], objects[i]));
        }
        return new DiscreteDataSource<T>(dataSet);
    }

    /**
     * Creates a discrete textual DataSource whose entries are labelled with
     * the string form of the specified labels.
     *
     * @param locations the locations of the elements
     * @param values the values of the elements
     * @param labels the labels of the elements
     * @param renderingProperties the rendering properties of the dataset
     * @return a textual DataSource
     */
    public static DataSource<String> createInfoSource(final double[] locations,
            final double[] values, final Object[] labels, final Map<String, Object>
            renderingProperties) {
        final DefaultDataSet<String> dataSet = new DefaultDataSet<String>();
        dataSet.setValueType(DataSet.ValueType.TEXT);
        // The caller's map is stored by reference, so later changes to it affect this dataset.
        dataSet.setRenderingProperties(renderingProperties);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < min) {
                min = values[i];
            }
            if (values[i] > max) {
                max = values[i];
            }
        }
        dataSet.setRange(new Interval<Double>(min, max));
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        for (int i = 0; i < locations.length; i++) {
            if (locations[i] < min) {
                min = locations[i];
            }
            if (locations[i] > max) {
                max = locations[i];
            }
        }
        dataSet.setDomain(new Interval<Double>(min, max));
        // labels is not part of the count, so a shorter labels array or a null label throws while
        // the entries are built.
        final int count = Math.min(locations.length, values.length);
        for (int i = 0; i < count; i++) {
            dataSet.add(new DataSetEntry<String>(locations[i], values[i],
                    labels[i].toString()));
        }

        return new DiscreteDataSource<String>(dataSet);
    }

    /**
     * Creates a DataSource instance from the specified arrays.
     * The size of the three array is expected to be the same,
     * there is no checks ensuring it. There is no default checks
     * also to ensure any of the parameter arrays is not
     * <code>null</code>.
     *
     * @param locations the locations of the data points on the domain.
     * Creates a discrete dataset.
     * @param values the values of the data points at the locations.
     * @param datas data associated with the values.
     * @param renderingProperties the properties defining the
     * rendering algorithm of the data points.
     *
     * @return a source using the specified arrays.
     */
    public static DataSource<IntervalInfo> createInfoSource(
            final List<Interval<Double>> locations, final double[] values,
            final Object[] datas, final Map<String, Object> renderingProperties
    ) {
        final DefaultDataSet<IntervalInfo> dataSet = new
                DefaultDataSet<IntervalInfo>();
        dataSet.setValueType(DataSet.ValueType.INTERVAL_INFO);
        dataSet.setRenderingProperties(renderingProperties);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < min) {
                min = values[i];
            }
            if (values[i] > max) {
                max = values[i];
            }
        }
        dataSet.setRange(new Interval<Double>(min, max));
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        // The domain is the union hull of all intervals: for [0,2] and [5,8] it is 0..8.
        for (final Interval<Double> element : locations) {
            if (element.getMin() < min) {
                min = element.getMin();
            }
            if (element.getMax() > max) {
                max = element.getMax();
            }
        }
        dataSet.setDomain(new Interval<Double>(min, max));
        // Unlike the array overloads, the data array also limits the entry count here.
        int count = Math.min(locations.size(), values.length);
        count = Math.min(count, datas.length);
        for (int i = 0; i < count; i++) {
            final IntervalInfo info = new IntervalInfo();
            info.interval = locations.get(i);
            info.data = datas[i];
            // Each entry sits at the interval's midpoint: [2,6] gives location 4.0.
            final DataSetEntry<IntervalInfo> entry = new
                DataSetEntry<IntervalInfo>(
                (info.interval.getMax() + info.interval.getMin()) / 2.0,
                values[i], info);
            dataSet.add(entry);
        }

        return new DiscreteDataSource<IntervalInfo>(dataSet);
    }

    /**
     * Creates a DataSource instance from the specified arrays.
     * The size of the three array is expected to be the same,
     * there is no checks ensuring it. There is no default checks
     * also to ensure any of the parameter arrays is not
     * <code>null</code>.
     *
     * @param locations the locations of the data points on the domain.
     * @param values the values of the data points at the locations.
     * Creates a discrete dataset.
     * @param datas data associated with the values.
     * @param renderingProperties the properties defining the
     * rendering algorithm of the data points.
     *
     * @return a source using the specified arrays.
     */
    public static DataSource<IntervalInfo> createInfoSource(
            final List<Interval<Double>> locations, final List<Double> values,
            final List<Object> datas, final Map<String, Object> renderingProperties
    ) {
        final DefaultDataSet<IntervalInfo> dataSet = new
                DefaultDataSet<IntervalInfo>();
        dataSet.setValueType(DataSet.ValueType.INTERVAL_INFO);
        dataSet.setRenderingProperties(renderingProperties);
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        // Each element is unboxed several times, and a null element throws NullPointerException.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) < min) {
                min = values.get(i);
            }
            if (values.get(i) > max) {
                max = values.get(i);
            }
        }
        dataSet.setRange(new Interval<Double>(min, max));
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        for (final Interval<Double> element : locations) {
            if (element.getMin() < min) {
                min = element.getMin();
            }
            if (element.getMax() > max) {
                max = element.getMax();
            }
        }
        dataSet.setDomain(new Interval<Double>(min, max));
        int count = Math.min(locations.size(), values.size());
        count = Math.min(count, datas.size());
        for (int i = 0; i < count; i++) {
            final IntervalInfo info = new IntervalInfo();
            info.interval = locations.get(i);
            info.data = datas.get(i);
            final DataSetEntry<IntervalInfo> entry = new
                DataSetEntry<IntervalInfo>(
                (info.interval.getMax() + info.interval.getMin()) / 2.0,
                values.get(i), info);
            dataSet.add(entry);
        }

        return new DiscreteDataSource<IntervalInfo>(dataSet);
    }

    /**
     * Creates a DataSource using the specified arrays, where the specified
     * labels will be used as infos. Both arrays did not checked if they
     * are <code>null</code> therefore it is entirely on the client to
     * ensure that these parameter are not <code>null</code>.
     *
     * @param labels the names of the points.
     * @param locations the locations of the points on the domain.
     * @param base the base function builds the values of the source.
     * @return the DataSource built from the specified arrays.
     */
    public static DataSource<String> createInfoSource(final String[] labels,
            final double[] locations, final Function base) {
        // No domain or range is set, so DefaultDataSet derives them from the entries; labels must
        // be at least as long as locations.
        final DefaultDataSet<String> result = new DefaultDataSet<String>();
        result.setValueType(DataSet.ValueType.TEXT);
        for (int i = 0; i < locations.length; i++) {
            result.add(new DataSetEntry<String>(locations[i],
                    base.getValueAt(locations[i]), labels[i]));
        }
        return new DiscreteDataSource<String>(result);
    }

    /**
     * Creates a DataSource which has textual values only, with a textual label
     * holding the formatted value associated with each point.
     *
     * @param locations the predefined locations of the variates on the domain of the base
     * function. No check performed on parameter.
     *
     * @param base the function serving as a base function, means the locations are located
     * on this function and the associated InfoData. No check performed on parameter.
     *
     * @return the text source based on the specified locations and base function.
     */
    public static DataSource<String> createValueInfoSource(
           final double[] locations, final Function base
   ) {
        final DefaultDataSet<String> result = new DefaultDataSet<String>();
        result.setValueType(DataSet.ValueType.TEXT);
        // Same entries as the formatted createSource overload, but typed TEXT, with no
        // caller-chosen type and no selection model.
        result.setDomain(base.getDomain());
        result.setRange(base.getRange());
        for (int i = 0; i < locations.length; i++) {
            result.add(new DataSetEntry<String>(locations[i],
                base.getValueAt(locations[i]),
                FORMATTER.format(base.getValueAt(locations[i]))));
        }
        return new DiscreteDataSource<String>(result);
    }

    /**
     * Creates a DataSource which has textual values only, with a textual label
     * holding the formatted value associated with each point.
     *
     * <p>The locations will be repeatedly built by adding shift to the startElement,
     * subtracting shift from startElement, repeating the process till the locations
     * run outside the base domain.</p>
     *
     * @param shift the shift defining the distance from the location of an element
     * to the next element.
     *
     * @param startElement the starting element.
     *
     * @param base the base function, onto wich the points of the datasource are mapped.
     * Cannot be <code>null</code>.
     *
     * @return the text source based on the specified locations and base function.
     */
    public static DataSource<String> createValueInfoSource(double startElement,
            double shift, final Function base) {
        final DefaultDataSet<String> result = new DefaultDataSet<String>();
        result.setValueType(DataSet.ValueType.TEXT);
        result.setDomain(base.getDomain());
        result.setRange(base.getRange());
        // A zero or negative shift is rejected; a NaN shift makes the condition
        // false at once after the first step.
        if (shift <= 0) {
            throw new IllegalArgumentException("shift must be positive");
        }
        for (double i = startElement; i <= base.getDomain().getMax(); i += shift) {
            result.add(new DataSetEntry<String>(i,
                base.getValueAt(i),
                FORMATTER.format(base.getValueAt(i))));
        }
        // Points run upward first and then downward from startElement minus shift, so entries are
        // not in location order: start 0, shift 1, domain -2..2 gives 0,1,2,-1,-2.
        for (double i = startElement - shift; i >= base.getDomain().getMin(); i -= shift) {
            result.add(new DataSetEntry<String>(i,
                base.getValueAt(i),
                FORMATTER.format(base.getValueAt(i))));
        }
        return new DiscreteDataSource<String>(result);
    }
}
