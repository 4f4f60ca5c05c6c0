package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Class doing a simple breadth first search which separates the fragments of the molecule
 *
 */
class FindFrags {

    final int[][] ctab;
    final int[] mapping;
    /**
     * List of fragments, but actually they are recorded as an integer array of
     * length ctab.length. Value -1 means the atom does not belong to the
     * fragment, other values are mapped atoms.
     */
    private final List<int[]> fragments = new ArrayList<int[]>();
    /**
     * An atom is marked when it is queued, not when it is polled, so no atom enters the queue
     * twice.
     */
    private final BitSet visited = new BitSet();
    private final Queue<Integer> todo;
    private boolean wasRun = false;

    public FindFrags(int[][] ctab, int[] mapping) {
        this.ctab = ctab;
        this.mapping = mapping;
        assert ctab.length == mapping.length;
        todo = new LinkedList<Integer>();
    }

    private void run() {
        // Results are cached in fragments; running again would append duplicate fragments.
        if (wasRun) {
            // do not run twice
            return;
        }
        wasRun = true;
        int[] currentFragment = null;

        // Looking for starting atom for fragments
        for (int i = 0; i < mapping.length; i++) {
            // Only mapped atoms can start a fragment, and unmapped atoms are never crossed. A
            // connected molecule can therefore split into several fragments where unmapped atoms
            // lie between mapped ones.
            if (!visited.get(i) && mapping[i] != -1) {
                // starting atom found
                visited.set(i, true);
                currentFragment = emptyList();
                fragments.add(currentFragment);
                assert todo.isEmpty();
                todo.offer(i);
            } else {
                continue;
            }

            // doing breadth first search
            while (!todo.isEmpty()) {
                int current = todo.poll();
                // Each fragment array keeps the mapped value at the atom's own index; every other
                // position stays -1.
                currentFragment[current] = mapping[current];
                for (int ineigh = 0; ineigh < ctab[current].length; ineigh++) {
                    // Neighbor indices from ctab must be below mapping.length.
                    int neighbor = ctab[current][ineigh];
                    if (!visited.get(neighbor) && mapping[neighbor] != -1) {
                        visited.set(neighbor, true);
                        todo.offer(neighbor);
                    }
                }
            }
        }
    }

    /**
     * Returns the current number of fragments. Runs the breadth first search, if
     * not ran before.
     *
     * @return the number of fragments
     */
    int fragCount() {
        run();
        return fragments.size();
    }

    /**
     * Returns the found fragments. Runs the breadth first search, if not ran
     * before. BEWARE: fragments are only the ones recorded raw as integer's
     * array. Each array holds a fragment, but -1 means a place not belonging to the
     * fragment(e.g. they belong to another fragment or they represent disconnected atoms);
     * values are mapping. Otherwise the nth fragments is the mapped molecule's nth fragment.
     *
     * @return the fragments
     */
    List<int[]> getFragments() {
        run();
        // Returns the internal list itself, so changes made by callers affect later calls.
        return fragments;
    }

    /**
     * Returns the one fragment which is a connected part of the mapping,
     * containing the most matching atoms. Runs the breadth first search, if not
     * ran before.
     *
     * @return the largest fragments
     */
    MCS.Mapping getLargestMapping() {
        run();
        int[] largest = emptyList();
        // With no fragments the result is an all -1 array with size -1. On equal sizes the first
        // fragment found wins, because the comparison is strict.
        int maxsize = -1;
        for (int[] curr : fragments) {
            int size = 0;
            for (int i = 0; i < curr.length; i++) {
                if (curr[i] != -1) {
                    size++;
                }
            }
            if (size > maxsize) {
                maxsize = size;
                largest = curr;
            }
        }
        assert largest != null;
        return new MCS.Mapping(maxsize, largest);
    }

    /**
     * Creates an array of integers of length mapping.length, and fills
     * it with -1. Used to create the empty fragment array(in case it contains a
     * full "raw" molecule) which is constructed to make the retrieval of the
     * greatest matching fragment easier. (Counting positions which are
     * different from -1 is safer than just tracking matched atoms.)
     *
     * @return an fragment
     */
    private int[] emptyList() {
        int[] ret = new int[mapping.length];
        Arrays.fill(ret, -1);
        return ret;
    }
}
