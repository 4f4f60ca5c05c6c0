package com.beldetia.calculations.common;

/**
 * A snapshot of a {@link Timer}: its name, start and stop time (milliseconds of the system
 * clock) and the amount of work logged.
 */
public final class TimerStatistics {

    private final String name;
    private final long startTime;
    private final long stopTime;
    private final long invocationCount;

    public TimerStatistics(String name, long startTime, long stopTime, long invocationCount) {
        this.name = name;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.invocationCount = invocationCount;
    }

    /** "name: work in time (rate/s)", e.g. "import: 1.20k in 2.00 s (600/s)". */
    @Override
    public String toString() {
        // Clamped so that a stop time before the start shows as 0 s.
        long elapsed = Math.max(0, stopTime - startTime);
        StringBuilder sb = new StringBuilder(name).append(": ").append(Timer.toSiPrefixedString(invocationCount))
                .append(" in ").append(String.format(java.util.Locale.US, "%.2f s", elapsed / 1000.0));
        // No rate is shown for zero elapsed time, which would divide by zero.
        if (elapsed > 0) {
            // The rate is in whole units per second: 1200 work in 2000 ms gives 1200 * 1000 / 2000
            // = 600.
            sb.append(" (").append(Timer.toSiPrefixedString(invocationCount * 1000 / elapsed)).append("/s)");
        }
        return sb.toString();
    }
}
