package com.beldetia.search.mcs;

/**
 * Speed and accuracy of the maximum common substructure search: {@link #FAST} stops the search
 * after a small number of steps and returns the best substructure found by then, {@link #NORMAL}
 * allows far more steps, which finds the maximum for molecules of usual size.
 */
public enum SearchMode {
    /**
     * FAST may return a substructure smaller than the maximum.
     */
    FAST, NORMAL
}
