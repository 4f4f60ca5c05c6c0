/*
 * Rejects any molecule for which the ring strain checker returns a result and accepts the rest,
 * creating a new checker on each call.
 */
package com.beldetia.markush.enumeration;

import beldetia.checkers.RingStrainErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

/**
 * The filter rejects structures with ring strain errors.
 *
 */
public final class InfeasibleRingFilter implements MolFilter {

    @Override
    public boolean accept(Molecule mol) {
        final RingStrainErrorChecker checker = new RingStrainErrorChecker();
        StructureCheckerResult result = checker.check(mol);

        if (result != null) {
            // The checker found issues.
            return false;
        }

        return true;
    }

}
