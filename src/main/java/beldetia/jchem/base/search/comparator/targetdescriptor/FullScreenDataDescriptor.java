package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * A screening target with all its screening data: fingerprint, screen descriptor and the
 * fragment-wise tautomer hash codes.
 */
public interface FullScreenDataDescriptor extends FingerprintWithRingInfoDescriptor {

    /** The screen handler's descriptor of the target, or null if it has none. */
    byte[] getScreenDescriptor();

    /** The hash codes of the generic tautomers of the target's fragments, or null. */
    int[] getTautomerFragmentHash();
}
