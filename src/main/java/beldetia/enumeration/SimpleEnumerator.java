package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * The enumerator of a structure with nothing to enumerate: gives the structure itself once.
 */
public class SimpleEnumerator extends MolEnumerator {

    private final Molecule mol;
    private boolean given;

    public SimpleEnumerator(Molecule mol) {
        this.mol = mol;
    }

    @Override
    public boolean hasMoreElements() {
        return !given;
    }

    @Override
    public Molecule nextElement() {
        if (given) {
            throw new java.util.NoSuchElementException();
        }
        given = true;
        // Returns the held molecule itself, not a copy, exactly once. A second call throws.
        return mol;
    }
}
