package beldetia.sss.search;

import beldetia.standardizer.Standardizer;

/**
 * A {@link MolSearch} whose query and target pass through the same {@link Standardizer}
 * before matching, so that both are compared in one standard form (aromaticity, explicit
 * hydrogens, charges, as the configuration says). Without a standardizer the search uses its
 * default aromatization. Hit atom indices refer to the molecules as set, not to their
 * standardized copies.
 */
public class StandardizedMolSearch extends MolSearch {

    private Standardizer standardizer;

    /**
     * Sets the standardizer applied to query and target; null restores the default.
     */
    @Override
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
        // The standardizer is stored for getStandardizer and also handed on to the superclass.
        super.setStandardizer(standardizer);
    }

    /**
     * Returns the standardizer applied to query and target, null for the default.
     */
    public Standardizer getStandardizer() {
        return standardizer;
    }

    /**
     * Returns the atom groups of every hit: for each hit, one array of target atom indices per
     * query atom, as {@link SearchHit#getGroupHit()} gives them.
     * @return the group hits, or null if the query does not match
     * @throws SearchException if the search fails (or is not licensed)
     */
    public int[][][] findAllGroups() throws SearchException {
        SearchHit[] hits = findAllHits();
        // No match is passed on as null, not as an empty array.
        if (hits == null) {
            return null;
        }
        // There is one entry per hit, in the order findAllHits returns them.
        int[][][] groups = new int[hits.length][][];
        for (int i = 0; i < hits.length; i++) {
            groups[i] = hits[i].getGroupHit();
        }
        return groups;
    }
}
