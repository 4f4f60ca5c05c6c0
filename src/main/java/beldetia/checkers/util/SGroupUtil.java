package beldetia.checkers.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Map;

/**
 * Prepares copies of a molecule for checking and carries fixes made on such copies back.
 * Every copy comes with maps from its atoms and bonds to those of the original molecule.
 */
public final class SGroupUtil {

    private SGroupUtil() {
    }

    /**
     * A copy of the molecule as it is drawn (the model view): contracted groups stay contracted,
     * expanded ones expanded. Geometry checkers check this copy and geometry fixers change it;
     * {@link #copyAtomCoordinates} then carries the new coordinates back.
     *
     * @param atomMap filled with copy atom to original atom
     * @param bondMap filled with copy bond to original bond
     */
    public static Molecule formatGroupsForModelViewChecking(Molecule molecule, Map<MolAtom, MolAtom> atomMap,
                                                            Map<MolBond, MolBond> bondMap) {
        // A copy is made even when nothing is contracted, so geometry fixers change the copy and
        // never the original directly.
        Molecule copy = molecule.cloneMolecule();
        mapCopy(molecule, copy, atomMap, bondMap);
        return copy;
    }

    /**
     * The molecule with every contracted S-group expanded, for checking the atoms a group stands
     * for: the molecule itself when no group is contracted, otherwise an expanded copy.
     *
     * @param atomMap filled with copy atom to original atom (the hidden atoms of a contracted group
     *                included)
     * @param bondMap filled with copy bond to original bond
     */
    public static Molecule expandGroupsForChecking(Molecule molecule, Map<MolAtom, MolAtom> atomMap,
                                                   Map<MolBond, MolBond> bondMap) {
        // With no contracted group the original itself is returned and the maps are left
        // untouched, so callers must expect empty maps.
        if (!hasContractedGroup(molecule)) {
            return molecule;
        }
        Molecule copy = molecule.cloneMolecule();
        // Mapping happens before expansion, so the maps pair the clone's atoms and group atoms
        // with the original's as they were before expanding.
        mapCopy(molecule, copy, atomMap, bondMap);
        for (int i = 0; i < copy.getSgroupCount(); i++) {
            Sgroup sg = copy.getSgroup(i);
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                ((SuperatomSgroup) sg).expand(0);
            }
        }
        return copy;
    }

    /**
     * The atom of the molecule that shows the given atom: the atom itself when the molecule holds
     * it, the S-group atom of the contracted group that hides it, or null.
     */
    public static MolAtom visibleAtom(Molecule molecule, MolAtom atom) {
        if (atom == null) {
            return null;
        }
        // An atom still in the molecule is its own visible atom.
        if (molecule.indexOf(atom) >= 0) {
            return atom;
        }
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            Sgroup sg = molecule.getSgroup(i);
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted() && sg.contains(atom)) {
                MolAtom shown = ((SuperatomSgroup) sg).getSuperAtom();
                // The group's super atom counts only if it is in the molecule; otherwise the
                // search goes on to the next group.
                if (shown != null && molecule.indexOf(shown) >= 0) {
                    return shown;
                }
            }
        }
        return null;
    }

    /**
     * Copies the coordinates of the atoms of a fixed copy onto the original molecule, atom by atom
     * in index order.
     *
     * @return false (and nothing copied) when the two do not have the same number of atoms
     */
    public static boolean copyAtomCoordinates(MoleculeGraph fixed, Molecule original) {
        // Different atom counts mean the two are not aligned by index, as with a copy that had
        // atoms added or removed; nothing is copied then.
        if (fixed == null || fixed.getAtomCount() != original.getAtomCount()) {
            return false;
        }
        // Pairing by index relies on the fixed copy keeping the original's atom order.
        for (int i = 0; i < fixed.getAtomCount(); i++) {
            MolAtom f = fixed.getAtom(i);
            original.getAtom(i).setXYZ(f.getX(), f.getY(), f.getZ());
        }
        return true;
    }

    /** Pairs the atoms, bonds and S-group atoms of a clone with the original's, by index. */
    private static void mapCopy(Molecule original, Molecule copy, Map<MolAtom, MolAtom> atomMap,
                                Map<MolBond, MolBond> bondMap) {
        // Pairing by index relies on cloneMolecule keeping atom, bond and S-group order. The
        // minimum guards against differing counts.
        for (int i = 0; i < Math.min(original.getAtomCount(), copy.getAtomCount()); i++) {
            atomMap.put(copy.getAtom(i), original.getAtom(i));
        }
        for (int i = 0; i < Math.min(original.getBondCount(), copy.getBondCount()); i++) {
            bondMap.put(copy.getBond(i), original.getBond(i));
        }
        for (int i = 0; i < Math.min(original.getSgroupCount(), copy.getSgroupCount()); i++) {
            Sgroup o = original.getSgroup(i);
            Sgroup c = copy.getSgroup(i);
            for (int j = 0; j < Math.min(o.getAtomCount(), c.getAtomCount()); j++) {
                // putIfAbsent keeps pairs already made from the atom list and adds only group
                // atoms not in it, such as the hidden atoms of a contracted group.
                atomMap.putIfAbsent(c.getAtom(j), o.getAtom(j));
            }
            MolBond[] ob = o.getBondArray();
            MolBond[] cb = c.getBondArray();
            // Groups without a bond array on either side are skipped.
            for (int j = 0; ob != null && cb != null && j < Math.min(ob.length, cb.length); j++) {
                bondMap.putIfAbsent(cb[j], ob[j]);
            }
        }
    }

    private static boolean hasContractedGroup(Molecule molecule) {
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            Sgroup sg = molecule.getSgroup(i);
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                return true;
            }
        }
        return false;
    }
}
