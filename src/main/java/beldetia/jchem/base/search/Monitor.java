/*
 * Measures wall-clock times in milliseconds: start records the current time, and stop turns timer
 * into the elapsed span and adds it to the running total.
 */
package beldetia.jchem.base.search;

/**
 * A simple class for measuring times
 */
class Monitor {
    long timer = 0, total = 0;

    void reset() {
        timer = 0;
        total = 0;
    }

    void start() {
        timer = System.currentTimeMillis();
    }

    void stop() {
        timer = System.currentTimeMillis() - timer;
        total += timer;
    }

    long getLastTime() {
        return timer;
    }

    long getTotalTime() {
        return total;
    }

    void setTotalTime(long t) {
        timer = total = t;
    }

}
