package beldetia.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.sss.screen.Similarity;
import beldetia.struc.StaticMolecule;
import beldetia.util.Heap;

import org.junit.Test;

/** The order in which Library MCS tries pairs: most similar first, skipping clustered structures. */
public class SimilarityMatrixTest {

    /**
     * Two-byte fingerprint, low byte first: 16 bits taken from an int.
     */
    private static byte[] fp(int bits) {
        return new byte[] {(byte) bits, (byte) (bits >> 8)};
    }

    @Test
    public void mostSimilarPairFirstAndDeletedStructuresSkipped() throws Heap.HeapException {
        SimilarityMatrix m = new SimilarityMatrix(4);
        m.initialize();
        m.clear();
        m.addFingerprint(new StaticMolecule(), fp(0b1111));     // 0
        m.addFingerprint(new StaticMolecule(), fp(0b1110));     // 1: 3/4 like 0
        m.addFingerprint(new StaticMolecule(), fp(0b0001));     // 2: 1/4 like 0
        m.addFingerprint(new StaticMolecule(), fp(0b11110000)); // 3: unlike all
        assertFalse(m.empty());
        // 0 and 1 share 3 of 4 bits, Tanimoto 0.75, the best pair; the lower index comes first.
        assertEquals(0, m.getSimIndex1());
        assertEquals(1, m.getSimIndex2());
        // Dropping only the pair keeps both structures; the next best is 0 with 2 at 0.25.
        m.deleteMostSimilarPair();
        assertFalse(m.isDeleted(0));
        assertEquals(2, m.getSimIndex2());
        // Deletes both structures of the current pair, 0 and 2; every pair holding either is then
        // skipped.
        m.deleteMostSimilarMolecules();
        assertTrue(m.isDeleted(0) && m.isDeleted(2));
        assertFalse(m.empty());
        assertEquals(1, m.getSimIndex1());
        assertEquals(3, m.getSimIndex2());
        m.deleteItem(3);
        // Deleting 3 leaves only 1, so no pair is left.
        assertTrue(m.empty());
    }

    @Test
    public void batchesUnderTheMemoryLimitHandOutEveryPairOnceInOrder() throws Heap.HeapException {
        SimilarityMatrix m = new SimilarityMatrix(8);
        m.maxMemoryKB(0); // the smallest batch: 16 pairs
        m.initialize();
        m.clear();
        int[] bits = {0b1, 0b11, 0b111, 0b1111, 0b11111, 0b111111, 0b1010101, 0b1111111};
        for (int b : bits) {
            m.addFingerprint(new StaticMolecule(), fp(b));
        }
        int pairs = 0;
        float last = Float.MAX_VALUE;
        boolean[][] seen = new boolean[8][8];
        // renew loads the next batch once the current one runs dry; similarity must not rise
        // across batches either.
        while (!m.empty()) {
            while (!m.empty()) {
                int i = m.getSimIndex1();
                int j = m.getSimIndex2();
                float sim = Similarity.getTanimoto(fp(bits[i]), fp(bits[j]));
                assertTrue(sim <= last);
                assertFalse(seen[i][j]);
                seen[i][j] = true;
                last = sim;
                pairs++;
                m.deleteMostSimilarPair();
            }
            m.renew();
        }
        // 8 structures give 8 * 7 / 2 = 28 pairs over all batches.
        assertEquals(28, pairs);
    }
}
