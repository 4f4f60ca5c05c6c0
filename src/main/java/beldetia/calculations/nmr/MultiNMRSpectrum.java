package beldetia.calculations.nmr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MultiNMRSpectrum represents a multiple NMR spectrum, which is a sum of weighted simple spectrums.
 * Using this class new simple spectrums can be added with different weighting.
 */
public class MultiNMRSpectrum extends NMRSpectrum {

    /**
     * Pairs an added spectrum with the factor its raw values and integrals are multiplied by when
     * summed into the multiple spectrum.
     */
    private static class WeightedSpectrum {
        /** The added unweighted spectrum.*/
        private final NMRSpectrum spectrum;
        /** The weight of the added spectrum.*/
        private final double weight;

        WeightedSpectrum(NMRSpectrum spectrum, double weight) {
            this.spectrum = spectrum;
            this.weight = weight;
        }

        NMRSpectrum getSpectrum() {
            return spectrum;
        }

        double getWeight() {
            return weight;
        }
    }

    /**
     * Creates a copy of simple spectrum which will act as the basis of the newly created multiple
     * spectrum.
     * @param spectrum a simple spectrum which will act as the basis of the newly created multiple
     * spectrum
     */
    public MultiNMRSpectrum(NMRSpectrum spectrum) {
        // The basis spectrum's settings are copied field by field; only the constructor argument's
        // molecule and nucleus type go to the superclass.
        super(spectrum.getStrictMolecule(), spectrum.getNucleusType());
        setCouplingNeeded(spectrum.isCouplingNeeded());
        setImplicitHydrogenMode(spectrum.isImplicitHydrogenMode());
        setUnit(spectrum.getUnit());
        setFrequency(spectrum.getFrequency());

        setCouplingConstants(spectrum.getCouplingConstants());
        setDomainMax(spectrum.getDomainMax());
        setDomainMin(spectrum.getDomainMin());
        setHalfWidth(spectrum.getHalfWidth());
        setName(spectrum.getName());
        setNumberOfNMRActiveNuclei(spectrum.getNumberOfNMRActiveNuclei());
        setShifts(spectrum.getShifts());

        // Multiplets are set last and the scale is computed afterwards, because the scale depends
        // on the integral and maxima of everything set above.
        setMultiplets(spectrum.getMultiplets());
        // At this point no spectrum has been added yet, so the scale reflects the basis spectrum
        // alone.
        computeFunctionScale();
    }

    /**
     * List of the added <code>WeightedSpectrum</code> objects.
     */
    List<WeightedSpectrum> addedSpectrums = new ArrayList<WeightedSpectrum>();

    /**
     * The default spectrum is modified with the following spectrum.
     * @param spectrum the spectrum which will be added to the default spectrum
     * @param weight the weight of the added spectrum
     * @return <code>true</code> if the added spectrum is accepted, <code>false</code> if not
     */
    public boolean addSpectrum(NMRSpectrum spectrum, double weight) {
        // Only spectra of the same nucleus type are summed; a mismatch leaves both this object and
        // the argument unchanged.
        if (!getNucleusType().equals(spectrum.getNucleusType())) {
            return false;
        }
        // The added spectrum itself is modified to share this spectrum's unit and frequency, so
        // its raw values line up on the same axis as the basis.
        spectrum.setUnit(getUnit());
        spectrum.setFrequency(getFrequency());
        addedSpectrums.add(new WeightedSpectrum(spectrum, weight));
        // Every change to the added list recomputes the scale, since the scale depends on the
        // summed integral and maxima.
        computeFunctionScale();
        return true;
    }

    /**
     * Removes the spectrum added as the <code>index</code>-th.
     * @param index the position of the spectrum which will be removed
     * @return the removed spectrum, <code>null</code> if there is no such spectrum
     */
    public NMRSpectrum removeSpectrum(int index) {
        if (index < 0 || index >= addedSpectrums.size()) {
            return null;
        }
        // Later spectra shift down by one index after a removal.
        NMRSpectrum spectrum = addedSpectrums.remove(index).getSpectrum();
        computeFunctionScale();
        return spectrum;
    }

    /**
     * Gets the spectrum added as the <code>index</code>-th.
     * @param index the position of the chosen spectrum
     * @return the chosen spectrum, <code>null</code> if there is no such spectrum
     */
    public NMRSpectrum getAddedSpectrum(int index) {
        if (index >= 0 && index < addedSpectrums.size()) {
            return addedSpectrums.get(index).getSpectrum();
        }
        return null;
    }

    @Override
    public double getValueAt(double location) {
        // The scale is applied once to the weighted sum, not to each added spectrum separately.
        return functionScale * getRawValueAt(location);
    }

