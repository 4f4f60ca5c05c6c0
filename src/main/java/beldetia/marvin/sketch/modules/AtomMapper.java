package beldetia.marvin.sketch.modules;

import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.HashSet;
import java.util.Set;

/**
 * The editor's "Map atoms" and "Unmap atoms" actions: gives the unmapped atoms of a structure
 * (or of the selected part) the next free map numbers, or clears the map numbers.
 */
public class AtomMapper {

    /**
     * Numbers the unmapped atoms of {@code g} (a molecule or a selection) in atom order with map
     * numbers not yet used in the whole structure.
     * @param method the mapping method chosen in the editor (27-29); all number atoms one by one
     * @return whether a map number changed
     */
    public boolean mapAtoms(MoleculeGraph g, int method) {
        Set<Integer> used = new HashSet<Integer>();
        // Used numbers are gathered from the whole structure the atoms belong to, so numbering a
        // selection does not reuse numbers found outside it.
        MoleculeGraph whole = g.getAtomCount() > 0 && g.getAtom(0).getParent() != null
                ? g.getAtom(0).getParent().getGraphUnion() : g.getGraphUnion();
        for (int i = 0; i < whole.getAtomCount(); i++) {
            used.add(whole.getAtom(i).getAtomMap());
        }
        boolean changed = false;
        // Numbering fills gaps from 1 upward, so with 1 and 3 already used, three unmapped atoms
        // get 2, 4 and 5.
        int next = 1;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // Atoms that are already mapped keep their numbers, and hydrogens are never given one.
            if (a.getAtomMap() != 0 || a.getAtno() == 1) {
                continue;
            }
            while (used.contains(next)) {
                next++;
            }
            a.setAtomMap(next);
            // The new number is marked as used at once, so the next atom cannot get it.
            used.add(next);
            changed = true;
        }
        return changed;
    }

    /**
     * Clears the map numbers of the selected atoms, or of all atoms of the molecule when nothing
     * is selected.
     * @return whether a map number changed
     */
    public boolean unmapAtoms(Molecule mol, MSelectionDocument selection) {
        // An empty selection counts as no selection, so the whole molecule is unmapped.
        MoleculeGraph g = selection != null && !selection.getMainMoleculeGraph().isEmpty()
                ? selection.getMainMoleculeGraph() : mol.getGraphUnion();
        boolean changed = false;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (a.getAtomMap() != 0) {
                a.setAtomMap(0);
                changed = true;
            }
        }
        return changed;
    }
}
