package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * An iterator over molecules that can tell how far it has got.
 */
public interface MoleculeIterator extends Iterator<Molecule> {

    /**
     * Returns the part of the input processed so far, from 0 to 1.
     */
    double estimateProgress();

    /**
     * Returns the error that stopped the iteration, or null.
     */
    Throwable getThrowable();
}
