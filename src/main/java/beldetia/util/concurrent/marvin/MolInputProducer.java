package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Reads molecules (or data structures in general) from an input stream by a MolImporter.
 * <p>By default reads from System.in.</p>
 */
public class MolInputProducer implements InputProducer {
    
    private MolImporter[] importers = null;
    /** index to the current importer */
    private int index = 0;

    private Molecule next = null;

    /**
     * Constructs a producer that reads molecules from System.in.
     */
    public MolInputProducer() throws ExecutionException {
        try {
            this.importers = new MolImporter[]{ new MolImporter(System.in) };
        } catch (IOException ex) {
            throw new ExecutionException(ex);
        }
    }

    /**
     * Constructs a producer that reads molecules from the specified importer.
     * @param importer The importer to read the molecules from.
     */
    public MolInputProducer(MolImporter importer) {
        this(new MolImporter[]{ importer });
    }

    /**
     * Constructs a producer that reads molecules from the specified importers.
     * @param importers The importers to read the molecules from.
     */
    public MolInputProducer(MolImporter[] importers) {
        this.importers = importers;
    }

    /**
     * Checks if the stream has more molecules.
     * @return true if there are more molecule to be read. 
     */
    public boolean hasNext() throws InterruptedException, ExecutionException {
        setNext();
        // A molecule read here is kept pending, so repeated hasNext calls do not skip input.
        return next != null;
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        try {
            setNext();
            return next;
        } finally  {
            // Cleared in finally so the following call reads a fresh molecule even if this one was
            // returned.
            next = null;
        }
    }

    /**
     * Reads the next molecule if none is pending, moving on to the next importer whenever the
     * current one is exhausted. Returns when a molecule has been read or there are no more importers.
     * @throws ExecutionException
     */
    private void setNext() throws ExecutionException {
        try {
            // An importer is left only when it returns null; index never moves back, so finished
            // importers are not read again.
            while (next == null && index < importers.length) {
                next = read(importers[index]);
                if (next == null) {
                    index++;
                }
            }
        } catch (IOException ex) {
            throw new ExecutionException(ex);
        }
    }

    /**
     * Executes a mol reading operation with the specified importer. To be overridden by subclasses if other than a
     * simple read operation is required on the molecule.
     * @param importer The data source.
     * @return The molecule.
     */
    protected Molecule read(MolImporter importer) throws IOException {
        return importer.read();
    }

    /**
     * Closes the data source.
     */
    public void close() throws ExecutionException {
        try {
            // The first close failure stops the loop, leaving later importers open.
            for (MolImporter importer : importers) {
                importer.close();
            }
        } catch (IOException ex) {
            throw new ExecutionException(ex);
        }
    }
}
