package beldetia.util.concurrent.worker;

/**
 * Creates the workers of a {@link WorkerController}.
 *
 * @param <T> the worker result type
 */
public interface WorkerFactory<T> {

    /**
     * Returns a new worker.
     */
    Worker<T> createWorker() throws Exception;
}
