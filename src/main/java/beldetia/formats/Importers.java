package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

/**
 * Factories of molecule importers that iterate over the records of a stream.
 */
public final class Importers {

    private Importers() {
    }

    /** Creates importers on streams of any recognizable format. */
    public interface Importer {
        CloseableIterator<Molecule> createImporter(InputStream stream) throws IOException;
    }

    /** Returns an importer factory that recognizes the format of the stream. */
    public static Importer recognizingImporter() {
        return stream -> new MoleculeIterator(new MolImporter(stream));
    }

    /**
     * Reads one record ahead so that hasNext can report the end; importer.read() returning null
     * marks the end of the stream.
     */
    private static final class MoleculeIterator implements CloseableIterator<Molecule> {
        private final MolImporter importer;
        private Molecule next;
        private boolean fetched;

        MoleculeIterator(MolImporter importer) {
            this.importer = importer;
        }

        @Override
        public boolean hasNext() {
            // The fetched flag makes repeated hasNext calls return the same record instead of
            // reading and skipping the next one.
            if (!fetched) {
                try {
                    next = importer.read();
                } catch (IOException ex) {
                    // Iterator methods cannot throw IOException, so read errors come out
                    // unchecked.
                    throw new IllegalStateException(ex);
                }
                fetched = true;
            }
            return next != null;
        }

        @Override
        public Molecule next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Cleared so that the following hasNext reads a new record.
            fetched = false;
            return next;
        }

        @Override
        public void close() throws IOException {
            importer.close();
        }
    }
}
