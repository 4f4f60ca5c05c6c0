package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Base of the import modules: a module reads one structure (or document) of its format from a
 * {@link MolInputStream}. {@link MRecordImporter} initializes it on each record with
 * {@link #initMolImport(MRecord, String)}, then calls {@link #readMol(Molecule)}, or
 * {@link #readDocument(MDocument)} if {@link #isDocumentImporter()}.
 */
public abstract class MolImportModule {

    private MolInputStream molInputStream;

    /** Sets the import options; the default takes none. */
    public void setOptions(String opts) throws IllegalArgumentException {
    }

    /** Initializes the module to read from the given stream. */
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        // The stream is kept for getMolInputStream() and getLineCount().
        molInputStream = mis;
    }

    /**
     * Initializes the module to read one record: the record text (or its raw bytes) becomes the
     * stream given to {@link #initMolImport(MolInputStream)}.
     * @param rec the record
     * @param fname the input file name, or null
     */
    public void initMolImport(MRecord rec, String fname) throws MolFormatException, IOException {
        String enc = rec.getEncoding();
        byte[] data = rec.getMolBytes();
        // Raw bytes are used as they are and decoded by the module. Only when there are none is
        // the text encoded back into bytes.
        if (data == null) {
            // The molecule text takes precedence over the whole record string.
            String s = rec.getMolString() != null ? rec.getMolString() : rec.getString();
            // Without an encoding, the platform default charset is used. An unknown encoding name
            // throws UnsupportedEncodingException, which is an IOException.
            data = enc != null ? s.getBytes(enc) : s.getBytes();
        }
        // The stream carries the record's format, encoding and the file name to the module.
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(data), rec.getFormat(), enc, fname);
        initMolImport(mis);
    }

    /** The stream given to {@link #initMolImport(MolInputStream)}, or null. */
    protected MolInputStream getMolInputStream() {
        return molInputStream;
    }

    /** Creates a molecule of the type this format is read into. */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Reads the next structure into mol.
     * @return true if a structure was read
     */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /** Whether the module reads whole documents (graphics too) rather than molecules. */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads a document. The default reads a molecule into the document's main molecule.
     * @return the document, or null if nothing could be read
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        // An existing Molecule main graph is read into in place. Otherwise a molecule of this
        // module's type is created.
        Molecule m = doc.getMainMoleculeGraph() instanceof Molecule
                ? (Molecule) doc.getMainMoleculeGraph() : createMol();
        if (!readMol(m)) {
            return null;
        }
        // The main graph is replaced only when a new molecule was created.
        if (doc.getMainMoleculeGraph() != m) {
            doc.setMainMoleculeGraph(m);
        }
        return doc;
    }

    /** The number of lines read in the current record (for error positions). */
    public int getLineCount() {
        // Returns 0 before the module is initialized.
        return molInputStream != null ? molInputStream.getLineCount() : 0;
    }
}
