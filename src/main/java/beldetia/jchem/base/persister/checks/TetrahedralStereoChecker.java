/*
 * Treats two molecules as matching when a count of local parity codes, weighted by code, is equal
 * for both.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.Molecule;

class TetrahedralStereoChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return calcTHHash(incoming) == calcTHHash(persistedCandidate);
    }

    private int calcTHHash(Molecule mol) {
        int hash = 0;
        for (int i = 0; i < mol.getAtomArray().length; i++) {
            // Code 0 adds 1, codes 1 and 2 add 10, and code 3 adds 100. For example, two code 0
            // atoms and one code 1 atom give 12. Any other code adds nothing.
            switch (mol.getLocalParity(i)) {
                case 0://UNDEFINED;
                    hash += 1; break;
                case 1: //ODD;
                case 2: //EVEN;
                    hash += 10; break;
                case 3: //EITHER;
                    hash += 100;
                default:break;
            }
        }
        return hash;
    }

}
