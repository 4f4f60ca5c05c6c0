/*
 * Treats two molecules as matching when a hash over every atom's property keys and values is equal
 * for both; the hash does not depend on the order of atoms or keys.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Set;

class AtomPropertyChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return atomPropertyHash(incoming) == atomPropertyHash(persistedCandidate);
    }

    private int atomPropertyHash(Molecule mol) {
        int hash = 0;
        for (MolAtom atom : mol.getAtomArray()) {
            Set<String> keys = atom.propertyKeySet();
            for (String key : keys) {
                Object value = atom.getProperty(key);
                if (value != null) {
                    // Each key's hash is XORed with its value's hash and the result is added, so
                    // the order of atoms and keys does not change the sum.
                    hash += (key.hashCode() ^ atom.getProperty(key).hashCode());
                } else {
                    // A key with a null value still contributes, using a fixed constant in place
                    // of the value's hash.
                    hash += (key.hashCode() ^ 0xdeadbeef);
                }
            }
        }
        return hash;
    }

}
