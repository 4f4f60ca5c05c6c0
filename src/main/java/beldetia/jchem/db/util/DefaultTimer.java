/*
 * Measures wall-clock time since the last touch and reports expiry once that time exceeds the
 * timeout. A timeout of -1 turns expiry off.
 */
package beldetia.jchem.db.util;

public class DefaultTimer implements Timer {

    public static long NO_TIMEOUT_LIMIT = -1l;

    private final long timeout;

    /**
     * This starts at 0, so until touch is first called the elapsed time counts from the epoch, and
     * any non-negative timeout reads as expired.
     */
    private volatile long lastCheck = 0;

    public DefaultTimer(long milliSeconds) {
        this.timeout = milliSeconds;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void touch() {
        lastCheck = System.currentTimeMillis();
    }

    @Override
    public boolean hasExpired() {
        // With a timeout of 500, expiry starts once more than 500 ms have passed since the last
        // touch.
        return timeout > NO_TIMEOUT_LIMIT && getElapsedTime() > timeout;
    }

    @Override
    public void checkTimeout() throws TimeoutReachedException {
        if (hasExpired()) {
            throw new TimeoutReachedException("Search timed out. Timeout value: " + getTimeout() + " ms");
        }
    }

    @Override
    public long getElapsedTime() {
        long now = System.currentTimeMillis();
        return now - lastCheck;
    }

}
