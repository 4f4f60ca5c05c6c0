package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

/**
 * Hit display on a Markush target: the target is searched with Markush search switched on and
 * the hits are coloured on the Markush structure (on its supergraph when one is given).
 */
public class HitDisplayToolWithGraphSearchWithMarkush extends HitDisplayToolWithGraphSearchNotMarkush {

    public HitDisplayToolWithGraphSearchWithMarkush(MolSearchOptions searchOptions, HitColoringAndAlignmentOptions hitOptions,
            AlignmentMode alignmentMode, Standardizer standardizer, Molecule query, Molecule target, int maxHitCount,
            Supergraph markushSupergraph) throws SearchException {
        super(markushOptions(searchOptions), hitOptions, alignmentMode, standardizer, query,
                markushSupergraph != null ? markushSupergraph : target, maxHitCount);
    }

    /**
     * Builds new options of the same search type and takes the rest through clonecopy. Markush
     * search is switched on only in the new object.
     */
    private static MolSearchOptions markushOptions(MolSearchOptions options) {
        MolSearchOptions o = new MolSearchOptions(options.getSearchType());
        options.clonecopy(o);
        o.setMarkushEnabled(true);
        return o;
    }
}
