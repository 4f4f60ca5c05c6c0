package beldetia.jchem.base.persister;

/**
 * Persisted policy holder.
 */
public class PersistedMolecule {

    /**
     * The data may be null when writing failed; readers should check before use.
     */
    private final String persistedFormat;
    private final PersistedFormatType formatType;

    /**
     * Creates new object.
     *
     * @param persistedFormat The persisted string data.
     * @param formatType      The format of the data.
     */
    public PersistedMolecule(final String persistedFormat, final PersistedFormatType formatType) {
        this.persistedFormat = persistedFormat;
        this.formatType = formatType;
    }

    /**
     * Data accessor.
     *
     * @return The given string.
     */
    public String getPersistedData() {
        return persistedFormat;
    }

    /**
     * Accessor.
     *
     * @return The persisted format type.
     */
    public PersistedFormatType getPersistedFormat() {
        return formatType;
    }

}
