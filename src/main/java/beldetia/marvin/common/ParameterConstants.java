package beldetia.marvin.common;

/**
 * Parameter names for Marvin components. Each constant is the key string under which a setting is
 * read, so changing a value breaks every caller or saved setting that uses the old key. The class
 * only holds constants and is not meant to be instantiated. Constants marked deprecated are still
 * defined so that old keys stay recognized.
 */
public class ParameterConstants {

    /**
     * Package-private key, visible only inside this package, unlike the public keys below.
     */
    static final String USE_ADVANCED_SAVE = "useAdvancedSave";

    /**
     * Enables/disables the display of warning messages.
     */
    public static final String USE_WARNINGS = "useWarnings";

    /**
     * Enables/disables adding and removing H atoms in the Sketch
     */
    public static final String ADD_REMOVE_H_ATOMS_ENABLED = "addRemoveHatomsEnabled";

    /**
     * Display quality. Deprecated.
     */
    @Deprecated
    public static final String DISPLAY_QUALITY = "dispQuality";

    /**
     * Display color of the moleculeBgColor
     */
    public static final String MOLECULE_BACKGROUND = "molbg";

    /**
     * The icon displayed in the transfer area.
     */
    public static final String TRANSFER_BUTTON_ICON = "transferButtonIcon";

    /**
     * The text which is displayed in the tooltip of the transfer area.
     */
    public static final String TRANSFER_BUTTON_TEXT = "transferButtonText";

    /**
     * Determines whether the tranfer area is visible or not.
     */
    public static final String TRANSFER_BUTTON_VISIBLE = "transferButtonVisible";

    /**
     * Determines whether the bond coloring is enabled or disabled for
     * aminoacids.
     */
    public static final String AMINOACID_BOND_COLORING_ENABLED = "aminoAcidBondColoringEnabled";

    /**
     * Sets the single, double, tripple bond's appearance in aromatic rings. A
     * single bond incident to an aromatic ring is always shown as a dashed line
     * A double bond inside a ring will appear in the center
     */
    public static final String ANY_BOND = "anybond";

    /**
     * Sets atom's font.
     */
    public static final String ATOM_FONT = "atomFont";

    /**
     * Sets atom's font size.
     */
    public static final String ATOM_FONT_SIZE = "atomFontSize";

    /**
     * Determines whether to show the atom mapping if present on the object or
     * not.
     */
    public static final String ATOM_MAPPING_VISIBLE = "atomMappingVisible";

    /**
     * Sets the Molecule's state to view(true)/edit(false) atom numbering. To
     * remove the atommumbers, the atom numbers should be shown.
     * <b>Deprecated</b>. Use AtomNumbering property directly.
     */
    @Deprecated
    public static final String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";

    /**
     * Determines the type of atom numbering, to be used if
     * atom numbers are displayed.
     */
    public static final String ATOM_NUMBERING_TYPE = "atomNumberingType";

    /**
     * Sets whether both atom properties and atom numbers are consecutively
     * shown or not.
     *
     * ("C:1","C:2","C:2+","C:3",...)
     */
    public static final String ATOM_PROPERTIES_VISIBLE = "atomPropertiesVisible";

    /**
     * Controls the atom size.
     */
    public static final String ATOM_SIZE = "atomsize";

    /**
     * Sets the Molecule's state to view/edit atom symbols. (Elements =
     * collection of atom symbols).
     */
    public static final String ATOM_SYMBOLS_VISIBLE = "atomSymbolsVisible";

    /**
     * Determines whether to display atom symbols under 3D view or not.
     */
    public static final String ATOM_SYMBOL_VISIBLE_3D = "atomSymbolVisible3D";

    /**
     * Sets how the fog mode and fog factor are determined.
     */
    public static final String AUTOMATIC_FOG_ENABLED = "automaticFogEnabled";

    /**
     * Enables/disables recalculation of reaction arrow position if Sketcher size
     * changes.
     */
    public static final String AUTOMATIC_REACTION_ENABLED = "automaticReactionEnabled";

    /**
     * Sets the bold bond width
     */
    public static final String BOLD_BOND_WIDTH = "boldBondWidth";

    /**
     * Sets whether the bonds length will be shown or not.
     */
    public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";

    /**
     * Sets the double bond spacing. Applies to double, triple, aromatic bond.
     */
    public static final String BOND_SPACING = "bondSpacing";

