/*
 * Paints a whole chart, clipped to the transformer's pixel bounds. It draws each entry's data set
 * through the renderer that set supplies, then highlighted and selected areas, then chart objects,
 * then an optional legend. It also answers hit tests by asking each entry's renderer for its
 * distance to a point. The options and Transformer taken at construction are shared by rendering
 * and getNearest. A render call with valid options replaces the stored options, which paintAreas
 * and later getNearest calls then use.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.gui.Legend;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.objects.ChartObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartRenderer {

    /**
     * Options used by paintAreas and getNearest; replaced by the options passed to any render call
     * whose options are valid.
     */
    protected transient RenderOptions options;
    protected transient Transformer transformer;
    /**
     * Pixel gap between the legend and the top-right corner of the plot.
     */
    private static final int DISTANCE = 10;
    private Legend legend;

    /**
     * Constructor
     *
     * @param transformer Transformer instance
     */
    public ChartRenderer(Transformer transformer) {
        this.options = transformer.getOptions();
        this.transformer = transformer;
    }

    /**
     * Paints the chart on a graphics object
     *
     * @param chart    Chart instance
     * @param graphics Graphics object
     */
    public void render(Chart chart, Graphics graphics) {
        render(chart, this.options, graphics);
    }

    /**
     * Paints the chart on a graphics object
     *
     * @param chart    Chart instance
     * @param _options Render options
     * @param graphics Graphics object
     */
    public void render(Chart chart, RenderOptions _options, Graphics graphics) {
        Graphics2D g2d = (Graphics2D) graphics.create();

        // This stroke is set again before the legend, because the object paint calls below receive
        // this same Graphics2D.
        BasicStroke stroke = new BasicStroke(1.5f);

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setStroke(stroke);

        int minX = transformer.getOptions().getHorizontalPixels().getMin();
        int minY = transformer.getOptions().getVerticalPixels().getMin();
        int width = transformer.getOptions().getHorizontalPixels().getMax() - minX;
        int height = transformer.getOptions().getVerticalPixels().getMax() - minY;


        // Clips to the pixel bounds from the transformer's options, not from _options.
        g2d.setClip(new Rectangle(minX, minY, width, height));

        // With invalid options nothing is painted, and the stored options stay as they were.
        if (_options.isValid()) {

            this.options = _options;

            for (ChartEntry entry : chart) {
                g2d.setColor(entry.getColor());

                // Each entry's set is requested with an Area built from the options' domain and
                // null. Its renderer is configured from the set's own properties before drawing,
                // since renderers keep their settings between calls.
                DataSet<?> dataSet = entry.getDataSource().getDataSet(1.0 / transformer.getHorizontalRatio(),
                        new Area<Double>(_options.getDomain(), null));
                DataSetRenderer renderer = dataSet.getRenderer();
                renderer.applyProperties(dataSet.getRenderingProperties());
                renderer.render(g2d, dataSet, transformer);
            }

            // Overlays are painted only when a domain is set. For selections, each selected source
            // is repainted over the selected areas in the selection color.
            if (chart.getHighlightedAreas() != null && _options.getDomain() != null) {
                paintAreas(chart.getHighlightedSource(), chart.getHighlightedAreas(),
                        g2d, _options.getHighlightColor());
            }

            if (chart.getSelectedAreas() != null && _options.getDomain() != null) {
                for (DataSource<?> selected : chart.getSelectedSources()) {
                    paintAreas(selected, chart.getSelectedAreas(), g2d,
                            _options.getSelectionColor());
                }

            }

            for (ChartObject object : chart.getObjects()) {
                object.paint(g2d, _options, transformer);
            }

            g2d.setStroke(stroke);
            if (_options.isDisplayLegend()) {
                this.legend = new Legend(chart);
                Rectangle bounds = legend.getBounds(g2d);
                legend.paint(g2d, new Point(
                        transformer.getOptions().getHorizontalPixels().getMax() - bounds.width - DISTANCE, minY + DISTANCE));
            }
        }
        g2d.dispose();
    }

    /**
     * Redraws the parts of a source inside each area at half opacity with a 3-pixel stroke. It
     * uses its own Graphics copy, so the composite and stroke do not affect later painting. An
     * area that does not intersect the stored options' area gives null and is skipped.
     */
    private void paintAreas(DataSource<?> source, List<Area<Double>> areas, Graphics2D graphics2, Color color) {
        Graphics2D g2d = (Graphics2D) graphics2.create();
        g2d.setColor(color);
        g2d.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, 0.5f));
        g2d.setStroke(new BasicStroke(3));
        for (Area<Double> area : areas) {
            Area<Double> current = area.getIntersection(options.getArea());
            if (current != null) {
                DataSet<?> dataSet = source.getDataSet(1.0 / transformer.getHorizontalRatio(), current);
                DataSetRenderer renderer = dataSet.getRenderer();
                renderer.applyProperties(createSelectionProperties(dataSet.getRenderingProperties(), color));
                renderer.render(g2d, dataSet, transformer);
            }
        }
        g2d.dispose();


    }

    /**
     * Copies the set's properties before adding the selection color, so the data set's own map
     * stays unchanged. Renderers that read PROPERTY_SELECTION_COLOR then draw in that color.
     */
    private Map<String, Object> createSelectionProperties(Map<String, Object> renderingProperties, Color color) {
        Map<String, Object> selectionProperties = new HashMap<String, Object>(renderingProperties);
        selectionProperties.put(DataSetRenderer.PROPERTY_SELECTION_COLOR, color);
        return selectionProperties;
    }

    /**
     * Every source whose renderer reports a distance below 1 is a direct hit, and all of them are
     * returned. Otherwise the list holds the single closest source strictly nearer than the limit,
     * or a single null when none qualifies or the options are invalid; a limit of 0 or less
     * removes the bound. For example, with limit 10, distances 12 and 4 return the second source,
     * and distances 0 and 0.5 return both.
     */
    public List<DataSource<?>> getNearest(Chart chart, Point point, int distance, boolean considerHighlightable) {
        List<DataSource<?>> result = new ArrayList<DataSource<?>>();
        double minDistance = distance <= 0 ? Double.MAX_VALUE : distance;

        DataSource<?> nearest = null;
        if (options.isValid()) {
            for (ChartEntry entry : chart) {
                if (considerHighlightable && !entry.isHighlightable()) {
                    continue;
                }
                DataSet<?> dataSet = entry.getDataSource().getDataSet(1.0 / transformer.getHorizontalRatio(), options.getArea());
                double current = dataSet.getRenderer().distance(point, dataSet, transformer);
                if (current < 1) {
                    result.add(entry.getDataSource());
                } else {
                    if (current < minDistance) {
                        minDistance = current;
                        nearest = entry.getDataSource();
                    }
                }
            }
        }
        if (result.isEmpty()) {
            result.add(nearest);
        }
        return result;
    }

}
