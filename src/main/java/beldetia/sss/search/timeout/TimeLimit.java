package beldetia.sss.search.timeout;

/**
 * A limit on the time a search may run.
 */
public interface TimeLimit {

    /**
     * Returns true when the allowed time is used up.
     */
    boolean isExpired();

    /**
     * Returns the milliseconds left, {@link Long#MAX_VALUE} for no limit.
     */
    long getRemainingMilliseconds();
}
