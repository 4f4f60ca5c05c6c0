package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * A user defined matching rule added to a search ({@link MolSearch#addComparator}). The search
 * gives it the query and the target, asks it about each candidate atom pair and finally about
 * each complete hit. Subclasses override the checks they need; a check not overridden accepts.
 */
public abstract class MolComparator {

    /**
     * Null until the search calls setQuery and setTarget; the checks read both sides through these
     * fields.
     */
    protected Molecule query;
    protected Molecule target;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * Checks a candidate pair of query and target atoms (indexes in the searched molecules).
     */
    public boolean compareAtoms(int queryAtom, int targetAtom) {
        // Accepting by default lets a subclass override only the atom, bond or hit check it needs.
        return true;
    }

    /**
     * Checks a candidate pair of query and target bonds (indexes in the searched molecules).
     */
    public boolean compareBonds(int queryBond, int targetBond) {
        return true;
    }

    /**
     * Checks a complete hit: for each query atom index the target atom index (negative for
     * implicit hydrogens and unmapped atoms).
     */
    public boolean compareHit(int[] hit) {
        return true;
    }
}
