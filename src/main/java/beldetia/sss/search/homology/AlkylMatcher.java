package beldetia.sss.search.homology;

import beldetia.common.util.IntRange;
import beldetia.enumeration.homology.HomologyGroup;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.sss.search.HomologySGSearch;

/**
 * Handles the acyclic carbon chain homology group ALKYL: atoms outside rings, joined by non-ring
 * bonds, carbon (and hydrogen), or the hetero atoms its properties allow.
 */
public class AlkylMatcher extends HomologyMatcher {

    public AlkylMatcher(int hgIndex, HomologySGSearch homologySGSearch, boolean isQuery) {
        super(hgIndex, homologySGSearch, isQuery);
        // The homology type is set before init() runs.
        homologyType = HomologyGroup.ALKYL.ordinal();
        init();
    }

    /** Takes the group's constraints. */
    protected void setProperties(HomologyProperties prop) {
        homologyProperties = prop;
    }

    /**
     * True if the atom type may belong to the group: carbon and hydrogen always; a halogen if the
     * halogen count allows one; another hetero atom if its own count, or the count of hetero atoms
     * not named, allows one (only for hetero substituted alkyls when no count is given).
     */
    public boolean isAtomTypeConsistentWithProperties(int atomNum) {
        if (isAcceptedCarbonicAtomType(atomNum)) {
            return true;
        }
        if (!isAcceptedHeteroAtomType(atomNum)) {
            return false;
        }
        boolean heteroGroup = homologyType == HomologyGroup.HETERO_SUBSTITUTED_ALKYL.ordinal();
        if (homologyProperties == null) {
            // Without properties, hetero atoms are accepted only for the hetero substituted alkyl
            // group.
            return heteroGroup;
        }
        // The first non-null range decides: the atom's own constraint, then the halogen count for
        // halogens, then the undefined hetero count. For example, Cl with no own constraint and
        // halogens 0..2 is allowed.
        IntRange r = homologyProperties.getAtomTypeConstraint(atomNum);
        if (r == null && isHalogen(atomNum)) {
            r = homologyProperties.getNumberOfHalogens();
        }
        if (r == null) {
            r = homologyProperties.getNumberOfUndefinedHeteroAtoms();
        }
        // Only the upper bound is read here, and a maximum of 0 forbids the type.
        return r == null ? heteroGroup : r.max() > 0;
    }

    private static boolean isHalogen(int atno) {
        // F, Cl, Br and I.
        return atno == 9 || atno == 17 || atno == 35 || atno == 53;
    }

    /** An acyclic atom of an accepted type without aromatic bonds. */
    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        if (!isAtomTypeConsistentWithProperties(atomNum)) {
            return false;
        }
        // A single ring bond excludes the atom as a chain start.
        if (homologySGSearch.countRingBonds(atomIdx, isQuery, getHomologySgSearchData()) > 0) {
            return false;
        }
        return !hasAromaticBond(atomIdx, false) && isHgMappable(atomIdx);
    }

    /** Chains grow through bonds to acyclic atoms of accepted types. */
    @Override
    protected boolean isExpansionBond(int parent, int atom) {
        return homologySGSearch.countRingBonds(atom, isQuery, getHomologySgSearchData()) == 0
            && isAtomTypeConsistentWithProperties(homologySGSearch.getAtomTypeMatched(atom, !isQuery));
    }

    /**
     * Checks the atoms mapped to the group: at least one carbon, no ring atom, and the atom and
     * carbon counts (hydrogens not counted) within the group's ranges.
     */
    public boolean finalCheck() {
        int atoms = 0;
        int carbons = 0;
        HomologySearchData d = getHomologySgSearchData();
        for (int i = 0; i < homologySGSearch.getAtomCount(!isQuery); i++) {
            if (!homologySGSearch.getMapToHomology(i, hgIndex, isQuery)) {
                continue;
            }
            int type = homologySGSearch.getAtomTypeMatched(i, !isQuery);
            // One mapped ring atom fails the whole group.
            if (d.getRingIndex(i) >= 0) {
                return false;
            }
            // Hydrogens (type 1) are left out of the atom count, and only type 6 counts as carbon.
            if (type != 1) {
                atoms++;
            }
            if (type == 6) {
                carbons++;
            }
        }
        // A group made only of hetero atoms and hydrogens is rejected.
        if (carbons == 0) {
            return false;
        }
        // Without properties, any size is accepted once a carbon is present.
        return homologyProperties == null
            || (HomologyProperties.allows(homologyProperties.getAtomCount(), atoms)
                && HomologyProperties.allows(homologyProperties.getCarbonCount(), carbons));
    }
}
