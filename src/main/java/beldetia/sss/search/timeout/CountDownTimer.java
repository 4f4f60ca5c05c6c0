package beldetia.sss.search.timeout;

/**
 * A time limit that starts when it is created and expires after a fixed number of milliseconds.
 * A non-positive length means no limit.
 */
public class CountDownTimer implements TimeLimit {

    private final long deadline;

    CountDownTimer(long milliseconds) {
        // Long.MAX_VALUE marks "no limit" and both methods test for it, so a real deadline must
        // never equal it.
        deadline = milliseconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + milliseconds;
    }

    @Override
    public boolean isExpired() {
        // The time limit counts as expired only once the clock has passed the deadline, not when
        // it reaches it.
        return deadline != Long.MAX_VALUE && System.currentTimeMillis() > deadline;
    }

    @Override
    public long getRemainingMilliseconds() {
        return deadline == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0, deadline - System.currentTimeMillis());
    }
}
