/*
 * Contract for data set renderers: applyProperties configures the renderer from a property map,
 * render draws a data set through a Transformer, and distance reports a point's pixel distance for
 * hit testing.
 */
package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.model.Transformer;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Map;

public interface DataSetRenderer {

    public static final String PROPERTY_FOREGROUND = "foreground";
    public static final String PROPERTY_BACKGROUND = "background";
    public static final String PROPERTY_OUTLINE = "outline";
    public static final String PROPERTY_SELECTION_COLOR = "selectionColor";

    void render(Graphics graphics, DataSet<?> dataSet, Transformer transformer);

    double distance(Point point, DataSet<?> dataSet, Transformer transformer);

    void applyProperties(Map<String, Object> renderingProperties);
}
