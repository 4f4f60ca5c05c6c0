package beldetia.calculations.training.logp;

import beldetia.calculations.training.SVDTrainingResult;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;

import java.util.Properties;

/**
 * logP prediction as a weighted consensus of four methods: atomic increments (weight wVG), XLogP
 * (wKLOP), Ghose-Crippen ALOGP (wPHYS) and the user trained model (wUSER, a linear model over the
 * three, see {@link LogPTrainingModel}). The species predicted is chosen by
 * {@link #setLogPMethod(MethodType)}. The standard error is known for the user trained model only.
 */
public class LogPPredictorImpl implements LogPPredictor {

    /** The plugin giving the major microspecies at a pH; loaded by name. */
    static final String MAJOR_MICROSPECIES_PLUGIN = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";

    private static final double MAX_ELECTROLYTE_CONCENTRATION = 0.25;

    private final LogPTrainingModel model = new LogPTrainingModel();
    /**
     * By default the three built-in methods count equally and the user method is off, so no
     * training is needed.
     */
    private final double[] weights = { 1.0, 1.0, 1.0, 0.0 };
    private SVDTrainingResult trainingResults;
    private MethodType method = MethodType.TRUE;
    private double pH = Double.NaN;
    private double chloride = 0.1;
    private double cation = 0.1;
    private boolean valid = true;
    private boolean predictOnlyTrainables = true;

    public void setCloridIonConcentration(double c) {
        chloride = c;
    }

    public void setNaKIonConcentration(double c) {
        cation = c;
    }

    /** @return whether both ion concentrations are between 0 and 0.25 M */
    public boolean isValidElectrolyteConcentrations() {
        // A NaN concentration fails every comparison, so it is reported as invalid.
        return chloride >= 0 && chloride <= MAX_ELECTROLYTE_CONCENTRATION
                && cation >= 0 && cation <= MAX_ELECTROLYTE_CONCENTRATION;
    }

    /** Sets the pH of the {@link MethodType#TRUE} prediction (NaN: the molecule as given). */
    public void setPH(double pH) {
        this.pH = pH;
    }

