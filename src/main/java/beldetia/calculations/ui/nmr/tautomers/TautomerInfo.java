/*
 * Holds one tautomer for the NMR view: its structure, index, name, computed distribution, a
 * user-adjustable multiplier and a needed flag. Setting the distribution also overwrites the
 * multiplier, so the multiplier starts from the computed value and is changed afterwards through
 * setMultiplier. The structure, distribution, needed and multiplier setters report changes through
 * a PropertyChangeSupport reached by getPropertyChangeSupport. getSpectrum builds an NMR
 * calculator for a given nucleus and returns a spectrum named after the tautomer.
 */
package beldetia.calculations.ui.nmr.tautomers;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TautomerInfo {

    private int index;
    private Molecule tautomer;
    private double distribution;
    private double multiplier;
    private boolean needed;
    private String name;
    /**
     * Whole numbers with English grouping, so 1234.6 prints as 1,235; the distribution fields use
     * it to show multipliers.
     */
    public static final DecimalFormat FORMATTER = new DecimalFormat("#,##0",
            DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final String PROPERTY_KEY_DISTRIBUTION = "distributionChanged";
    public static final String PROPERTY_KEY_NEEDED = "neededChanged";
    public static final String PROPERTY_KEY_MULTIPLIER = "multiplierChanged";
    public static final String PROPERTY_KEY_TAUTOMER = "tautomerChanged";
    /**
     * Listeners are added through getPropertyChangeSupport; like any PropertyChangeSupport, it
     * fires nothing when the old and new values are equal and non-null.
     */
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public Molecule getTautomer() {
        return tautomer;
    }

    public void setTautomer(Molecule tautomer) {
        Molecule oldValue = this.tautomer;
        this.tautomer = tautomer;
        support.firePropertyChange(PROPERTY_KEY_TAUTOMER, oldValue, tautomer);
    }

    public double getDistribution() {
        return distribution;
    }

    public void setDistribution(double distribution) {
        double oldValue = this.distribution;
        this.distribution = distribution;
        // The multiplier is overwritten here without its own change event; only the distribution
        // event is fired.
        this.multiplier = distribution;
        support.firePropertyChange(PROPERTY_KEY_DISTRIBUTION, oldValue, distribution);
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        double oldValue = this.multiplier;
        this.multiplier = multiplier;
        support.firePropertyChange(PROPERTY_KEY_MULTIPLIER, oldValue, multiplier);
    }

    public boolean isNeeded() {
        return needed;
    }

    public void setNeeded(boolean needed) {
        boolean oldValue = this.needed;
        this.needed = needed;
        support.firePropertyChange(PROPERTY_KEY_NEEDED, oldValue, needed);
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the other setters, changing the name fires no event.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns null when no structure is set; otherwise a new calculator is built for the nucleus
     * on every call.
     */
    public static NMRSpectrum getSpectrum(TautomerInfo info, NMRSpectrum.Nucleus nucleus) {
        Molecule molecule = info.getTautomer();
        if (molecule == null) {
            return null;
        }
        NMRCalculator.Builder builder = new NMRCalculator.Builder();
        builder.setNucleus(nucleus);
        NMRCalculator calculator = builder.build();
        NMRSpectrum result = calculator.calculate(molecule);
        result.setName(info.getName());
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A tautomer that is not needed is always valid; a needed one needs a multiplier above 0.001,
     * so 0.0005 is invalid and 0.01 is valid.
     */
    public boolean isValid() {
        return !needed || multiplier > 0.001;
    }
    
    /**
     * Ends with a newline so that texts from several entries can be joined one after another.
     */
    public String getDebugText(){
        StringBuilder builder = new StringBuilder("Tautomer Info[");
        
        builder.append("name=");
        builder.append(getName());
        builder.append(", needed=");
        builder.append(isNeeded());
        builder.append(", distribution=");
        builder.append(getDistribution());
        builder.append(", multiplier=");
        builder.append(getMultiplier());
        builder.append(", valid=");
        builder.append(isValid());
        
        builder.append("\n");
        
        return builder.toString();
    }
    
    public PropertyChangeSupport getPropertyChangeSupport(){
        return support;
    }
}
