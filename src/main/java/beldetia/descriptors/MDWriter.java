package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Writes the molecular descriptors of molecules to a file or a descriptor table; the
 * descriptors are named by {@link #mdNames}.
 */
public abstract class MDWriter {

    /** The names of the descriptor components written, in component order. */
    public String[] mdNames;

    /**
     * Leaves mdNames null; a subclass using this constructor has to set the names itself.
     */
    protected MDWriter() {
    }

    /** A writer of {@code components} descriptors, their names not yet set. */
    protected MDWriter(int components) {
        // Every entry stays null until the subclass sets the component names.
        mdNames = new String[components];
    }

    /** Generates the descriptors of the molecule and writes them with the given id. */
    public abstract void put(Molecule mol, int id) throws MDWriterException;

    /** The parameters of the descriptor component with the given index. */
    public abstract MDParameters getMDParameters(int id);

    /** Finishes the output and releases it. */
    public abstract void close() throws MDWriterException;
}
