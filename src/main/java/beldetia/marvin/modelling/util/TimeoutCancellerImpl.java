package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * Cancels a computation when a time limit (counted from construction) is over, or when
 * {@link #cancel()} was called. A ping callback can be called (at most every 100 ms) from the
 * cancellation checks, e.g. to update a progress bar.
 */
public class TimeoutCancellerImpl implements SimpleCanceller {

    private final long deadline;
    private volatile boolean cancelled = false;
    private CallbackIface ping;
    private long lastPing = 0;

    /** @param timeoutInMs the time limit; 0 or negative for none */
    public TimeoutCancellerImpl(long timeoutInMs) {
        // Long.MAX_VALUE is never exceeded, so without a limit only cancel() stops the
        // computation.
        deadline = timeoutInMs > 0 ? System.currentTimeMillis() + timeoutInMs : Long.MAX_VALUE;
    }

    /** Sets the callback called at most every 100 ms from {@link #isCancelled()}. */
    public void setPing100ms(CallbackIface ping) {
        this.ping = ping;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        long now = System.currentTimeMillis();
        // lastPing starts at 0, so the first check always pings. The callback runs on the thread
        // that calls isCancelled.
        if (ping != null && now - lastPing >= 100) {
            lastPing = now;
            ping.callback("ping", null);
        }
        // An explicit cancel stays in effect, and the timeout is only checked here.
        return cancelled || now > deadline;
    }
}