    @Override
    public double getRawValueAt(double location) {
        double value = super.getRawValueAt(location);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            // Each added spectrum contributes its raw value times its weight; a weight of 0 leaves
            // it in the list but removes its contribution.
            value += addedSpectrums.get(i).getSpectrum().getRawValueAt(location) *
                     addedSpectrums.get(i).getWeight();
        }
        return value;
    }

    @Override
    public double getIntegralValueAt(double location) {
        double value = super.getIntegralValueAt(location);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            // The integral is the same weighted sum, so it matches the function summed in
            // getRawValueAt.
            value += addedSpectrums.get(i).getSpectrum().getIntegralValueAt(location) *
                     addedSpectrums.get(i).getWeight();

        }
        return value;
    }

    @Override
    public double[] getLocalMaximumPlaces() {
        // All maxima of the basis and added spectra are merged and sorted; duplicate positions are
        // kept, not removed.
        double[] main = super.getLocalMaximumPlaces();
        int len = main.length;
        List<double[]> maxPlaceList = new ArrayList<double[]>();
        maxPlaceList.add(main);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            double[] maxPlaces = addedSpectrums.get(i).getSpectrum().getLocalMaximumPlaces();
            maxPlaceList.add(maxPlaces);
            len += maxPlaces.length;
        }
        double[] allPlaces = new double[len];
        int from = 0;
        for (int i = 0; i < maxPlaceList.size(); i++) {
            double[] maxPlaces = maxPlaceList.get(i);
            System.arraycopy(maxPlaces, 0, allPlaces, from, maxPlaces.length);
            from += maxPlaces.length;
        }
        // For example, {1.2, 3.0} and {2.5} give {1.2, 2.5, 3.0}.
        Arrays.sort(allPlaces);
        return allPlaces;
    }

    public void clear() {
        addedSpectrums.clear();
        // Recomputes the scale so that it again reflects the basis spectrum only.
        computeFunctionScale();
    }

    public int getAddedSpectrumCount() {
        return addedSpectrums.size();
    }

    @Override
    public void setUnit(Unit unit) {
        // The setting is passed on to every added spectrum so they keep sharing one unit, as
        // addSpectrum requires.
        super.setUnit(unit);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            addedSpectrums.get(i).getSpectrum().setUnit(unit);
        }
    }

    @Override
    public void setFrequency(double frequency) {
        super.setFrequency(frequency);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            addedSpectrums.get(i).getSpectrum().setFrequency(frequency);
        }
    }

    @Override
    public void setDomainMax(double domainMax) {
        // Added spectra get the same domain bound, although getDomainMax still returns the widest
        // bound over all spectra.
        super.setDomainMax(domainMax);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            addedSpectrums.get(i).getSpectrum().setDomainMax(domainMax);
        }
    }

    @Override
    public void setDomainMin(double domainMin) {
        super.setDomainMin(domainMin);
        for (int i = 0; i < addedSpectrums.size(); i++) {
            addedSpectrums.get(i).getSpectrum().setDomainMin(domainMin);
        }
    }

    @Override
    public void computeFunctionScale() {
        // The integral is taken from the combined lower bound, which covers the domains of all
        // added spectra.
        computeFunctionScale(getIntegralValueAt(getDomainMin()), getLocalMaximumPlaces());
    }

    @Override
    public void setImplicitHydrogenMode(boolean implicitHydrogenMode) {
        super.setImplicitHydrogenMode(implicitHydrogenMode);
        for (WeightedSpectrum addedSpectrum : addedSpectrums) {
            addedSpectrum.getSpectrum().setImplicitHydrogenMode(implicitHydrogenMode);
        }
    }

    @Override
    public void setCouplingNeeded(boolean couplingNeeded) {
        super.setCouplingNeeded(couplingNeeded);
        for (WeightedSpectrum addedSpectrum : addedSpectrums) {
            addedSpectrum.getSpectrum().setCouplingNeeded(couplingNeeded);
        }
    }

    @Override
    public void setHalfWidth(double halfWidth) {
        super.setHalfWidth(halfWidth);
        for (WeightedSpectrum addedSpectrum : addedSpectrums) {
            addedSpectrum.getSpectrum().setHalfWidth(halfWidth);
        }
    }

    @Override
    public double getDomainMin() {
        // The combined domain is the union: the smallest minimum over the basis and all added
        // spectra.
        double domainMin = super.getDomainMin();
        for (WeightedSpectrum spectrum : addedSpectrums) {
            double otherDomainMin = spectrum.getSpectrum().getDomainMin();
            if (otherDomainMin < domainMin) {
                domainMin = otherDomainMin;
            }
        }
        return domainMin;
    }

    @Override
    public double getDomainMax() {
        // The combined maximum is the largest maximum over the basis and all added spectra.
        double domainMax = super.getDomainMax();
        for (WeightedSpectrum spectrum : addedSpectrums) {
            double otherDomainMax = spectrum.getSpectrum().getDomainMax();
            if (otherDomainMax > domainMax) {
                domainMax = otherDomainMax;
            }
        }
        return domainMax;
    }
}
