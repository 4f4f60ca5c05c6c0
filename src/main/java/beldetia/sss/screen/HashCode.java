package beldetia.sss.screen;

import beldetia.struc.Molecule;

import com.beldetia.search.MoleculeHasher;

/**
 * The structure hash code used to find duplicate candidates: molecules that are the same
 * structure get the same code. The recursion level is the radius of the atom environments
 * taken into account (more levels tell more structures apart).
 */
public class HashCode {

    /** The default recursion level. */
    public static final int DEFAULT_LEVEL = 8;

    public int getHashCode(Molecule mol) {
        return getHashCode(mol, DEFAULT_LEVEL);
    }

    public int getHashCode(Molecule mol, int recursionLevel) {
        // Equal codes only mark duplicate candidates. Different structures can share an int code,
        // so candidates still need a full comparison.
        return new MoleculeHasher(false, recursionLevel).hashCode(mol);
    }
}
