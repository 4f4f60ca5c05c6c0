package beldetia.core.util.differ;

/**
 * Compares two chemical structures (documents, molecules, atoms, bonds or S-groups) for
 * equality in the aspects it is configured to look at.
 */
public abstract class Differ {

    /** @return true if the two objects are equal in every compared aspect */
    public abstract boolean isEqual(Object o1, Object o2);
}
