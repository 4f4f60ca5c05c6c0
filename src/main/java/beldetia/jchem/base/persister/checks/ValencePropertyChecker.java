/*
 * Treats two molecules as matching when the per-atom sum of squared, offset valence property
 * values is the same for both.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class ValencePropertyChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return valenceValue(incoming) == valenceValue(persistedCandidate);
    }

    private int valenceValue(Molecule mol) {
        int sum = 0;
        for (MolAtom molAtom : mol.getAtomArray()) {
            // As in the aromaticity check, the offset and the squaring split up sets with equal
            // plain sums: -1 and 1 give 202, while 0 and 0 give 200.
            int s = molAtom.getValenceProp() + 10;
            sum += s * s;
        }
        return sum;
    }

}
