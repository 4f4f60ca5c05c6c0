package beldetia.calculations.training.logp;

import beldetia.calculations.CanonicTautomer;
import beldetia.calculations.pka.PKaTrainingResult;
import beldetia.calculations.pka.PKaTrainingUtil;
import beldetia.calculations.pka.ProtonationStates;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Predicts logD, the octanol/water distribution coefficient, over a pH range.
 * <p>
 * logP of the neutral form comes from {@link LogPPredictorImpl} (neutral method, with the method
 * weights and user training set here); the protonation microspecies and their fractions from
 * {@link ProtonationStates}. The neutral microspecies partition with that logP. An ionized
 * microspecies partitions only as an ion pair with a counter ion (chloride for cations, sodium or
 * potassium for anions): its logP is the neutral logP &minus; 4 per ionized site, shifted by
 * log10(counter ion concentration / 0.1 M). Then
 * logD(pH) = log10(&Sigma; f<sub>s</sub>(pH) &middot; 10<sup>logP<sub>s</sub></sup>).
 */
public class LogDPredictor {

    /**
     * Each ionized site lowers the ion pair's logP by 4 log units.
     */
    private static final double ION_PAIR_OFFSET = -4.0;
    private static final double REFERENCE_CONCENTRATION = 0.1;
    private static final int MAX_IONS = 8;

    private final LogPPredictorImpl logPPredictor = new LogPPredictorImpl();
    private double chloride = 0.1;
    private double cation = 0.1;
    private double pHLower = 0, pHUpper = 14, pHStep = 1;
    private boolean takeTautomerization;
    private String pKaCorrectionLibrary;

    private ProtonationStates states;
    private double logPNeutral = Double.NaN;
    private boolean criticalError;

    public void setCloridIonConcentration(double c) {
        chloride = c;
        // Also passed to the logP predictor, which shifts charged species by the same counter ion
        // concentration.
        logPPredictor.setCloridIonConcentration(c);
    }

    public void setNaKIonConcentration(double c) {
        cation = c;
        logPPredictor.setNaKIonConcentration(c);
    }

    /** @return whether both ion concentrations are between 0 and 0.25 M */
    public boolean isValidElectrolyteConcentrations() {
        return logPPredictor.isValidElectrolyteConcentrations();
    }

    public void setpHLowerLimit(double pH) {
        pHLower = pH;
    }

    public void setpHUpperLimit(double pH) {
        pHUpper = pH;
    }

    public void setpHStepSize(double step) {
        pHStep = step;
    }

    /** Whether the calculation works on the canonical tautomer of the molecule. */
    public void setTakeTautomerizaiton(boolean take) {
        takeTautomerization = take;
    }

    /** Sets the weights of the atomic increment, XLogP, ALOGP and user trained logP methods. */
    public void setWeightOflogPMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        logPPredictor.setWeightOfMethods(wVG, wKLOP, wPHYS, wUSER);
    }

    /** The training of the user trained logP method. */
    public void setLogPTrainingResults(SVDTrainingResult results) {
        logPPredictor.setTrainingResults(results);
    }

    /** The id of the pKa correction library to use; null or empty for none. */
    public void setpKaCorrectionLibrary(String id) {
        pKaCorrectionLibrary = id == null || id.isBlank() ? null : id;
    }

    /**
     * Predicts logD at each pH of the range (lower limit to upper limit by the step).
     *
     * @return the logD values, NaN if the prediction failed (see {@link #getCriticalErrorFlag()})
     */
    public double[] predict(Molecule mol) {
        // Reset so that a failure on an earlier molecule does not carry over.
        criticalError = false;
        double[] pHs = getpH();
        double[] logD = new double[pHs.length];
        try {
            Molecule m = mol;
            if (takeTautomerization) {
                CanonicTautomer ct = new CanonicTautomer();
                // The tautomer search gets a clone of the input molecule.
                ct.setMolecule(mol.cloneMolecule());
                Molecule t = ct.getCanonicalTautomer();
                // Falls back to the molecule as given if no canonical tautomer can be made.
                m = ct.getCriticalErrorFlag() || t == null ? mol : t;
            }
            PKaTrainingResult corrections = pKaCorrectionLibrary == null ? null
                    : PKaTrainingUtil.loadCorrectionLibrary(pKaCorrectionLibrary);
            states = new ProtonationStates(m, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, MAX_IONS,
                    corrections);
            // Set on every call: the logP of the neutral form is the base for every microspecies
            // below.
            logPPredictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
            logPNeutral = logPPredictor.predict(states.getNeutralMolecule());
            criticalError = Double.isNaN(logPNeutral) || !logPPredictor.isValid();
        } catch (IOException | RuntimeException e) {
            criticalError = true;
        }
        for (int i = 0; i < pHs.length; i++) {
            logD[i] = criticalError ? Double.NaN : calclogDatFixpH(pHs[i]);
        }
        return logD;
    }

    /** logD at the pH, for the molecule of the last {@link #predict(Molecule)}. */
    public double calclogDatFixpH(double pH) {
        if (criticalError || states == null) {
            return Double.NaN;
        }
        double[] f = states.getDistribution(pH);
        int neutralCharge = states.getCharge(0);
        double sum = 0;
        for (int s = 0; s < f.length; s++) {
            // The state index is read as a bit set of ionized sites. State 0 is neutral; state 5
            // (binary 101) has two ionized sites.
            int ionized = Integer.bitCount(s);
            double logP = logPNeutral;
            if (ionized > 0) {
                // A charge above the neutral form's charge is a cation and pairs with chloride;
                // otherwise it pairs with sodium or potassium.
                double counter = states.getCharge(s) > neutralCharge ? chloride : cation;
                logP += ION_PAIR_OFFSET * ionized + counterIonShift(counter);
            }
            // Example: logPNeutral 2, and two states at 0.5 each, one of them a singly ionized
            // cation at 0.1 M chloride (logP -2). The sum is 0.5*100 + 0.5*0.01 = 50.005, so logD
            // is about 1.70.
            sum += f[s] * Math.pow(10, logP);
        }
        return Math.log10(sum);
    }

    /** The shift of an ion pair's logP at the counter ion concentration (M), 0 at 0.1 M. */
    static double counterIonShift(double concentration) {
        // Example: 0.01 M gives -1. A concentration of 0 gives -Infinity.
        return Math.log10(concentration / REFERENCE_CONCENTRATION);
    }

    /** The pH values of the range. */
    public double[] getpH() {
        // The 1e-9 tolerance keeps the upper limit when the ratio falls just below a whole number
        // in floating point; 0 to 14 by 1 gives 15 values. A step of 0 or less, or an upper limit
        // below the lower one, gives only the lower limit.
        int n = pHStep <= 0 ? 1 : (int) Math.floor((pHUpper - pHLower) / pHStep + 1e-9) + 1;
        double[] p = new double[Math.max(n, 1)];
        for (int i = 0; i < p.length; i++) {
            p[i] = pHLower + i * pHStep;
        }
        return p;
    }

    /** Whether the last prediction failed (no logP, invalid structure or unreadable pKa library). */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }
}
