package com.beldetia.chart.gui.painters;

import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.ChartRenderer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Graphics;

/** Paints a chart with what goes around its data: background, grid, scales, frame. */
public interface ChartPainter {

    /**
     * Paints the chart in the pixel area of the options.
     *
     * @param graphics    where to paint
     * @param options     the visible domain and range, the pixel area, colors and switches
     * @param chart       the chart, null for an empty area
     * @param renderer    the renderer of the chart's data
     * @param transformer the transformer of the options
     */
    void paintChart(Graphics graphics, RenderOptions options, Chart chart, ChartRenderer renderer, Transformer transformer);

    /** Sets the number of decimals of the values written on the horizontal and vertical scales. */
    void setDecimalCount(int horizontalDecimals, int verticalDecimals);
}
