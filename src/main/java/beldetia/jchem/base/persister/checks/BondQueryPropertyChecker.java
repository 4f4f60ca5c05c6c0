/*
 * Treats two molecules as matching when the sums of their bonds' query-string hash codes are
 * equal.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class BondQueryPropertyChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return calcBondQPropHash(incoming) == calcBondQPropHash(persistedCandidate);
    }

    private long calcBondQPropHash(Molecule mol) {
        long hash = 0;
        for (MolBond bond : mol.getBondArray()) {
            String querystr = bond.getQuerystr();
            // A bond without a query string adds nothing, so it hashes the same as having no such
            // bond at all.
            if (querystr != null) {
                hash += querystr.hashCode();
            }
        }
        return hash;
    }
}
