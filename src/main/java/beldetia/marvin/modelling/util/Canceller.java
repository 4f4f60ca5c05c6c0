package beldetia.marvin.modelling.util;

/**
 * A canceller that can be switched to the cancelled state by whoever holds it (e.g. a stream that
 * must stop after a failed initialization).
 */
public interface Canceller extends SimpleCanceller {

    /** Switches to the cancelled state. */
    void set();
}
