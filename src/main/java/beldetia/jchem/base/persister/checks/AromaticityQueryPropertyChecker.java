/*
 * Treats two molecules as matching when the per-atom sum of squared, offset query aromaticity
 * values is the same for both.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class AromaticityQueryPropertyChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return aromValue(incoming) == aromValue(persistedCandidate);
    }

    private int aromValue(Molecule mol) {
        int sum = 0;
        for (MolAtom molAtom : mol.getAtomArray()) {
            // The offset and the squaring split up sets that have equal plain sums: values -1 and
            // 1 give 81+121=202, while 0 and 0 give 200.
            int s = molAtom.getQueryAromaticity() + 10;
            sum += s * s;
        }
        return sum;
    }

}
