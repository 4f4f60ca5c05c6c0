package com.beldetia.chart.dataset;

import com.beldetia.chart.renderer.PointRenderer;

import java.awt.Color;

/**
 *  A scatterplot representation of points on a cartesian-coordinate system.
 *
 */
public class ScatterDataSource<E extends ScatterDataSource.Point> extends DiscreteDataSource<E>{

    /**
     * Construct a new instance of <code>ScatterDataSource</code>.
     */
    public ScatterDataSource() {
        super(new DefaultDataSet<E>());
    }

    /**
     * Adds a data point to the data source.
     * @param data the data to add
     */
    public void add(E data) {
        // Coordinates are copied when added; later changes to the point's x or y are not seen by
        // the entry.
        dataset.add(new DataSetEntry<E>(data.getX(), data.getY(), data));
    }

    /**
     * Removes a data point from the data source.
     * @param data the data to remove
     * @return 'true' if data was removed; 'false' if not
     */
    public boolean remove(E data) {
        // Matches by identity, not equals, and removes only the first match; returning right away
        // avoids iterating after the change.
        for (DataSetEntry<E> entry : dataset) {
            if (entry.getData() == data) {
                dataset.remove(entry);
                return true;
            }
        }
        return false;
    }

    @Override
    public DataSet<E> getDataSet(double samplingDistance, Area<Double> area) {
        DefaultDataSet<E> result = new DefaultDataSet<E>();
        result.setValueType(DataSet.ValueType.SCATTER);
        result.setRenderingProperties(getRenderingProperties());
        if (renderer != null)
            result.setRenderer(renderer);
        for (DataSetEntry<E> entry : dataset) {
            if (area.getRange() != null && !area.getRange().contains(entry.getData().getY()))
                continue;
            if (area.getDomain().contains(entry.getData().getX())) {
                // New entries carry the current coordinates, so moved points show where they now
                // are.
                result.add(new DataSetEntry<E>(entry.getData().getX(), entry.getData().getY(), entry.getData()));
            }
        }
        return result;
    }

    /**
     * A simple point interface for data points.
     * Gets the location and value of the object as well as the <code>PointShape</code> and a color.
     */
    public static interface Point{

        /**
         * Gets the x coordinate of the points.
         * @return the x coordinate
         */
        public double getX();
        /**
         * Gets the y coordinate of the points.
         * @return the y coordinate
         */
        public double getY();

        /**
         * Gets the color of the point.
         * @return the color
         */
        public Color getColor();

        /**
         * Gets the <code>PointShape</code> of the point.
         * @return the the <code>PointShape</code>
         */
        public PointRenderer.PointShape getShape();

        /**
         * Gets the size of the object represented in pixels.
         * This is only approximate.
         * @return the size of the object
         */
        public int getSize();

    }

    /**
     * The default implementation of <code>ScatterDataSource.Point</code>.
     */
    public static class DefaultPoint implements Point{

        private double x = 0;
        private double y = 0;
        private Color color = Color.black;
        private PointRenderer.PointShape shape = PointRenderer.PointShape.POINT;
        private int size = 5;

        /**
         * Constructs a new instance of <code>DefaultPoint</code>.
         */
        public DefaultPoint() {
            x = 0;
            y = 0;
        }

        /**
         * Constructs a new instance of <code>DefaultPoint</code>
         * @param x the x coordinate of the point
         * @param y the y coordinate of the point
         * @param color of the point
         * @param shape of the point
         * @param size of the point
         */
        public DefaultPoint(double x, double y, Color color, PointRenderer.PointShape shape, int size) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.shape = shape;
            this.size = size;
        }

        @Override
        public double getX() {
            return x;
        }
        public void setX(double x) {
            this.x = x;
        }

        @Override
        public double getY() {
            return y;
        }
        public void setY(double y) {
            this.y = y;
        }

        @Override
        public Color getColor() {
            return color;
        }
        public void setColor(Color color) {
            this.color = color;
        }

        @Override
        public PointRenderer.PointShape getShape() {
            return shape;
        }
        public void setShape(PointRenderer.PointShape shape) {
            this.shape = shape;
        }

        @Override
        public int getSize() {
            return size;
        }
        public void setSize(int size) {
            this.size = size;
        }

    }
}
