package com.beldetia.chart.model;

import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.gui.Legend;

import java.awt.Color;
import java.util.Collections;
import java.util.Map;

/** A data source shown on a chart, with its color and name (its legend line). */
public class ChartEntry {

    /**
     * Source, highlightability and color are fixed at construction; only the name can change.
     */
    private final DataSource<?> dataSource;
    private final boolean highlightable;
    private final Color color;
    private String name;

    /**
     * @param dataSource    the data
     * @param highlightable whether the pointer highlights (and selects) parts of it
     * @param color         the color it is drawn with
     */
    public ChartEntry(DataSource<?> dataSource, boolean highlightable, Color color) {
        this.dataSource = dataSource;
        this.highlightable = highlightable;
        this.color = color;
    }

    public DataSource<?> getDataSource() {
        return dataSource;
    }

    public boolean isHighlightable() {
        return highlightable;
    }

    public Color getColor() {
        return color;
    }

    /** Sets the name shown in the legend; none (null) leaves the entry out of it. */
    public void setName(String name) {
        this.name = name;
    }

    /** The legend lines of the entry: its name with its color, none without a name. */
    public Map<String, Legend.LegendEntry> getLegendInfo() {
        // At most one line, keyed by the name. The map is immutable, and a new LegendEntry is made
        // on each call.
        return name == null ? Collections.<String, Legend.LegendEntry>emptyMap()
                : Collections.singletonMap(name, new Legend.LegendEntry(color));
    }
}
