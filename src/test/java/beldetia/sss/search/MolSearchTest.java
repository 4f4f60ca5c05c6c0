package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.Molecule;

import java.util.List;

import org.junit.Test;

/**
 * The in-memory structure search, run through the pipeline BaseMolSearch builds behind its
 * licence check.
 */
public class MolSearchTest {

    @Test
    public void substructureSearchFindsBenzeneInPhenolAndTolueneOnly() throws Exception {
        assertTrue(SearchPipeline.matches("c1ccccc1", "Oc1ccccc1", 2));
        assertTrue(SearchPipeline.matches("c1ccccc1", "Cc1ccccc1", 2));
        assertFalse(SearchPipeline.matches("c1ccccc1", "C1CCCCC1", 2));
    }

    @Test
    public void withoutLicenceTheSearchIsRefused() throws Exception {
        BaseMolSearch search = new BaseMolSearch(new MolSearchOptions(2));
        search.setQuery(TestStructures.mol("c1ccccc1"));
        search.setTarget(TestStructures.mol("Oc1ccccc1"));
        assertFalse(search.isLicensed());
        try {
            search.isMatching();
            org.junit.Assert.fail("the search ran without a Structure Search licence");
        } catch (beldetia.license.LicenseException expected) {
            assertTrue(expected.getMessage().contains("Structure Search"));
        }
    }

    @Test
    public void hitsMapQueryAtomsToTargetAtoms() throws Exception {
        List<SearchHit> hits = SearchPipeline.hits(TestStructures.mol("CCO"), TestStructures.mol("CCCO"), new MolSearchOptions(2));
        assertEquals(1, hits.size());
        assertArrayEquals(new int[] {1, 2, 3}, hits.get(0).getSingleHit());
        // benzene has 12 automorphic hits in phenol
        assertEquals(12, SearchPipeline.hits(TestStructures.mol("c1ccccc1"), TestStructures.mol("Oc1ccccc1"), new MolSearchOptions(2)).size());
    }

    @Test
    public void bondOrdersMustMatch() throws Exception {
        assertFalse(SearchPipeline.matches("CCO", "CC=O", 2));
        assertTrue(SearchPipeline.matches("C=O", "CC=O", 2));
    }

    @Test
    public void fullAndDuplicateSearchNeedTheWholeTarget() throws Exception {
        assertTrue(SearchPipeline.matches("CCO", "OCC", 4));
        assertFalse(SearchPipeline.matches("CCO", "CCOC", 4));
        assertTrue(SearchPipeline.matches("c1ccccc1", "c1ccccc1", 5));
        assertFalse(SearchPipeline.matches("c1ccccc1", "Cc1ccccc1", 5));
    }

    @Test
    public void fullFragmentSearchNeedsWholeFragments() throws Exception {
        assertTrue(SearchPipeline.matches("c1ccccc1", "c1ccccc1.O", 7));
        assertFalse(SearchPipeline.matches("c1ccccc1", "Oc1ccccc1.O", 7));
    }

    @Test
    public void superstructureSearchLooksForTheTargetInTheQuery() throws Exception {
        List<SearchHit> hits = SearchPipeline.hits(TestStructures.mol("Oc1ccccc1"), TestStructures.mol("c1ccccc1"), new MolSearchOptions(6));
        assertFalse(hits.isEmpty());
        int[] hit = hits.get(0).getSingleHit();
        assertEquals(7, hit.length);
        assertEquals(-1, hit[0]);
        assertFalse(SearchPipeline.matches("c1ccccc1", "Oc1ccccc1", 6));
    }

    @Test
    public void stereoQueryMatchesOneEnantiomerOnly() throws Exception {
        assertTrue(SearchPipeline.matches("C[C@H](N)O", "C[C@H](N)O", 2));
        assertFalse(SearchPipeline.matches("C[C@H](N)O", "C[C@@H](N)O", 2));
        MolSearchOptions ignore = new MolSearchOptions(2);
        ignore.setStereoSearchType(1);
        assertFalse(SearchPipeline.hits(TestStructures.mol("C[C@H](N)O"), TestStructures.mol("C[C@@H](N)O"), ignore).isEmpty());
    }

    @Test
    public void chargeAndIsotopeOfTheQueryMustMatchUnlessIgnored() throws Exception {
        assertTrue(SearchPipeline.matches("[NH3+]C", "C[NH3+]", 2));
        assertFalse(SearchPipeline.matches("[NH3+]C", "CN", 2));
        assertTrue(SearchPipeline.matches("CN", "C[NH3+]", 2));
        assertFalse(SearchPipeline.matches("[13CH4]", "C", 2));
        assertTrue(SearchPipeline.matches("C", "[13CH4]", 2));
        MolSearchOptions ignoreCharge = new MolSearchOptions(2);
        ignoreCharge.setChargeMatching(1);
        assertFalse(SearchPipeline.hits(TestStructures.mol("[NH3+]C"), TestStructures.mol("CN"), ignoreCharge).isEmpty());
        MolSearchOptions exactCharge = new MolSearchOptions(2);
        exactCharge.setChargeMatching(2);
        assertTrue(SearchPipeline.hits(TestStructures.mol("CN"), TestStructures.mol("C[NH3+]"), exactCharge).isEmpty());
    }

    @Test
    public void queryAtomListsMatchTheirElements() throws Exception {
        Molecule query = TestStructures.mol("CC");
        query.getAtom(1).setList(new int[] {8, 7});
        assertFalse(SearchPipeline.hits(query, TestStructures.mol("CCO"), new MolSearchOptions(2)).isEmpty());
        assertTrue(SearchPipeline.hits(query, TestStructures.mol("CCS"), new MolSearchOptions(2)).isEmpty());
    }

    @Test
    public void explicitQueryHydrogensNeedTargetHydrogens() throws Exception {
        assertTrue(SearchPipeline.matches("[H]OC", "CO", 2));
        assertFalse(SearchPipeline.matches("[H]OC", "COC", 2));
    }

    @Test
    public void excludedTargetAtomsCannotBeMatched() throws Exception {
        Molecule target = TestStructures.mol("CCO");
        // the oxygen excluded: C-O cannot be found any more
        SearchHitsWithExclusion s = new SearchHitsWithExclusion();
        assertFalse(s.hits("CO", target, null).isEmpty());
        assertTrue(s.hits("CO", target, new int[] {2}).isEmpty());
    }

    /** Runs the core with an excluded target atom list, as BaseMolSearch hauls it on the stack. */
    private static final class SearchHitsWithExclusion {
        List<SearchHit> hits(String query, Molecule target, int[] excluded) throws SearchException {
            beldetia.sss.search.pipeline.SearchSettings settings = new beldetia.sss.search.pipeline.SearchSettings(new MolSearchOptions(2));
            settings.searchHitMode = beldetia.sss.search.pipeline.SearchSettings.SearchHitMode.HITS;
            BaseMolSearchCore core = new BaseMolSearchCore(settings);
            beldetia.sss.search.molstack.MolStack qs = new beldetia.sss.search.molstack.MolStack(TestStructures.mol(query));
            beldetia.sss.search.molstack.MolStack ts = new beldetia.sss.search.molstack.MolStack(target);
            ts.addJunk(beldetia.sss.search.molstack.MolStack.HauledLabel.EXCLUDE_LIST, excluded);
            core.setQueryMolStack(qs);
            core.setTargetMolStack(ts);
            List<SearchHit> r = new java.util.ArrayList<>();
            for (SearchHit h = core.findNextHit(); h != null; h = core.findNextHit()) {
                r.add(h);
            }
            return r;
        }
    }
}
