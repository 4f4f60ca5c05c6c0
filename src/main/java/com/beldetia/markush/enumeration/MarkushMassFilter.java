/*
 * Bounded enumeration filter on molecular mass; each molecule gets a new MarkushMassCalculator
 * with default homology conversion.
 */
package com.beldetia.markush.enumeration;

import beldetia.struc.Molecule;

public final class MarkushMassFilter extends BiasedEnumerationFilter {

    public MarkushMassFilter(double min, double max) {
        super(min, max);
    }


    @Override
    protected MarkushPropertyCalculator initCalculator(Molecule mol) {
        return new MarkushMassCalculator(mol);
    }

}
