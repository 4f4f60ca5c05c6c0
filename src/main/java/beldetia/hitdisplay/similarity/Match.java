package beldetia.hitdisplay.similarity;

import beldetia.struc.Molecule;

/**
 * The common part of a query and a target found for similarity display: the query and target,
 * the common substructure as seen on each side, the atom map of query onto target, and the
 * maps of the substructure's atoms to the query and to the target atoms.
 */
public class Match {

    private final Molecule query;
    private final Molecule target;
    private final Molecule substructureQuery;
    private final Molecule substructureTarget;
    /**
     * The arrays are stored and returned as given, so a change made by any holder shows up
     * everywhere.
     */
    private final int[] queryToTargetMap;
    private final int[] matchingToQueryMap;
    private final int[] matchingToTargetMap;

    public Match(Molecule query, Molecule target, Molecule substructureQuery, Molecule substructureTarget,
            int[] queryToTargetMap, int[] matchingToQueryMap, int[] matchingToTargetMap) {
        this.query = query;
        this.target = target;
        this.substructureQuery = substructureQuery;
        this.substructureTarget = substructureTarget;
        // All fields are final; the Match itself never changes after construction.
        this.queryToTargetMap = queryToTargetMap;
        this.matchingToQueryMap = matchingToQueryMap;
        this.matchingToTargetMap = matchingToTargetMap;
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    public Molecule getSubstructureQuery() {
        return substructureQuery;
    }

    public Molecule getSubstructureTarget() {
        return substructureTarget;
    }

    /** For each query atom the target atom it matches, -1 for unmatched atoms. */
    public int[] getQueryToTargetMap() {
        return queryToTargetMap;
    }

    /** For each atom of the common substructure the query atom it is. */
    public int[] getMatchingToQueryMap() {
        return matchingToQueryMap;
    }

    /** For each atom of the common substructure the target atom it is. */
    public int[] getMatchingToTargetMap() {
        return matchingToTargetMap;
    }
}
