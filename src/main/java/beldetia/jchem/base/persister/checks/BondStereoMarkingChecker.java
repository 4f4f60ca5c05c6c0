/*
 * Treats two molecules as matching when both have the same number of bonds whose flags have the
 * 0x200 bit set.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class BondStereoMarkingChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return getNumOfMarkedBonds(incoming) == getNumOfMarkedBonds(persistedCandidate);
    }

    private int getNumOfMarkedBonds(Molecule molecule) {
        int markedBonds = 0;
        for (MolBond bond : molecule.getBondArray()) {
            // Only the count is compared, so it does not matter which bonds carry the bit.
            if ((bond.getFlags() & 0x200) != 0) {
                markedBonds++;
            }
        }
        return markedBonds;
    }

}
