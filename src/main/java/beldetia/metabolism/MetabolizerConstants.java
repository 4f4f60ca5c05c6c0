/*
 * Holds the string keys that metabolizer code uses as molecule and reaction property names. In the
 * code shown, the enumerator reads Phase, Specific and Synthesis Code from reaction properties and
 * Synthesis Code from the substrate. Transformation writes ReactionID and Parent Site onto
 * products. Keys are matched as written, so the spaces and the upper-case "TYPE" are part of each
 * key.
 */
package beldetia.metabolism;

/**
 * Constants used by the metabolizer modules.
 */
public final class MetabolizerConstants {

    /**
     * Property handler keys and other property keys.
     */
    public static final String KEY_ACCUMULATION = "Accumulation";
    public static final String KEY_DEGRADATION = "Degradation";
    public static final String KEY_FORMATION = "Formation";
    public static final String KEY_ENABLED = "Enabled";
    public static final String KEY_EXAMPLE = "Example";
    public static final String KEY_EXACTMASS = "Exact Mass";
    public static final String KEY_GENERATION = "Generation";
    public static final String KEY_GLOBALACCUMULATION = "Global Accumulation";
    public static final String KEY_GLOBALFORMATION = "Global Formation";
    public static final String KEY_GLOBALPRODUCTION = "Global Production";
    public static final String KEY_IGNORED = "Ignored";
    public static final String KEY_LIKELIHOOD = "Likelihood";
    public static final String KEY_NAME = "Name";
    public static final String KEY_NOTE = "Note";
    public static final String KEY_PARENT = "Parent";
    /**
     * Read from each reaction; its integer value is compared with the enumerator's phase limit.
     */
    public static final String KEY_PHASE = "Phase";
    public static final String KEY_PRODUCTION = "Production";
    public static final String KEY_RANK = "Rank";
    /**
     * Written onto every product by Transformation.call and read back by the enumerator to find
     * the product's phase.
     */
    public static final String KEY_REACTIONID = "ReactionID";
    public static final String KEY_REFERENCE = "Reference";
    public static final String KEY_ROUTE = "Route";
    /**
     * Holds an int array of changed reactant atom indexes, not a string.
     */
    public static final String KEY_PARENTSITE = "Parent Site";
    public static final String KEY_SENSITIVITY = "Sensitivity";
    public static final String KEY_SPECIFIC = "Specific";
    public static final String KEY_SPECIES = "Species";
    /**
     * Serves as both the reaction identifier and the substrate identifier.
     */
    public static final String KEY_SYNTHESISCODE = "Synthesis Code";
    public static final String KEY_STATE = "State";
    public static final String KEY_SUBSTRATENAME = "Substrate Name";
    public static final String KEY_TYPE = "TYPE";

    // Private constructor prevents instantiation
    private MetabolizerConstants() {}
}
