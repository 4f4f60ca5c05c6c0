package beldetia.calculations.training.logp;

import beldetia.calculations.training.CachedMatrix;
import beldetia.calculations.training.ParallelTrainer;
import beldetia.calculations.training.SVDFitting;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainerUtils;
import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Trains the user defined logP method: collects molecules with experimental logP values, fits the
 * linear model of {@link LogPTrainingModel} and saves it under a training id ({@code logp:<id>},
 * see {@link TrainerUtils}).
 */
public class LogPTrainer extends ParallelTrainer<Molecule, SVDTrainingResult> {

    /** Prefix of logP training ids. */
    public static final String TRAINING_ID_PREFIX = "logp:";

    /** Built-in training set, an SD file with the experimental values in the LOGP field. */
    static final String PRIMER_RESOURCE = "logPTrainingSet.sdf";
    static final String PRIMER_TAG = "LOGP";

    private static final Logger logger = Logger.getLogger(LogPTrainer.class.getName());

    private double pH = Double.NaN;
    /**
     * Counts only the molecules added through add(Molecule, String); saveResults refuses to fit
     * while it is 0.
     */
    private int count = 0;

    @SafeVarargs
    LogPTrainer(LogPTrainingModel... models) {
        super(new SVDFitting(), new CachedMatrix(), models);
    }

    /**
     * Sets the pH at which the experimental values were measured: the molecules are then trained
     * as their major microspecies at that pH.
     */
    public void setPH(double pH) {
        this.pH = pH;
    }

    /**
     * Adds a training molecule.
     * @param mol the molecule
     * @param tag name of the property holding the experimental logP
     * @throws PluginException if the property is missing or not a number, or the major
     * microspecies cannot be taken
     */
    public void add(Molecule mol, String tag) throws PluginException {
        // A missing property leaves s null, and Double.parseDouble(null) throws the
        // NullPointerException caught below.
        String s = mol.getProperty(tag) == null ? null : mol.getProperty(tag).toString().trim();
        double value;
        try {
            value = Double.parseDouble(s);
        } catch (NullPointerException | NumberFormatException e) {
            throw new PluginException("Invalid logP value: " + s);
        }
        // parseDouble accepts "NaN" and "Infinity"; such values are rejected here so that they
        // never reach the fit.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new PluginException("Invalid logP value: " + s);
        }
        // With a pH set, the molecule is trained as its major microspecies, the same species the
        // TRUE method predicts at that pH.
        add(Double.isNaN(pH) ? mol : LogPPredictorImpl.majorMicrospecies(mol, pH), value);
        // Incremented only after the value was parsed and the molecule added.
        count++;
    }

    /**
     * Adds the built-in training set, if the installation has one.
     * @return false if there is no built-in training set or it cannot be read
     */
    public boolean addPrimerData() {
        InputStream is = LogPTrainer.class.getResourceAsStream(PRIMER_RESOURCE);
        if (is == null) {
            logger.warning("No built-in logP training set in this installation.");
            return false;
        }
        try (MolImporter importer = new MolImporter(is)) {
            Molecule mol;
            while ((mol = importer.read()) != null) {
                // The first bad record stops the import and makes this return false; molecules
                // read before it stay added.
                add(mol, PRIMER_TAG);
            }
            return true;
        } catch (IOException | PluginException e) {
            logger.warning("Cannot read the built-in logP training set: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fits the model over the molecules added and saves it.
     * @param trainingId the training id, with or without the {@code logp:} prefix
     * @return the training results
     * @throws PluginException if there is nothing to train or the results cannot be written
     */
    public SVDTrainingResult saveResults(String trainingId) throws PluginException {
        if (count == 0) {
            throw new PluginException("No training molecules.");
        }
        SVDTrainingResult result;
        try {
            result = getResults();
        } catch (IllegalArgumentException e) {
            throw new PluginException("No trainable molecules: " + e.getMessage());
        }
        // The prefix is added when it is missing: "mylogp" becomes "logp:mylogp".
        String id = trainingId.startsWith(TRAINING_ID_PREFIX) ? trainingId : TRAINING_ID_PREFIX + trainingId;
        try {
            File f = TrainerUtils.saveParameters(id, result);
            logger.info("Training " + id + " saved to " + f + " (" + result.getSampleCount()
                    + " molecules, r2 = " + String.format("%.3f", result.getR2())
                    + ", RMSE = " + String.format("%.3f", result.getStandardError()) + ").");
        } catch (IOException e) {
            throw new PluginException("Cannot save training " + id + ": " + e.getMessage(), e);
        }
        // Reset only after a successful save, so a failed save can be retried.
        count = 0;
        return result;
    }
}
