package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Option names, plus conversion between table type names and their int codes.
 */
public class SharedJchemBaseOptions {
    /**
     * Lies outside the codes 0..4 and is absent from tableTypeNameMap, so tableTypeToString throws
     * for it.
     */
    public final static int TABLE_TYPE_FINGERPRINTS = 10000;

    /**
     * Each name is the plural form. Lookup also accepts the name minus its last character, so
     * "molecule", "MOLECULES" and "markus" all match. Names must stay unique in both forms,
     * because the first match wins.
     */
    private static final Object[][] tableTypeNameMap = {
            { "anyStructures",
                    new Integer(SharedTableTypeConstants.getAnyStructures()) },
            { "molecules",
                    new Integer(SharedTableTypeConstants.getMolecules()) },
            { "reactions",
                    new Integer(SharedTableTypeConstants.getReactions()) },
            { "queries",
                    new Integer(SharedTableTypeConstants.getQuery()) },
            { "markush",
                    new Integer(SharedTableTypeConstants.getMarkush()) }
    };

    /**
     * Enables early results publication.
     */
    public final static String EARLY_RESULTS_OPTION_NAME = "earlyResults";

    /**
     * Use filter query screening while searching.
     */
    public final static String FILTER_QUERY_OPTION_NAME = "filterQuery";

    /**
     * Option name for number of threads used for searching.
     */
    public static final String OPTNAME_THREAD_COUNT = "threadCnt";

    /**
     * Default metric.
     */
    public static final String DEFAULT_METRIC = "tanimoto";

    /**
     * Option key of the user operation id.
     */
    public static final String USEROPID_OPTION_KEY = "usrOpId";
    public static final String MDNAME_OPTNAME = "descriptorName";
    public static final String DEFERRED_ERROR_HANDLING_OPTION_NAME = "haltOnError";
    /**
     * Only for Markush table types, if it is enabled,
     * the markush screening will be used.
     */
    public static final String MARKUSH_SCREENING_OPTION_NAME = "markushScreening";
    /**
     * Only for Markush table types, if it is enabled,
     * the markush fingerprint screening will be used.
     */
    public static final String MARKUSH_FP_SCREENING_OPTION_NAME = "markushFPScreening";
    public final static String REQUIRE_COMMIT_OPTION_NAME = "requireCommit";

    public static final String TDF_OPTION_NAME = "tdf";

    public static final String SIM_THRESHOLD_OPTION_NAME = "simThreshold";

    public static final String DISSIM_THRESHOLD_OPTION_NAME = "dissimilarityThreshold";

    /**
     * null gives the default type, molecules (0). A name matching neither form throws
     * IllegalArgumentException; comparison ignores case.
     */
    public static int tableTypeStringToInt(String ttString) {
        if (ttString == null) {
            return SharedTableTypeConstants.getDefault();
        }
        // accept the name also without its last character (singular form)
        for (int i = 0; i < tableTypeNameMap.length; i++) {
            Object[] pair = tableTypeNameMap[i];
            String ttName = (String) pair[0];
            String stName = ttName.substring(0, ttName.length()-1); // drop last character
            if (ttString.equalsIgnoreCase(ttName) ||
                ttString.equalsIgnoreCase(stName)) {
                return ((Integer) pair[1]).intValue();
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ttString);
    }
    
    /**
     * Reverse lookup; it always returns the plural name.
     */
    public static String tableTypeToString(int tableType) {
        for (int i = 0; i < tableTypeNameMap.length; i++) {
            Object[] pair = tableTypeNameMap[i];
            int ttype = ((Integer) pair[1]).intValue();
            if (ttype == tableType) {
                return (String) pair[0];
            }
        }
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }
    
}
