/*
 * Treats two molecules as matching when a hash built from every atom's query property names is
 * equal for both.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class QueryPropertyChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return qpropHash(incoming) == qpropHash(persistedCandidate);
    }

    private static int qpropHash(Molecule mol) {
        int hash = 0;
        int count = 0;
        for (MolAtom molAtom : mol.getAtomArray()) {
            for (String string : molAtom.getQPropNames()) {
                hash ^= string.hashCode();
                count += string.hashCode();
            }
        }
        // XOR alone cancels a name that appears twice, so the plain sum of the hashes is added to
        // keep duplicates visible.
        return hash + count;
    }

}
