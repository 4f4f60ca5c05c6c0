package com.beldetia.chart.dataset;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Histogram implementation of the <code>BarDataSource</code>.
 *
 */
public class HistogramDataSource extends BarDataSource<BarDataSource.DefaultBar>{
    /**
     * Values and dividers that updateBars turns into the bar list.
     */
    private final Histogram histogram;
    private final double baseValue;
    private final Area<Double> area = new Area<Double>();

    /**
     * Constructs a new instance of <code>HistogramDataSource</code>.
     * @param domain the domain of the histogram
     * @param baseValue the base value of the histogram
     */
    public HistogramDataSource(Interval<Double> domain, double baseValue) {
        this.histogram = new Histogram(domain);
        setDomain(domain);
        this.baseValue = baseValue;
    }
    
    @Override
    public void setDomain(Interval<Double> domain) {
        area.setDomain(domain);
    }
    @Override
    public void setRange(Interval<Double> range) {
        area.setRange(range);
    }

    /**
     * Gets the values inside the histogram.
     * @return the values
     */
    public List<Double> getValues() {
        return histogram.getValues();
    }
    /**
     * Sets the values of the histogram. The width of the columns will be the same
     * depending of the domain of the histogram.
     * @param values the values
     */
    public void setValues(List<Double> values) {
        histogram.setValues(values);
        updateBars();
    }

    /**
     * Sets the values of the histogram from its values and dividers.
     * @param values the values of the histogram
     * @param dividers the dividers of the histogram; a divider is the point after which a value starts
     */
    public void setValues(List<Double> values, List<Double> dividers) {
        histogram.setValues(values, dividers);
        updateBars();
    }

    /**
     * Sets the values of the histogram. The width of the columns will be the same
     * depending of the domain of the histogram.
     * @param values the values
     */
    public void setValues(double... values) {
        histogram.setValues(values);
        updateBars();
    }
    /**
     * Gets the color of the histogram.
     * @return the color.
     */
    public Color getColor() {
        return histogram.getColor();
    }

    /**
     * Sets the color of the histogram.
     * @param color the color
     */
    public void setColor(Color color) {
        this.histogram.setColor(color);
    }

    /**
     * Rebuilds bars from the histogram; when it is invalid the old bars are kept untouched.
     */
    private void updateBars() {
        if(isValid()) {

            bars.clear();
            // Works on a copy, so adding the domain ends does not change the histogram's dividers.
            List<Double> dividers = histogram.getDividers();
            dividers.add(histogram.getDomain().getMin());
            dividers.add(histogram.getDomain().getMax());
            // With n values there are n-1 dividers plus both ends, giving n+1 sorted edges; bar i
            // spans edges i to i+1.
            Collections.sort(dividers);
            for(int i = 0; i<histogram.getValues().size(); i++) {
                // Bars extend from baseValue to the value either way, e.g. value 2 with base 5
                // spans [2, 5].
                DefaultBar bar = new DefaultBar(new Interval(dividers.get(i), dividers.get(i+1)),
                        new Interval(Math.min(histogram.getValues().get(i), baseValue),
                        Math.max(histogram.getValues().get(i), baseValue)), histogram.getColor(), "");
                bar.setData(histogram.getValues().get(i));
                bars.add(bar);
            }
        }
    }

    private boolean isValid() {
        return histogram.isValid();
    }

    @Override
    public Interval<Double> getDomain() {
        if (area.getDomain() != null)
            return area.getDomain();
        return super.getDomain();
    }

    @Override
    public Interval<Double> getRange() {
        if (area.getRange() != null)
            return area.getRange();
        return super.getRange();
    }

    /**
     * Histogram representation of values.
     */
    public static class Histogram{
        private List<Double> values;
        private final Interval<Double> domain;
        private List<Double> dividers;
        private Color color = Color.black;

        /**
         * Creates an empty <code>Histogram</code> instance.
         * @param domain the domain where the values will be laid.
         */
        public Histogram(Interval<Double> domain) {
            this.domain = domain;
        }

        /**
         * Gets the dividers of the histogram. A divider is where the first value after it starts.
         * @return the dividers
         */
        public List<Double> getDividers() { return new ArrayList<Double>(dividers);
        }

        /**
         * Gets the domain of the histogram.
         * @return the domain
         */
        public Interval<Double> getDomain() {
            return domain;
        }

        /**
         * Requires a domain and at least one value; dividers are not checked here.
         */
        public boolean isValid() {
            return (domain != null && values != null && values.size()>=1);
        }

        /**
         * Gets the values of the histogram.
         * @return the values
         */
        public List<Double> getValues() {
            return values;
        }

        /**
         * Gets the color of the values.
         * @return the color of the values
         */
        public Color getColor() {
            return color;
        }
        /**
         * Sets the color of the values.
         * @param color the color of the values
         */
        public void setColor(Color color) {
            this.color = color;
        }

        /**
         * Sets the values of the histogram. The dividers will be at equal distances throughout the domain.
         * @param values the values
         */
        public void setValues(double... values) {
            List<Double> valueList = new ArrayList<Double>();
            for (double value : values)
                valueList.add(value);
            setValues(valueList);
        }

        /**
         * Sets the values of the histogram. The dividers will be at equal distances throughout the domain.
         * @param values the values
         */
        public void setValues(List<Double> values) {
            // Only an empty list is rejected, despite the message; one value gives a single
            // full-width bar.
            if (values.size()<1)
                throw new IllegalArgumentException("Histogram can be created from at least 2 points!");
            this.values = values;
            dividers = new ArrayList<Double>();
            // Equal widths over the domain, e.g. domain [0, 10] with 4 values gives width 2.5 and
            // dividers 2.5, 5, 7.5.
            double barWidth = (getDomain().getMax()-getDomain().getMin())/values.size();
            double location = getDomain().getMin();
            for(int i =0; i<values.size()-1; i++) {
                location += barWidth;
                dividers.add(location);
            }
        }

        /**
         * Sets the values and dividers of the histogram.
         * @param values the values
         * @param dividers the dividers; a divider is a point after which a value starts
         */
        public void setValues(List<Double> values, List<Double> dividers) {
            if (values.size()<1 || !isValid(values, dividers))
                throw new IllegalArgumentException("Histogram can be created from at least 2 points!");
            this.values = values;
            this.dividers = dividers;
        }

        /**
         * Needs exactly one divider fewer than values, each inside the domain; order is not
         * checked.
         */
        private boolean isValid(List<Double> values, List<Double> dividers) {
            if (dividers.size() != values.size()-1)
                return false;
            for (double divider : dividers)
                if (!getDomain().contains(divider))
                    return false;
            return true;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("{Histogram:");
            sb.append("color=").append(color);
            sb.append(";domain=").append(domain);
            sb.append(";values=").append(values);
            sb.append('}');
            return sb.toString();
        }
    }
}
