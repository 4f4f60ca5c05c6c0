package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns position variation bonds into ordinary bonds: a multicenter group whose central atom
 * has one substituent bond is replaced by a bond from the substituent to the first atom of the
 * group, so the structure becomes one of its positional isomers. The change can be undone with
 * {@link #restoreMulticenters} on the same object.
 */
public class MulticenterTransform {

    /**
     * Each entry is {molecule, removed bond, added bond}. One object may hold changes to several
     * molecules.
     */
    private final List<Object[]> undo = new ArrayList<>();

    /** Returns true if the molecule has a multicenter group that can be transformed. */
    public static boolean hasTransformableMulticenters(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (isTransformable(mol.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTransformable(Sgroup sg) {
        if (!(sg instanceof MulticenterSgroup)) {
            return false;
        }
        MolAtom center = ((MulticenterSgroup) sg).getCentralAtom();
        // The central atom must have exactly one bond, which becomes the substituent bond. It also
        // needs another atom in the group to move to.
        return center != null && center.getBondCount() == 1 && firstMember(sg, center) != null;
    }

    private static MolAtom firstMember(Sgroup sg, MolAtom center) {
        for (int j = 0; j < sg.getAtomCount(); j++) {
            if (sg.getAtom(j) != center) {
                return sg.getAtom(j);
            }
        }
        return null;
    }

    /** Transforms the multicenters of the molecule in place, remembering how to restore them. */
    public void transformMulticenters(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (!isTransformable(sg)) {
                continue;
            }
            MolAtom center = ((MulticenterSgroup) sg).getCentralAtom();
            // Index 0 is the only bond, since the count is 1.
            MolBond old = center.getBond(0);
            MolAtom substituent = old.getOtherAtom(center);
            MolAtom member = firstMember(sg, center);
            // The new bond keeps the type of the old one. The substituent moves to the first
            // non-central atom in group order.
            MolBond replacement = new MolBond(substituent, member, old.getType());
            mol.removeBond(old);
            mol.add(replacement);
            undo.add(new Object[] {mol, old, replacement});
        }
    }

    /** Undoes the transformations made on the molecule by this object. */
    public void restoreMulticenters(Molecule mol) {
        // Newest changes are undone first, so restoring reverses transformMulticenters. Entries of
        // other molecules are kept.
        for (int i = undo.size() - 1; i >= 0; i--) {
            Object[] u = undo.get(i);
            if (u[0] != mol) {
                continue;
            }
            mol.removeBond((MolBond) u[2]);
            mol.add((MolBond) u[1]);
            // Removing at i while counting down leaves the entries still to visit at unchanged
            // indices.
            undo.remove(i);
        }
    }

    /** Transforms the multicenters for good (for screening). */
    public static void transformWithoutRestore(Molecule mol) {
        // The undo entries go with the discarded object, so the change cannot be restored.
        new MulticenterTransform().transformMulticenters(mol);
    }
}
