/*
 * Bounded enumeration filter on logP; each molecule gets a new MarkushLogPCalculator, which
 * converts homology groups by default.
 */
package com.beldetia.markush.enumeration;

import beldetia.struc.Molecule;

public class MarkushLogPFilter extends BiasedEnumerationFilter {

    public MarkushLogPFilter(double min, double max) {
        super(min, max);
    }


    @Override
    protected MarkushPropertyCalculator initCalculator(Molecule mol) {
        return new MarkushLogPCalculator(mol);
    }
}
