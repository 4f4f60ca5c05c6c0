package beldetia.sss.search;

import beldetia.enumeration.EnumeratedMol;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStack.LayerName;
import beldetia.struc.Molecule;

import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches Markush structures through their R-group expansions: the query and/or the target are
 * expanded, every query expansion is searched in every target expansion with an atom-by-atom
 * {@link StructureSearch}, and the hits are mapped back to the root atoms of the structures
 * (atoms coming from R-group definitions are reported as -1 on the query side and left out on
 * the target side).
 */
abstract class EnumeratingSearch extends ExtendedSearcherBase {

    private List<EnumeratedMol> queries;
    private List<EnumeratedMol> targets;
    private int qi;
    private int ti;
    private StructureSearch current;
    private boolean firstOfPair;
    private int queryAtomCount;
    protected String licenseEnvironment = "";

    /** Returns true if the query is expanded. */
    protected abstract boolean expandQuery();

    /** Returns true if the target is expanded. */
    protected abstract boolean expandTarget();

    /** Creates the searcher of one query and one target expansion. */
    protected StructureSearch createInnerSearch() {
        return new StructureSearch();
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Every call restarts the search: the stop flag, both expansion lists and the pair
        // position are reset.
        stopped = false;
        Molecule q = queryMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT).asMolecule();
        Molecule t = targetMolStack.getMol(LayerName.SEARCHER_ORIG_INPUT).asMolecule();
        // Kept to size the mapped-back hit to the unexpanded query.
        queryAtomCount = q.getAtomCount();
        queries = expand(q, expandQuery());
        targets = expand(t, expandTarget());
        qi = 0;
        ti = 0;
        current = null;
        return findNextHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // A findNextHit before any findFirstHit starts the search.
        if (queries == null) {
            return findFirstHit();
        }
        // Each query expansion is tried against every target expansion before the next query
        // expansion.
        while (qi < queries.size()) {
            if (!checkTime()) {
                return null;
            }
            if (current == null) {
                current = createInnerSearch();
                // Pre-match matchers are left out of the inner searches; the same instances of all
                // others go to every pair.
                for (MoleculeMatcher m : matchers) {
                    if (!(m instanceof PreMatchMatcher)) {
                        current.addMatcher(m);
                    }
                }
                current.setSearchOptions(searchOptions);
                current.setSearchSemanticsFactory(searchSemanticsFactory);
                current.setTimeLimit(timeLimit);
                current.setQueryMolStack(stackOf(queries.get(qi).getMol()));
                current.setTargetMolStack(stackOf(targets.get(ti).getMol()));
                firstOfPair = true;
            }
            // The first call on a new pair starts it, and later calls continue it until it has no
            // more hits.
            SearchHit hit = firstOfPair ? current.findFirstHit() : current.findNextHit();
            firstOfPair = false;
            if (hit != null) {
                return mapBack(hit, queries.get(qi), targets.get(ti));
            }
            // An exhausted pair moves on to the next target, wrapping to the next query after the
            // last target.
            current = null;
            if (++ti >= targets.size()) {
                ti = 0;
                qi++;
            }
        }
        return null;
    }

    @Override
    public void stop() {
        super.stop();
        // Also stops the running inner search, not only this one.
        if (current != null) {
            current.stop();
        }
    }

    private static MolStack stackOf(Molecule m) {
        MolStack ms = new MolStack(new MoleculeGraphWrapper(m), LayerName.TRANSFORMED);
        ms.amendLayer(LayerName.SEARCHER_ORIG_INPUT);
        return ms;
    }

    private static List<EnumeratedMol> expand(Molecule mol, boolean expand) {
        List<EnumeratedMol> r = new ArrayList<>();
        // Preparation is done on a clone, so the input molecule is left unchanged.
        Molecule base = mol.clone();
        EnumeratedMol.prepareMolForIndexMapCalculation(base);
        // An enumerator is made either way, so unexpanded sides go through the same index maps as
        // expanded ones.
        MolEnumerator e = expand ? new MarkushEnumeratorFactory(MarkushEnumeratorFactory.RGROUPS).createEnumerator(base)
                : new MarkushEnumeratorFactory(0).createEnumerator(base);
        while (e.hasMoreElements()) {
            r.add(new EnumeratedMol(e.nextElement()));
        }
        return r;
    }

    private SearchHit mapBack(SearchHit hit, EnumeratedMol q, EnumeratedMol t) {
        int[] qMap = q.getEnumToOrigRootIndexMap();
        int[] tMap = t.getEnumToOrigRootIndexMap();
        int[][] groups = hit.getGroupHit();
        int[][] result = new int[queryAtomCount][];
        for (int i = 0; i < groups.length; i++) {
            // Query atoms without a root atom are dropped, and their rows become {-1} below.
            int qr = i < qMap.length ? qMap[i] : -1;
            if (qr < 0 || qr >= queryAtomCount) {
                continue;
            }
            List<Integer> mapped = new ArrayList<>();
            for (int v : groups[i]) {
                // Target atoms without a root atom are left out; -1 itself is dropped.
                if (v >= 0 && v < tMap.length && tMap[v] >= 0) {
                    mapped.add(tMap[v]);
                } else if (v < -1) {
                    int heavy = v == Integer.MIN_VALUE ? 0 : -v;
                    int m = heavy < tMap.length ? tMap[heavy] : -1;
                    if (m >= 0) {
                        mapped.add(m == 0 ? Integer.MIN_VALUE : -m);
                    }
                }
            }
            // A query atom with no mapped target atoms gets {-1}, as do rows never filled.
            result[qr] = mapped.isEmpty() ? new int[] {-1} : mapped.stream().mapToInt(Integer::intValue).toArray();
        }
        for (int i = 0; i < result.length; i++) {
            if (result[i] == null) {
                result[i] = new int[] {-1};
            }
        }
        return new SearchHit(result);
    }
}
