package com.beldetia.calculations.common;

import java.util.Locale;

/**
 * Counts the work logged by an operation and the time it takes, from its creation until
 * {@link #stop()}.
 */
public class Timer {

    private static final String[] SI_PREFIXES = {"", "k", "M", "G", "T", "P", "E"};

    private final String name;
    private final long startTime;
    /**
     * -1 marks a running timer. The field is volatile so that getStatistics sees a stop made on
     * another thread.
     */
    private volatile long stopTime = -1;
    private volatile long invocationCount = 0;

    /** Starts a timer of the named operation. */
    public Timer(String name) {
        this.name = name;
        this.startTime = System.currentTimeMillis();
    }

    public String getName() {
        return name;
    }

    /** The start time in milliseconds of the system clock. */
    public long getStartTime() {
        return startTime;
    }

    /** The amount of work logged. */
    public long getInvocationCount() {
        return invocationCount;
    }

    /** Logs an amount of work. */
    public synchronized void invoke(long work) {
        // Synchronized because += on a volatile field is not atomic. Reads stay unsynchronized.
        invocationCount += work;
    }

    /** Stops the timer; the statistics then keep the stop time. */
    public void stop() {
        // Only the first stop counts, and later calls keep that stop time.
        if (stopTime < 0) {
            stopTime = System.currentTimeMillis();
        }
    }

    /** The statistics until now, or until the stop if stopped. */
    public TimerStatistics getStatistics() {
        long stop = stopTime < 0 ? System.currentTimeMillis() : stopTime;
        return new TimerStatistics(name, startTime, stop, invocationCount);
    }

    /**
     * The state of the timer as one line.
     *
     * @param withRate whether the work and rate are shown (else only the name and the time, as
     *                 for an operation whose sub-tasks are shown after it)
     */
    public String toString(boolean withRate) {
        if (withRate) {
            return getStatistics().toString();
        }
        long stop = stopTime < 0 ? System.currentTimeMillis() : stopTime;
        return name + ": " + String.format(Locale.US, "%.2f s", (stop - startTime) / 1000.0);
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * The number with an SI prefix and three significant digits, e.g. 999, 1.23k, 45.6M.
     */
    public static String toSiPrefixedString(long n) {
        double x = n;
        int p = 0;
        // Above the first prefix the bound is 999.5, so values that would round to 1000 move up:
        // 999600 gives 1.00M, not 1000k. The loop stops at the largest prefix.
        while (Math.abs(x) >= (p == 0 ? 1000 : 999.5) && p < SI_PREFIXES.length - 1) {
            x /= 1000;
            p++;
        }
        if (p == 0) {
            // Below 1000 the exact integer is shown, e.g. 999.
            return Long.toString(n);
        }
        // Three significant digits are kept: 1234 gives 1.23k, and 45600000 gives 45.6M.
        String digits = Math.abs(x) >= 100 ? "%.0f" : Math.abs(x) >= 10 ? "%.1f" : "%.2f";
        return String.format(Locale.US, digits, x) + SI_PREFIXES[p];
    }
}
