package beldetia.jchem.base.search.comparator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.jchem.db.model.Fingerprints;

import org.junit.Test;

public class ScreenComparatorTest {

    /**
     * Only the fingerprint, ring flag and tautomer hashes are given; the screen descriptor stays
     * null.
     */
    private static FullScreenDataDescriptor target(int[] fp, boolean noRingInfo, int[] tautomerHashes) {
        Fingerprint f = Fingerprints.fromIntArray(fp);
        return new FullScreenDataDescriptor() {
            public Fingerprint getFingerprint() {
                return f;
            }

            public boolean isNoRingInfoInFp() {
                return noRingInfo;
            }

            public byte[] getScreenDescriptor() {
                return null;
            }

            public int[] getTautomerFragmentHash() {
                return tautomerHashes;
            }
        };
    }

    @Test
    public void substructureScreenNeedsEveryQueryBitInTheTarget() {
        ScreenFingerprintComparator c = new ScreenFingerprintComparator(new int[] {0b0101, 1}, null, false, false);
        assertTrue(c.check(target(new int[] {0b1101, 1}, false, null)));
        // 0b1001 lacks bit 2 of the query's 0b0101.
        assertFalse(c.check(target(new int[] {0b1001, 1}, false, null)));
        // The second word lacks the query's bit 0.
        assertFalse(c.check(target(new int[] {0b0101, 0}, false, null)));
        // query words past a shorter target fingerprint count as missing bits
        assertFalse(c.check(target(new int[] {0b0101}, false, null)));
    }

    @Test
    public void superstructureAndFullScreensReverseOrDoubleTheTest() {
        int[] q = {0b0111};
        // With the third argument true the test is reversed: target 0b0011 lies within query
        // 0b0111, while 0b1011's bit 3 does not.
        assertTrue(new ScreenFingerprintComparator(q, null, true, false).check(target(new int[] {0b0011}, false, null)));
        assertFalse(new ScreenFingerprintComparator(q, null, true, false).check(target(new int[] {0b1011}, false, null)));
        // With the fourth argument true, the bits must match both ways: 0b1111 has bit 3 extra.
        assertFalse(new ScreenFingerprintComparator(q, null, false, true).check(target(new int[] {0b1111}, false, null)));
        assertTrue(new ScreenFingerprintComparator(q, null, false, true).check(target(new int[] {0b0111}, false, null)));
    }

    @Test
    public void targetWithoutRingInfoIsComparedWithTheRingFreeQuery() {
        // bit 3 is a ring bit of the query: a target fingerprint made without ring bits lacks it
        ScreenFingerprintComparator c = new ScreenFingerprintComparator(new int[] {0b1011}, new int[] {0b0011}, false, false);
        // No ring info in the target, so the ring-free query 0b0011 is used and matches.
        assertTrue(c.check(target(new int[] {0b0011}, true, null)));
        // With ring info the full query 0b1011 applies, and the target lacks bit 3.
        assertFalse(c.check(target(new int[] {0b0011}, false, null)));
    }

    @Test
    public void reactionScreenComparesOnlyTheFingerprintColumns() {
        // 1 chemical hashed word (ring-free variant applies), 2 words in all; the third is ignored
        ScreenReactionFingerprintComparator c = new ScreenReactionFingerprintComparator(
                new int[] {0b110, 0b1, 0b1}, new int[] {0b010, 0b1, 0b1}, false, false, 2, 1);
        // Ring-free word 0b010 is in 0b010, word two matches, and the third word (query 1, target
        // 0) is ignored.
        assertTrue(c.check(target(new int[] {0b010, 0b1, 0}, true, null)));
        // With ring info, word one must hold 0b110, and bit 2 is missing.
        assertFalse(c.check(target(new int[] {0b010, 0b1, 0}, false, null)));
        // Word two is 0, lacking the query's bit.
        assertFalse(c.check(target(new int[] {0b110, 0b0, 1}, false, null)));
    }

    @Test
    public void compositeRefusesAtTheFirstFailingComparator() {
        int[] calls = new int[1];
        CompositeScreenComparator<FullScreenDataDescriptor> c = new CompositeScreenComparator<>();
        // add returns the composite, so calls chain; the second comparator counts how often it
        // runs.
        c.add(t -> false).add(t -> ++calls[0] > 0);
        assertFalse(c.check(target(new int[] {0}, false, null)));
        assertTrue(calls[0] == 0);
        // An empty composite accepts every target.
        assertTrue(new CompositeScreenComparator<FullScreenDataDescriptor>().check(target(new int[] {0}, false, null)));
    }

    @Test
    public void fragmentTautomerScreenNeedsEachQueryFragmentInTheTarget() {
        ScreenFFTautomerHashCodeComparator c = new ScreenFFTautomerHashCodeComparator(new int[] {7, 7, 9});
        // The query holds 7 twice, so the target must too: {9,7,3,7} passes, {9,7,3} fails.
        assertTrue(c.check(target(new int[] {0}, false, new int[] {9, 7, 3, 7})));
        assertFalse(c.check(target(new int[] {0}, false, new int[] {9, 7, 3})));
        // A target without tautomer hashes is accepted.
        assertTrue(c.check(target(new int[] {0}, false, null)));
    }
}
