/*
 * Turns a spectrum's multiplet integrals into one plottable curve. The constructor merges the
 * multiplet intervals into sorted, non-overlapping domains and then derives a scale and a baseline
 * from them. getValueAt maps each location inside a domain onto that scale and returns 0.0
 * everywhere else. getDataSet samples getValueAt across the visible part of the domain and snaps
 * samples to domain edges, so each integral starts and ends cleanly.
 */
package beldetia.calculations.ui.nmr.spectrum;

import beldetia.calculations.nmr.Multiplet;
import beldetia.calculations.nmr.NMRSpectrum;

import com.beldetia.chart.dataset.AbstractFunction;
import com.beldetia.chart.dataset.Area;
import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSetEntry;
import com.beldetia.chart.dataset.DefaultDataSet;
import com.beldetia.chart.dataset.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An integral source on a spectrum. All integrals in a spectrum can be exported with this class.
 */
public class IntegralDatasource extends AbstractFunction {

    private final double baseValue;

    /**
     * Fraction of the spectrum's range height that the tallest integral is scaled to fill.
     */
    private static final double SIZE = 0.8;

    private final List<Interval<Double>> domainList;

    private final double multiplier;

    private final NMRSpectrum spectrum;

    /**
     * Orders intervals by their lower bound, so merging and the sampling walk in getDataSet both
     * see domains in ascending start order.
     */
    private static final Comparator<Interval<Double>> COMPARATOR = new Comparator<Interval<Double>>() {

        @Override
        public int compare(Interval<Double> interval1, Interval<Double> interval2) {
            return Double.compare(interval1.getMin(), interval2.getMin());
        }
        
    };

    /**
     * Constructs a new integral datasource.
     * 
     * @param spectrum The spectrum where the integrals will be taken from.
     */
    public IntegralDatasource(NMRSpectrum spectrum) {
        super(new Area<Double>(
                new Interval<Double>(spectrum.getDomainMin(), spectrum.getDomainMax()),
                new Interval<Double>(spectrum.getRangeMin(), spectrum.getRangeMax())));
        this.spectrum = spectrum;
        // domainList must exist before calculateMultiplier runs, because that method iterates over
        // it.
        this.domainList = calculateDomains();
        this.multiplier = calculateMultiplier();
        this.baseValue = calculateBase();
    }

    /**
     * Finds the largest absolute integral change across any single domain and scales it to SIZE of
     * the range height; with range 0..100 and a largest change of 4, the multiplier is 100 * 0.8 /
     * 4 = 20.
     */
    private double calculateMultiplier() {

        double maxHeight = 0.0;

        for (Interval<Double> domain : domainList) {
            maxHeight = Math.max(maxHeight,
                    Math.abs(spectrum.getIntegralValueAt(domain.getMax()) - spectrum.getIntegralValueAt(domain.getMin())));
        }

        return (spectrum.getRangeMax() - spectrum.getRangeMin()) * SIZE / maxHeight;
    }

    /**
     * Half of the unused range height, so a scaled integral sits centred; with range 0..100 this
     * is 0.2 / 2 * 100 = 10.
     */
    private double calculateBase() {
        return (1 - SIZE) / 2.0 * (spectrum.getRangeMax() - spectrum.getRangeMin());
    }

    private List<Interval<Double>> calculateDomains() {

        List<Interval<Double>> domains = new ArrayList<>();

        for (Multiplet multiplet : spectrum.getMultiplets()) {
            domains.add(new Interval<>(multiplet.getDomainMin(), multiplet.getDomainMax()));
        }

        Collections.sort(domains, COMPARATOR);

        List<Interval<Double>> result = new ArrayList<>();

        // Needs at least one multiplet, since get(0) throws IndexOutOfBoundsException on an empty
        // list.
        result.add(domains.get(0));

        for (int i = 1; i < domains.size(); i++) {
            boolean apended = false;
            // An interval that intersects an entry already in result is passed to that entry's
            // append instead of becoming a separate entry, so overlapping multiplets yield one
            // integral.
            for (Interval<Double> domain : result) {
                if (domain.intersects(domains.get(i))) {
                    domain.append(domains.get(i));
                    apended = true;
                    break;
                }
            }
            if (!apended) {
                result.add(domains.get(i));
            }
        }

        return result;
    }

    @Override
    public double getValueAt(double location) {

        for (Interval<Double> domain : domainList) {
            if (domain.contains(location)) {
                // Measured relative to the integral at the domain's upper end, so the value there
                // is exactly baseValue and the rest of the domain is offset by multiplier times
                // the integral difference.
                return baseValue + multiplier * (spectrum.getIntegralValueAt(location) - spectrum.getIntegralValueAt(domain.getMax()));
            }
        }

        return 0.0;
    }

    @Override
    public DataSet<Double> getDataSet(double samplingDistance, Area<Double> area) {

        DefaultDataSet<Double> result = new DefaultDataSet<>();
        result.setValueType(DataSet.ValueType.LINE);

        double min = getDomain().getMin();
        if (min < area.getDomain().getMin()) {
            min = area.getDomain().getMin();
        }

        double max = getDomain().getMax();
        if (max > area.getDomain().getMax()) {
            max = area.getDomain().getMax();
        }

        // Both indexes only move forward and stop at the last domain; this relies on domainList
        // being sorted, and samplingDistance must be positive for the loop to end.
        int currentDomainMax = 0;
        int currentDomainMin = 0;
        for (double i = min; i < max; i += samplingDistance) {

            while (i > domainList.get(currentDomainMin).getMin() && currentDomainMin < domainList.size() - 1) {
                currentDomainMin++;
            }

            while (i > domainList.get(currentDomainMax).getMax() &&  currentDomainMax < domainList.size() - 1) {
                currentDomainMax++;
            }

            double domainMin = domainList.get(currentDomainMin).getMin();
            double domainMax = domainList.get(currentDomainMax).getMax();

            boolean added = false;

            // When a domain edge falls within (i, i + samplingDistance], the sample at i takes the
            // value at that edge, so the rendered curve reaches the integral's true end value.
            if (domainMin > i && domainMin <= i + samplingDistance) {
                result.add(new DataSetEntry<>(i, getValueAt(domainMin), getValueAt(domainMin)));
                added = true;
            }

            if (domainMax > i && domainMax <= i + samplingDistance) {
                result.add(new DataSetEntry<>(i, getValueAt(domainMax), getValueAt(domainMax)));
                added = true;
            }

            if (!added) {
                result.add(new DataSetEntry<>(i, getValueAt(i), getValueAt(i)));
            }
        }

        return new IntegralDataSet(result);
    }
    
}
