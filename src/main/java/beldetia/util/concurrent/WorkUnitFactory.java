package beldetia.util.concurrent;

/**
 * Creates the work units of a {@link ConcurrentProcessor}, one for each of its worker threads.
 */
public interface WorkUnitFactory {

    /**
     * Returns a new work unit.
     */
    WorkUnit createWorkUnit() throws Exception;
}
