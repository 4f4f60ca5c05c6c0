package beldetia.marvin.modelling.util;

/**
 * Tells a long computation (e.g. a force field optimization) whether to stop.
 */
public interface SimpleCanceller {

    /**
     * This is polled repeatedly; true means the computation should stop as soon as it can.
     */
    boolean isCancelled();
}
