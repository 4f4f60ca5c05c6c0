package beldetia.marvin.io;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;

/**
 * A document source that cleans (computes coordinates of) the molecules of another source in the
 * given dimension as they are read.
 */
public class CleanedMDocSource extends MDocSource {

    private final MDocSource source;
    private final int dim;
    private final String opts;

    /**
     * @param source the source to read
     * @param dim the dimension of the cleaning (2 or 3)
     * @param opts the cleaning options, or null
     */
    public CleanedMDocSource(MDocSource source, int dim, String opts) {
        this.source = source;
        this.dim = dim;
        this.opts = opts;
    }

    @Override
    public MDocument nextDoc() throws IOException {
        MDocument doc = source.nextDoc();
        if (doc != null) {
            MoleculeGraph g = doc.getMainMoleculeGraph();
            // Only a Molecule main graph is cleaned, and only when its dimension differs from the
            // target, so a graph already in that dimension keeps its coordinates. A null document
            // marks the end of the source and passes through unchanged.
            if (g instanceof Molecule && g.getDim() != dim) {
                // The molecule is cleaned in place, so the returned document holds the new
                // coordinates.
                Cleaner.clean((Molecule) g, dim, opts);
            }
        }
        return doc;
    }

    @Override
    public String getDocLabel(int k, MDocument doc) {
        return source.getDocLabel(k, doc);
    }

    @Override
    public boolean skipRecord() throws IOException {
        return source.skipRecord();
    }

    @Override
    public boolean isRewindable() {
        return source.isRewindable();
    }

    @Override
    public void seekRecord(int pos, MProgressMonitor pmon) throws EOFException, IOException {
        source.seekRecord(pos, pmon);
    }

    @Override
    protected void seekVisitedRecord(int k) throws IOException {
        // Revisiting a record uses the source's own seek, with no progress monitor.
        source.seekRecord(k, null);
    }

    @Override
    public boolean isEndReached() {
        return source.isEndReached();
    }

    @Override
    public int getRecordCount() {
        return source.getRecordCount();
    }

    @Override
    public int getRecordCountMax() {
        return source.getRecordCountMax();
    }

    @Override
    public int estimateNumRecords() {
        return source.estimateNumRecords();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
