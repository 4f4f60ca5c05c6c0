package com.beldetia.chart.dataset;

import java.awt.Color;

/**
 * DataSource of bubbles placed at (x, y) coordinates.
 */
public class BubbleDataSource<E extends BubbleDataSource.DefaultBubble> extends
        DiscreteDataSource<E> {

    /**
     * Constructor method.
     */
    public BubbleDataSource() {
        super(new DefaultDataSet<E>());
    }

    /**
     * Constructor method.
     *
     * @param dataset a given dataset
     */
    public BubbleDataSource(DataSet<E> dataset) {
        super(dataset);
    }

    @Override
    public DataSet<E> getDataSet(double samplingDistance, Area<Double> area) {
        if (area == null) {
            // A null view area yields a null data set, not an empty one.
            System.out.println("NULL Domain");
            return null;
        }
        DefaultDataSet<E> result = new DefaultDataSet<E>();
        result.setRenderingProperties(getRenderingProperties());
        result.setDomain(dataset.getDomain());
        result.setRange(dataset.getRange());
        result.setValueType(DataSet.ValueType.BUBBLE);
        if (renderer != null) {
            result.setRenderer(renderer);
        }
        for (DataSetEntry<E> entry : dataset) {
            // extent of the bubble derived from its size, used for a simple overlap check with the area
            double width = Math.sqrt(entry.getData().getSize() / (2 * Math.PI));
            // The X bounds test is strict on the minimum side but inclusive on the maximum side.
            if (area.getDomain().getMin() < (entry.getLocation() + width) && area.getDomain().getMax() >= (entry.getLocation() - width)) {
                // With no view range only the X test applies.
                if (area.getRange() == null
                        || area.getRange().getMin() <= (entry.getValue() + width) && area.getRange().getMax() >= (entry.getValue() - width)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * Add a new bubble to the dataset.
     *
     * @param x coordinate of X axis.
     * @param y coordinate of Y axis.
     * @param bubble a bubble to add.
     */
    public void addBubble(double x, double y, E bubble) {
        dataset.add(new DataSetEntry<E>(x, y, bubble));
    }

    /**
     * Default implementation of the {@link Bubble} interface.
     */
    public static class DefaultBubble implements Bubble {

        private double size;
        private String text;
        private Color color;

        /**
         * The no-argument constructor leaves size at zero, bypassing the positive-size check.
         */
        public DefaultBubble() {
        }

        public DefaultBubble(double size, Color color) {
            this();
            if (size <= 0) {
                throw new IllegalArgumentException("Size of the bubble must be positive!");
            }
            this.size = size;
            this.color = color;
        }

        @Override
        public double getSize() {
            return size;
        }

        public void setSize(double size) {
            if (size <= 0) {
                throw new IllegalArgumentException("Size of the bubble must be positive!");
            }
            this.size = size;
        }

        @Override
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }

    /**
     * Implementers of this interface can be represented as a bubble. Size is
     * represented as a real number.
     */
    public static interface Bubble {

        public double getSize();

        public String getText();

        public Color getColor();
    }

}
