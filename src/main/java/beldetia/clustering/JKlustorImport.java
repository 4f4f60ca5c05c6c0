package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.clustering.gui.JKlustorOptionsDialog;
import beldetia.clustering.gui.ReportDialog;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.search.mcs.SearchMode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Reads the structures to be clustered into a {@link LibraryMCS} run, from a file, a URL or
 * standard input, in any format the importer recognizes. In the JKlustor window it also runs
 * the clustering of what it has read and hands the resulting graph to the window; graph save
 * files ({@code .gsf}, written by {@link MGraph#saveGraph}) are read back as they are.
 */
public class JKlustorImport {

    private LibraryMCS libMCS;
    private MGraph graph;
    private final JKlustor jKlustor;
    // not LibraryMCS.DEFAULT_MCS_MODE: reading it would initialize LibraryMCS, whose static run checks the licence
    private SearchMode mode = SearchMode.FAST;
    private JProgressBar progress;
    /** Structures read for the window, kept to cluster them again. */
    private final List<Molecule> structures = new ArrayList<>();
    private int minMCSSize = LibraryMCS.DEFAULT_MIN_MCS_SIZE;
    private boolean atomTypeMatch = LibraryMCS.DEFAULT_ATOM_TYPE_MATCH;
    private boolean bondTypeMatch = LibraryMCS.DEFAULT_BOND_TYPE_MATCH;
    private boolean chargeMatch = LibraryMCS.DEFAULT_CHARGE_MATCH;
    private boolean radicalMatch = LibraryMCS.DEFAULT_RADICAL_MATCH;
    private boolean isotopeMatch = LibraryMCS.DEFAULT_ISOTOPE_MATCH;
    private boolean keepRings = LibraryMCS.DEFAULT_KEEP_RINGS_MODE;
    private int requiredClusterCount = LibraryMCS.DEFAULT_REQUIRED_CLUSTER_COUNT;
    private int maximumLevelCount = LibraryMCS.DEFAULT_ALLOWED_LEVEL_COUNT;

    /**
     * Creates an importer that feeds a clustering run.
     * @param libMCS the clustering that receives the structures
     * @param graph the graph the clustering builds
     */
    public JKlustorImport(LibraryMCS libMCS, MGraph graph) {
        this.libMCS = libMCS;
        this.graph = graph;
        this.jKlustor = null;
    }

    /**
     * Creates the importer of the JKlustor window.
     * @param jKlustor the window that shows the clusters
     */
    public JKlustorImport(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
    }

    /**
     * Opens an input.
     * @param name a file name or URL; null or "-" for standard input
     * @param url read the name as a URL even if it does not look like one
     * @return the buffered stream
     * @throws IOException if it cannot be opened
     */
    public static InputStream getInputStream(String name, boolean url) throws IOException {
        if (name == null || name.equals("-")) {
            return new BufferedInputStream(System.in);
        }
        if (url || name.matches("[a-zA-Z][a-zA-Z0-9+.-]+://.*")) {
            return new BufferedInputStream(new URL(name).openStream());
        }
        return new BufferedInputStream(new FileInputStream(name));
    }

    /**
     * Reads every structure of the source and adds it to the clustering.
     * @param source an InputStream, or a file name or URL
     * @return the number of structures read
     * @throws IOException if the input cannot be read or parsed
     */
    public int readStructures(Object source) throws IOException {
        List<Molecule> mols = read(source, null);
        for (Molecule m : mols) {
            libMCS.addMolecule(m);
        }
        return mols.size();
    }

    /** Sets the MCS mode of the next clustering. */
    public void setMode(SearchMode mode) {
        this.mode = mode;
    }

    /** Fills the options dialog with the clustering options in force. */
    public void initOptionsDialog(JKlustorOptionsDialog d) {
        d.initMCS(mode, minMCSSize, atomTypeMatch, bondTypeMatch, chargeMatch, radicalMatch, isotopeMatch);
        d.initClustering(keepRings, requiredClusterCount, maximumLevelCount);
    }

    /**
     * Takes the options chosen in the dialog; they apply to the next clustering and, except the
     * cluster and level limits, to the next added level.
     */
    public void applyOptions(JKlustorOptionsDialog d) {
        mode = d.getMode();
        minMCSSize = d.getMinimalMCSSize();
        atomTypeMatch = d.getAtomTypeMatch();
        bondTypeMatch = d.getBondTypeMatch();
        chargeMatch = d.getChargeMatch();
        radicalMatch = d.getRadicalMatch();
        isotopeMatch = d.getIsotopeMatch();
        keepRings = d.isKeepRings();
        requiredClusterCount = d.getRequiredClusterCount();
        maximumLevelCount = d.getMaximumLevelCount();
        if (libMCS != null) {
            applyOptions(libMCS);
        }
    }

    private void applyOptions(LibraryMCS l) {
        l.setMCSMode(mode);
        l.setMinimumMCSSize(minMCSSize);
        l.setAtomTypeMatch(atomTypeMatch);
        l.setBondTypeMatch(bondTypeMatch);
        l.setChargeMatch(chargeMatch);
        l.setRadicalMatch(radicalMatch);
        l.setIsotopeMatch(isotopeMatch);
        l.setKeepRings(keepRings);
        l.setRequiredClusterCount(requiredClusterCount);
        l.setAllowedLevelCount(maximumLevelCount);
    }

    /** Sets the progress bar that follows the clustering. */
    public void setProgressPanel(JProgressBar progress) {
        this.progress = progress;
    }

    /**
     * Reads a structure file (or a graph save file) in place of the current data and clusters it.
     */
    public void importStructures(String fileName) throws Exception {
        importStructures(fileName, null);
    }

    /**
     * Reads a structure file in place of the current data, keeping only the given properties,
     * and clusters it. A graph save file, a Java serialization stream whatever its name, is shown
     * as it was saved.
     * @param selectedProperties indices of the properties kept, in the order of the first
     *        structure's properties; null keeps all
     */
    public void importStructures(String fileName, int[] selectedProperties) throws Exception {
        InputStream in = getResourceOrFile(fileName);
        in.mark(2);
        boolean graphSaveFile = in.read() == 0xAC && in.read() == 0xED;
        in.reset();
        if (graphSaveFile) {
            try (ObjectInputStream oin = new ObjectInputStream(in)) {
                graph = MGraph.loadGraph(oin);
            }
            jKlustor.setGraph(graph);
            return;
        }
        importStructures(in, selectedProperties);
    }

    /** Reads structures from the stream in place of the current data and clusters them. */
    public void importStructures(InputStream is) throws Exception {
        importStructures(is, null);
    }

    /**
     * Reads structures from the stream in place of the current data, keeping the selected
     * properties, and clusters them.
     */
    public void importStructures(InputStream is, int[] selectedProperties) throws Exception {
        structures.clear();
        structures.addAll(read(is, selectedProperties));
        resetLibMCS();
        calculateLibMCS();
    }

    /** Adds the structures of a file to the current data and clusters all of them again. */
    public void addStructures(String fileName) throws Exception {
        structures.addAll(read(getResourceOrFile(fileName), null));
        resetLibMCS();
        calculateLibMCS();
    }

    private static InputStream getResourceOrFile(String name) throws IOException {
        InputStream r = JKlustorImport.class.getClassLoader().getResourceAsStream(name);
        return r != null ? new BufferedInputStream(r) : getInputStream(name, false);
    }

    private List<Molecule> read(Object source, int[] selectedProperties) throws IOException {
        InputStream in = source instanceof InputStream ? (InputStream) source
                : getInputStream((String) source, false);
        List<Molecule> mols = new ArrayList<>();
        MolImporter importer = new MolImporter(in);
        try {
            String[] keys = null;
            Molecule m;
            while ((m = importer.read()) != null) {
                if (selectedProperties != null) {
                    if (keys == null) {
                        keys = m.properties().getKeys();
                    }
                    keepProperties(m, keys, selectedProperties);
                }
                mols.add(m);
            }
        } finally {
            importer.close();
        }
        return mols;
    }

    private static void keepProperties(Molecule m, String[] keys, int[] selected) {
        for (int i = 0; i < keys.length; i++) {
            boolean keep = false;
            for (int s : selected) {
                keep |= s == i;
            }
            if (!keep) {
                m.setPropertyObject(keys[i], null);
            }
        }
    }

    /**
     * Starts a new clustering of the structures read for the window.
     * @throws beldetia.license.LicenseException if the JKlustor licence refuses it
     */
    public void resetLibMCS() {
        libMCS = new LibraryMCS();
        applyOptions(libMCS);
        for (Molecule m : structures) {
            libMCS.addMolecule(m);
        }
        jKlustor.setLibMCS(libMCS);
    }

    /**
     * Clusters the structures in the background and shows the result in the window.
     */
    public void calculateLibMCS() {
        final LibraryMCS run = libMCS;
        Thread t = new Thread(() -> {
            try {
                run.search();
                SwingUtilities.invokeLater(() -> {
                    graph = run.getResultGraph();
                    jKlustor.setGraph(graph);
                    if (progress != null) {
                        progress.setIndeterminate(false);
                        progress.setValue(progress.getMaximum());
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                SwingUtilities.invokeLater(() -> jKlustor.handleError(e));
            }
        }, "Library MCS clustering");
        if (progress != null) {
            progress.setIndeterminate(true);
        }
        t.setDaemon(true);
        t.start();
    }

    /** Clusters one more level with the current options and shows the result. */
    public void levelClustering() {
        if (libMCS == null) {
            return;
        }
        if (!libMCS.step()) {
            jKlustor.handleError(new IllegalStateException(libMCS.getStopCauseExplanation()));
        }
        graph = libMCS.getResultGraph();
        jKlustor.setGraph(graph);
    }

    /** Shows the statistics of the last clustering. */
    public void showReport() {
        if (libMCS == null) {
            return;
        }
        ReportDialog d = new ReportDialog(jKlustor.getClusterViewer());
        d.setTerminationCause(libMCS.getStopCauseExplanation());
        d.setImportedStructureCount(Integer.toString(libMCS.getInputStructureCount()));
        d.setImportedStructures(Integer.toString(structures.size()));
        d.setRunningTime(libMCS.getRunningTime() + " ms");
        d.setLevelCount(Integer.toString(libMCS.getLevelCount()));
        d.setTopLevelClusterCount(Integer.toString(libMCS.getTopLevelClusterCount()));
        d.setTotalClusterCount(Integer.toString(libMCS.getTotalClusterCount()));
        d.setVisible(true);
    }

    /**
     * Builds a small hierarchy without clustering, for showing the window with no data: a
     * benzene cluster of phenol, toluene and chlorobenzene, and a cyclohexane cluster of
     * cyclohexanol and methylcyclohexane.
     */
    public MGraph createDefaultTestGraph() throws IOException {
        MGraph g = new MGraph(LibraryMCS.DEFAULT_FINGERPRINT_LENGTH, LibraryMCS.DEFAULT_FINGEPRINT_PATH,
                LibraryMCS.DEFAULT_FINGERPRINT_BITS);
        String[][] clusters = {
            {"c1ccccc1", "Oc1ccccc1", "Cc1ccccc1", "Clc1ccccc1"},
            {"C1CCCCC1", "OC1CCCCC1", "CC1CCCCC1"}
        };
        int id = 0;
        for (String[] c : clusters) {
            MBaseNode cluster = new SimpleMoleculeNode(MolImporter.importMol(c[0], "smiles"));
            for (int i = 1; i < c.length; i++) {
                Molecule m = MolImporter.importMol(c[i], "smiles");
                m.setProperty("ID", Integer.toString(id));
                MBaseNode leaf = new SimpleMoleculeNode(m);
                leaf.setID(id++);
                g.addNode(cluster, leaf);
            }
            cluster.setID(100 + id);
            g.addNode(cluster);
        }
        g.setNodeProperties();
        return g;
    }
}
