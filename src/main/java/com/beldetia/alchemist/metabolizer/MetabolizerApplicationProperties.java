package com.beldetia.alchemist.metabolizer;

/** Metabolizer application properties. */
public final class MetabolizerApplicationProperties {

    /** Propery key for zooming. */
    public static final String ZOOM
            = "zoom";

    /** Property key for visibility of disabled nodes. */
    public static final String DISABLED_NODES_VISIBLE
            = "disabledNodesVisible";

    /** Property key for the biotransformation library file path. */
    public static final String BIOTRANSFORMATION_LIBRARY_FILE_PATH
            = "biotransformationLibraryFilePath";

    /** Property key for exclude conditions. */
    public static final String EXCLUDE_CONDITION
            = "excludeCondition";

    /** Property key for termination conditions. */
    public static final String TERMINATION_CONDITION
            = "terminationCondition";

    /** Property key for likely probability limit. */
    public static final String LIKELY_LIMIT
            = "likelyLimit";

    /** Property key for unlikely probability limit. */
    public static final String UNLIKELY_LIMIT
            = "unlikelyLimit";

    /**
     * Holds only constants and is never instantiated.
     */
    private MetabolizerApplicationProperties() {}
}