    /**
     * Sets the gap between the raws of the hashed bond.
     */
    public static final String BOND_HASH_SPACING = "bondHashSpacing";

    /**
     * Controls the default bond length.
     */
    public static final String BOND_LENGTH = "bondLength";

    /**
     * Sets whether charge will be displayed with (+, -) signs or is bounded
     * with circles.
     */
    public static final String CHARGE_WITH_CIRCLE = "chargeWithCircle";

    /**
     * Sets the Molecule's chirality support off(0)/on(1).
     */
    public static final String CHIRALITY_SUPPORT = "chiralitySupport";

    /**
     * Sets the color scheme of the Sketcher Applet. (defaults for CPK, Lasser+,
     * black)
     */
    public static final String COLOR_SCHEME = "colorScheme";

    /**
     * Sets the coordinate bond drawing style to simple or tapered.
     */
    public static final String COORDINATE_BOND_STYLE = "coordinateBondStyle";

    /**
     * Sets the coordinate bond drawing style at dative/multicenter bond s.
     */
    public static final String COORDINATE_BOND_STYLE_AT_MULTICENTER = "coordinateBondStyleAtMulticenter";

    /**
     * Sets the sketcher's down wedge type (solid or hashed).
     */
    public static final String DOWN_WEDGE = "downWedge";

    /**
     * Deprecated. Use IMPLICIT_H and VIEW_EXPLICIT_H instead.
     */
    @Deprecated
    public static final String EXPLICIT_H = "explicitH";

    /**
     * Sets whether the Z and E are visible or not.
     */
    public static final String EZ_VISIBLE = "EZVisible";

    /**
     * Sets whether the melting point should be calculated and shown under the
     * status bar.
     */
    public static final String MP_VISIBLE = "mpVisible";

    /**
     * Sets fog factor to the applet. WARNING! BEFORE USING THIS PROPERTY
     * RECCOMENDED TO GO OVER THE "AUTOMATIC_FOG_ENABLED" PROPERTY. Exist
     * possibility for conflicts.
     */
    public static final String FOG_FACTOR = "fogFactor";

    /**
     * Sets the implicitH showing status (true - show implicit hydrogen atoms,
     * false - hide implicit hydrogen atoms).
     */
    public static final String IMPLICIT_H = "implicitH";

    /**
     * Sets the invisibility of all atoms that are not members of specified sets
     * (useful for coloring and other management of ligand structures).
     */
    public static final String INVISIBLE_SETS = "invisibleSets";

    /**
     * Sets the visibility of the show the ligand error icon on the status line.
     */
    public static final String LIGAND_ERROR_VISIBLE = "ligandErrorVisible";

    /**
     * Sets the Molecule's state to view/edit lone pairs.
     */
    public static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";

    /**
     * Sets the Molecule's representation type for lone pairs. true - cross
     * false - dot
     */
    public static final String LONE_PAIRS_AS_LINE = "lonePairsAsLine";

    /**
     * Sets the molecule's margin size
     */
    public static final String MARGIN_SIZE = "marginSize";

    /**
     * Sets the visibility of the R-Groups
     */
    public static final String R_GROUPS_VISIBLE = "rgroupsVisible";

    /**
     * Save properties.
     */
    public static final String SAVE_PROPERTIES = "saveproperties";

    /**
     * Sets whether the sets will be shown or not.
     */
    public static final String SHOW_SETS = "showSets";

    /**
     * Sketch dotted (- ? -), dashed (= ? =) and wavy (~ ? ~) bond as any bond
     */
    public static final String SKETCH_ANY_BOND = "sketchAnyBond";

    /**
     * Sets whether the valence property will be shown or not.
     */
    public static final String VALENCE_PROPERTY_VISIBLE = "valencePropertyVisible";

    /**
     * View dotted (- ? -), dashed (= ? =) and wavy (~ ? ~) bond as any bond
     */
    public static final String VIEW_ANY_BOND = "viewAnyBond";

    /**
     * MView molecule with explicit hydrogens <b>Deprecated</b>.
     */
    @Deprecated
    public static final String VIEW_EXPLICIT_H = "viewExplicitH";

    /**
     * View Mode navigation 2D. without Rotate
     */
    public static final String VIEW_NAVIGATION_MODE_2D = "viewNavMode2d";

    /**
     * View Mode navigation 3D. with Rotate
     */
    public static final String VIEW_NAVIGATION_MODE_3D = "viewNavMode3d";

