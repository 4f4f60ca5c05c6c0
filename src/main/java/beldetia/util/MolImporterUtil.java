package beldetia.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;

/**
 * Utility class to make the reading of MolImporter things easier.
 *
 */
public class MolImporterUtil {
    
    /**
     * Iterator Item for a molecule. It's a container for a molecule or an exception.
     */
    public static class MolImporterItem {

        private Molecule molecule;
        private int number = 0;
        private Exception exception;
        
        private MolImporterItem(Molecule moecule, int number, Exception exception) {
            this.molecule = moecule;
            this.number = number;
            this.exception = exception;
        }

        public Molecule getMolecule() {
            return molecule;
        }

        public int getNumber() {
            return number;
        }

        public Exception getException() {
            return exception;
        }
        
    }
    
    /**
     * Returns an iterator for the list of {@link MolImporter}s.
     * @param importers list of importers
     * @return iterator
     */
    public static Iterator<MolImporterItem> iterator(final MolImporter... importers) {
        return new Iterator<MolImporterItem>() {

            // next always holds the item read ahead. A null value means every importer is
            // exhausted.
            private MolImporterItem next = null;
            private int number = 0;
            private int importerIndex = 0;
            private boolean initialized = false;

            {
                // The first item is read while the iterator is being built, so hasNext is correct
                // before the first next() call.
                initialize();
            }
            
            // Reads ahead the first item
            private synchronized void initialize() {
                next();
                initialized = true;
            }
            
            @Override
            public boolean hasNext() {
                return next!=null;
            }

            @Override
            public MolImporterItem next() {
                // Once the iterator is initialized and exhausted, next() returns null instead of
                // throwing NoSuchElementException.
                if (initialized && next==null) {
                    return null;
                }
                MolImporterItem current = next;
                Molecule nextMolecule;
                try {
                    // An empty importer array throws ArrayIndexOutOfBoundsException here, while
                    // the iterator is being built.
                    nextMolecule = importers[importerIndex].read();
                    // If we finish an importer try the next one
                    while (nextMolecule == null && importerIndex < importers.length - 1)
                        nextMolecule = importers[++importerIndex].read();
                    next = nextMolecule==null ? null : new MolImporterItem(nextMolecule, ++number, null);
                } catch (IOException e) {
                    // A read error becomes an item carrying the exception, and the following call
                    // tries the same importer again.
                    next = new MolImporterItem(null, ++number, e);
                }
                return current;
            }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }

        };
    }
}
