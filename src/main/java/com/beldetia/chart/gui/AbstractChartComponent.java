package com.beldetia.chart.gui;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.gui.painters.ChartPainter;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

/**
 * Basic template class for components that visualize Chart instances
 */
public abstract class AbstractChartComponent extends JComponent implements ChartPainter {

    /**
     * Setter for the Chart object model of the component
     * @param chart the chart to be displayed by the component
     */
    public abstract void setChart(Chart chart);

    /**
     * Getter for the Chart object model of the component
     * @return current chart of the component
     */
    public abstract Chart getChart();

    /**
     * Sets a list of areas for the givn data source which must be highlighted
     * @param source DataSource instance from the chart
     * @param highlight List of areas which must be highlighted together
     */
    public abstract void setHighlight(DataSource<?> source, List<Area<Double>> highlight);

    /**
     * Sets the highlighted area for the given DataSource instance.
     * Highlighting depends on its nature, thus the type of the DataSource
     * @param source DataSource instance from the displayed Chart
     * @param x horizontal coordinate to be highlighted
     * @param y vertical coordinate to be highlighted
     * @see com.beldetia.chart.model.Chart
     */
    public abstract void setHighlight(DataSource<?> source, double x, double y);

    /**
     * Getter for the highlighted DataSource
     * @return DataSource with highlighted area
     */
    public abstract DataSource<?> getHighlightedSource();

    /**
     * Returns the list of highlighted Areas of the highlighted DataSource
     * @return areas list highlighted
     */
    public abstract List<Area<Double>> getHighlightedAreas();

    /**
     * Sets areas of the dataSource which must be selected
     * @param sources the dataSources which have the selected areas
     * @param selection Area list for the selection
     */
    public abstract void setSelection(List<DataSource<?>> sources, List<Area<Double>> selection);

    /**
     * Sets the selected area for the given DataSource instance.
     * Selection depends on its nature, thus the type of the DataSource
     * @param source DataSource instance from the displayed Chart
     * @param x horizontal coordinate to be selected
     * @param y vertical coordinate to be selected
     * @see com.beldetia.chart.model.Chart
     */
    public abstract void setSelection(DataSource<?> source, double x, double y);

    /**
     * Getter for the DataSource with selected Area
     * @return DataSource with selected Area
     */
    public abstract List<DataSource<?>> getSelectedSources();

    /**
     * Gets the selected Areas of the selected DataSource
     * @return specified selected areas list
     */
    public abstract List<Area<Double>> getSelectedAreas();

    /**
     * Gives the nearest data source from the given point
     * @param point to which the distance is calculated
     * @return nearest data source from the given point
     */
    public abstract List<DataSource<?>> getNearest(Point point);

    /**
     * Gives the nearest data source from the given point in range
     * @param point Base point of the search area
     * @param range radius of the search area
     * @return nearest data source in the range from the given point
     */
    public abstract List<DataSource<?>> getNearest(Point point, int range);

    /**
     * Getter for the transformer instance of the component.
     * The transformer is used to convert the coordinates between panel (Real) coordinates and chart coordinates
     * @return Transformer of the component
     * @see com.beldetia.chart.model.Transformer
     */
    public abstract Transformer getTransformer();

    /**
     * Getter for the rendering options instances of the component
     * @return current RenderOptions of the component
     */
    public abstract RenderOptions getOptions();

    /**
     * Getter for the ChartPainter of the component
     * @return ChartPainter used by the component.
     */
    public abstract ChartPainter getPainter();
}