    /**
     * Determines the way of calculation of the atoms indexes
     */
    public static final String ZERO_BASED_ATOM_INDEXING = "zeroBasedAtomIndexing";

    /**
     * Set the coloring of the selected atoms (semicolon separated rgb values
     * 0..255).
     */
    public static final String ATOM_SET_COLOR = "atomSetColor";

    /**
     * Set the coloring of the selected bonds (semicolon separated rgb values
     * 0..255).
     */
    public static final String BOND_SET_COLOR = "bondSetColor";

    /**
     * mol2d cleaning option settings
     */
    public static final String CLEANING_2D_OPTIONS = "clean2dOpts";

    /**
     * mol3d cleaning option settings
     */
    public static final String CLEANING_3D_OPTIONS = "clean3dOpts";

    /**
     * Cleaning dimension.
     */
    public static final String CLEANING_DIMENSION = "cleanDim";

    /**
     * obj cleaning option settings
     */
    public static final String CLEANING_OPTIONS = "cleanOpts";

    /**
     * import conversion of the molecule files
     */
    public static final String IMPORT_CONVERSION = "importConv";

    /**
     * Disable/enable setcoloring function
     */
    public static final String SET_COLORING_ENABLED = "setColoringEnabled";

    /**
     * Copy as format option (mrv/smiles).
     */
    public static final String COPY_AS_FORMAT = "copyAsFormat";

    /**
     * copy options
     */
    @Deprecated
    public static final String COPY_OPTIONS = "copyOpts";

    /**
     * Debug mode.
     */
    public static final String DEBUG = "debug";

    /**
     * Default format for saving.
     */
    public static final String DEFAULT_SAVE_FORMAT = "defaultSaveFormat";

    /**
     * escape chars
     */
    public static final String ESCAPE_CHAR = "escapeChar";

    /**
     * Parameter seting molecule format.
     */
    public static final String MOLECULE_FORMAT = "molFormat";

    /**
     * The help URL in the sketcher.
     */
    public static final String SKETCH_HELP = "sketchHelp";

    /**
     * The help URL in the 2D viewer.
     */
    public static final String VIEW_HELP = "viewHelp";

    /**
     * Sets the ball radius.
     */
    public static final String BALL_RADIUS = "ballRadius";

    /**
     * Sets the molecule's rendering preferences
     */
    public static final String RENDERING = "rendering";

    /**
     * Sets the stick thickness
     */
    public static final String STICK_THICKNESS = "stickThickness";

    /**
     * Sets the wire thickness.
     */
    public static final String WIRE_THICKNESS = "wireThickness";

    /**
     * Instructs the applet to cache molecule data.
     */
    public static final String CACHE_MOLECULES = "cacheMols";

    /**
     * Sets the servlet for image import.
     */
    public static final String IMAGE_IMPORT_SERVICE_URL = "imageImportServiceURL";

    /**
     * Specifies the Marvin Applet license. See also licenseFile.
     */
    public static final String LICENSE = "license";

    /**
     * Specifies the Marvin Applet license file location. See also license.
     */
    public static final String LICENSE_FILE = "licenseFile";

    /**
     * Sets whether to listen the property chages. Should not be used together
     * with JavaScript.
     */
    public static final String LISTEN_PROPERTY_CHANGE = "listenpropertychange";

    /**
     * If it is set to true, automatically load molecules from the cache(Applet
     * version).
     */
    public static final String LOAD_MOLECULES = "loadMols";

    /**
     * Key for the molecule given to the component as a parameter.
     */
    public static final String MOLECULE = "mol";

    /**
     * The name to IUPAC name translator servlet.
     */
    public static final String NAME_IO_WEB_SERVICE = "namingWebServiceURL";

    /**
     * Pepetides display type.
     */
    public static final String PEPTIDE_DISPLAY_TYPE = "peptideDisplayType";

    /**
     * Sets the skin (look & feel) of the applet.
     */
    public static final String SKIN = "skin";

    /**
     * Splash Image before Load Applet.
     */
    public static final String SPLASH_SCREEN_IMAGE = "splashScreenImage";

    /**
     * Always throws, so even a subclass or reflection cannot create an instance. It is protected
     * rather than private, which still lets the class be extended for shared access to the
     * constants.
     */
    protected ParameterConstants() {
        throw new AssertionError("Do not instantiate utility class.");
    }
}
