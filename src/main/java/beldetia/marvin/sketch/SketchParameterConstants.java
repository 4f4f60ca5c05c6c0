/*
 * Collects the string keys used for sketch editor parameters as constants on a class that cannot
 * be instantiated, and that also exposes the static members of ParameterConstants by inheritance.
 * Each value is a string literal in a static final field, so the compiler copies it into every
 * class that reads it; after a value changes, those classes must be rebuilt too, or they keep the
 * old string.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.common.ParameterConstants;

/**
 * Static SketchEditor keys
 */
public class SketchParameterConstants extends ParameterConstants {

    /**
     * Private, so no class outside this one can construct or extend it; the throw also stops
     * construction from inside the class or through reflection that overrides access checks.
     */
    private SketchParameterConstants() { // disable instantiation
        // An Error rather than an Exception, so code that catches Exception does not silently
        // swallow the failed construction.
        throw new java.lang.AssertionError(
                "Do not instantiate utility class.");
    }
    
    /**
     * Has the startup dialog already been shown?
     */
    public static final String SKETCH_STARTUP_SHOWN = "sketchStartupShown";
    
    /**
     * Should the scaffold be centered to the viewport when loading a molfile?
     */
    public static final String ZOOM_TO_SCAFFOLD_ON_LOAD = "zoomToScaffoldOnLoad";

    /**
     * Last size of the sketcher panel.
     */
    public static final String SKETCHPANEL_LAST_WIDTH = "sketchLastWidth";
    
    /**
     * Paired with the width key above; the Javadoc there is attached only to the width constant,
     * so this key carries no documentation of its own.
     */
    public static final String SKETCHPANEL_LAST_HEIGHT = "sketchLastHeight";    
    
    /*
     * Visibility options for Polymer Group Types
     */
    public static final String GROUPTYPE_UNORDERED_MIXTURE_GROUP = "unorderedMixtureGroup";
    /**
     * The block comment above starts with a single asterisk, so it is not Javadoc and documents
     * none of these keys. Each value is the constant name after the GROUPTYPE_ prefix, in camel
     * case; for example, GROUPTYPE_SRU_GROUP gives "sruGroup".
     */
    public static final String GROUPTYPE_SUPERATOM_GROUP = "superatomGroup";
    public static final String GROUPTYPE_SRU_GROUP = "sruGroup";
    public static final String GROUPTYPE_RANGE_GROUP = "rangeGroup";
    public static final String GROUPTYPE_ORDERED_MIXTURE_GROUP = "orderedMixtureGroup";
    public static final String GROUPTYPE_MULTIPLE_GROUP = "multipleGroup";
    public static final String GROUPTYPE_MONOMER_GROUP = "monomerGroup";
    public static final String GROUPTYPE_MODIFICATION_GROUP = "modificationGroup";
    public static final String GROUPTYPE_MER_GROUP = "merGroup";
    public static final String GROUPTYPE_GRAFT_GROUP = "graftGroup";
    public static final String GROUPTYPE_GENERIC_GROUP = "genericGroup";
    public static final String GROUPTYPE_CROSSLINK_GROUP = "crosslinkGroup";
    public static final String GROUPTYPE_RANDOM_COPOLYMER_GROUP = "randomCopolymerGroup";
    public static final String GROUPTYPE_BLOCK_COPOLYMER_GROUP = "blockCopolymerGroup";
    public static final String GROUPTYPE_ALTERNATING_COPOLYMER_GROUP = "alternatingCopolymerGroup";
    public static final String GROUPTYPE_COPOLYMER_GROUP = "copolymerGroup";
    public static final String GROUPTYPE_COMPONENT_GROUP = "componentGroup";
    public static final String GROUPTYPE_ANYPOLYMER_GROUP = "anypolymerGroup";
    /**
     * Lacks the GROUPTYPE_ prefix, and its value does not follow the name-to-camel-case pattern
     * above, so the string cannot be worked out from the name.
     */
    public static final String UI_DISABLED_GROUP_TYPES = "disabledGroupTypesOnUI";
    
    public static final String AUTO_CHECK_STRUCTURE = "autoCheckStructure";
    
    /**
     * The value starts with a digit and puts the number before the word, the reverse of the
     * constant name; refer to it only through the constant.
     */
    public static final String ENABLED_2D_VIEWER = "2dviewerEnabled";
    
    public static final String ENABLED_3D_VIEWER = "3dviewerEnabled";
    
    public static final String ATOM_STRINGS = "atomStrings";

    public static final String AUTO_SCALE = "autoscale";
    
    public static final String BOND_DRAGGED_ALONG = "bondDraggedAlong";

    public static final String CUSTOMIZATION_ENABLED = "customizationEnabled";
    
    public static final String DISABLE_SPECIAL_NODES = "disableSpecialNodes";

