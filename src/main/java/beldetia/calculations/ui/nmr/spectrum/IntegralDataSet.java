package beldetia.calculations.ui.nmr.spectrum;

import com.beldetia.chart.dataset.DefaultDataSet;

/**
 * Data set of integral curves: the samples of a line data set, drawn by an
 * {@link IntegralRenderer} (zero values separate the curves of the integrated domains).
 */
public class IntegralDataSet extends DefaultDataSet<Double> {

    /**
     * @param source the sampled curves; their entries, value type, domain and range are taken over
     */
    public IntegralDataSet(DefaultDataSet<Double> source) {
        addAll(source);
        setValueType(source.getValueType());
        setDomain(source.getDomain());
        setRange(source.getRange());
        // The rendering properties are copied first, so the integral renderer set next replaces
        // the source's renderer.
        setRenderingProperties(source.getRenderingProperties());
        setRenderer(new IntegralRenderer());
    }
}
