package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.JCSearchUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Bond and atom matching rules of the atom-by-atom search.
 */
public class MatchingRulesTest {

    private static boolean matches(Molecule q, String target, MolSearchOptions o) throws SearchException {
        // True when at least one hit is found; the target SMILES goes through the same parser as
        // the queries.
        return !SearchPipeline.hits(q, TestStructures.mol(target), o).isEmpty();
    }

    @Test
    public void queryBondTypesMatchTheirBondOrders() throws Exception {
        Molecule q = TestStructures.mol("CC");
        MolBond b = q.getBond(0);
        // The bond type is changed on the already imported query. SINGLE_OR_DOUBLE accepts single
        // and double bonds but not triple.
        b.setType(MolBond.SINGLE_OR_DOUBLE);
        assertTrue(matches(q, "C=C", new MolSearchOptions(2)));
        assertTrue(matches(q, "CC", new MolSearchOptions(2)));
        assertFalse(matches(q, "C#C", new MolSearchOptions(2)));
        b.setType(MolBond.ANY);
        assertTrue(matches(q, "C#C", new MolSearchOptions(2)));
        // exact bond matching compares the types as they are
        MolSearchOptions exact = new MolSearchOptions(2);
        exact.setExactBondMatching(true);
        // With exact matching, an ANY query bond no longer matches a single bond.
        assertFalse(matches(q, "CC", exact));
    }

    @Test
    public void vagueBondsLetBondOrdersDiffer() throws Exception {
        Molecule kekule = TestStructures.mol("C1=CC=CC=C1");
        // By default the alternating single and double query bonds do not match aromatic target
        // bonds; vague bond level 1 lets them.
        assertFalse(matches(kekule, "c1ccccc1", new MolSearchOptions(2)));
        MolSearchOptions vague = new MolSearchOptions(2);
        vague.setVagueBondLevel(1);
        assertTrue(matches(kekule, "c1ccccc1", vague));
    }

    @Test
    public void anyAtomAndHeteroAtomQueries() throws Exception {
        Molecule q = TestStructures.mol("CC");
        q.getAtom(1).setAtno(132); // Q: not C, not H
        assertTrue(matches(q, "CO", new MolSearchOptions(2)));
        assertFalse(matches(q, "CC", new MolSearchOptions(2)));
        q.getAtom(1).setAtno(131); // A: any atom but H
        assertTrue(matches(q, "CC", new MolSearchOptions(2)));
    }

    @Test
    public void radicalsOfTheQueryMustMatch() throws Exception {
        Molecule q = TestStructures.mol("CC");
        q.getAtom(0).setRadical(2);
        Molecule radical = TestStructures.mol("CC");
        radical.getAtom(0).setRadical(2);
        assertTrue(!SearchPipeline.hits(q, radical, new MolSearchOptions(2)).isEmpty());
        // A radical on a query atom must also be on the target atom, unless radical matching is
        // set to 1.
        assertTrue(SearchPipeline.hits(q, TestStructures.mol("CC"), new MolSearchOptions(2)).isEmpty());
        MolSearchOptions ignore = new MolSearchOptions(2);
        ignore.setRadicalMatching(1);
        assertFalse(SearchPipeline.hits(q, TestStructures.mol("CC"), ignore).isEmpty());
    }

    @Test
    public void duplicateSearchComparesHydrogensAndChargesExactly() throws Exception {
        assertTrue(SearchPipeline.matches("CCO", "OCC", 5));
        // Search type 5 compares charges in both directions: a charged query fails on a neutral
        // target, and a neutral query fails on a charged one.
        assertFalse(SearchPipeline.matches("CC[O-]", "CCO", 5));
        assertFalse(SearchPipeline.matches("CCO", "CC[O-]", 5));
        // in substructure search an uncharged query atom matches a charged one
        assertTrue(SearchPipeline.matches("CCO", "CC[O-]", 2));
    }

    @Test
    public void cisTransQueriesMatchTheSameConfigurationOnly() throws Exception {
        assertTrue(SearchPipeline.matches("C/C=C/C", "C/C=C/CC", 2));
        // The backslash is escaped in the Java string, so the target is C/C=C\CC, with the
        // opposite configuration.
        assertFalse(SearchPipeline.matches("C/C=C/C", "C/C=C\\CC", 2));
        // a double bond without configuration matches both
        assertTrue(SearchPipeline.matches("CC=CC", "C/C=C\\CC", 2));
        assertTrue(SearchPipeline.matches("CC=CC", "C/C=C/CC", 2));
    }

