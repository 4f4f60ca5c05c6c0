package beldetia.marvin.modelling.util;

/**
 * A labelled stopwatch summing the time between starts and stops.
 */
public class Stopper {

    private final String label;
    private boolean startInvoked = false;
    /**
     * -1 means not running.
     */
    private long started = -1;
    private long total = 0;

    /**
     * @param start whether to start at once
     */
    public Stopper(boolean start, String label) {
        this.label = label;
        if (start) {
            start();
        }
    }

    public void start() {
        // This stays true after stop().
        startInvoked = true;
        // Starting while already running keeps the first start time, so no period is counted
        // twice.
        if (started < 0) {
            started = System.currentTimeMillis();
        }
    }

    public void stop() {
        // Stopping while not running has no effect.
        if (started >= 0) {
            total += System.currentTimeMillis() - started;
            started = -1;
        }
    }

    /** The time measured, in milliseconds (a running period counts up to now). */
    public long getMillis() {
        return total + (started >= 0 ? System.currentTimeMillis() - started : 0);
    }

    public boolean isStartInvoked() {
        return startInvoked;
    }

    public String getLabel() {
        return label;
    }

    /** The time measured in milliseconds. */
    @Override
    public String toString() {
        return Long.toString(getMillis());
    }
}
