package beldetia.sss.search.options;

/**
 * Tautomerization strategy for Homology Tauto.
 */
public enum TautomerizationStrategy {
    /**
     * Pre-enumerates all tautomers to search for.
     */
    ENUMERATION(false),
    /**
     * Generic tautomer search. No pre-enumeration of query
     * tautomers is needed.
     */
    GENERIC(true),
    /**
     * Generic tautomer search with stricter checks on predetermined/precalculated
     * tautomer representations that must, or must not match with each other.
     */
    RICH_GENERIC(true);

    /**
     * ENUMERATION disables the generic tautomer handling in SSS, while both generic strategies
     * enable it; the flag cannot tell GENERIC and RICH_GENERIC apart.
     */
    private final boolean enableGenericTautomerInSSS;

    private TautomerizationStrategy(boolean enableGenericTautomerInSSS) {
        this.enableGenericTautomerInSSS = enableGenericTautomerInSSS;
    }

    public boolean isEnableGenericTautomerInSSS() {
        return enableGenericTautomerInSSS;
    }
}
