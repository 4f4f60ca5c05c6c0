package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Enumerates the plain structures a query structure stands for. With the vague bond feature
 * every aromatic bond of the query is also tried as single and double (so Kekulé and aromatic
 * forms are searched alike); other query features are matched by the search itself, so the
 * query is given as it is.
 */
public class QueryMolEnumerator implements Cloneable {

    /**
     * Feature bit for trying aromatic bonds as single and double.
     */
    static final int VAGUE_BONDS = 0x100;

    private final List<Molecule> results = new ArrayList<>();
    private boolean origNeeded;
    private boolean markushSearch;

    QueryMolEnumerator(Molecule mol, int features) {
        // The query itself always comes first and is given uncopied.
        results.add(mol);
        if ((features & VAGUE_BONDS) != 0) {
            Molecule kekule = mol.clone();
            // The Kekulé form is added only when dearomatize returns true; otherwise only the
            // query is given.
            if (kekule.dearomatize()) {
                results.add(kekule);
            }
        }
    }

    /** Returns true if the query has an aromatic bond to vary. */
    static boolean hasVariableBond(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMoreElements() {
        return !results.isEmpty();
    }

    public Molecule nextElement() {
        if (results.isEmpty()) {
            throw new NoSuchElementException();
        }
        // Structures are given in the order added: the query first, then its Kekulé form.
        return results.remove(0);
    }

    public void setOrigNeeded(boolean b) {
        origNeeded = b;
    }

    public void setMarkushSearch(boolean b) {
        markushSearch = b;
    }

    @Override
    public QueryMolEnumerator clone() {
        // The clone gets the structures still remaining, not the starting ones. The molecules
        // themselves are shared, not copied.
        QueryMolEnumerator e = new QueryMolEnumerator(results);
        e.origNeeded = origNeeded;
        e.markushSearch = markushSearch;
        return e;
    }

    /**
     * Takes the remaining structures as they are, without dearomatizing again.
     */
    private QueryMolEnumerator(List<Molecule> remaining) {
        results.addAll(remaining);
    }
}
