package beldetia.sss.search.matcher.regionalized;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Collection;

/**
 * Counts the electrons of the aromatic bonds of a tautomer region: two per bond order in a
 * Kekulé form of the molecule (a benzene ring: 6 bonds, 3 of them double, 18 electrons), or
 * three per bond when no Kekulé form can be found.
 */
public final class AromaticElectronCountCalculator {

    private AromaticElectronCountCalculator() {
    }

    public static int calculateAromaticElectronCount(Molecule mol, Collection<MolBond> aromaticBonds) {
        // Works on a clone so that dearomatize leaves the caller's molecule unchanged.
        Molecule kekule = mol.clone();
        if (!kekule.dearomatize()) {
            return 3 * aromaticBonds.size();
        }
        int electrons = 0;
        for (MolBond b : aromaticBonds) {
            MolBond kb = kekule.getAtom(mol.indexOf(b.getAtom1())).getBondTo(kekule.getAtom(mol.indexOf(b.getAtom2())));
            // A bond missing from the Kekulé form is counted as aromatic, 3 electrons.
            int type = kb == null ? MolBond.AROMATIC : kb.getType();
            // A double bond gives 4 electrons, a single bond 2.
            electrons += type == MolBond.AROMATIC ? 3 : 2 * type;
        }
        return electrons;
    }
}