    @Test
    public void exactStereoSearchNeedsTheSameStereoOnBothSides() throws Exception {
        MolSearchOptions exact = new MolSearchOptions(2);
        exact.setStereoSearchType(2);
        // a query without configuration does not match a chiral target in exact stereo search
        assertTrue(SearchPipeline.hits(TestStructures.mol("CC(N)O"), TestStructures.mol("C[C@H](N)O"), exact).isEmpty());
        assertFalse(SearchPipeline.hits(TestStructures.mol("CC(N)O"), TestStructures.mol("C[C@H](N)O"), new MolSearchOptions(2)).isEmpty());
        assertFalse(SearchPipeline.hits(TestStructures.mol("C[C@H](N)O"), TestStructures.mol("C[C@H](N)O"), exact).isEmpty());
    }

    @Test
    public void forcedAtomPairsRestrictTheHits() throws Exception {
        beldetia.sss.search.pipeline.SearchSettings s = new beldetia.sss.search.pipeline.SearchSettings(new MolSearchOptions(2));
        s.searchHitMode = beldetia.sss.search.pipeline.SearchSettings.SearchHitMode.HITS;
        BaseMolSearchCore core = new BaseMolSearchCore(s);
        PreMatchMatcher pre = new PreMatchMatcher();
        // Pins query atom 0 to target atom 3, the last carbon of butane. That leaves exactly one
        // hit, with query atom 1 on atom 2.
        pre.addMatch(0, 3);
        core.setPreMatcher(pre);
        core.setQueryMolStack(new beldetia.sss.search.molstack.MolStack(TestStructures.mol("CC")));
        core.setTargetMolStack(new beldetia.sss.search.molstack.MolStack(TestStructures.mol("CCCC")));
        int n = 0;
        for (SearchHit h = core.findNextHit(); h != null; h = core.findNextHit()) {
            assertEquals(3, h.getSingleHit()[0]);
            n++;
        }
        assertEquals(1, n);
    }

    @Test
    public void hitCountsFollowSymmetry() throws Exception {
        MolSearchOptions orderSensitive = new MolSearchOptions(2);
        orderSensitive.setOrderSensitiveSearch(true);
        assertEquals(2, SearchPipeline.hits(TestStructures.mol("CC"), TestStructures.mol("CC"), orderSensitive).size());
        // Query atom 0 is the centre of propane and must sit on the centre of isobutane. The two
        // ends then take an ordered pair of its 3 neighbours: 3 × 2 = 6.
        assertEquals(6, SearchPipeline.hits(TestStructures.mol("C(C)C"), TestStructures.mol("CC(C)C"), orderSensitive).size());
        // order insensitive: one hit per covered atom set (propane covers 3 of the 4 carbons of
        // isobutane in 3 ways)
        assertEquals(1, SearchPipeline.hits(TestStructures.mol("CC"), TestStructures.mol("CC"), new MolSearchOptions(2)).size());
        assertEquals(3, SearchPipeline.hits(TestStructures.mol("C(C)C"), TestStructures.mol("CC(C)C"), new MolSearchOptions(2)).size());
    }

    @Test
    public void smartsAtomsMatchTheirAromaticity() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        Molecule ring = MolImporter.importMol("C1CCCCC1", "smarts");
        assertTrue(matches(ring, "C1CCCCC1", o));
        // Aliphatic SMARTS atoms refuse aromatic atoms, [c] needs an aromatic atom, and [C;A]
        // stays aliphatic.
        assertFalse(matches(ring, "c1ccccc1", o));
        assertTrue(matches(MolImporter.importMol("[c]", "smarts"), "Cc1ccccc1", o));
        assertFalse(matches(MolImporter.importMol("[c]", "smarts"), "CCC", o));
        assertFalse(matches(MolImporter.importMol("[C;A]", "smarts"), "c1ccccc1", o));
    }

    /** jcsearch -q C1CCCCC1 -t:s over a file, from behind its licence check. */
    @Test
    public void jcsearchReadsTheQueryAsSmarts() throws Exception {
        File f = File.createTempFile("targets", ".smi");
        // The temporary file is removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), "Oc1ccccc1 phenol\nCc1ccccc1 toluene\nc1ccccc1 benzene\nC1CCCCC1 cyclohexane\n".getBytes("UTF-8"));
        MolSearchOptions substructure = new MolSearchOptions(2);
        Molecule query = JCSearchUtil.getQueryImporter(substructure, "C1CCCCC1").read();
        List<String> found = new ArrayList<>();
        MolImporter targets = new MolImporter(f.getPath());
        for (Molecule t = targets.read(); t != null; t = targets.read()) {
            // Targets are aromatized before the search. Only cyclohexane is expected, so the query
            // string must be read as SMARTS with aliphatic atoms.
            t.aromatize();
            if (!SearchPipeline.hits(query, t, substructure).isEmpty()) {
                found.add(t.getName());
            }
        }
        targets.close();
        assertEquals(Arrays.asList("cyclohexane"), found);
    }
}