    public static final String ELEMENTS = "elements";

    public static final String EXTRA_BONDS = "extraBonds";
    
    /**
     * Like TEMPLATES and TOOLBAR_TEMPLATES below, the stored string is a short form ("xtmpls")
     * rather than the constant name, so a text search for the name will not match the raw key.
     */
    public static final String EXTRA_TEMPLATES = "xtmpls";

    public static final String MORE_ENABLED = "moreEnabled";

    public static final String QUERY_ATOMS = "queryAtoms";

    public static final String REACTION_SUPPORT = "reactionSupport";

    /**
     * Another shortened value; STICK_DISTANCE and MERGE_DISTANCE below are shortened the same way.
     */
    public static final String SIMPLE_VIEW = "simpView";

    public static final String SKETCH_ARROW_HEAD_LENGTH = "sketchArrowHeadLength";
    
    public static final String SKETCH_ARROW_HEAD_WIDTH = "sketchArrowHeadWidth";
    
    public static final String SKETCH_ARROW_TAIL_LENGTH = "sketchArrowTailLength";
    
    public static final String SKETCH_ARROW_TAIL_WIDTH = "sketchArrowTailWidth";
    
    public static final String STATUS_BAR = "statusBar";

    public static final String TEMPLATES = "tmpls";
    
    public static final String TOOLBAR_FLOATABLE = "toolbarFloatable";

    public static final String TOOLBAR_TEMPLATES = "ttmpls";    
    
    public static final String TEMPLATE_TOOLBAR_CUSTOMIZABLE = "templateToolbarCustomizable";
    
    public static final String TRANSFORMATION_ENABLED = "transformationEnabled";
    
    public static final String VIEW_ONLY = "viewonly";


    /** Absolute label visible */
    public static final String ABSOLUTE_LABEL_VISIBLE = "absLabelVisible";

    /** RLogic label is visible */
    public static final String RLOGIC_VISIBLE = "rLogicVisible";

    /**
     * Graph invariants are visible
     */
    public static final String GRAPH_INVARIANTS_VISIBLE = "grinvVisible";

    /**
     * Lone pair layout can be calculated automatically
     */
    public static final String LONE_PAIRS_AUTO_CALCULATION = "lonePairsAutoCalc";

    /**
     * "maxscale", "scale" and "autoscale" are three separate keys despite the shared word, and all
     * are lowercase, unlike the camel-case keys around them.
     */
    public static final String MAX_SCALE = "maxscale";

    /**
     * Reaction error label is visible
     */
    @Deprecated    
    public static final String REACTION_ERROR_VISIBLE = "reactionErrorVisible";

    public static final String SCALE = "scale";

    public static final String SKETCH_CARBON_VISIBILITY = "sketchCarbonVisibility";

    public static final String SKETCH_LIGAND_ORDER_VISIBILITY = "sketchLigandOrderVisibility";

    public static final String STICK_DISTANCE = "stickdst";

    public static final String VALENCE_ERROR_VISIBLE = "valenceErrorVisible";

    public static final String ABBREVIATED_GROUPS = "abbrevgroups";
    
    public static final String ABBREVIATED_GROUPS_ALLOWED = "abbrevgroupsAllowed";

    public static final String MENU_CUSTOMIZATION_FILE = "menuconfig";

    public static final String MERGE_DISTANCE = "mergedst";

    public static final String UNDO = "undo";

    public static final String SHORTCUTS = "shortcuts";

    public static final String MENUBAR = "menubar";

    public static final String BUTTON_MENUBAR = "buttonmenubar";
    
    public static final String DETACH = "detach";
    
    public static final String UNDETACH_BY_X = "undetachByX";
    
    public static final String USED_JARS = "usedJars";
    
    // Image save parameters
    public static final String IMAGE_SAVE_URL = "imageSaveURL";
    /**
     * Belongs with the three keys grouped under the line comment above; that comment is not
     * Javadoc, so it documents none of them.
     */
    public static final String IMAGE_SAVE_FORMAT = "imageSaveFormat";
    public static final String IMAGE_SHOW_URL = "imageShowURL";
    
    public static final String MOL_LOADER_FINISHED_EVENT = "molLoaderFinishedEvent";
    
    public static final String PRELOAD = "preload";
    
    /**
     * Both background-load keys use the prefix "bgload" in their values, which is shorter than the
     * constant names.
     */
    public static final String BACKGROUNDLOAD_PRIORITY = "bgloadPriority";
    
    public static final String BACKGROUNDLOAD_ENABLED = "bgloadEnabled";    
    
    public static final String VALENCE_CHECK_ENABLED = "valenceCheckEnabled";
    
    public static final String DEFAULT_TOOL = "defaultTool";

    public static final String MP_VISIBLE = "mpVisible";
}
