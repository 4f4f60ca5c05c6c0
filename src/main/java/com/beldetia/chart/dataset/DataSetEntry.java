package com.beldetia.chart.dataset;

/**
 * One entry of a {@link DataSet}: a location on the horizontal axis (the domain), a value on the
 * vertical axis (the range) and the data the entry stands for (a label, an image, a bar ...),
 * which its renderer draws.
 *
 * @param <E> the type of the data
 */
public class DataSetEntry<E> {

    private double location;
    private double value;
    /**
     * Location and value can be changed after construction; the data is fixed from it.
     */
    private final E data;

    /**
     * An entry at 0 with value 0 and no data, whose location and value the caller sets.
     */
    public DataSetEntry() {
        this(0, 0, null);
    }

    public DataSetEntry(double location, double value, E data) {
        this.location = location;
        this.value = value;
        this.data = data;
    }

    public double getLocation() {
        return location;
    }

    public void setLocation(double location) {
        this.location = location;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public E getData() {
        return data;
    }

    @Override
    public String toString() {
        // For example "(1.5, 2.0: peak)"; a null data shows as "null".
        return "(" + location + ", " + value + ": " + data + ")";
    }
}
