package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes molecules in a format given by a format string (format and options), through
 * {@link MolExporter}.
 */
public class MoleculeWriter implements CloseableWriter<Molecule> {

    private final MolExporter exporter;

    /**
     * Writing and closing are handed on to the exporter, which is built from the same stream and
     * format string.
     */
    public MoleculeWriter(OutputStream out, String format) throws IOException {
        exporter = new MolExporter(out, format);
    }

    public MoleculeWriter(Writer out, String format) throws IOException {
        exporter = new MolExporter(out, format);
    }

    @Override
    public void write(Molecule mol) throws IOException {
        exporter.write(mol);
    }

    @Override
    public void close() throws IOException {
        // Closing the writer closes the exporter.
        exporter.close();
    }
}
