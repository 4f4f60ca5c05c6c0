package beldetia.jep;

/**
 * Base of the dissimilarity function: {@code descriptors} names the molecular descriptors it may
 * compare molecules by (each also callable by the capitals of its name, e.g. "CF").
 */
public abstract class DissimilarityFunction extends ChemFunction {

    /** The descriptors used when none are configured. */
    public static final String[] DEFAULT_DESCRIPTORS = {"ChemicalFingerprint", "PharmacophoreFingerprint"};

    protected String[] descriptors;
    /** Directory that relative structure file names are resolved against; null for the working directory. */
    protected String dir;

    /**
     * @param descriptors descriptor names, null for {@link #DEFAULT_DESCRIPTORS}
     * @param dir         directory of structure files, or null
     */
    protected DissimilarityFunction(String[] descriptors, String dir) {
        // Any number of arguments.
        super(-1);
        // The shared default array is held, not copied. Changing elements of descriptors then
        // changes DEFAULT_DESCRIPTORS for every instance.
        this.descriptors = descriptors != null ? descriptors : DEFAULT_DESCRIPTORS;
        this.dir = dir;
    }
}
