package com.beldetia.calculations.common;

/**
 * Decides on each invocation of a frequent event (e.g. a unit of work logged) whether it is
 * passed on (e.g. a progress line printed).
 */
public interface AutoThrottle {

    /** Registers an invocation; returns whether it is passed on. */
    boolean invocation();
}
