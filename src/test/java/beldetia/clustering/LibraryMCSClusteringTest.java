package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Library MCS clustering behind the "JKlustor" licence check (see {@link BehindLicence}): which
 * structures end up together, and the -s (minimal MCS size) and -m (match) options it rests on.
 */
public class LibraryMCSClusteringTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /**
     * Reads every structure of a resource beside this class, in file order.
     */
    private static List<Molecule> read(String resource) throws Exception {
        List<Molecule> mols = new ArrayList<>();
        try (InputStream in = LibraryMCSClusteringTest.class.getResourceAsStream(resource);
                MolImporter imp = new MolImporter(in)) {
            Molecule m;
            while ((m = imp.read()) != null) {
                mols.add(m);
            }
        }
        return mols;
    }

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles");
    }

    /** Members of a cluster as SMILES (the nodes keep the structure, not the name). */
    private static Set<String> members(MBaseNode cluster) throws Exception {
        Set<String> s = new TreeSet<>();
        for (int i = 0; i < cluster.getChildCount(); i++) {
            s.add(smiles(cluster.getChild(i).getMolecule()));
        }
        return s;
    }

    /**
     * Sends the input through import and export so the expected sets use the same SMILES writing
     * as members().
     */
    private static Set<String> canonical(String... smiles) throws Exception {
        Set<String> s = new TreeSet<>();
        for (String x : smiles) {
            s.add(smiles(mol(x)));
        }
        return s;
    }

    /**
     * Bond count of the MCS, or 0 when mcs returns null, as it does below the minimal size.
     */
    private static int bonds(BehindLicence run, String s1, String s2) throws Exception {
        Molecule m1 = mol(s1);
        Molecule m2 = mol(s2);
        Molecule mcs = run.mcs(m1, m2, run.fingerprint(m1), run.fingerprint(m2));
        return mcs == null ? 0 : mcs.getBondCount();
    }

    @Test
    public void benzeneAndCyclohexaneDerivativesFormTwoClusters() throws Exception {
        List<Molecule> mols = read("rings.smi");
        assertEquals(6, mols.size());
        BehindLicence run = new BehindLicence();
        run.minMCSSize = 6; // the rings have 6 bonds, below the default of 9
        MGraph g = run.clusterOneLevel(mols);
        assertEquals(2, g.getTopLevelClusterCount());
        // The run fixes no cluster order, so membership is checked whichever cluster comes first.
        Set<Set<String>> clusters = new TreeSet<>((a, b) -> a.toString().compareTo(b.toString()));
        for (int i = 0; i < 2; i++) {
            MBaseNode c = g.getTopLevelCluster(i);
            clusters.add(members(c));
            String mcs = smiles(c.getMolecule());
            // The cluster node holds the MCS of its members: the bare ring.
            assertTrue(mcs, mcs.equals("c1ccccc1") || mcs.equals("C1CCCCC1"));
        }
        assertTrue(clusters.toString(), clusters.contains(canonical("Oc1ccccc1", "Cc1ccccc1", "Clc1ccccc1")));
        assertTrue(clusters.toString(), clusters.contains(canonical("OC1CCCCC1", "CC1CCCCC1", "ClC1CCCCC1")));
        assertEquals("1", g.getTopLevelCluster(0).getPropertyObject("HierarchyID"));
        assertEquals("3", g.getTopLevelCluster(1).getProperty("ClusterSize"));
    }

    @Test
    public void minimalMcsSizeCountsBonds() throws Exception {
        BehindLicence run = new BehindLicence();
        run.minMCSSize = 6;
        // Phenol and toluene share only the benzene ring, 6 bonds, exactly -s 6: the size counts
        // bonds and the bound is inclusive.
        assertEquals(6, bonds(run, "Oc1ccccc1", "Cc1ccccc1"));
        run.minMCSSize = 7; // -s 7: the shared benzene ring is too small
        assertEquals(0, bonds(run, "Oc1ccccc1", "Cc1ccccc1"));
        // a substructure of the other molecule is itself the MCS: toluene in ethylbenzene
        Molecule toluene = mol("Cc1ccccc1");
        Molecule ethylbenzene = mol("CCc1ccccc1");
        // The smaller molecule object itself comes back when it is wholly contained in the other.
        assertSame(toluene, run.mcs(toluene, ethylbenzene, run.fingerprint(toluene), run.fingerprint(ethylbenzene)));
        run.minMCSSize = 8;
        // Toluene has only 7 bonds, below -s 8, so even the full substructure is refused.
        assertNull(run.mcs(toluene, ethylbenzene, run.fingerprint(toluene), run.fingerprint(ethylbenzene)));
    }

    @Test
    public void matchOptionsWidenTheCommonSubstructure() throws Exception {
        BehindLicence run = new BehindLicence();
        run.minMCSSize = 6;
        // -m b+ (default): an aromatic ring is not a cyclohexane ring
        assertEquals(0, bonds(run, "Oc1ccccc1", "OC1CCCCC1"));
        run.bondTypeMatch = false; // -m b-: the rings and the C-O bond match
        // Phenol and cyclohexanol: six ring bonds plus the C-O bond make 7.
        assertEquals(7, bonds(run, "Oc1ccccc1", "OC1CCCCC1"));
        run.bondTypeMatch = true;
        // -m a+ (default): pyridine's N does not match a ring carbon of benzene
        assertEquals(0, bonds(run, "c1ccncc1", "c1ccccc1"));
        run.atomTypeMatch = false; // -m a-
        // Once N may stand for C, all 6 ring bonds match.
        assertEquals(6, bonds(run, "c1ccncc1", "c1ccccc1"));
        // -m c+ (default) keeps a charged nitrogen apart from a neutral one; -m c- lets them match
        assertEquals(0, bonds(run, "C[N+](C)(C)CCCCCC", "CN(C)CCCCCCC"));
        run.atomTypeMatch = true;
        run.chargeMatch = false;
        // Only a non-null result is checked here; the size of this MCS is left open.
        assertNotNull(run.mcs(mol("C[N+](C)(C)CCCCCC"), mol("CN(C)CCCCCCC"),
                run.fingerprint(mol("C[N+](C)(C)CCCCCC")), run.fingerprint(mol("CN(C)CCCCCCC"))));
    }
}
