package beldetia.marvin.io.formats;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the molecules of a file or a byte array, in a given or recognized format.
 */
public class MoleculeImporter implements MoleculeImporterIface {

    /**
     * Reading and closing are delegated to this importer.
     */
    private final MolImporter importer;

    public MoleculeImporter(File f) throws IOException {
        this(f, null);
    }

    /** @param format the format and options, or null to recognize it */
    public MoleculeImporter(File f, String format) throws IOException {
        importer = new MolImporter(f, format);
    }

    public MoleculeImporter(ByteArrayInputStream is) throws IOException {
        this(is, null);
    }

    /** @param format the format and options, or null to recognize it */
    public MoleculeImporter(ByteArrayInputStream is, String format) throws IOException {
        importer = new MolImporter(is, format);
    }

    @Override
    public Molecule read() throws IOException {
        // Returns null at the end of the input, as MoleculeImporterIface requires.
        return importer.read();
    }

    @Override
    public void close() throws IOException {
        // No molecule is read after closing.
        importer.close();
    }
}
