package beldetia.clustering.gui;

import beldetia.clustering.LibraryMCS;
import beldetia.formats.MolExporter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the clusters of the JKlustor window: every node of the hierarchy (or the input
 * structures only), with its hierarchy properties, in a molecule format.
 */
public class JKlustorExport {

    /**
     * Writes the clusters.
     * @param libMCS the clustering
     * @param out the stream written
     * @param format the molecule format, e.g. "sdf"
     * @param leavesOnly write the input structures only
     * @return the number of structures written
     * @throws IOException if writing fails
     */
    public int export(LibraryMCS libMCS, OutputStream out, String format, boolean leavesOnly) throws IOException {
        MolExporter exporter = new MolExporter(out, format);
        // With leavesOnly, only the input structures are enumerated, without the cluster nodes.
        LibraryMCS.ClusterEnumerator e = libMCS.getClusterEnumerator(leavesOnly);
        int n = 0;
        while (e.hasNext()) {
            exporter.write(e.next());
            // The count covers every structure handed to the exporter.
            n++;
        }
        exporter.close();
        return n;
    }
}
