package beldetia.jchem.interop.reactor;

import beldetia.util.CxOptions;

/**
 * The options of reaction enumeration from the database (jc_react), given as a {@link CxOptions}
 * string such as <code>"method:f outFormat:smiles ignoreErrors:y"</code>. Option names are
 * matched ignoring case.
 */
public enum InteropReactOption {
    /** Product indexes to return, e.g. "1,3". */
    EXTRACT("extract"),
    /** Reaction method: n (normal) or f (fuse reactants). */
    METHOD("method"),
    /** Try the reactants in every order. */
    PERMUTE_REACTANTS("permuteReactants"),
    /** Standardizer of the reactants: "config:&lt;configuration&gt;". */
    STANDARDIZER("standardizer"),
    ALLOW_DUPL_PRODUCTS("allowDuplProducts"),
    /** Atom maps of an output reaction: changing, complete or matching. */
    OUT_REACTION_MAPSTYLE("outReactionMapStyle"),
    REVERSE("reverse"),
    UNAMBIGUOUS_REACTIONS("unambiguousReactions"),
    /** Reaction rules to ignore: any of r (reactivity), s (selectivity), t (tolerance). */
    IGNORE_RULES("ignoreRules"),
    /** What is returned: products, reaction or fusedreaction. */
    OUTPUT_TYPE("outputType"),
    /** Product ratio, e.g. "1:2". */
    RATIO("ratio"),
    IGNORE_ERRORS("ignoreErrors"),
    REACTION_ID("reactionId"),
    REACTION_ID_TAG("reactionIdTag"),
    REACTANT_ID_TAGS("reactantIdTags"),
    PRODUCT_ID_TAG("productIdTag"),
    /** How reactants of the reactant lists are combined: seq (in sequence) or all combinations. */
    REACTANT_MATCHING("reactantMatching"),
    /** Table the products are written to. */
    PRODUCT_TABLE("productTable"),
    /** JChem property table of a JChem product table. */
    PRODUCT_TABLE_JCPT("productTableJcpt"),
    PRODUCT_COLNAME("productColName"),
    PRODUCT_ID_COLNAME("productIdColName"),
    /** Ids of the reactants, a list matching the reactants. */
    REACTANT_IDS("reactantIds"),
    /** Format of the products returned. */
    OUTFORMAT("outFormat");

    /**
     * The name used in option strings, which differs from the constant's name(), e.g. OUTFORMAT is
     * "outFormat".
     */
    private final String name;

    InteropReactOption(String name) {
        this.name = name;
    }

    /** The option's name in option strings. */
    public String getName() {
        // Use this, not name(), to look an option up in an option string.
        return name;
    }

    /**
     * values() returns a new array on every call, so callers may change it freely.
     */
    public static InteropReactOption[] getAll() {
        return values();
    }

    /** The names of all options, for checking option strings. */
    public static String[] getNames() {
        // Names come in declaration order.
        InteropReactOption[] all = values();
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            names[i] = all[i].name;
        }
        return names;
    }

    /** The option's value, or null if it is not given. */
    public String getStringValue(CxOptions options) {
        // The lookup uses the option-string name, never the constant name.
        return options.getStringValue(name);
    }

    /** The option's value as characters, or null if it is not given. */
    public char[] getValue(CxOptions options) {
        String v = getStringValue(options);
        return v == null ? null : v.toCharArray();
    }

    /** The option's value as a boolean; a flag without value is true. */
    public boolean getBooleanValue(CxOptions options, boolean defaultValue) {
        // defaultValue is used when the option is not given.
        return options.getBoolValue(name, defaultValue);
    }
}
