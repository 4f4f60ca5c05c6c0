/*
 * Makes a single multiplet plottable as a chart function. Its domain is taken lazily from the
 * multiplet's bounds and its range defaults to 0..maxValue, unless setDomain or setRange has
 * stored other values. getDataSet samples the multiplet at fixed steps. It replaces a step with
 * the highest local maximum inside it, so narrow peaks survive coarse sampling, and it pads very
 * short results so they can still be drawn.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.Multiplet;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.DefaultDataSet;
import com.beldetia.chart.dataset.Function;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.model.PointSelectionModel;
import com.beldetia.chart.model.SelectionModel;

import java.util.Arrays;
import java.util.Map;

public class MultipletDataSource implements Function {

    private final Multiplet base;
    /**
     * Holds the overrides set through setDomain and setRange; getArea returns this same object, so
     * whatever a caller changes there also changes what getDomain and getRange report.
     */
    private final Area<Double> area = new Area<>();
    private final double maxValue;

    /**
     * Construct a new MultipletDataSource with the given {@link Multiplet}.
     * @param base the multiplet
     * @param maxValue the upper bound of the default range
     */
    public MultipletDataSource(Multiplet base, double maxValue) {
        this.base = base;
        this.maxValue = maxValue;
    }

    @Override
    public Interval<Double> getDomain() {
        // Filled on first use only, so a domain stored earlier through setDomain is kept.
        if (area.getDomain() == null) {
            area.setDomain(new Interval<>(base.getDomainMin(), base.getDomainMax()));
        }

        return area.getDomain();
    }

    @Override
    public Interval<Double> getRange() {

        if (area.getRange() == null) {
            area.setRange(new Interval<>(0.0, maxValue));
        }

        return area.getRange();
    }

    @Override
    public DataSet<Double> getDataSet(double samplingDistance, Area<Double> area) {
        DefaultDataSet<Double> result = new DefaultDataSet<>();
        result.setRenderingProperties(this.getRenderingProperties());
        result.setValueType(DataSet.ValueType.LINE);

        // The parameter area is the requested view and shadows the field; getDomain() still reads
        // the field, and the sampled span is the overlap of the two.
        double min = getDomain().getMin();
        if (min < area.getDomain().getMin()) {
            min = area.getDomain().getMin();
        }
        double max = getDomain().getMax();
        if (max > area.getDomain().getMax()) {
            max = area.getDomain().getMax();
        }
        // Sorted so that maxIndex can move forward only; the skip loop below leaves it at the
        // first maximum at or after min.
        double[] maxLocations = base.getLocalMaximumPlaces();
        Arrays.sort(maxLocations);
        int maxIndex = 0;
        //skip the maximum places before the start of the sampled domain
        for (int i = 0; i < maxLocations.length;i++) {
            if(min <= maxLocations[i]) {
                break;
            }
            maxIndex++;
        }
        // Example: step 0.1 from 1.0 with maxima at 1.03 (value 5) and 1.07 (value 8); the step at
        // 1.0 contains both, the inner loop keeps 1.07, and one entry (1.07, 8, 8) is added, with
        // maxIndex then past both.
        for (double i = min; i <= max; i += samplingDistance) {
            if (maxIndex < maxLocations.length && i <= maxLocations[maxIndex] && i + samplingDistance > maxLocations[maxIndex]) {
                //we use the local maximum
                double location = maxLocations[maxIndex];
                double value = base.getValueAt(location);
                // Consumes every maximum that falls before the end of this step, so none of them
                // is handled again by a later step.
                while (maxIndex < maxLocations.length && i + samplingDistance > maxLocations[maxIndex]) {
                    //if there is a higher value that fits in the current sampling interval we add it instead
                    if (value < base.getValueAt(maxLocations[maxIndex])) {
                        location = maxLocations[maxIndex];
                        value = base.getValueAt(location);
                    }
                    maxIndex++;
                }
                DataSetEntry<Double> entry = new DataSetEntry<>(
                        location, //location
                        value,
                        value);// value
                result.add(entry);
            } else {
                //we use the minimum (the sampling interval should not contain a local maximum at this point)
                DataSetEntry<Double> entry = new DataSetEntry<>(
                        i, //location
                        Math.min(base.getValueAt(i),base.getValueAt(i + samplingDistance)),
                        base.getValueAt(i));// value
                result.add(entry);
            }
        }
        //if there are less then 5 points add zero value point at both ends
        if(result.size()>1 && result.size()<5) {
            // Two to four entries get zero-valued entries at the first and last locations, so the
            // curve drops to the baseline at both ends.
            result.add(0,new DataSetEntry<>(result.get(0).getLocation(), 0.0, null));
            result.add(new DataSetEntry<>(result.get(result.size()-1).getLocation(), 0.0, null));
        }

        // A lone sample is paired with the multiplet's default value at the same location, so two
        // entries are always returned.
        if (result.size() == 1) {
            DataSetEntry<Double> entry = new DataSetEntry<>();
            entry.setLocation(result.get(0).getLocation());
            entry.setValue(base.getDefaultValue());
            result.add(entry);
        }

        // An empty sampling, for example when the view and domain do not overlap, still yields one
        // zero entry at location 0.0.
        if (result.isEmpty()) {
            result.add(new DataSetEntry<>(0.0, 0.0, null));
        }

        return result;
    }

    @Override
    public SelectionModel<Double> getSelectionModel() {
        return new PointSelectionModel<>(this);
    }

    @Override
    public double getValueAt(double location) {
        return base.getValueAt(location);
    }

    @Override
    public Map<String,Object> getRenderingProperties() {
        return null;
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
    public Area<Double> getArea() {
        return area;
    }
}
