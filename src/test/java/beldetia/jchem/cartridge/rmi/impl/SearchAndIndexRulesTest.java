package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.extfp.ExtFpRowDataGenerator;
import beldetia.jchem.cartridge.servlets.search.Status;
import org.junit.Test;

import static org.junit.Assert.*;

/** Rules of the cartridge's search and indexing handlers. */
public class SearchAndIndexRulesTest {

    @Test
    public void externalFingerprintBitsArePackedBitZeroFirst() throws Exception {
        // Bit i of the string goes to bit i%32 of word i/32, and the space is skipped. Here that
        // is bits 0 and 31 of word 0, then bit 1 of word 1, which has the value 2.
        StringBuilder bits = new StringBuilder("1");
        for (int i = 1; i < 32; i++) {
            bits.append(i == 31 ? '1' : '0');
        }
        bits.append(" 01");
        int[] fp = new ExtFpRowDataGenerator().getRowDataWithStructureRecord(bits.toString()).getRowData().fingerprint;
        assertArrayEquals(new int[] {1 | (1 << 31), 2}, fp);
        try {
            // A character other than 0, 1 or space is refused.
            new ExtFpRowDataGenerator().getRowDataWithStructureRecord("01x");
            fail("bad bit string accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fingerprintDissimilarities() {
        int[] a = {0b1111};
        int[] b = {0b0011};
        // Tanimoto: 2 common bits over 4 in the union, so 1 - 2/4 = 0.5.
        assertEquals(0.5, MiscellaniousImpl.dissimilarity(MiscellaniousImpl.TANIMOTO, a, b, null), 1e-9);
        // Tversky weights 1 for a's own bits, 0 for b's: b is a substructure of a, so 1 - 2/4
        assertEquals(0.5, MiscellaniousImpl.dissimilarity(MiscellaniousImpl.TVERSKY, a, b, "1;0"), 1e-9);
        // With b first, b has no bits outside a, and a's extra bits weigh 0, so 1 - 2/2 = 0.
        assertEquals(0.0, MiscellaniousImpl.dissimilarity(MiscellaniousImpl.TVERSKY, b, a, "1;0"), 1e-9);
        // Two empty fingerprints count as identical rather than giving 0/0.
        assertEquals(0.0, MiscellaniousImpl.dissimilarity(MiscellaniousImpl.TANIMOTO, new int[1], new int[1], null), 1e-9);
    }

    @Test
    public void abortedSearchStaysAborted() {
        Status s = new Status();
        assertFalse(s.isStarted());
        s.setRunning();
        assertTrue(s.isRunning() && s.isStarted());
        // A completion after an abort is ignored.
        s.setAborted();
        s.setCompleted();
        assertTrue(s.isAborted());
        assertFalse(s.isCompleted());
    }
}
