/*
 * Compares R-group logic: for an RgMolecule it sums each R-group's rlogic value and the hash of
 * its range, and any other molecule yields zero.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

class RlogicChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return rlogicHash(incoming) == rlogicHash(persistedCandidate);
    }

    private long rlogicHash(Molecule importMol) {
        // A plain Molecule gives 0, so it matches an RgMolecule whose sum also comes to 0.
        if (!(importMol instanceof RgMolecule)) {
            return 0;
        }
        long hash = 0;
        RgMolecule rgMol = (RgMolecule) importMol;
        int rgroupCount = rgMol.getRgroupCount();
        for (int rgInd = 0; rgInd < rgroupCount; rgInd++) {
            hash += rgMol.getRlogic(rgInd);
            hash += rgMol.getRlogicRange(rgInd).hashCode();
        }
        return hash;
    }
}
