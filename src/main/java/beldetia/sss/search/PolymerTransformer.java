package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.semantics.SearchSemanticsFactory;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.Hashtable;

/**
 * Wraps a searcher for structures with polymer repeating units: the star atoms that close the
 * crossing bonds of a repeating unit stand for the continuation of the chain, not for real
 * atoms, so hits on them are reported as unmapped (-1).
 */
public class PolymerTransformer extends ExtendedSearcherBase {

    private final ExtendedSearcherBase inner;

    public PolymerTransformer(ExtendedSearcherBase inner) {
        this.inner = inner;
    }

    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        inner.addMatcher(matcher);
    }

    @Override
    public void setQueryMolStack(MolStack molStack) {
        // The wrapper keeps the stack too, because unmapStars reads queryMolStack.
        super.setQueryMolStack(molStack);
        inner.setQueryMolStack(molStack);
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        super.setTargetMolStack(molStack);
        inner.setTargetMolStack(molStack);
    }

    @Override
    public void setSearchOptions(MolSearchOptions options) {
        super.setSearchOptions(options);
        inner.setSearchOptions(options);
    }

    @Override
    public void setSearchSemanticsFactory(SearchSemanticsFactory factory) {
        // Semantics and time limit only concern the inner searcher, which does the searching.
        inner.setSearchSemanticsFactory(factory);
    }

    @Override
    public void setTimeLimit(TimeLimit limit) {
        inner.setTimeLimit(limit);
    }

    @Override
    public void stop() {
        inner.stop();
    }

    @Override
    public boolean isMatching() throws SearchException {
        return inner.isMatching();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Hits are rewritten on the way out; isMatching needs no rewrite since it returns only a
        // flag.
        return unmapStars(inner.findFirstHit());
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        return unmapStars(inner.findNextHit());
    }

    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return inner.getStereoMatchingDirections(hit);
    }

    private SearchHit unmapStars(SearchHit hit) {
        // Nothing to rewrite without a hit or before a query stack has been set.
        if (hit == null || queryMolStack == null) {
            return hit;
        }
        Molecule q = queryMolStack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT).asMolecule();
        if (!hasRepeatingUnit(q)) {
            return hit;
        }
        // Group indexes are taken as atom indexes of the original query input.
        int[][] groups = hit.getGroupHit();
        int[][] r = new int[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            // The index test guards groups beyond the query's atoms; atoms inside an S-group keep
            // their hit.
            boolean star = i < q.getAtomCount() && q.getAtom(i).getAtno() == 133 && q.findSgroupOf(q.getAtom(i)) == null;
            r[i] = star ? new int[] {-1} : groups[i];
        }
        // A new hit is returned; all other groups share their arrays with the inner hit.
        return new SearchHit(r);
    }

    private static boolean hasRepeatingUnit(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg.getSgroupType() == SgroupType.SRU || sg.getSgroupType() == SgroupType.COPOLYMER) {
                return true;
            }
        }
        return false;
    }
}
