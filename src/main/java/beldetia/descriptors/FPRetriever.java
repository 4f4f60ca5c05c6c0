package beldetia.descriptors;

/**
 * Reads the folded bit vectors of fingerprints for the new-generation descriptor classes.
 */
public class FPRetriever {

    private FPRetriever() {
    }

    /** The ECFP's folded bit vector, its ints with bit 0 of the fingerprint the highest bit of int 0. */
    public static int[] getECFPFP(ECFP ecfp) {
        ecfp.requireBinaryVector();
        // Returns a copy, so changes by the caller leave the ECFP unchanged.
        return ecfp.fp.clone();
    }
}
