package com.beldetia.chart.dataset;

import com.beldetia.chart.model.PointSelectionModel;
import com.beldetia.chart.model.SelectionModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class can be used to represent summary data points, such as bar chart with several columns in each bars.
 * This class provides tools for recognizing the summary data entries
 */
public class SummaryDataSource implements DataSource<SummaryDataSource.SummaryEntry> {

    /** Area which contains all of the summary elements in every domain entries */
    private final Area<Double> area;

    /** DataSource related Selection Model */
    private SelectionModel<SummaryEntry> selectionModel;

    /** Rendering properties */
    private Map<String, Object> renderingProperties;

    /** List of coordinates (independent variables) in the domain */
    private final List<Double> domainEntries;

    /** base values (independent variable) is connected for every domain entry */
    private final double baseValue;

    /** List of summary entries; in this value list represents the consecutive columns of a bar in a summary bar chart  */
    private final List<SummaryEntry> valuesList = new ArrayList<SummaryEntry>();

    /**
     * Creates a summary data source with the given domainEntries
     * @param domainEntries locations of the summary columns
     * @param baseValue independent base value for every layer of the summary columns
     */
    public SummaryDataSource(List<Double> domainEntries, double baseValue) {
        // The list must not be null and must hold at least two entries, so the domain has distinct
        // ends to sort between.
        if (domainEntries.size() < 2) {
            throw new IllegalArgumentException("There must be at least 2 domain entries!");
        }
        area = new Area<Double>();
        // The caller's list is kept and sorted in place, so the caller sees the new order and
        // later changes to it show up here.
        this.domainEntries = domainEntries;
        Collections.sort(domainEntries);
        area.setDomain(new Interval<Double>(domainEntries.get(0), domainEntries.get(domainEntries.size() - 1)));
        // The range starts as the empty interval [baseValue, baseValue] until values are added.
        area.setRange(new Interval<Double>(baseValue, baseValue));
        this.baseValue = baseValue;
    }

    @Override
    public Interval<Double> getDomain() {
        return area.getDomain();
    }

    @Override
    public Interval<Double> getRange() {
        return area.getRange();
    }

    @Override
    public void setDomain(Interval<Double> domain) {
        area.setDomain(domain);
    }

    @Override
    public void setRange(Interval<Double> range) {
        area.setRange(range);
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        if (renderingProperties == null) {
            renderingProperties = new HashMap<String, Object>();
        }
        return renderingProperties;
    }

    public List<Double> getDomainEntries() {
        // This returns a copy, so callers cannot reorder or resize the stored entries through it.
        return new ArrayList<Double>(domainEntries);
    }

    @Override
    public SelectionModel<SummaryEntry> getSelectionModel() {
        if (selectionModel == null) {
            selectionModel = new PointSelectionModel<SummaryEntry>(this);
        }
        return selectionModel;
    }

    @Override
    public Area<Double> getArea() {
        return area;
    }

    /**
     * Adds new column layer to the bars of the bar chart.
     * Updates the data source inner area
     * @param values the heights of the newly layer of columns; at every given domain entry
     * @throws IllegalArgumentException in these cases:
     *      added values list does not contain value for every domain entry, or contains a negative value
     */
    public void addValues(List<Double> values, Color color) {
        if (domainEntries.size() != values.size()) {
            throw new IllegalArgumentException("Size of new entry does not match the domain entries size!");
        }
        for (Double value : values) {
            // Null elements fail here on unboxing with a NullPointerException. Values are matched
            // to domain entries by index, in sorted order.
            if (value < 0) {
                throw new IllegalArgumentException("Added value must be non-negative!");
            }
        }
        // The values list is stored without copying, so later changes by the caller affect the
        // range and the output.
        valuesList.add(new SummaryEntry(getDomain(), getDomainEntries(), values, color, baseValue));
        updateRange();
    }

    /**
     * Updates the height of the chart.
     * By iterating to every column in every layer,the maximum of the heights are calculated, and set as top of
     * the Area range interval
     */
    private void updateRange() {
        // Layers are stacked: each column height is baseValue plus the sum of all layers at that
        // index. For example, base 1 with layers 2 and 3 gives a top of 6.
        double max = baseValue;
        for (int i = 0; i < domainEntries.size(); i++) {
            double size = baseValue;
            for (int j = 0; j < valuesList.size(); j++) {
                size += valuesList.get(j).getValues().get(i);
            }
            if (size > max) {
                max = size;
            }
        }
        // This uses a raw Interval type.
        area.setRange(new Interval(baseValue, max));
    }

    @Override
    public DataSet<SummaryEntry> getDataSet(double samplingDistance, Area<Double> area) {
        DefaultDataSet<SummaryEntry> result = new DefaultDataSet<SummaryEntry>();
        result.setRenderingProperties(getRenderingProperties());
        result.setValueType(DataSet.ValueType.SUMMARY);
        // When the requested area does not overlap the domain, an empty SUMMARY set is returned,
        // though it still carries the rendering properties.
        if (!getArea().getDomain().intersects(area.getDomain())) {
            return result;
        }
        for (int i = 0; i < valuesList.size(); i++) {
            SummaryEntry entry = valuesList.get(i);
            List<Double> values = entry.getValues();
            // Each layer becomes one entry keyed by its layer index, with a fresh copy of the
            // domain entries.
            result.add(new DataSetEntry(i, baseValue, new SummaryEntry(getDomain(), getDomainEntries(), values, entry.getColor(), entry.getBaseValue())));
        }
        return result;
    }

    public static class SummaryEntry {

        private final Interval<Double> domain;

        private final List<Double> locations;

        private final List<Double> values;

        private final Color color;

        private final double base;

        public SummaryEntry(Interval<Double> domain, List<Double> locations, List<Double> values, Color color, double base) {
            this.domain = domain;
            this.locations = locations;
            this.color = color;
            this.values = values;
            this.base = base;
        }

        public Color getColor() {
            return color;
        }

        public List<Double> getValues() {
            return values;
        }

        public double getBaseValue() {
            return base;
        }

        public Interval<Double> getDomain() {
            return domain;
        }

        public List<Double> getLocations() {
            return locations;
        }
    }
}
