package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.NMRSpectrum;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.DefaultDataSet;
import com.beldetia.chart.dataset.Function;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.model.SelectionModel;

import java.util.Arrays;
import java.util.Map;

/**
 * Chart function over a whole NMRSpectrum. The domain and range default to the spectrum's, unless
 * values have been set through setDomain and setRange.
 */
public class NMRDataSource implements Function {

    private final NMRSpectrum spectrum;

    /**
     * Part of the range that is empty around the spectrum. This value is used
     * for an optimal set up for the range.
     */
    public static final double SPECTRUM_BUFFER = 0.03;
    private final Area<Double> area = new Area<>();
    private SelectionModel<Double> selectionModel;


    /**
     * Construct a new NMRDataSource with the given {@link NMRSpectrum}.
     * @param spectrum the spectrum
     */
    public NMRDataSource(NMRSpectrum spectrum) {
        this.spectrum = spectrum;
    }

    @Override
    public Interval<Double> getDomain() {

        if (area.getDomain() != null) {
            return area.getDomain();
        }

        return new Interval<>(spectrum.getDomainMin(), spectrum.getDomainMax());
    }

    @Override
    public Interval<Double> getRange() {

        if (area.getRange() != null) {
            return area.getRange();
        }

        // Extra space below is one buffer and above is three. Example: range 0..100 gives -3..109.
        double shift = (spectrum.getRangeMax() - spectrum.getRangeMin()) * SPECTRUM_BUFFER;
        return new Interval<>(spectrum.getRangeMin() - shift,
                spectrum.getRangeMax() + 3 * shift);
    }

    @Override
    public DataSet<Double> getDataSet(double samplingDistance, Area<Double> area) {
        DefaultDataSet<Double> result = new DefaultDataSet<>();
        result.setRenderingProperties(this.getRenderingProperties());
        result.setValueType(DataSet.ValueType.LINE);

        double min = getDomain().getMin();
        if (min < area.getDomain().getMin()) {
            min = area.getDomain().getMin();
        }
        double max = getDomain().getMax();
        if (max > area.getDomain().getMax()) {
            max = area.getDomain().getMax();
        }
        double[] maxLocations = spectrum.getLocalMaximumPlaces();
        // Sorts the spectrum's array in place; the single forward scan with maxIndex depends on
        // ascending order.
        Arrays.sort(maxLocations);
        int maxIndex = 0;
        //skip the maximum places before the start of the sampled domain
        for (int i = 0; i < maxLocations.length;i++) {
            if(min <= maxLocations[i]) {
                break;
            }
            maxIndex++;
        }
        // Each step emits either the highest local maximum in (i, i+samplingDistance], keeping
        // peaks visible at any zoom, or the lower endpoint value as the lower bound.
        for (double i = min; i <= max; i += samplingDistance) {
            if (maxIndex < maxLocations.length && i <= maxLocations[maxIndex] && i + samplingDistance > maxLocations[maxIndex]) {
                //we use the local maximum
                double location = maxLocations[maxIndex];
                double value = spectrum.getValueAt(location);
                while (maxIndex < maxLocations.length && i + samplingDistance > maxLocations[maxIndex]) {
                    //if there is a higher value that fits in the current sampling interval we add it instead
                    if (value < spectrum.getValueAt(maxLocations[maxIndex])) {
                        location = maxLocations[maxIndex];
                        value = spectrum.getValueAt(location);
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
                        Math.min(spectrum.getValueAt(i),spectrum.getValueAt(i + samplingDistance)),
                        spectrum.getValueAt(i));// value
                result.add(entry);
            }
        }
        //if there are less then 5 points add a default value point at both ends
        if(result.size()>1 && result.size()<5) {
            result.add(0,new DataSetEntry<>(result.get(0).getLocation(), spectrum.getDefaultValue(), null));
            result.add(new DataSetEntry<>(result.get(result.size()-1).getLocation(), spectrum.getDefaultValue(), null));
        }

        if (result.size() == 1) {
            DataSetEntry<Double> entry = new DataSetEntry<>();
            entry.setLocation(result.get(0).getLocation());
            entry.setValue(spectrum.getDefaultValue());
            result.add(entry);
        }

        if (result.isEmpty()) {
            result.add(new DataSetEntry<>(0.0, 0.0, null));
        }

        return result;
    }

    @Override
    public SelectionModel<Double> getSelectionModel() {
        // Created once and reused, so its cached last selection survives across calls.
        if (selectionModel == null) {
            selectionModel = new SpectrumSelectionModel<>(spectrum, this);
        }
        return selectionModel;
    }

    @Override
    public double getValueAt(double location) {
        return spectrum.getValueAt(location);
    }

    /**
     * Getter for the spectrum belongs to this NMRDataSource.
     * @return the spectrum.
     */
    public NMRSpectrum getSpectrum() {
        return spectrum;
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
