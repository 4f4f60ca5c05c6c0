package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.Spectrum;

import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.model.SelectionModel;
import com.beldetia.chart.model.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for selecting one or more components of an object. Can also return the selected source.
 *
 * @param <T> the type of the data
 */
public class SpectrumSelectionModel<T> implements SelectionModel<T> {

    /**
     * the basic spectrum
     */
    private final transient Spectrum spectrum;

    /**
     * the source of the model
     */
    private transient DataSource<T> source;
    /**
     * last multiplet that was selected
     */
    private Multiplet lastMultiplet = null;
    /**
     * The last result. This prevents creating a new result if the multiplet is not changed.
     */
    private List<Area<Double>> lastResult = null;

    /**
     * Construct a new SpectrumSelectionModel with the given {@link Spectrum} and {@link DataSource}.
     * @param spectrum the spectrum
     * @param source the source
     */
    public SpectrumSelectionModel(Spectrum spectrum, DataSource<T> source) {
        this.spectrum = spectrum;
        this.source = source;
    }

    /**
     * Calculates the distance between the given point and the shift of the given multiplet.
     * @param point the point that defines the location
     * @param multiplet the multiplet
     * @return the calculated distance
     */
    private double distance(double point, Multiplet multiplet) {
        return Math.abs(multiplet.getShift() - point);
    }

    @Override
    public List<Area<Double>> getSelection(double x, double y, Transformer transformer) {
        // Picks the multiplet whose shift is nearest to x; y is ignored. Because of >=, the later
        // multiplet wins a tie.
        Multiplet result = null;
        double minDistance = Double.MAX_VALUE;
        // A spectrum without multiplets yields null rather than an empty list.
        if(spectrum.getMultiplets()!=null) {
            for (Multiplet multiplet : spectrum.getMultiplets()) {
                if (minDistance >= distance(x, multiplet)) {
                    result = multiplet;
                    minDistance = distance(x, multiplet);
                }
            }
        }
        if (result == null) {
            return null;
        }
        // Identity comparison: the same list is returned again, so callers share and must not
        // modify it.
        if(result==lastMultiplet) {
            return lastResult;
        }
        lastMultiplet = result;
        lastResult = new ArrayList<>();
        lastResult.add(new Area<>(
                    new Interval<>(result.getDomainMin(), result.getDomainMax()), source.getRange()));
        return lastResult;
    }

    @Override
    public DataSource<T> getSelectedSource() {
        return source;
    }
}
