package com.beldetia.chart.dataset;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Pie representation of the data.
 *
 */
public class PieDataSource<E extends PieDataSource.Pie> extends DiscreteDataSource<E>{

    public PieDataSource() {
        this(new DefaultDataSet<E>());
    }

    public PieDataSource(DataSet<E> dataset) {
        super(dataset);
    }

    @Override
    public DataSet<E> getDataSet(double samplingDistance, Area<Double> area) {
        if (area == null) {
            System.out.println("NULL Domain");
            return null;
        }
        DefaultDataSet<E> result = new DefaultDataSet<E>();
        result.setRenderingProperties(getRenderingProperties());
        result.setDomain(dataset.getDomain());
        result.setRange(dataset.getRange());
        if (renderer != null)
            result.setRenderer(renderer);
        // Value type is always PIE, whatever the backing dataset reports.
        result.setValueType(DataSet.ValueType.PIE); // force the value type to PIE
        for (DataSetEntry<E> entry : dataset) {
            if (area.getDomain().getMin() < entry.getLocation() + entry.getData().getDiameter()/2
                    && area.getDomain().getMax() >= entry.getLocation() - entry.getData().getDiameter()/2) {
                if (area.getRange() == null ||
                        (area.getRange().getMin() <= entry.getValue() + entry.getData().getDiameter()/2
                        && area.getRange().getMax() >= entry.getValue() - entry.getData().getDiameter()/2))
                    result.add(entry);
            }
        }
        return result;
    }

    /**
     * Adds a new pie to the dataset.
     * @param pie the pie to add
     */
    public void addPie(E pie) {
        addPie(pie, 0, 0);
    }
    /**
     * Adds a new pie to the dataset.
     * @param pie the pie to add
     * @param x x coordinate of the pie
     * @param y y coordinate of the pie
     */
    public void addPie(E pie, double x, double y) {
        dataset.add(new DataSetEntry<E>(x, y, pie));
        // Grows the bounds by the full diameter around the point, twice the radius the filter
        // uses; getDomain may return the live override, which append changes in place.
        Interval<Double> domain = getDomain();
        // Throws if the current domain or range is null.
        domain.append(new Interval<Double>(x-pie.getDiameter(), x+pie.getDiameter()));
        Interval<Double> range = getRange();
        range.append(new Interval<Double>(y-pie.getDiameter(), y+pie.getDiameter()));
        setDomain(domain);
        setRange(range);
    }

    /**
     * Simple representation of a pie. The pie consists of slices whose
     * diameter and proportions can be set.
     */
    public interface Pie{

        /**
         * Gets the diameter of the pie.
         * @return the diameter
         */
        public double getDiameter();

        /**
         * Set the diameter of the pie.
         * @param diameter the diameter to set
         */
        public void setDiameter(double diameter);

        /**
         * Adds a slice to the pie.
         * @param slice the slice to add
         */
        public void addSlice(Slice slice);

        /**
         * Gets the slices in the pie.
         * @return the slices
         */
        public List<Slice> getSlices();

        /**
         * Removes all the slices of the pie.
         */
        public void removeSlices();

        /**
         * Gets the sum of all data in the pie.
         * @return the sum of data
         */
        public double getSum();
    }

    /**
     * A default implementation of the {@link Pie} interface.
     */
    public static class DefaultPie implements Pie{
        private final List<Slice> slices = new ArrayList<Slice>();
        private double diameter = 10;
        private double sum = 0;

        /**
         * Gets the diameter of the pie.
         * @return the diameter
         */
        @Override
        public double getDiameter() {
            return diameter;
        }

        /**
         * Set the diameter of the pie.
         * @param diameter the diameter to set
         */
        @Override
        public void setDiameter(double diameter) {
            this.diameter = diameter;
        }

        /**
         * Adds a slice to the pie.
         * @param slice the slice to add
         */
        @Override
        public void addSlice(Slice slice) {
            slices.add(slice);
            // Running total, so getSum needs no loop; it is reset only by removeSlices.
            sum += slice.getValue();
        }

        /**
         * Gets the slices in the pie.
         * @return the slices
         */
        @Override
        public List<Slice> getSlices() {
            return new ArrayList<Slice>(slices);
        }

        /**
         * Removes all the slices of the pie.
         */
        @Override
        public void removeSlices() {
            slices.clear();
            sum = 0;
        }

        /**
         * Gets the sum of all data in the pie.
         * @return the sum of data
         */
        @Override
        public double getSum() {
            return sum;
        }
    }

    public static class Slice{
        private final String text;
        private final Color color;
        private final double value;

        public Slice(double value, String text, Color color) {
            this.value = value;
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public Color getColor() {
            return color;
        }
        
        public double getValue() {
            return value;
        }
    }
}
