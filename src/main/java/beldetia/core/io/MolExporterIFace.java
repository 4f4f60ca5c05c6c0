package beldetia.core.io;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Service that writes molecules to a file or to text, loaded as a module.
 */
public interface MolExporterIFace {

    /** Opens the file for writing in the format given by the options. */
    void setFileAndOptions(String file, String options) throws IOException;

    /** @return true once {@link #setFileAndOptions} has opened a file */
    boolean isInitialized();

    /** Writes a molecule to the opened file. */
    void write(Molecule mol) throws IOException;

    /**
     * Ends writing to the file opened by setFileAndOptions.
     */
    void close() throws IOException;

    /** @return the molecule in the format given by the options */
    String exportToFormat(Molecule mol, String options) throws IOException;

    /**
     * Byte form of exportToFormat, taking the same options string.
     */
    byte[] exportToBinFormat(Molecule mol, String options) throws IOException;
}
