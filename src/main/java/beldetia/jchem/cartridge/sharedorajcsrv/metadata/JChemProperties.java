package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

/**
 * Contains metadata from the <code>jchem_properties</code> table.
 */
public interface JChemProperties {
    /** The default of the absolute stereo config. */
    public static final Boolean ABSOLUTE_STEREO_DEFAULT = new Boolean(true);

    /**
     * The default of the protect tautomerization chirality flag
     */
    public static final Boolean PROTECT_TAUTOMER_CHIRALITY_DEFAULT = new Boolean(true);

    /**
     * Default fingerprint properties.
     */
    public static final int [] DEFAULT_FINGERPRINT_PROPERTIES = new int[]{512, 2, 6};

    /**
     * @return Name of the standardizer config 
     * @throws Exception
     *             If access exception occurs.
     */
    public abstract String getStandardizerConfig() throws Exception;
    
    /**
     * 
     * @param keyFirstUpperChar - is assumed to be upper case
     * @return Whether stereo has to be absolute.
     * @throws Exception
     *             If the stereo configuration cannot be determined.
     */
    public abstract boolean isAbsoluteStereo(Character keyFirstUpperChar)
            throws Exception;
    
    /**
     * Get the fingerprint parameters which have been specified at index
     * creation.
     * @return The fingerprint parameters.
     * @throws Exception
     *             If the parameters cannot be read.
     * @see #isDuplicateSearchTautomer()
     */
    public abstract int[] getFingerPrintProps() throws Exception;
    
    /**
     * 
     * @return Whether duplicate tautomer search is requested. 
     * @throws Exception If unexpected property value is found.
     * @see #getFingerPrintProps()
     */
    public abstract boolean isDuplicateSearchTautomer() throws Exception;
    
    /**
     * 
     * @return Whether tautomer chirality is protected.
     * @see #isDuplicateSearchTautomer()
     */
    public abstract boolean isProtectTautomerChirality() throws Exception;
    
}
