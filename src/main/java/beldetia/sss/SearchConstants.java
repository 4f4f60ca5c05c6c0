package beldetia.sss;

/**
 * Constants of structure searching: search types, matching modes and stereo options.
 */
public interface SearchConstants {

    /** No screening, no atom-by-atom search. */
    int NO_SCREEN = 0;
    /** Perfect (duplicate-like) search in a database. */
    int PERFECT = 1;
    /** Substructure search: the query is a part of the target. */
    int SUBSTRUCTURE = 2;
    /** Similarity search by fingerprints. */
    int SIMILARITY = 3;
    /** Full structure search: the query covers the whole target (query features allowed). */
    int FULL = 4;
    /** Duplicate (exact) search: the query and the target are the same structure. */
    int DUPLICATE = 5;
    /** Superstructure search: the target is a part of the query. */
    int SUPERSTRUCTURE = 6;
    /** Full fragment search: the query covers whole fragments of the target. */
    int FULL_FRAGMENT = 7;

    /** Names of the search types, by value. */
    String[] SEARCH_TYPE_NAMES = {"no screen", "perfect", "substructure", "similarity", "full",
            "duplicate", "superstructure", "full fragment"};

    /** Default matching of charge, isotope or radical: a query value set must match. */
    int CHARGE_MATCHING_DEFAULT = 0;
    /**
     * The same three values are used for isotope and radical matching.
     */
    int CHARGE_MATCHING_IGNORE = 1;
    int CHARGE_MATCHING_EXACT = 2;
    int ISOTOPE_MATCHING_DEFAULT = 0;
    int ISOTOPE_MATCHING_IGNORE = 1;
    int ISOTOPE_MATCHING_EXACT = 2;
    int RADICAL_MATCHING_DEFAULT = 0;
    int RADICAL_MATCHING_IGNORE = 1;
    int RADICAL_MATCHING_EXACT = 2;

    /** Stereo search types. */
    int STEREO_SPECIFIC = 0;
    /**
     * Stereo search types are separate values starting at 0 and are not combined as bits.
     */
    int STEREO_IGNORE = 1;
    int STEREO_EXACT = 2;
    int STEREO_DIASTEREOMER = 3;
    int STEREO_ENANTIOMER = 4;

    /** Stereo models. */
    int STEREO_MODEL_DEFAULT = 0;
    /**
     * Stereo model values, starting from the default at 0.
     */
    int STEREO_MODEL_GLOBAL = 1;
    int STEREO_MODEL_LOCAL = 2;

    /** Tautomer search modes. */
    int TAUTOMER_SEARCH_OFF = 0;
    /**
     * The tautomer modes defined here are 0, 1 and 3.
     */
    int TAUTOMER_SEARCH_ON = 1;
    int TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO = 3;

    /** Vague bond levels. */
    int VAGUE_BOND_OFF = 0;
    /**
     * Vague bond levels run from 0 (off) to 5.
     */
    int VAGUE_BOND_LEVEL_HALF = 1;
    int VAGUE_BOND_LEVEL1 = 2;
    int VAGUE_BOND_LEVEL2 = 3;
    int VAGUE_BOND_LEVEL3 = 4;
    int VAGUE_BOND_LEVEL4 = 5;

    /** Undefined R-atom matching. */
    int UNDEF_R_MATCHING_ALL = 0;
    /**
     * Undefined R-atom matching options, numbered 0 to 4.
     */
    int UNDEF_R_MATCHING_UNDEF_R = 1;
    int UNDEF_R_MATCHING_GROUP = 2;
    int UNDEF_R_MATCHING_GROUP_H = 3;
    int UNDEF_R_MATCHING_GROUP_H_EMPTY = 4;

    /** Absolute stereo flag handling of database search. */
    int ABS_NONE = 0;
    /**
     * Absolute stereo flag handling values, 0 to 2.
     */
    int ABS_HIT = 1;
    int ABS_REQUIRED = 2;

    /** Hit ordering. */
    int HIT_ORDERING_NONE = 0;
    /**
     * Hit ordering values; 0 means no ordering.
     */
    int HIT_ORDERING_UNDEF_R_MATCHING_GROUP_H_EMPTY = 1;

}
