/*
 * Stacks several histograms that share one domain into a single list of bars. Each add or remove
 * rebuilds every bar. Column i of each histogram is placed on top of what the earlier histograms
 * put in that column. Values above baseValue grow upward from a running top per column, and values
 * below it grow downward from a running bottom. Domain and range overrides live in area; otherwise
 * BarDataSource supplies them.
 */
package com.beldetia.chart.dataset;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for combining several histograms in one bar datasource.
 * The bars of the histograms are stacked on each other.
 *
 */
public class MultiHistogramDataSource extends BarDataSource<BarDataSource.DefaultBar>{

    private final Area<Double> area = new Area<Double>();
    private final List<HistogramDataSource.Histogram> histograms = new ArrayList<HistogramDataSource.Histogram>();
    private final double baseValue;

    public MultiHistogramDataSource(double baseValue) {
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
     * Adds a histogram to the existing ones.
     * @param histogram histogram to add to
     * @return 'false' if the domain of the histogram differs from the existing ones; 'true' otherwise
     */
    public boolean addHistogram(HistogramDataSource.Histogram histogram) {
        if (!histograms.isEmpty()) {
            // Interval.equals is false when either interval has a null bound, so such a histogram
            // is rejected.
            if (!histograms.get(0).getDomain().equals(histogram.getDomain()))
                return false;
        }
        histograms.add(histogram);
        updateBars();
        return true;
    }

    /**
     * Removes a histogram from the existing ones.
     * @param histogram histogram to remove
     */
    public void removeHistogram(HistogramDataSource.Histogram histogram) {
        histograms.remove(histogram);
        updateBars();
    }

    /**
     * Gets the existing histograms.
     * @return the existing histograms
     */
    public List<HistogramDataSource.Histogram> getHistograms() {
        // A copy, so callers cannot change the list without going through a rebuild.
        return new ArrayList<HistogramDataSource.Histogram>(histograms);
    }

    private void updateBars() {
        // Bars are cleared before the validity check, so an invalid state leaves no bars at all.
        bars.clear();
        if (isValid()) {

            Interval<Double> domain = histograms.get(0).getDomain();
            List<Double> maxValues = new ArrayList<Double>();
            List<Double> minValues = new ArrayList<Double>();
            // One running top and one running bottom per column, each starting at baseValue.
            for (int i=0; i<histograms.get(0).getValues().size(); i++) {
                maxValues.add(baseValue);
                minValues.add(baseValue);
            }

            // Columns have equal widths and each histogram's own dividers are ignored. For
            // example, domain [0, 10] with 4 values gives a width of 2.5.
            double barWidth = (domain.getMax() - domain.getMin())/histograms.get(0).getValues().size();
            for (HistogramDataSource.Histogram histogram : histograms) {
                double location = domain.getMin();
                for (int i =0; i<histogram.getValues().size(); i++) {
                    double value = histogram.getValues().get(i);
                    Interval<Double> valueInterval =new Interval<Double>();

                    // Example with baseValue 0, all in column 0: histogram A has value 3, giving
                    // bar [0, 3] and top 3. Then B has value 2, giving [3, 5] and top 5. Then C
                    // has value -1, giving [-1, 0] and bottom -1.
                    double toAddValue = value - baseValue;
                    if (value < baseValue) {
                        // The new interval has no bounds, so the first setter skips the order
                        // check. The second setter checks min <= max, which holds because
                        // toAddValue is negative here.
                        valueInterval.setMax(minValues.get(i));
                        valueInterval.setMin(minValues.get(i) + toAddValue);
                        minValues.set(i, minValues.get(i)+toAddValue);
                    } else {
                        valueInterval.setMax(maxValues.get(i) + toAddValue);
                        valueInterval.setMin(maxValues.get(i));
                        maxValues.set(i, maxValues.get(i)+toAddValue);
                    }
                    bars.add(new BarDataSource.DefaultBar(
                            new Interval<Double>(location, location+barWidth), valueInterval, histogram.getColor(), ""));
                    location += barWidth;
                }
            }
        }
    }

    private boolean isValid() {
        if (histograms.isEmpty())
            return false;
        // Every histogram must be valid and have exactly as many values as the first one, or no
        // bars are built.
        int count = histograms.get(0).getValues().size();
        for (HistogramDataSource.Histogram histogram : histograms)
            if (!histogram.isValid() || histogram.getValues().size() != count)
                return false;
        // A null domain, from both the override and the inherited value, also blocks the rebuild.
        return getDomain() != null;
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
}
