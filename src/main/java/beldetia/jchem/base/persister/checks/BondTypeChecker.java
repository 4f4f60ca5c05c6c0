/*
 * Treats two molecules as matching when a sum weighted by bond type is equal for both.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class BondTypeChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return calcBondTypeHash(incoming) == calcBondTypeHash(persistedCandidate);
    }

    private long calcBondTypeHash(Molecule mol) {
        long hash = 0;
        for (MolBond bond : mol.getBondArray()) {
            // Each type gets its own power of 32: a type 1 bond adds 32 and a type 2 bond adds
            // 1024, so two type 1 bonds (64) differ from one type 2 bond.
            hash += 1 << (5 * bond.getType());
        }
        return hash;
    }

}
