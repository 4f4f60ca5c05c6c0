package beldetia.calculations.training.logp;

/**
 * Creates logP trainers.
 */
public class LogPTrainerFactory {

    private LogPTrainerFactory() {
    }

    /**
     * @return a trainer computing descriptors on one thread per processor
     */
    public static LogPTrainer createLogPTrainer() {
        // One model per processor, so each descriptor thread works on its own model;
        // availableProcessors() is never below 1.
        LogPTrainingModel[] models = new LogPTrainingModel[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < models.length; i++) {
            models[i] = new LogPTrainingModel();
        }
        return new LogPTrainer(models);
    }
}
