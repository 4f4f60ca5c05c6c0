package com.beldetia.search.util;

import com.google.common.base.Optional;

import java.util.Arrays;

/**
 * Breadth first search over a connection table ({@code ctab[i]} lists the neighbours of atom i).
 * Excluded atoms are never entered. After a run, the distance of each atom from the start is
 * known (-1 for atoms not reached), and the shortest path to any reached atom can be read.
 */
public class BreadthFirstSearch {

    private final int[][] ctab;
    private final boolean[] excluded;
    private final int[] distance;
    private final int[] previous;
    /**
     * One slot per atom suffices: an atom is marked when queued, so it is queued at most once.
     */
    private final int[] queue;

    /**
     * Creates a search over a connection table.
     * @param ctab the neighbour indices of each atom
     */
    public BreadthFirstSearch(int[][] ctab) {
        this.ctab = ctab;
        // Exclusions persist across runs; run never clears them.
        excluded = new boolean[ctab.length];
        distance = new int[ctab.length];
        previous = new int[ctab.length];
        queue = new int[ctab.length];
        // Before any run, every atom reads as not reached.
        Arrays.fill(distance, -1);
    }

    /**
     * Excludes an atom: later runs neither enter it nor pass through it.
     * @param atom the atom index
     */
    public void exclude(int atom) {
        excluded[atom] = true;
    }

    /**
     * Runs the search from the source atom until every reachable atom is visited.
     * @param source the start atom index
     */
    public void run(int source) {
        run(source, -1);
    }

    /**
     * Runs the search from the source atom until the target is reached or the reachable atoms are
     * exhausted. Results of an earlier run are discarded.
     * @param source the start atom index
     * @param target the atom index to reach, or -1 for none
     * @return true if the target has been reached
     */
    public boolean run(int source, int target) {
        // Both arrays are cleared first, so results never mix two runs.
        Arrays.fill(distance, -1);
        Arrays.fill(previous, -1);
        // An excluded source reaches nothing, and every distance stays -1.
        if (excluded[source]) {
            return false;
        }
        int head = 0;
        int tail = 0;
        distance[source] = 0;
        queue[tail++] = source;
        while (head < tail) {
            int a = queue[head++];
            // The target is tested when dequeued. After an early stop, atoms beyond it may read as
            // not reached.
            if (a == target) {
                return true;
            }
            for (int b : ctab[a]) {
                // A distance of 0 or more marks an atom as already queued.
                if (distance[b] < 0 && !excluded[b]) {
                    distance[b] = distance[a] + 1;
                    previous[b] = a;
                    queue[tail++] = b;
                }
            }
        }
        // A target of -1 always gives false, which run(int) ignores.
        return target >= 0 && distance[target] >= 0;
    }

    /**
     * Tells whether the last run reached an atom.
     * @param atom the atom index
     * @return true if reached
     */
    public boolean isReached(int atom) {
        return distance[atom] >= 0;
    }

    /**
     * The number of bonds between the start of the last run and an atom.
     * @param atom the atom index
     * @return the distance, or -1 if the atom was not reached
     */
    public int getDistance(int atom) {
        return distance[atom];
    }

    /**
     * The distances of all atoms from the start of the last run, -1 for atoms not reached.
     * @return the distance array (not a copy)
     */
    public int[] getDistanceArray() {
        return distance;
    }

    /**
     * The shortest path of the last run from its start to an atom.
     * @param atom the target atom index
     * @return the atom indices from the start to the target, both included, or absent if the
     *         target was not reached
     */
    public Optional<int[]> getPath(int atom) {
        if (distance[atom] < 0) {
            return Optional.absent();
        }
        int[] path = new int[distance[atom] + 1];
        // Walks the previous links back from the atom. Distance 2 gives three entries, source
        // first; the source's -1 link is never followed.
        for (int i = path.length - 1, a = atom; i >= 0; i--, a = previous[a]) {
            path[i] = a;
        }
        return Optional.of(path);
    }
}
