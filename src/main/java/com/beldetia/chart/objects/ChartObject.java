package com.beldetia.chart.objects;

import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

/** An object drawn over the data of a chart (a note, a marker ...), possibly made of parts. */
public abstract class ChartObject {

    /** Draws the object. */
    public abstract void paint(Graphics2D g, RenderOptions options, Transformer transformer);

    /** The distance in pixels of a point from the object. */
    public abstract double distance(Point point, RenderOptions options, Transformer transformer);

    /** The parts of the object, each an object of its own; null if it has none. */
    public abstract List<ChartObject> getObjects();
}
