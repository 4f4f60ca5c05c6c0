package com.beldetia.calculations.common;

/** A throttle that passes every invocation on. */
public class AlwaysThrottle implements AutoThrottle {

    @Override
    public boolean invocation() {
        // Never holds anything back, so every invocation is passed on.
        return true;
    }
}
