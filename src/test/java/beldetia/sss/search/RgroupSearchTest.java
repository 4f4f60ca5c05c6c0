package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.List;

import org.junit.Test;

/**
 * R-group queries and Markush targets: the R-group expansions are searched.
 */
public class RgroupSearchTest {

    /** Benzene with R1 on it; R1 is hydroxy or amino (attachment at the heteroatom). */
    private static RgMolecule phenylR1() {
        Molecule root = TestStructures.mol("Cc1ccccc1");
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.getBondCount() == 1 && !a.hasAromaticBond()) {
                a.setAtno(MolAtom.RGROUP);
                a.setRgroup(1);
            }
        }
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        // One single-atom member each for oxygen and nitrogen, both in R-group 1.
        for (int z : new int[] {8, 7}) {
            Molecule member = new Molecule();
            MolAtom a = new MolAtom(z);
            member.add(a);
            a.addRgroupAttachmentPoint(1, 1);
            rg.addRgroup(1, member);
        }
        return rg;
    }

    @Test
    public void rgroupQueryMatchesTargetsOfItsExpansions() throws Exception {
        RgMolecule query = phenylR1();
        assertFalse(SearchPipeline.hits(query, TestStructures.mol("Oc1ccccc1"), new MolSearchOptions(2)).isEmpty());
        assertFalse(SearchPipeline.hits(query, TestStructures.mol("Nc1ccccc1"), new MolSearchOptions(2)).isEmpty());
        assertTrue(SearchPipeline.hits(query, TestStructures.mol("Sc1ccccc1"), new MolSearchOptions(2)).isEmpty());
        // the hit refers to the root atoms of the query
        List<SearchHit> hits = SearchPipeline.hits(query, TestStructures.mol("Oc1ccccc1"), new MolSearchOptions(2));
        // A hit has one entry per root atom, not per atom of the expanded molecule.
        assertEquals(query.getRoot().getAtomCount(), hits.get(0).getSingleHit().length);
    }

    @Test
    public void rgroupQueryReadFromMrvAndAnRgfileFindsPhenolAndAniline() throws Exception {
        // A round trip through MRV and then RGfile; both re-read queries must match exactly like
        // the in-memory query.
        Molecule mrv = MolImporter.importMol(MolExporter.exportToFormat(phenylR1(), "mrv"));
        for (Molecule query : new Molecule[] {mrv, MolImporter.importMol(MolExporter.exportToFormat(mrv, "rgf"))}) {
            assertFalse(SearchPipeline.hits(query, TestStructures.mol("Oc1ccccc1"), new MolSearchOptions(2)).isEmpty());
            assertFalse(SearchPipeline.hits(query, TestStructures.mol("Nc1ccccc1"), new MolSearchOptions(2)).isEmpty());
            assertTrue(SearchPipeline.hits(query, TestStructures.mol("Sc1ccccc1"), new MolSearchOptions(2)).isEmpty());
        }
    }

    @Test
    public void rgroupSearcherSearchesEveryExpansion() throws Exception {
        // the core alone (no query enumeration in front of it) picks the R-group searcher
        // two hits: the ring can be mapped both ways round from the substituted atom
        assertEquals(2, coreHits(phenylR1(), TestStructures.mol("Oc1ccccc1")));
        // Only requires at least one hit; the count is not fixed here.
        assertEquals(1, coreHits(phenylR1(), TestStructures.mol("Nc1ccc(O)cc1")) > 0 ? 1 : 0);
        assertEquals(0, coreHits(phenylR1(), TestStructures.mol("Sc1ccccc1")));
    }

    private static int coreHits(Molecule query, Molecule target) throws Exception {
        // Counts every hit the core returns, with no grouping by atom set.
        beldetia.sss.search.pipeline.SearchSettings s = new beldetia.sss.search.pipeline.SearchSettings(new MolSearchOptions(2));
        s.searchHitMode = beldetia.sss.search.pipeline.SearchSettings.SearchHitMode.HITS;
        BaseMolSearchCore core = new BaseMolSearchCore(s);
        core.setQueryMolStack(new beldetia.sss.search.molstack.MolStack(query));
        core.setTargetMolStack(new beldetia.sss.search.molstack.MolStack(target));
        int n = 0;
        for (SearchHit h = core.findNextHit(); h != null; h = core.findNextHit()) {
            n++;
        }
        return n;
    }

    @Test
    public void markushTargetsAreSearchedWhenMarkushSearchIsOn() throws Exception {
        // The R-group molecule is used as the target here.
        RgMolecule target = phenylR1();
        MolSearchOptions markush = new MolSearchOptions(2);
        markush.setMarkushEnabled(true);
        assertFalse(SearchPipeline.hits(TestStructures.mol("Oc1ccccc1"), target, markush).isEmpty());
        assertTrue(SearchPipeline.hits(TestStructures.mol("Sc1ccccc1"), target, markush).isEmpty());
        // Without Markush search enabled, the R-group target gives no hit.
        assertTrue(SearchPipeline.hits(TestStructures.mol("Oc1ccccc1"), target, new MolSearchOptions(2)).isEmpty());
    }
}
