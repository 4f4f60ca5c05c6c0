package beldetia.sss.search.rg;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * A search engine of R-group queries: set a target, then take the hits one by one.
 */
public interface RgSearcher {

    /** Sets the target; the excluded atoms (may be null) cannot be matched. */
    void setTarget(Molecule target, int[] excludedTargetAtoms);

    /** The next hit, null when there are no more. */
    SearchHit findNext() throws SearchException;
}
