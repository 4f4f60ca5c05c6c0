package beldetia.util.iterator;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.NoSuchElementException;

/**
 * Returns the molecules of another iterator that a filter accepts.
 */
public class FilteredMoleculeIterator implements MoleculeIterator {

    private final MoleculeIterator iterator;
    private final MolFilter filter;
    private Molecule next;

    /**
     * @param iterator the molecules to filter
     * @param filter the filter, or null to accept all molecules
     */
    public FilteredMoleculeIterator(MoleculeIterator iterator, MolFilter filter) {
        this.iterator = iterator;
        this.filter = filter;
    }

    @Override
    public boolean hasNext() {
        // Look-ahead: this consumes source molecules until one is accepted. Null molecules are
        // always skipped, even with no filter.
        while (next == null && iterator.hasNext()) {
            Molecule m = iterator.next();
            if (m != null && (filter == null || filter.accept(m))) {
                next = m;
            }
        }
        return next != null;
    }

    @Override
    public Molecule next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Molecule m = next;
        // Cleared so the next hasNext() fetches a new molecule.
        next = null;
        return m;
    }

    @Override
    public double estimateProgress() {
        return iterator.estimateProgress();
    }

    @Override
    public Throwable getThrowable() {
        return iterator.getThrowable();
    }
}
