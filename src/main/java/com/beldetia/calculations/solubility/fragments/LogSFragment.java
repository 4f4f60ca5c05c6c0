/*
 * Pairs a fragment's list of queries with one numeric contribution; the second constructor reuses
 * another fragment's queries, and toString appends the contribution to the inherited SMARTS
 * listing.
 */
package com.beldetia.calculations.solubility.fragments;

import java.util.List;

public class LogSFragment extends SimpleFragment {

    private final double contribution;

    public LogSFragment(List<Query> queries, double contribution)
            throws IllegalArgumentException {
        super(queries);
        this.contribution = contribution;
    }

    public LogSFragment(Fragment fragment, double contribution) {
        this(fragment.queries(), contribution);
    }

    public double contribution() {
        return contribution;
    }

    @Override
    public String toString() {
        return super.toString() + "; contribution: " + contribution;
    }
}
