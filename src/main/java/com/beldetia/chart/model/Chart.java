package com.beldetia.chart.model;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.objects.ChartObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The model of a chart: its entries (data sources drawn in order), the axis names, the objects
 * drawn over the data (e.g. notes), and the highlighted and selected parts of the sources.
 */
public class Chart implements Iterable<ChartEntry> {

    /**
     * Entries keep the order they were added in, which is the order they are drawn in.
     */
    private final List<ChartEntry> entries = new ArrayList<ChartEntry>();
    private final List<ChartObject> objects = new ArrayList<ChartObject>();
    private String name;
    private String axisXName;
    private String axisYName;
    private DataSource<?> highlightedSource;
    private List<Area<Double>> highlightedAreas;
    /**
     * Never null, because the setter turns null into the empty list. The highlighted and selected
     * areas may be null.
     */
    private List<DataSource<?>> selectedSources = Collections.emptyList();
    private List<Area<Double>> selectedAreas;

    public void add(ChartEntry entry) {
        entries.add(entry);
    }

    @Override
    public Iterator<ChartEntry> iterator() {
        return entries.iterator();
    }

    /** The name shown in the legend title; null if none. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAxisXName() {
        return axisXName;
    }

    public void setAxisXName(String axisXName) {
        this.axisXName = axisXName;
    }

    public String getAxisYName() {
        return axisYName;
    }

    public void setAxisYName(String axisYName) {
        this.axisYName = axisYName;
    }

    /** The smallest interval holding the domains of all entries; null for an empty chart. */
    public Interval<Double> getDomain() {
        Interval<Double> result = null;
        for (ChartEntry e : entries) {
            // Sources with a null domain are skipped. A chart with only such entries also gives
            // null.
            result = union(result, e.getDataSource().getDomain());
        }
        return result;
    }

    /** The smallest interval holding the ranges of all entries; null for an empty chart. */
    public Interval<Double> getRange() {
        Interval<Double> result = null;
        for (ChartEntry e : entries) {
            result = union(result, e.getDataSource().getRange());
        }
        return result;
    }

    /**
     * A null operand counts as empty. For example, [0, 5] and [3, 8] give [0, 8], and null and [3,
     * 8] give a new [3, 8].
     */
    private static Interval<Double> union(Interval<Double> a, Interval<Double> b) {
        if (b == null) {
            return a;
        }
        if (a == null) {
            return new Interval<Double>(b.getMin(), b.getMax());
        }
        return new Interval<Double>(Math.min(a.getMin(), b.getMin()), Math.max(a.getMax(), b.getMax()));
    }

    /** Adds an object drawn over the data. */
    public void addObject(ChartObject object) {
        objects.add(object);
    }

    /**
     * The list itself: adding to it or removing from it changes the chart.
     */
    public List<ChartObject> getObjects() {
        return objects;
    }

    public DataSource<?> getHighlightedSource() {
        return highlightedSource;
    }

    public void setHighlightedSource(DataSource<?> highlightedSource) {
        this.highlightedSource = highlightedSource;
    }

    public List<Area<Double>> getHighlightedAreas() {
        return highlightedAreas;
    }

    public void setHighlightedAreas(List<Area<Double>> highlightedAreas) {
        this.highlightedAreas = highlightedAreas;
    }

    /** The sources whose selected areas are drawn; empty if none. */
    public List<DataSource<?>> getSelectedSources() {
        return selectedSources;
    }

    public void setSelectedSources(List<DataSource<?>> selectedSources) {
        // The given list is kept as it is, not copied.
        this.selectedSources = selectedSources == null ? Collections.<DataSource<?>>emptyList() : selectedSources;
    }

    public List<Area<Double>> getSelectedAreas() {
        return selectedAreas;
    }

    public void setSelectedAreas(List<Area<Double>> selectedAreas) {
        this.selectedAreas = selectedAreas;
    }
}
