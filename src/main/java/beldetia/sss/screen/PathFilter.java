package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Restricts the paths the fingerprint generator of {@link ScreenMol} walks (for structures
 * whose atoms cannot all occur together, like Markush supergraphs) and tells how the
 * aromaticity of the path's bonds is to be read.
 */
public abstract class PathFilter {

    /** The bond keeps its own aromaticity. */
    public static final int AROM_ORIG = 0;
    /** The bond may be aromatic or not. */
    public static final int AROM_ANY = 1;
    /** The bond is aromatic exactly when the previous bond of the path is. */
    public static final int AROM_SAME = 2;

    /** Returns true if the next atom may extend the path of the first {@code count} atoms. */
    public abstract boolean isCompatible(MolAtom next, MolAtom[] path, int count);

    /** Returns true if the aromaticity of the bond depends on the expansion. */
    public abstract boolean isAmbiguousAromaticBond(MolBond bond);

    /**
     * The aromaticity reading of the bond from {@code node} to {@code next}, with the previous
     * atom and bond of the path: {@link #AROM_ORIG}, {@link #AROM_ANY} or {@link #AROM_SAME}.
     */
    public int getLogicalAromaticity(MolAtom previous, MolAtom node, MolAtom next, MolBond previousBond, MolBond bond) {
        // A bond whose aromaticity cannot change between expansions is read as drawn.
        if (!isAmbiguousAromaticBond(bond)) {
            return AROM_ORIG;
        }
        // Two ambiguous bonds in a row must be read alike (AROM_SAME). An ambiguous bond after a
        // fixed one may be read either way (AROM_ANY).
        return isAmbiguousAromaticBond(previousBond) ? AROM_SAME : AROM_ANY;
    }
}
