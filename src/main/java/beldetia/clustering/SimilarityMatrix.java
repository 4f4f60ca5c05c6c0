package beldetia.clustering;

import beldetia.descriptors.ChemicalFingerprint;
import beldetia.sss.screen.Similarity;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairwise Tanimoto similarities of the fingerprints of the structures of one clustering level,
 * handed out from the most similar pair down. Only a batch of the best pairs is kept at a time,
 * as many as the memory limit allows; when it runs out, {@link #renew()} computes the next batch
 * from the pairs of live structures ranked below the last one handed out. Structures taken into
 * a cluster are deleted and their pairs skipped.
 */
public class SimilarityMatrix {

    /** Bytes of one kept pair (key and packed indices). */
    private static final int PAIR_BYTES = 12;

    private final List<StaticMolecule> molecules;
    private final List<byte[]> fingerprints;
    private boolean[] deleted;
    private int capacity = 1 << 16;
    private Heap batch;
    private boolean filled;
    /** Rank of the last pair handed out: pairs are ordered by similarity, then i, then j. */
    private float lastSim = Float.MAX_VALUE;
    private long lastPair = -1;
    private int simIndex1 = -1;
    private int simIndex2 = -1;

    /**
     * Creates an empty matrix.
     * @param expectedSize the expected number of structures
     */
    public SimilarityMatrix(int expectedSize) {
        molecules = new ArrayList<>(expectedSize);
        fingerprints = new ArrayList<>(expectedSize);
    }

    /** Limits the memory of the kept pairs. */
    public void maxMemoryKB(int kb) {
        capacity = Math.max(16, (int) Math.min(Integer.MAX_VALUE, kb * 1024L / PAIR_BYTES));
    }

    /** Allocates the pair buffer. */
    public void initialize() {
        batch = new Heap(capacity);
    }

    /** Removes every structure. */
    public void clear() {
        molecules.clear();
        fingerprints.clear();
        deleted = new boolean[0];
        if (batch == null) {
            initialize();
        }
        batch.clear();
        filled = false;
        lastSim = Float.MAX_VALUE;
        lastPair = -1;
        simIndex1 = simIndex2 = -1;
    }

    /**
     * Adds a structure with its fingerprint; its index is the number of structures added before.
     */
    public void addMolecule(StaticMolecule m, ChemicalFingerprint cf) {
        molecules.add(m);
        fingerprints.add(cf.toData());
        boolean[] d = new boolean[molecules.size()];
        if (deleted != null) {
            System.arraycopy(deleted, 0, d, 0, Math.min(deleted.length, d.length));
        }
        deleted = d;
        filled = false;
    }

    /** Returns true if no pair of live structures is left in the current batch. */
    public boolean empty() throws Heap.HeapException {
        if (!filled) {
            renew();
        }
        skipDead();
        return batch.isEmpty();
    }

    /**
     * Computes the next batch: the best pairs of live structures ranked below the last pair
     * handed out.
     */
    public void renew() throws Heap.HeapException {
        if (batch == null) {
            initialize();
        }
        // keep the best `capacity` pairs: a min-heap by negated keys holds the worst on top
        Heap worst = new Heap(batch.capacity());
        int n = molecules.size();
        for (int i = 0; i < n; i++) {
            if (deleted[i]) {
                continue;
            }
            for (int j = i + 1; j < n; j++) {
                if (deleted[j]) {
                    continue;
                }
                float sim = Similarity.getTanimoto(fingerprints.get(i), fingerprints.get(j));
                long pair = pack(i, j);
                if (!after(sim, pair)) {
                    continue;
                }
                if (worst.size() < worst.capacity()) {
                    worst.add(-pair - 1, -sim);
                } else if (-worst.topKey() < sim || (-worst.topKey() == sim && -worst.top() - 1 > pair)) {
                    worst.remove();
                    worst.add(-pair - 1, -sim);
                }
            }
        }
        batch.clear();
        while (!worst.isEmpty()) {
            float key = -worst.topKey();
            long pair = -worst.remove() - 1;
            batch.add(pair, key);
        }
        filled = true;
    }

    /** Tells whether the pair ranks below the last one handed out. */
    private boolean after(float sim, long pair) {
        return sim < lastSim || (sim == lastSim && pair > lastPair);
    }

    private void skipDead() {
        while (!batch.isEmpty()) {
            long p = top();
            if (!deleted[first(p)] && !deleted[second(p)]) {
                simIndex1 = first(p);
                simIndex2 = second(p);
                return;
            }
            take();
        }
    }

    private void take() {
        try {
            lastSim = batch.topKey();
            lastPair = batch.remove();
        } catch (Heap.HeapException e) {
            throw new IllegalStateException("no similar pair left", e);
        }
    }

    private long top() {
        try {
            return batch.top();
        } catch (Heap.HeapException e) {
            throw new IllegalStateException("no similar pair left", e);
        }
    }

    /** Returns the index of the first structure of the most similar pair. */
    public int getSimIndex1() {
        skipDead();
        return simIndex1;
    }

    /** Returns the index of the second structure of the most similar pair. */
    public int getSimIndex2() {
        skipDead();
        return simIndex2;
    }

    /** Drops the most similar pair; both structures stay for other pairs. */
    public void deleteMostSimilarPair() {
        skipDead();
        take();
    }

    /** Deletes both structures of the most similar pair. */
    public void deleteMostSimilarMolecules() {
        skipDead();
        deleted[simIndex1] = true;
        deleted[simIndex2] = true;
        take();
    }

    /** Deletes a structure. */
    public void deleteItem(int i) {
        deleted[i] = true;
    }

    /** Tells whether the structure is deleted. */
    public boolean isDeleted(int i) {
        return deleted[i];
    }

    /** Returns the number of structures added. */
    public int size() {
        return molecules.size();
    }

    private static long pack(int i, int j) {
        return ((long) i << 32) | j;
    }

    private static int first(long p) {
        return (int) (p >>> 32);
    }

    private static int second(long p) {
        return (int) p;
    }
}
