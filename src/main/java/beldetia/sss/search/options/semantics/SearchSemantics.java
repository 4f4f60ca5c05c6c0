package beldetia.sss.search.options.semantics;

/**
 * How query features are read, which depends on where the query came from. In SMARTS
 * semantics an explicit hydrogen or an "any atom" of the query refers to real atoms, so an
 * "any atom" does not match a special hydrogen (isotope, charged or bridging H) of the target
 * unless the query's SMARTS mentions hydrogen.
 */
public class SearchSemantics {

    /** Semantics of structure files (MOL, MRV, SMILES): query atoms are as drawn. */
    public static final SearchSemantics DEFAULT = new SearchSemantics(false);
    /** Semantics of SMARTS queries. */
    public static final SearchSemantics SMARTS = new SearchSemantics(true);

    private final boolean anyMatchToSpecialHRestricted;

    /**
     * Package-private, so code outside this package uses DEFAULT or SMARTS.
     */
    SearchSemantics(boolean anyMatchToSpecialHRestricted) {
        this.anyMatchToSpecialHRestricted = anyMatchToSpecialHRestricted;
    }

    /**
     * Returns true if an "any atom" may match a special hydrogen of the target only when the
     * query mentions hydrogen.
     */
    public boolean canAnyMatchToSpecialH() {
        // Returns the restriction flag: true for SMARTS, false for DEFAULT.
        return anyMatchToSpecialHRestricted;
    }
}
