package com.beldetia.search.transformation;

/**
 * The atom index mapping of a transformation: old (before) to new (after) and back.
 * A missing atom maps to -1.
 */
public abstract class AtomIndexMapper {

    /** An index map; {@link #getMap()} gives it as an array, null for the identity. */
    public static final class IndexMap {
        private final int[] map;

        public IndexMap(int[] map) {
            this.map = map;
        }

        public int[] getMap() {
            return map;
        }

        /** The image of an index, the index itself for the identity map, -1 when out of range. */
        public int get(int index) {
            if (map == null) {
                return index;
            }
            // Negative indexes are out of range too, so -1 (a missing atom) maps to -1 again.
            return index >= 0 && index < map.length ? map[index] : -1;
        }
    }

    public abstract IndexMap getOldToNew();

    public abstract IndexMap getNewToOld();

    /** The mapper of a transformation that keeps every atom where it was. */
    public static final AtomIndexMapper IDENTITY = new AtomIndexMapper() {
        private final IndexMap identity = new IndexMap(null);

        @Override
        public IndexMap getOldToNew() {
            return identity;
        }

        @Override
        public IndexMap getNewToOld() {
            return identity;
        }
    };

    /**
     * Returns the mapper of applying this transformation and then the other one.
     */
    public AtomIndexMapper then(AtomIndexMapper next) {
        int[] f1 = getOldToNew().getMap();
        int[] b1 = getNewToOld().getMap();
        int[] f2 = next.getOldToNew().getMap();
        int[] b2 = next.getNewToOld().getMap();
        // Forward maps go through this first and then next; backward maps go through next first.
        // Example: forward [1,0] then [-1,0] gives [0,-1].
        return new com.beldetia.search.transformation.util.ArrayBasedAtomIndexMapper(compose(f1, f2), compose(b2, b1));
    }

    /**
     * r[i] = second[first[i]], with the length of first. A null side is the identity, so the other
     * array is returned as it is.
     */
    private static int[] compose(int[] first, int[] second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        int[] r = new int[first.length];
        for (int i = 0; i < first.length; i++) {
            int m = first[i];
            r[i] = m >= 0 && m < second.length ? second[m] : -1;
        }
        return r;
    }
}
