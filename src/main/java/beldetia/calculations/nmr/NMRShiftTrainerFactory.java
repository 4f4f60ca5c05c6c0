package beldetia.calculations.nmr;

import beldetia.calculations.training.CachedMatrix;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.SVDFitting;
import beldetia.calculations.training.SVDTrainingResult;

/**
 * The NMRShiftTrainerFactory is responsible for the creation and configuration of an available trainer.
 * Method of Factory pattern. The object creation logic can be changed, while the client code remains the same.
 * 
 */
public class NMRShiftTrainerFactory {

    /**
     * Creates a Parallel trainer object for {@link NMRShiftPredictor} training.
     * By default uses SVDFitting and CachedMatrix.
     * @return A parallel trainer for NMR spectrum shifts. 
     * @see NMRShiftTrainer
     */
    public static final NMRShiftTrainer createNMRShiftTrainer() {
        // Uses one thread per available processor, for example 8 threads on an 8-core machine.
        return createNMRShiftTrainer(Runtime.getRuntime().availableProcessors());
    }
    
    
    /**
     * Creates a Parallel trainer object for {@link NMRShiftPredictor} training.
     * By default uses SVDFitting and CachedMatrix.
     * @param threadCount Thread count for execution.
     * @return A parallel trainer for NMR spectrum shifts. 
     * @see NMRShiftTrainer
     */
    public static final NMRShiftTrainer createNMRShiftTrainer(int threadCount) {
        return createNMRShiftTrainer(new SVDFitting(), new CachedMatrix(), threadCount);
    }
    

    /**
     * Creates a Parallel trainer object for {@link NMRShiftPredictor} training.
     * By default uses Runtime.getRuntime().availableProcessors() for execution.
     * @param algorithm The fitting algorithm realization.
     * @param descriptorMatrix The Matrix implementation for handling training data.
     * @return A parallel trainer for NMR spectrum shifts. 
     * @see NMRShiftTrainer
     */
    public static final NMRShiftTrainer createNMRShiftTrainer(FittingAlgorithm<SVDTrainingResult> algorithm, DescriptorMatrix descriptorMatrix) {
        return createNMRShiftTrainer(algorithm, descriptorMatrix, Runtime.getRuntime().availableProcessors());
    }
    
    /**
     * Method for the creation of parallel trainers. 
     * @param algorithm The fitting algorithm realization.
     * @param descriptorMatrix The Matrix implementation for handling training data.
     * @param threadCount The number of threads to be used for parallel execution.
     * @return A parallel trainer for NMR spectrum shifts. 
     */
    public static final NMRShiftTrainer createNMRShiftTrainer(FittingAlgorithm<SVDTrainingResult> algorithm, DescriptorMatrix descriptorMatrix, int threadCount) {
        // threadCount sets the array length, so a negative value throws and zero gives a trainer
        // with no models.
        SphericalNMRTrainingModel[] models = new SphericalNMRTrainingModel[threadCount];
        for (int i = 0; i < models.length; i ++) {
            // Always the spherical model, whatever kind of predictor is trained.
            models[i] = new SphericalNMRTrainingModel();
        }
        return new NMRShiftTrainer(algorithm, descriptorMatrix, models);
    }
}
