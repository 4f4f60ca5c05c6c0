/*
 * Compares how mixture and polymer sgroups are nested in two molecules. On first use it collects
 * the sgroup types that MixtureUtil and PolymerUtil report into a static set. It then asks
 * BracketComparator.initSgroupData for arrays of sgroup indexes. For each listed sgroup it adds
 * the product of its type, its child count and its parent's type.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.enumeration.bracket.MixtureUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.HashSet;
import java.util.Set;

class MixtureAndPolymerSgroupChecker implements PersistencyChecker {

    /**
     * Filled lazily by bracketHash and then shared by all instances.
     */
    private static Set<SgroupType> neededTypes;

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return bracketHash(incoming) == bracketHash(persistedCandidate);
    }

    private Set<SgroupType> createNeededTypes() {
        Set<SgroupType> newNeededTypes = new HashSet<SgroupType>();
        newNeededTypes.addAll(MixtureUtil.getRelevantTypes());
        newNeededTypes.addAll(PolymerUtil.getRelevantTypes());
        return newNeededTypes;
    }

    private int bracketHash(Molecule mol) {
        if (neededTypes == null) {//initialize static variable once, multithreaded issue ignored for simplicity
            neededTypes = createNeededTypes();
        }
        // Each inner array holds sgroup indexes ordered by depth, and these are resolved through
        // mol.getSgroup.
        int[][] sgV = BracketComparator.initSgroupData(mol, null, neededTypes);
        int value = 0;
        for (int is[] : sgV) {
            for (int depth = 0; depth < is.length; depth++) {  // depth level
                int sgInd = is[depth];
                SgroupType type = mol.getSgroup(sgInd).getSgroupType();
                int chcnt = mol.getSgroup(sgInd).getChildSgroupCount();
                Sgroup parentSgroup = mol.getSgroup(sgInd).getParentSgroup();
                SgroupType ptype = (parentSgroup == null) ? null : parentSgroup.getSgroupType();
                // An sgroup with no parent uses values().length, which is one more than any real
                // parent ordinal. Example: ordinal 2, one child, parent ordinal 0 gives 3*2*1=6.
                value += (type.ordinal() + 1) * (chcnt + 1) * (((ptype == null) ? SgroupType.values().length : ptype.ordinal()) + 1);
            }
        }
        return value;
    }

}
