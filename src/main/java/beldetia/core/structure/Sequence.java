package beldetia.core.structure;

import java.util.Collections;
import java.util.List;

/**
 * The result of reading a residue sequence: the structure built and its residues in sequence
 * order.
 *
 * @param <M> type of the structure
 * @param <A> type of the residues
 */
public class Sequence<M, A> {

    private final M structure;
    private final List<A> residues;

    /**
     * @param structure the structure holding the residues
     * @param residues the residues in sequence order
     */
    public Sequence(M structure, List<A> residues) {
        this.structure = structure;
        // The list is wrapped, not copied: callers of getResidues cannot change it, but changes to
        // the passed list still show through.
        this.residues = Collections.unmodifiableList(residues);
    }

    /** Returns the structure holding the connected residues. */
    public M getStructure() {
        return structure;
    }

    /** Returns the residues in sequence order. */
    public List<A> getResidues() {
        return residues;
    }
}
