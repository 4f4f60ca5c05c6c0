package beldetia.struc.features;

/**
 * The kinds of structure features, the keys of a {@link FeatureCollection}.
 */
public enum FeatureType {
    /**
     * Each key maps to a set of one enum, fixed by the FeatureCollection getters.
     */
    ATOM,
    BOND,
    MOLECULE,
    MOLECULE_TYPE,
    REACTION,
    MARKUSH,
    SGROUP_TYPE,
    SGROUP,
    SUPERATOM_SGROUP,
    AMINOACID_SGROUP,
    DATA_SGROUP,
    MULTICENTER_SGROUP
}
