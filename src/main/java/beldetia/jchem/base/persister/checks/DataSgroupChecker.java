/*
 * Treats two molecules as matching when an XOR hash over the superscript and subscript texts of
 * their data sgroups is equal; sgroups of other types are skipped.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

class DataSgroupChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return sgroupDataHash(incoming) == sgroupDataHash(persistedCandidate);
    }

    private int sgroupDataHash(Molecule mol) {
        int hash = 0;
        for (Sgroup sgroup : mol.getSgroupArray()) {
            boolean isData = sgroup.getSgroupType() == SgroupType.DATA;
            if (isData) {
                // Because XOR is used, sgroup order does not matter, and two data sgroups with
                // identical texts cancel each other out.
                hash ^= sgroup.getSuperscript().hashCode() * 3;//so a different hash is obtained if superscript and subscript are exchanged
                hash ^= sgroup.getSubscript().hashCode();
            }
        }
        return hash;
    }

}
