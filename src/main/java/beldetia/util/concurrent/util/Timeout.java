package beldetia.util.concurrent.util;

/**
 * A time limit in milliseconds.
 */
public final class Timeout {

    private final long millis;

    /**
     * @param millis the limit in milliseconds
     */
    public Timeout(long millis) {
        // Zero is allowed; only negative limits are rejected.
        if (millis < 0) {
            throw new IllegalArgumentException("Negative timeout: " + millis);
        }
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public String toString() {
        return millis + " ms";
    }
}
