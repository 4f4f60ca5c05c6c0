package beldetia.marvin.sketch.util.topology;

import beldetia.struc.MolAtom;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Connectivity queries on atoms, by walking their bonds.
 */
public class FragmentFinders {

    /** Whether the two atoms are connected through bonds (an atom is connected to itself). */
    public static boolean inSameFragment(MolAtom a, MolAtom b) {
        if (a == b) {
            return true;
        }
        Set<MolAtom> seen = new HashSet<MolAtom>();
        Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
        // Depth-first walk; the seen set keeps rings from being walked forever.
        todo.push(a);
        seen.add(a);
        while (!todo.isEmpty()) {
            MolAtom x = todo.pop();
            for (int i = 0; i < x.getBondCount(); i++) {
                MolAtom y = x.getLigand(i);
                // Tested when the atom is first reached, so the walk stops as soon as b is found.
                if (y == b) {
                    return true;
                }
                if (seen.add(y)) {
                    todo.push(y);
                }
            }
        }
        return false;
    }
}
