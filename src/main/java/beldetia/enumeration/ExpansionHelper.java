package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Checks of Markush features before expansion.
 */
public final class ExpansionHelper {

    private ExpansionHelper() {
    }

    /**
     * Checks the position variation (multicenter) groups: each needs a central atom and at least
     * one atom of the molecule it may be attached to.
     *
     * @throws ExpansionException for an invalid group
     */
    public static void checkPositionVariation(Molecule mol) throws ExpansionException {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof MulticenterSgroup)) {
                continue;
            }
            MolAtom center = ((MulticenterSgroup) sg).getCentralAtom();
            // Having a central atom is not enough: it must also belong to this molecule.
            if (center == null || mol.indexOf(center) < 0) {
                throw new ExpansionException("Position variation without a central atom.");
            }
            int members = 0;
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                // The central atom may be listed among the group's atoms; it is not counted as an
                // atom to attach to.
                if (a != center) {
                    if (mol.indexOf(a) < 0) {
                        throw new ExpansionException("Position variation refers to an atom outside the molecule.");
                    }
                    members++;
                }
            }
            // A group whose only atom is its central atom has nowhere to move the bond.
            if (members == 0) {
                throw new ExpansionException("Position variation without atoms to attach to.");
            }
        }
    }
}
