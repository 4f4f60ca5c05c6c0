package beldetia.calculations.pka;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Hydrolysis of a metal aqua ion: M(H2O)n(z+) loses protons from its water ligands step by step.
 * The first hydrolysis constants are tabulated (aqueous values at 25 &deg;C) for the common ions
 * by element and charge; each further step is taken 2 units higher, up to the neutral hydroxide.
 * The macrospecies are M(OH)k for k = 0 .. z and their distribution over pH follows from the
 * stepwise constants. A molecule that is not a single tabulated metal ion sets the critical error.
 */
public class PKaMetalIons {

    private static final double NEXT_STEP_INCREMENT = 2.0;

    /** First hydrolysis pKa by "atno/charge". */
    private static final Map<String, Double> FIRST_PKA = Map.ofEntries(
            Map.entry("3/1", 13.6), Map.entry("11/1", 14.8), Map.entry("19/1", 14.5),
            Map.entry("4/2", 5.4), Map.entry("12/2", 11.4), Map.entry("20/2", 12.7), Map.entry("38/2", 13.2),
            Map.entry("56/2", 13.4), Map.entry("25/2", 10.6), Map.entry("26/2", 9.5), Map.entry("27/2", 9.7),
            Map.entry("28/2", 9.9), Map.entry("29/2", 7.5), Map.entry("30/2", 9.0), Map.entry("48/2", 10.1),
            Map.entry("80/2", 3.4), Map.entry("82/2", 7.7), Map.entry("13/3", 5.0), Map.entry("24/3", 4.0),
            Map.entry("26/3", 2.2), Map.entry("31/3", 2.6), Map.entry("49/3", 4.0), Map.entry("57/3", 8.5));

    private double[] pKa = new double[0];
    private boolean criticalError;
    private double pHLower = 0, pHUpper = 14, pHStep = 1;
    private double[][] distribution;

    /** Sets the molecule and looks up its hydrolysis constants. */
    public void setMolecule(Molecule m) {
        criticalError = false;
        MolAtom a = m.getAtomCount() == 1 ? m.getAtom(0) : null;
        // Only a single-atom molecule is looked up, keyed by atomic number and charge. For
        // example, Fe3+ is "26/3", with a first value of 2.2.
        Double first = a == null ? null : FIRST_PKA.get(a.getAtno() + "/" + a.getCharge());
        if (first == null) {
            criticalError = true;
            pKa = new double[0];
            return;
        }
        // One step per unit of charge. For "26/3" the values are 2.2, 4.2 and 6.2.
        pKa = new double[a.getCharge()];
        for (int k = 0; k < pKa.length; k++) {
            pKa[k] = first + k * NEXT_STEP_INCREMENT;
        }
    }

    /** The stepwise hydrolysis pKa values, lowest first. */
    public double[] getMetalIonpKaValues() {
        return pKa.clone();
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** The number of macrospecies: M(OH)k for k = 0 .. charge. */
    public int getMicroSpecCount() {
        // After an error the pKa array is empty, so this is 1 and the distribution puts 100% on
        // the single species.
        return pKa.length + 1;
    }

    /** Sets the pH grid of the distribution. */
    public void setPhParameters(double lower, double upper, double step) {
        pHLower = lower;
        pHUpper = upper;
        pHStep = step;
    }

    /** Computes the percentage of each macrospecies at each pH of the grid. */
    public void calcMacroSpeciesDistribution() {
        // Rounding keeps inexact steps from losing the last point: 0 to 14 by 0.1 gives 140 steps
        // and 141 pH values.
        int steps = (int) Math.round((pHUpper - pHLower) / pHStep);
        int count = getMicroSpecCount();
        distribution = new double[count][steps + 1];
        for (int i = 0; i <= steps; i++) {
            double pH = pHLower + i * pHStep;
            double[] logw = new double[count];
            // logw[k] is the log ratio of M(OH)k to the aqua ion, whose own value is 0.
            // Subtracting the largest value keeps Math.pow from overflowing at extreme pH.
            double max = 0;
            for (int k = 1; k < count; k++) {
                // Example at pH 5 with pKa 2.2, 4.2 and 6.2: logw = 0, 2.8, 3.6, 2.4.
                logw[k] = logw[k - 1] + pH - pKa[k - 1];
                max = Math.max(max, logw[k]);
            }
            double sum = 0;
            for (int k = 0; k < count; k++) {
                sum += Math.pow(10, logw[k] - max);
            }
            for (int k = 0; k < count; k++) {
                // The percentages at each pH sum to 100.
                distribution[k][i] = 100 * Math.pow(10, logw[k] - max) / sum;
            }
        }
    }

    /** The distribution of the last calculation: [species][pH step], in percent. */
    public double[][] getMacroSpeciesDistribution() {
        // This is null until calcMacroSpeciesDistribution has run.
        return distribution;
    }
}
