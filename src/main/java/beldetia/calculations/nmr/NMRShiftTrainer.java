package beldetia.calculations.nmr;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.ParallelTrainer;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainingModel;

/**
 * Implements a parallel trainer for the {@link NMRShiftPredictor} fitting procedure.
 * @see NMRShiftTrainerFactory Usage.
 * 
 */
public class NMRShiftTrainer extends ParallelTrainer<MoleculeWithFocusAtom, SVDTrainingResult> {
        
    
    /**
     * Creates a trainer with a single training model.
     * @param algorithm A fitting algorithm to be applied for training, which takes the 
     * descriptor matrix created from the training molecules. 
     * @param descriptorMatrix Matrix to store the trainer's descriptors to molecules in the training set.
     * @param model Model type to train.
     */
    protected NMRShiftTrainer(FittingAlgorithm<SVDTrainingResult> algorithm, DescriptorMatrix descriptorMatrix, TrainingModel<MoleculeWithFocusAtom> model) {
        // Passes a single model on to the parallel base trainer.
        super(algorithm, descriptorMatrix, model);
    }
    
    
    /**
     * Creates a trainer with several training model instances.
     * @param algorithm A fitting algorithm to be applied for training, which takes the 
     * descriptor matrix created from the training molecules. 
     * @param descriptorMatrix Matrix to store the trainer's descriptors to molecules in the training set.
     * @param model Instances of the model type to train, used by multiple threads.
     */
    public NMRShiftTrainer(FittingAlgorithm<SVDTrainingResult> algorithm, DescriptorMatrix descriptorMatrix, TrainingModel<MoleculeWithFocusAtom>... model) {
        // One model instance per thread, so training models are not shared between threads.
        super(algorithm, descriptorMatrix, model);
    }
    
}
