package beldetia.clustering;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the structures to be clustered into a {@link LibraryMCS} run, from a file, a URL or
 * standard input, in any format the importer recognizes.
 */
public class JKlustorImport {

    private final LibraryMCS libMCS;
    private final MGraph graph;
    private int readCount;

    /**
     * Creates an importer that feeds the clustering.
     * @param libMCS the clustering that receives the structures
     * @param graph the graph the clustering builds
     */
    public JKlustorImport(LibraryMCS libMCS, MGraph graph) {
        this.libMCS = libMCS;
        this.graph = graph;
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
        InputStream in = source instanceof InputStream ? (InputStream) source
                : getInputStream((String) source, false);
        int n = 0;
        MolImporter importer = new MolImporter(in);
        try {
            Molecule m;
            while ((m = importer.read()) != null) {
                libMCS.addMolecule(m);
                n++;
            }
        } finally {
            importer.close();
        }
        readCount += n;
        return n;
    }

    /** Returns the number of structures read so far. */
    public int getReadCount() {
        return readCount;
    }

    /** Returns the graph the clustering builds. */
    public MGraph getGraph() {
        return graph;
    }
}
