package beldetia.sss.search.timeout;

/**
 * Factory of time limits.
 */
public final class TimeLimits {

    /** A limit that never expires. */
    public static final TimeLimit NONE = new CountDownTimer(0);

    private TimeLimits() {
    }

    /**
     * Starts a timer of the given length in milliseconds; a non-positive length never expires.
     */
    public static CountDownTimer countDownFrom(int milliseconds) {
        // The int widens to long before the addition, so even Integer.MAX_VALUE milliseconds
        // cannot overflow the deadline.
        return new CountDownTimer(milliseconds);
    }
}
