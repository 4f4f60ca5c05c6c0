package beldetia.calculations.training.logp;

import beldetia.calculations.training.Predictor;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.Molecule;

/**
 * Octanol/water partition coefficient (logP) prediction of a molecule.
 */
public interface LogPPredictor extends Predictor<Molecule, SVDTrainingResult> {

    /**
     * The species whose logP is predicted.
     */
    enum MethodType {
        /** the neutral form of the molecule */
        NEUTRAL,
        /** the molecule as it is given, charged groups included */
        IONIC,
        /** zwitterionic (amphoteric) molecules at their isoelectric point, NaN for others */
        AMPHOTER,
        /** the molecule as given, or its major microspecies when a pH is set */
        TRUE
    }

    /**
     * Predicts logP and its standard error.
     * @param mol the molecule
     * @return {logP, standard error}; the error is NaN where it is not known
     */
    double[] predictWithError(Molecule mol);

    /**
     * Sets the species whose logP is predicted.
     * @param type the method type
     */
    void setLogPMethod(MethodType type);
}
