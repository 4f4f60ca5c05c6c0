package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The path filter of {@link ScreenMol2}; the same rules as {@link PathFilter}, with the
 * aromaticity readings 0 (own), 1 (any) and 2 (same as the previous bond).
 */
public abstract class PathFilter2 {

    public abstract boolean isCompatible(MolAtom next, MolAtom[] path, int count);

    public abstract boolean isAmbiguousAromaticBond(MolBond bond);

    public int getLogicalAromaticity(MolAtom previous, MolAtom node, MolAtom next, MolBond previousBond, MolBond bond) {
        if (!isAmbiguousAromaticBond(bond)) {
            // Uses PathFilter's constants, so both filters give the same readings 0, 1 and 2 for
            // the same bonds.
            return PathFilter.AROM_ORIG;
        }
        return isAmbiguousAromaticBond(previousBond) ? PathFilter.AROM_SAME : PathFilter.AROM_ANY;
    }
}
