package beldetia.hitdisplay;

import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;

/**
 * Hit display when no atom-by-atom search is needed (no colouring and no alignment): the target
 * is shown once, as it is.
 */
public class HitDisplayToolNoGraphSearch extends AbstractHitDisplayTool {

    /**
     * Set on the first call; every later call returns null.
     */
    private boolean given;

    public HitDisplayToolNoGraphSearch(Molecule target) {
        // There is no standardizer: the target is shown as it was given.
        super(null);
        this.target = target;
        this.searcher = new MolSearch();
    }

    @Override
    public Molecule getNextHit() {
        if (given) {
            return null;
        }
        given = true;
        return target;
    }

    @Override
    public int getADeprecatedMaxHitCountValue() {
        return 1;
    }
}
