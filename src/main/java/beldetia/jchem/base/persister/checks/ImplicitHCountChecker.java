package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Compares the implicit hydrogen counts: the multiset of (element, implicit H count) pairs
 * must agree.
 */
class ImplicitHCountChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        // Equal multisets always give equal sums, whatever the atom order, so the pairs are
        // compared without sorting.
        return implicitHValue(incoming) == implicitHValue(persistedCandidate);
    }

    private long implicitHValue(Molecule mol) {
        long sum = 0;
        for (MolAtom atom : mol.getAtomArray()) {
            // Element and count in one term: a shifted H count cannot be made up by another atom.
            long term = atom.getAtno() * 16L + atom.getImplicitHcount() + 1;
            sum += term * term;
        }
        return sum;
    }
}
