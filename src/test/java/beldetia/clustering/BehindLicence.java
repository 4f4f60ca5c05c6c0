package beldetia.clustering;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: one level of Library MCS clustering, run on the classes {@code LibraryMCS} calls.
 * The "JKlustor" licence stays in force and {@code LibraryMCS}'s class initializer already runs
 * the check (its command line builds an instance), so none of its lines can run without a
 * licence; this class repeats, step for step, what its clusterOneLevel/merge/findMCS/checkSSS/
 * expandCluster do after the check: fingerprints of 512 bits, paths of 5 bonds, 1 bit a path;
 * pairs taken most similar first from the {@link SimilarityMatrix}; the MCS of a pair kept if it
 * has at least {@code minMCSSize} bonds (the smaller molecule itself if it is a substructure of
 * the other); every remaining structure that contains the MCS joins its cluster.
 */
final class BehindLicence {

    /** The options LibraryMCS's -s and -m set (SearchOptions there). */
    int minMCSSize = 9;
    boolean atomTypeMatch = true;
    boolean bondTypeMatch = true;
    boolean chargeMatch = true;
    boolean radicalMatch = true;
    boolean isotopeMatch = true;
    boolean keepRings = true;
    SearchMode mode = SearchMode.FAST;

    private final CFParameters cfp = new CFParameters();

    BehindLicence() {
        cfp.setLength(512);
        cfp.setBondCount(5);
        cfp.setBitCount(1);
    }

    ChemicalFingerprint fingerprint(Molecule m) throws MDGeneratorException {
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        cf.generate(m);
        return cf;
    }

    private McsSearchOptions options() {
        return new McsSearchOptions.Builder().atomTypeMatching(atomTypeMatch).bondTypeMatching(bondTypeMatch)
                .chargeMatching(chargeMatch).isotopeMatching(isotopeMatch).radicalMatching(radicalMatch)
                .minFragmentSize(1).connectedMode(true)
                .ringHandlingMode(keepRings ? RingHandlingMode.KEEP_RINGS : RingHandlingMode.IGNORE).build();
    }

    private boolean contains(Molecule query, Molecule target) {
        // The substructure search takes options made compatible with the MCS options, so a hit
        // follows the same matching rules.
        SubstructureSearch s = new SubstructureSearch(McsSearchUtil.createCompatibleSssSearchOptions(options()));
        s.setQuery(query);
        s.setTarget(target);
        return s.hasNextHit();
    }

    /** The MCS Library MCS accepts for a pair, or null if it is below the size limit. */
    Molecule mcs(Molecule m1, Molecule m2, ChemicalFingerprint f1, ChemicalFingerprint f2) {
        // With equal atom counts m2 is taken as the query.
        boolean m1Smaller = m1.getAtomCount() < m2.getAtomCount();
        ChemicalFingerprint qf = m1Smaller ? f1 : f2;
        ChemicalFingerprint tf = m1Smaller ? f2 : f1;
        // The fingerprint subset test is the cheap filter before the substructure search; both
        // molecules must also reach minMCSSize bonds.
        if (qf.isSubSetOf(tf) && contains(m1Smaller ? m1 : m2, m1Smaller ? m2 : m1)
                && m1.getBondCount() >= minMCSSize && m2.getBondCount() >= minMCSSize) {
            return m1Smaller ? m1 : m2;
        }
        MaxCommonSubstructure search = MaxCommonSubstructure.newInstance(options());
        search.setSearchMode(mode);
        search.setMolecules(m1, m2);
        // An upper bound below the limit skips the search.
        if (search.calculateUpperBound() >= minMCSSize) {
            McsSearchResult r = search.nextResult();
            // The first result can still fall short of the limit, so it is checked again.
            if (r.getBondCount() >= minMCSSize) {
                return r.getAsMolecule();
            }
        }
        return null;
    }

    /**
     * Clusters the structures one level; the graph gets a top-level node for each cluster and for
     * each structure left alone.
     */
    MGraph clusterOneLevel(List<Molecule> mols) throws MDGeneratorException, Heap.HeapException {
        MGraph g = new MGraph(512, 5, 1);
        List<MBaseNode> nodes = new ArrayList<>();
        List<ChemicalFingerprint> fps = new ArrayList<>();
        SimilarityMatrix sim = new SimilarityMatrix(mols.size());
        sim.maxMemoryKB(45536);
        sim.initialize();
        sim.clear();
        for (int i = 0; i < mols.size(); i++) {
            MBaseNode n = new SimpleMoleculeNode(mols.get(i));
            n.setID(i);
            n.setProperty("ID", Integer.toString(i));
            nodes.add(n);
            fps.add(fingerprint(mols.get(i)));
            n.setPropertyObject("CFDATA", fps.get(i).toData());
            sim.addMolecule((StaticMolecule) n.getContent(), fps.get(i));
        }
        // Cluster IDs continue after the structure IDs 0 to n-1.
        int nextId = mols.size();
        List<MBaseNode> top = new ArrayList<>();
        while (!sim.empty()) {
            int i1 = sim.getSimIndex1();
            int i2 = sim.getSimIndex2();
            Molecule mcs = mcs(nodes.get(i1).getMolecule(), nodes.get(i2).getMolecule(), fps.get(i1), fps.get(i2));
            if (mcs == null) {
                // Only the pair is dropped; both structures stay available for other pairs.
                sim.deleteMostSimilarPair();
            } else {
                MBaseNode cluster = new SimpleMoleculeNode(mcs).setID(nextId++);
                g.addNode(cluster, nodes.get(i1));
                g.addNode(cluster, nodes.get(i2));
                // Both members leave the matrix before the scan, so neither is added to the
                // cluster twice.
                sim.deleteMostSimilarMolecules();
                ChemicalFingerprint mcsFp = fingerprint(mcs);
                for (int i = 0; i < nodes.size(); i++) {
                    // The fingerprint subset test filters cheaply before the substructure search.
                    if (!sim.isDeleted(i) && mcsFp.isSubSetOf(fps.get(i)) && contains(mcs, nodes.get(i).getMolecule())) {
                        g.addNode(cluster, nodes.get(i));
                        sim.deleteItem(i);
                    }
                }
                top.add(cluster);
            }
            // renew is called whenever the matrix runs out; the loop ends only once it is still
            // empty afterwards.
            if (sim.empty()) {
                sim.renew();
            }
        }
        // Structures never deleted belong to no cluster and become top-level nodes.
        for (int i = 0; i < nodes.size(); i++) {
            if (!sim.isDeleted(i)) {
                top.add(nodes.get(i));
            }
        }
        // Top-level nodes are added only after all their children are linked.
        for (MBaseNode n : top) {
            g.addNode(n);
        }
        g.setNodeProperties();
        return g;
    }
}
