package beldetia.marvin.sketch.util.join;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.MergeUtil;

/**
 * Merging of atoms when a structure is joined to another.
 */
public class AtomMergeUtil {

    /**
     * Gives {@code target} the element and atom properties of {@code source} (element, charge,
     * isotope, radical, alias, atom map), as when a drawn atom overrides another.
     */
    public static void merge(MolAtom target, MolAtom source) {
        target.setAtno(source.getAtno());
        target.setCharge(source.getCharge());
        target.setMassno(source.getMassno());
        target.setRadical(source.getRadical());
        target.setAliasstr(source.getAliasstr());
        // A zero map on the source never overwrites the map the target already has.
        if (source.getAtomMap() != 0) {
            target.setAtomMap(source.getAtomMap());
        }
    }

    /**
     * Merges the guest atom {@code atom2} into the host atom {@code atom1}: the guest's bonds are
     * moved to the host atom and the guest atom is removed; returns the atom that stays.
     */
    public static MolAtom mergeAtomPairs(MolAtom atom1, MolAtom atom2, MoleculeGraph host,
            MoleculeGraph guest, MoleculeGraph activeFrag) {
        // Without this check, the removals below would take the surviving atom out of the graphs.
        if (atom1 == atom2) {
            return atom1;
        }
        MergeUtil.mergeAtoms(atom2, atom1, true);
        // The guest atom is removed from each graph that still holds it; null graphs are skipped.
        if (guest != null && guest.contains(atom2)) {
            guest.removeAtom(atom2);
        }
        if (activeFrag != null && activeFrag.contains(atom2)) {
            activeFrag.removeAtom(atom2);
        }
        return atom1;
    }
}
