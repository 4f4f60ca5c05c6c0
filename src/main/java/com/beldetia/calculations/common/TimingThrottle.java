package com.beldetia.calculations.common;

/**
 * A throttle that passes an invocation on when at least the target delay has passed since the
 * last one it passed on.
 */
public class TimingThrottle implements AutoThrottle {

    private final long targetDelay;
    private long last;

    /**
     * @param targetDelay the least delay between invocations passed on, in milliseconds
     * @param passFirst   whether the first invocation is passed on; if not, the delay is counted
     *                    from the creation of the throttle
     */
    public TimingThrottle(long targetDelay, boolean passFirst) {
        this.targetDelay = targetDelay;
        // Long.MIN_VALUE marks that nothing has been passed on yet.
        this.last = passFirst ? Long.MIN_VALUE : System.currentTimeMillis();
    }

    @Override
    public synchronized boolean invocation() {
        long now = System.currentTimeMillis();
        // The sentinel is tested first because now - Long.MIN_VALUE would overflow.
        if (last == Long.MIN_VALUE || now - last >= targetDelay) {
            last = now;
            return true;
        }
        return false;
    }
}
