package beldetia.util.iterator;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Creates molecule iterators.
 */
public final class MoleculeIteratorFactory {

    private MoleculeIteratorFactory() {
    }

    /**
     * Returns an iterator over the molecules of a list.
     */
    public static MoleculeIterator createMoleculeIterator(List<? extends Molecule> molecules) {
        // The list is read live, not copied, so changes to it during iteration are seen.
        return new MoleculeIterator() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < molecules.size();
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Returns the list's own molecules, not copies.
                return molecules.get(index++);
            }

            @Override
            public double estimateProgress() {
                // Example: 3 of 4 returned gives 0.75. An empty list counts as complete.
                return molecules.isEmpty() ? 1 : (double) index / molecules.size();
            }

            @Override
            public Throwable getThrowable() {
                return null;
            }
        };
    }

    /**
     * Returns an iterator over the molecules read by an importer (only one per importer).
     */
    public static MoleculeIterator getMoleculeIterator(MolImporter importer) {
        return importer.getMoleculeIterator();
    }
}
