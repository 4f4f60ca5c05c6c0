package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads molecules one by one from a source.
 */
public interface MoleculeImporterIface {

    /** Reads the next molecule, or returns null at the end. */
    Molecule read() throws IOException;

    /**
     * Releases the source; read is not called afterwards.
     */
    void close() throws IOException;
}
