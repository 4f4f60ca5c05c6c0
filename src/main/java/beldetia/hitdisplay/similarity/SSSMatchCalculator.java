package beldetia.hitdisplay.similarity;

import com.beldetia.search.sss.SubstructureSearch;

/**
 * The match of a query that is a substructure of the target: the whole query is the common part.
 */
class SSSMatchCalculator extends SimilarityMatchCalculator {

    SSSMatchCalculator(SimilarityStandardizer qs, SimilarityStandardizer ts) {
        super(qs, ts);
    }

    @Override
    int[] calculateHit() {
        SubstructureSearch s = new SubstructureSearch();
        s.setMolecules(querySource.getStandardMol(), targetSource.getStandardMol());
        // Only the first hit is used.
        return s.nextHit();
    }

    @Override
    Match run() {
        int[] hit = calculateHit();
        if (hit == null) {
            return null;
        }
        // Each query atom is followed from original to standardized, through the hit to a
        // standardized target atom, and back to an original target atom. A missing step gives -1.
        int[] oldNew = querySource.getMapOldNew();
        int[] targetNewOld = targetSource.getMapNewOld();
        int n = querySource.getOrigMol().getAtomCount();
        int[] queryToTarget = new int[n];
        int[] toQuery = new int[n];
        for (int i = 0; i < n; i++) {
            // The whole query is the common part, so every query atom maps to itself.
            toQuery[i] = i;
            int s = i < oldNew.length ? oldNew[i] : -1;
            int t = s >= 0 && s < hit.length ? hit[s] : -1;
            queryToTarget[i] = t >= 0 && t < targetNewOld.length ? targetNewOld[t] : -1;
        }
        return new Match(querySource.getOrigMol(), targetSource.getOrigMol(), querySource.getOrigMol(),
                querySource.getOrigMol(), queryToTarget, toQuery, queryToTarget);
    }
}
