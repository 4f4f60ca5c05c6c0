/*
 * Restricts structures to an H-bond acceptor count range, using an acceptor calculator built from
 * the first filtered molecule.
 */
package com.beldetia.markush.enumeration;

import beldetia.struc.Molecule;

public final class MarkushHBondAcceptorFilter extends BiasedEnumerationFilter {

    public MarkushHBondAcceptorFilter(int min, int max) {
        super(min, max);
    }

    @Override
    protected MarkushPropertyCalculator initCalculator(Molecule mol) {
        return new MarkushHBondAcceptorCalculator(mol);
    }

}