    /** Sets the weights of the atomic increment, XLogP, ALOGP and user trained methods. */
    public void setWeightOfMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        weights[0] = wVG;
        weights[1] = wKLOP;
        weights[2] = wPHYS;
        weights[3] = wUSER;
    }

    @Override
    public void setLogPMethod(MethodType type) {
        method = type;
    }

    @Override
    public void setTrainingResults(SVDTrainingResult results) {
        trainingResults = results;
    }

    @Override
    public double predict(Molecule mol) {
        return predictWithError(mol)[0];
    }

    /** @return false if the last prediction found the structure inconsistent */
    public boolean isValid() {
        return valid;
    }

    @Override
    public double[] predictWithError(Molecule mol) {
        // Reset on every call, so isValid describes only the last prediction.
        valid = true;
        try {
            Molecule species = species(mol);
            if (species == null) {
                return new double[] { Double.NaN, Double.NaN };
            }
            // The flag is inverted as forceData. An undescribable species gives an empty vector,
            // which consensus turns into NaN and marks invalid.
            double[] logP = consensus(model.getDescriptors(species, !predictOnlyTrainables));
            int charge = species.getTotalCharge();
            // Only the counter ion shift is added here, and it is 0 at 0.1 M.
            if (charge != 0) {
                // a charged species partitions as an ion pair with its counter ion (see LogDPredictor)
                logP[0] += LogDPredictor.counterIonShift(charge > 0 ? chloride : cation);
            }
            return logP;
        } catch (PluginException e) {
            valid = false;
            return new double[] { Double.NaN, Double.NaN };
        }
    }

    /**
     * Atomic increments of the molecule's atoms (hydrogen contributions included in their heavy
     * atom).
     */
    public double[] predictAtomicIncrements(Molecule mol) {
        try {
            return LogPTrainingModel.atomicIncrements(mol);
        } catch (CDKException e) {
            valid = false;
            // Every atom gets NaN, so the array length still matches the atom count.
            double[] nan = new double[mol.getAtomCount()];
            java.util.Arrays.fill(nan, Double.NaN);
            return nan;
        }
    }

    /**
     * The part of the predicted logP of the molecule that the atomic increments do not give.
     * @return {increment, NaN}
     */
    public double[] predictStructuralIncrement(Molecule mol) {
        double[] total = predictWithError(mol);
        double sum = 0;
        for (double x : predictAtomicIncrements(mol)) {
            sum += x;
        }
        // Example: a total of 2.5 with atomic increments summing to 2.1 gives 0.4. A NaN on either
        // side gives NaN.
        return new double[] { total[0] - sum, Double.NaN };
    }

    private double[] consensus(double[] d) {
        if (d.length == 0) {
            valid = false;
            return new double[] { Double.NaN, Double.NaN };
        }
        double sum = 0;
        double wsum = 0;
        // The first three descriptors are the values of the three built-in methods, so d needs at
        // least three entries.
        for (int i = 0; i < 3; i++) {
            sum += weights[i] * d[i];
            wsum += weights[i];
        }
        double error = Double.NaN;
        if (weights[3] != 0) {
            // A non-zero user weight without training results cannot be evaluated, so the
            // prediction is NaN and invalid.
            if (trainingResults == null) {
                valid = false;
                return new double[] { Double.NaN, Double.NaN };
            }
            sum += weights[3] * trainingResults.predict(d);
            wsum += weights[3];
            // The standard error is scaled by the user method's share of the weights. With weights
            // 1, 1, 1, 1 and a standard error of 0.6, the result is 0.6 * 1 / 4 = 0.15.
            error = trainingResults.getStandardError() * weights[3] / wsum;
        }
        // If all weights are 0, the result is NaN instead of a division by zero.
        return new double[] { wsum == 0 ? Double.NaN : sum / wsum, error };
    }

    /** The species of the molecule the current method predicts; null if there is none. */
    private Molecule species(Molecule mol) throws PluginException {
        switch (method) {
            case NEUTRAL:
                return neutralize(mol);
            case AMPHOTER:
                // Molecules that are not zwitterions have no AMPHOTER species, and null makes
                // predictWithError return NaN.
                return isZwitterion(mol) ? mol : null;
            case TRUE:
                return Double.isNaN(pH) ? mol : majorMicrospecies(mol, pH);
            default:
                return mol;
        }
    }

    /** The molecule with its charged acidic and basic groups brought to their neutral form. */
    static Molecule neutralize(Molecule mol) {
        // All changes are made on the clone.
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int q = a.getCharge();
            // A cation loses q hydrogens, so NH3+ becomes NH2. This happens only if it has that
            // many hydrogens and no negatively charged neighbour, so bonded charge pairs stay
            // charged.
            if (q > 0 && a.getImplicitHcount() >= q && !hasNegativeNeighbour(a)) {
                a.setCharge(0);
                a.setImplicitHcount(a.getImplicitHcount() - q);
            } else if (q < 0 && (a.getAtno() == 8 || a.getAtno() == 7 || a.getAtno() == 16)
                    && !hasPositiveNeighbour(a)) {
                // An anion on O, N or S gains -q hydrogens (O- becomes OH), unless it is bonded to
                // a positive atom.
                a.setCharge(0);
                a.setImplicitHcount(a.getImplicitHcount() - q);
            }
        }
        m.valenceCheck();
        return m;
    }

    private static boolean hasNegativeNeighbour(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getCharge() < 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPositiveNeighbour(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getCharge() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the molecule has both a cationic and an anionic centre that are not bonded. */
    static boolean isZwitterion(Molecule mol) {
        boolean pos = false;
        boolean neg = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // A charged atom bonded to one of opposite charge counts as part of a neutral pair,
            // not as a cationic or anionic centre.
            pos |= a.getCharge() > 0 && !hasNegativeNeighbour(a);
            neg |= a.getCharge() < 0 && !hasPositiveNeighbour(a);
        }
        return pos && neg;
    }

    /** The major microspecies at the pH, from the major microspecies plugin. */
    static Molecule majorMicrospecies(Molecule mol, double pH) throws PluginException {
        CalculatorPlugin ms = CalculatorPlugin.create(MAJOR_MICROSPECIES_PLUGIN, null);
        Properties p = new Properties();
        p.setProperty("pH", String.valueOf(pH));
        ms.setParameters(p);
        ms.setMolecule(mol);
        // The failure is raised as a PluginException; predictWithError turns it into an invalid
        // NaN result.
        if (!ms.run()) {
            throw new PluginException("Major microspecies at pH " + pH + ": " + ms.getErrorMessage());
        }
        return ms.getResultMolecule();
    }

    @Override
    public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
        this.predictOnlyTrainables = predictOnlyTrainables;
    }

    @Override
    public boolean isPredictOnlyTrainables() {
        return predictOnlyTrainables;
    }
}
