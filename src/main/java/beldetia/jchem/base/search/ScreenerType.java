package beldetia.jchem.base.search;

/**
 * Kind of screener data used.
 */
enum ScreenerType {
    /**
     * for general screening
     */
    GENERAL,
    /**
     * for Markush search
     */
    MARKUSH_FP_DATA,
    /**
     * for Markush search, fingerprint descriptor objects.
     */
    MARKUSH_FP_OBJECT;
}
