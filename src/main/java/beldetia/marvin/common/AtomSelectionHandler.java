package beldetia.marvin.common;

import beldetia.struc.MoleculeGraph;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects atom selection requests (atom index, selected or not) and applies them to a structure in the
 * order they came; a later request for the same atom replaces an earlier one. A subclass selects or
 * deselects one atom.
 */
public abstract class AtomSelectionHandler {

    private final Map<Integer, Boolean> pending = new LinkedHashMap<>();

    /** Asks for atom {@code k} to be selected ({@code v}) or deselected. */
    public void selectAtom(int k, boolean v) {
        // Removing first moves the atom to the end of the order. A plain put on a present key
        // keeps its old position, so a repeated request would not run after the requests that came
        // in between.
        pending.remove(k);
        pending.put(k, v);
    }

    /** Applies the collected requests to the structure and forgets them. */
    public void apply(MoleculeGraph mol) {
        for (Map.Entry<Integer, Boolean> e : pending.entrySet()) {
            apply(mol, e.getKey(), e.getValue());
        }
        pending.clear();
    }

    /** Selects or deselects atom {@code k} of the structure. */
    public abstract void apply(MoleculeGraph mol, int k, boolean v);
}
