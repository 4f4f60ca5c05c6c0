/*
 * Serves a mutable list of bars to a chart. The overall extent is computed from the bars unless an
 * explicit domain or range has been set. getDataSet filters the bars against a view area into a
 * BAR dataset. A lazily created selection model maps a point to the bar under it or to the nearest
 * bar. DefaultBar is a plain bar with intervals, colour, name and a data value, and it measures
 * its distance to a point axis by axis.
 */
package com.beldetia.chart.dataset;

import com.beldetia.chart.model.SelectionModel;
import com.beldetia.chart.model.Transformer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataSource implementation that represents the given bars.
 *
 * @param <T> a data type that implements {@link Bar} interface.
 */
public class BarDataSource<T extends BarDataSource.Bar> implements DataSource<T> {

    protected List<T> bars;
    /**
     * Holds only bounds that were set explicitly; an axis left null is computed from the bars on
     * each request.
     */
    private final Area<Double> area = new Area<Double>();
    private Map<String, Object> renderingProperties;
    private SelectionModel<T> selectionModel;

    public BarDataSource() {
        this.bars = new ArrayList<T>();
    }

    @Override
    public Interval<Double> getDomain() {
        if (area.getDomain() != null) {
            return area.getDomain();
        }
        // Starting from the opposite extremes lets any bar replace them. With no bars the result
        // stays inverted, with min Double.MAX_VALUE and max -Double.MAX_VALUE; bars [0,2] and
        // [3,5] give [0,5]. Every bar needs a non-null domain here.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Bar bar : bars) {
            if (bar.getDomain().getMin() < min) {
                min = bar.getDomain().getMin();
            }
            if (bar.getDomain().getMax() > max) {
                max = bar.getDomain().getMax();
            }
        }
        return new Interval<Double>(min, max);
    }

    @Override
    public Interval<Double> getRange() {
        if (area.getRange() != null) {
            return area.getRange();
        }
        // Same scan over the value intervals: bars with values [1,4] and [-2,3] give the range
        // [-2,4].
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (Bar bar : bars) {
            if (bar.getRange().getMin() < min) {
                min = bar.getRange().getMin();
            }
            if (bar.getRange().getMax() > max) {
                max = bar.getRange().getMax();
            }
        }
        return new Interval<Double>(min, max);
    }

    @Override
    public void setDomain(Interval<Double> domain) {
        area.setDomain(domain);
    }

    @Override
    public void setRange(Interval<Double> range) {
        area.setRange(range);
    }

    @Override
    public Map<String, Object> getRenderingProperties() {
        if (renderingProperties == null) {
            renderingProperties = new HashMap<String, Object>();
        }

        return renderingProperties;
    }

    @Override
    public DataSet<T> getDataSet(double samplingDistance, Area<Double> area) {
        DefaultDataSet<T> result = new DefaultDataSet<T>();
        result.setValueType(DataSet.ValueType.BAR);
        result.setRenderingProperties(getRenderingProperties());
        for (T bar : bars) {
            // Here area is the view parameter, which hides the field. Because && binds tighter
            // than ||, a view with a range must overlap the whole bar area, while a view without a
            // range is checked on the X axis only.
            if (area.getRange() != null && area.intersects(bar.getArea())
                    || area.getRange() == null && area.getDomain().intersects(bar.getDomain())) {
                // The entry is placed at the bar's lower-left corner and carries the bar itself as
                // its data.
                result.add(new DataSetEntry<T>(bar.getDomain().getMin(), bar.getRange().getMin(), bar));
            }
        }
        return result;
    }

    public void addBar(T bar) {
        bars.add(bar);
    }

    public void removeBar(T bar) {
        bars.remove(bar);
    }

    public List<T> getBars() {
        // Returns a copy, so changes to the returned list do not add or remove bars; the bar
        // objects themselves are shared.
        return new ArrayList<T>(bars);
    }

    /**
     * Default implementation of the {@link Bar} interface for the {@link BarDataSource}.
     */
    public static class DefaultBar implements Bar {

        private String name;
        private Interval<Double> domain;
        private Interval<Double> value;
        private Color color;
        /**
         * Captured once from the value's maximum at construction; setValue does not refresh it.
         */
        private Double data = null;

        public DefaultBar() {
        }

        public DefaultBar(Interval<Double> domain, Interval<Double> value) {
            this();
            this.domain = domain;
            this.value = value;
            // value must be non-null here, because its maximum is read at once.
            data = value.getMax();
        }

        public DefaultBar(Interval<Double> domain, Interval<Double> value, Color color, String name) {
            this(domain, value);
            this.color = color;
            this.name = name;
        }

        @Override
        public Interval<Double> getDomain() {
            return domain;
        }

        @Override
        public Interval<Double> getRange() {
            return value;
        }

        @Override
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public void setDomain(Interval<Double> domain) {
            this.domain = domain;
        }

        public void setValue(Interval<Double> value) {
            this.value = value;
        }

        @Override
        public double getData() {
            // A null data value falls back to the current value maximum, so after setData(null)
            // getData follows later setValue calls.
            if (data == null && value != null) {
                return value.getMax();
            }

            return data;
        }

        public void setData(Double data) {
            this.data = data;
        }

        @Override
        public double getCenterX() {
            // Midpoint of the X interval: domain [2,6] gives 4.
            return (domain.getMax() + domain.getMin()) / 2.0;
        }

        @Override
        public double getCenterY() {
            return (value.getMax() + value.getMin()) / 2.0;
        }

        @Override
        public Area<Double> getArea() {
            return new Area<Double>(domain, value);
        }

        @Override
        public double distance(double x, double y) {
            // Outside an interval, the smaller of the two edge distances is the gap to that
            // interval; inside, it is reset to zero below. Domain [0,2], value [0,10] and point
            // (5,3) give 3 + 0 = 3.
            double distanceX = Math.min(Math.abs(x - domain.getMin()), Math.abs(x - domain.getMax()));
            double distanceY = Math.min(Math.abs(y - value.getMin()), Math.abs(y - value.getMax()));
            if (domain.contains(x)) {
                distanceX = 0;
            }
            if (value.contains(y)) {
                distanceY = 0;
            }
            // Summing the axes gives a city-block distance, which is zero for any point inside the
            // bar.
            return distanceX + distanceY;
        }
    }

    /**
     * Implementers of this interface can be represented as a {@link Bar}.
     */
    public static interface Bar {

        double getCenterX();

        double getCenterY();

        Area<Double> getArea();

        Interval<Double> getDomain();

        Interval<Double> getRange();

        String getName();

        Color getColor();

        double getData();
        
        /**
         * Distance between the given coordinate and the bar.
         * @param x coordinate of X axis.
         * @param y coordinate of Y axis.
         * @return sum of the distances of the two axes 
         * (e.g. distance of X axis and distance of Y axis)
         */
        double distance(double x, double y); 
    }

    @Override
    public SelectionModel<T> getSelectionModel() {
        if (selectionModel == null) {
            selectionModel = new SelectionModel<T>() {
                @Override
                public List<Area<Double>> getSelection(double x, double y, Transformer transformer) {
                    // With no bars the selection is null, not an empty list.
                    if (bars.isEmpty()) {
                        return null;
                    }
                    List<Area<Double>> result = new ArrayList<Area<Double>>();
                    for (Bar bar : bars) {
                        // A hit returns at once with the first containing bar in list order. The
                        // area is the clicked point padded by Double.MIN_VALUE, which for ordinary
                        // coordinates rounds back to the point itself.
                        if (bar.getDomain().contains(x) && bar.getRange().contains(y)) {
                            result.add(new Area<Double>(
                                    new Interval<Double>(x - Double.MIN_VALUE, x + Double.MIN_VALUE),
                                    new Interval<Double>(y - Double.MIN_VALUE, y + Double.MIN_VALUE)));
                            return result;
                        }
                    }
                    double distance = Double.MAX_VALUE;
                    Bar closest = null;
                    for (Bar bar : bars) {
                        double currentDistance = bar.distance(x, y);
                        // Strict comparison keeps the earliest bar when distances tie.
                        if (currentDistance < distance) {
                            distance = currentDistance;
                            closest = bar;
                        }
                    }
                    if (closest != null) {
                        // The nearest bar is reported by its centre, not by the clicked point.
                        double x1 = closest.getCenterX();
                        double y1 = closest.getCenterY();
                        result.add(new Area<Double>(
                                new Interval<Double>(
                                x1 - Double.MIN_VALUE,
                                x1 + Double.MIN_VALUE),
                                new Interval<Double>(
                                y1 - Double.MIN_VALUE,
                                y1 + Double.MIN_VALUE)));
                    }
                    return result;
                }

                @Override
                public DataSource<T> getSelectedSource() {
                    // Links the selection back to this source instance.
                    return BarDataSource.this;
                }
            };
        }

        return selectionModel;
    }

    @Override
    public Area<Double> getArea() {
        // Returns the live override area, so setting its domain or range changes what getDomain
        // and getRange report.
        return area;
    }
}
