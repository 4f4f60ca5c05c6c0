package beldetia.sss.search.molstack;

import java.util.List;

/**
 * Maps indexes across a run of adjacent layers by composing their maps. Going forward (up) the
 * forward maps of all layers but the last are applied; going backward (down) the inverse maps
 * of all layers but the first, from the top. Results are computed once per index and cached.
 */
class PreCalculatingMapper extends MolStackMapper {

    private final int[][] maps;
    private int[] cache;
    private final int targetSize;

    PreCalculatingMapper(List<MoleculeLayer> layers, MolStack.Direction direction) {
        // The number of maps is one less than the number of layers. A single layer gives no maps,
        // so every index maps to itself.
        int n = layers.size() - 1;
        targetSize = direction == MolStack.Direction.FORWARD ? layers.get(n).getMolSize() : layers.get(0).getMolSize();
        maps = new int[Math.max(n, 0)][];
        for (int i = 0; i < n; i++) {
            if (direction == MolStack.Direction.FORWARD) {
                maps[i] = layers.get(i).getForwardMap();
            } else {
                // Backward runs from the top. For layers 0, 1 and 2 the maps are the inverse maps
                // of 2 and then 1; layer 0's inverse map is never used.
                maps[i] = layers.get(n - i).getInverseMap();
            }
        }
    }

    @Override
    public int getTargetSize() {
        return targetSize;
    }

    @Override
    public int getIndex(int index) {
        // A negative index is unmapped and is not cached.
        if (index < 0) {
            return -1;
        }
        // Integer.MIN_VALUE marks a slot not yet computed, because -1 is a valid cached result.
        if (cache != null && index < cache.length && cache[index] != Integer.MIN_VALUE) {
            return cache[index];
        }
        int r = index;
        for (int[] m : maps) {
            if (m != null) {
                // A null map passes the index through. An index past the end of a map counts as
                // unmapped.
                r = r < m.length ? m[r] : -1;
            }
            // Any negative entry ends the chain and becomes -1.
            if (r < 0) {
                r = -1;
                break;
            }
        }
        if (cache == null || index >= cache.length) {
            // The cache grows to index + 1 or to double its length, whichever is larger. Length 16
            // with index 40 gives 41; with index 20 it gives 32.
            int[] c = new int[Math.max(index + 1, cache == null ? 16 : cache.length * 2)];
            java.util.Arrays.fill(c, Integer.MIN_VALUE);
            if (cache != null) {
                System.arraycopy(cache, 0, c, 0, cache.length);
            }
            cache = c;
        }
        cache[index] = r;
        return r;
    }
}
