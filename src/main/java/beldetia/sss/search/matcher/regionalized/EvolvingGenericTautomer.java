package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A working copy of the target's generic tautomer whose region bonds get definite types as the
 * query bonds are matched onto them.
 */
public class EvolvingGenericTautomer {

    private final RegionRepresentative[] regions;
    private final Molecule mol;

    /**
     * The regions array is kept as given, without a copy.
     */
    public EvolvingGenericTautomer(RegionRepresentative[] regions, Molecule genericTautomer) {
        this.regions = regions;
        // A clone, so fixing bond types never changes the caller's generic tautomer.
        this.mol = genericTautomer.clone();
    }

    /** Sets the type of a region bond to the type of the query bond matched onto it. */
    public void fixRegionBond(int bondIndex, int type) {
        // bondIndex is a bond index of the copy.
        mol.getBond(bondIndex).setType(type);
    }

    public MolAtom getAtom(int index) {
        return mol.getAtom(index);
    }

    public Molecule getMol() {
        return mol;
    }

    public RegionRepresentative[] getRegions() {
        return regions;
    }
}
