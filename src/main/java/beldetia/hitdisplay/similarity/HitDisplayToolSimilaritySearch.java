package beldetia.hitdisplay.similarity;

import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

/**
 * Hit display of a similarity search: the target is shown once, with the part it has in
 * common with the query coloured (and the query beside it if the options ask for it).
 */
public class HitDisplayToolSimilaritySearch extends AbstractHitDisplayTool {

    private final Molecule query;
    private final HitColoringAndAlignmentOptions options;
    private boolean given;

    public HitDisplayToolSimilaritySearch(Molecule query, Molecule target, HitColoringAndAlignmentOptions options,
            Standardizer standardizer) {
        super(standardizer);
        this.query = query;
        this.target = target;
        this.options = options;
        this.searcher = new MolSearch();
    }

    @Override
    public Molecule getNextHit() throws SearchException {
        if (given) {
            return null;
        }
        // Set before the display is built, so a failing call is not repeated on the next call;
        // that call returns null.
        given = true;
        try {
            return new SimilaritySearchDisplay2().getTargetWithQuery(query, target, options, standardizer);
        } catch (SearchException e) {
            throw e;
        } catch (Exception e) {
            throw new SearchException("Similarity display failed: " + e.getMessage(), e);
        }
    }

    @Override
    public int getADeprecatedMaxHitCountValue() {
        return 1;
    }
}
