/*
 * Restricts structures to an H-bond donor count range, using a donor calculator built from the
 * first filtered molecule.
 */
package com.beldetia.markush.enumeration;

import beldetia.struc.Molecule;

public final class MarkushHBondDonorFilter extends BiasedEnumerationFilter {

    public MarkushHBondDonorFilter(int min, int max) {
        super(min, max);
    }

    @Override
    protected MarkushPropertyCalculator initCalculator(Molecule mol) {
        return new MarkushHBondDonorCalculator(mol);
    }

}
