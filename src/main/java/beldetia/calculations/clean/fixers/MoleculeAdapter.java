package beldetia.calculations.clean.fixers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The structure that the geometry checks measure and the geometry fixes move: a molecule graph
 * with the traversals the fixes need.
 */
public class MoleculeAdapter {

    private final MoleculeGraph graph;

    public MoleculeAdapter(MoleculeGraph graph) {
        this.graph = graph;
    }

    /** The adapted graph; fixes change its coordinates. */
    public MoleculeGraph getMoleculeGraph() {
        return graph;
    }

    /**
     * The atoms reached from {@code start} without crossing {@code cut}; when the cut bond is in a
     * ring the set holds both of its atoms.
     */
    Set<MolAtom> side(MolAtom start, MolBond cut) {
        Set<MolAtom> seen = new HashSet<>();
        Deque<MolAtom> todo = new ArrayDeque<>();
        seen.add(start);
        todo.add(start);
        while (!todo.isEmpty()) {
            MolAtom a = todo.poll();
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                // Bonds not in the graph are not crossed, so atoms reached only through them are
                // left out.
                if (b == cut || graph.indexOf(b) < 0) {
                    continue;
                }
                MolAtom o = b.getOtherAtom(a);
                if (seen.add(o)) {
                    todo.add(o);
                }
            }
        }
        // The start atom is always in the set.
        return seen;
    }

    /** Whether the atom is in a ring: one of its bonds can be cut without separating its ends. */
    boolean isRingAtom(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            // The atom is in a ring when the far end of bond b reaches it again without b. This
            // costs one traversal per bond.
            if (graph.indexOf(b) >= 0 && side(b.getOtherAtom(atom), b).contains(atom)) {
                return true;
            }
        }
        return false;
    }
}
