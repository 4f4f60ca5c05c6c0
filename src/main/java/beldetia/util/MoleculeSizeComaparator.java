package beldetia.util;

import beldetia.struc.Molecule;

import java.util.Comparator;

/**
 * Comparator for ordering molecules by their size.
 * Mass is compared in the first place, and heavy atom count comparison is performed in case of masses are equal.
 */
public final class MoleculeSizeComaparator implements Comparator<Molecule> {

    @Override
    public int compare(Molecule m1, Molecule m2) {
        // signum keeps only the sign of the mass difference, so small differences do not vanish
        // through truncation to int.
        int result = (int)Math.signum(m1.getMass() - m2.getMass());
        if (result == 0) {
            // getAtomCount(1) is subtracted from the total on both sides; equal masses are ordered
            // by what remains after that subtraction.
            result = (m1.getAtomCount() - m1.getAtomCount(1)) - (m2.getAtomCount() - m2.getAtomCount(1));
        }
        return result;
    }
    
}
