/*
 * Treats two molecules as matching when the sums of the hash codes of each atom's radical value
 * are equal.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class RadicalChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return radicalValue(incoming) == radicalValue(persistedCandidate);
    }

    private int radicalValue(Molecule mol) {
        int sum = 0;
        for (MolAtom molAtom : mol.getAtomArray()) {
            sum += molAtom.getRadicalValue().hashCode();
        }
        return sum;
    }

}
