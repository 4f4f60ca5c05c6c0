package beldetia.sss.screen;

/**
 * Similarity of binary fingerprints.
 */
public final class Similarity {

    private Similarity() {
    }

    /**
     * The Tanimoto coefficient of two fingerprints: common bits / bits set in either; 1 for two
     * empty fingerprints. The arrays are compared over the shorter length.
     */
    public static float getTanimoto(byte[] fp1, byte[] fp2) {
        int common = 0;
        int union = 0;
        int n = Math.min(fp1.length, fp2.length);
        for (int i = 0; i < n; i++) {
            // The & 0xff drops the sign extension of negative bytes. Without it, bitCount would
            // count 24 extra high bits.
            common += Integer.bitCount(fp1[i] & fp2[i] & 0xff);
            union += Integer.bitCount((fp1[i] | fp2[i]) & 0xff);
        }
        // Bits beyond the shorter array count only in the union: {0x0f} and {0x0f, 0x01} give 4/5
        // = 0.8.
        for (int i = n; i < fp1.length; i++) {
            union += Integer.bitCount(fp1[i] & 0xff);
        }
        for (int i = n; i < fp2.length; i++) {
            union += Integer.bitCount(fp2[i] & 0xff);
        }
        // Two empty fingerprints count as identical (1), which avoids 0/0.
        return union == 0 ? 1f : (float) common / union;
    }

    /** The Tanimoto coefficient of two fingerprints given as ints. */
    public static float getTanimoto(int[] fp1, int[] fp2) {
        int common = 0;
        int union = 0;
        // Missing ints count as 0, which gives the same result as the byte variant for arrays of
        // unequal length.
        int n = Math.max(fp1.length, fp2.length);
        for (int i = 0; i < n; i++) {
            int a = i < fp1.length ? fp1[i] : 0;
            int b = i < fp2.length ? fp2[i] : 0;
            common += Integer.bitCount(a & b);
            union += Integer.bitCount(a | b);
        }
        return union == 0 ? 1f : (float) common / union;
    }
}
