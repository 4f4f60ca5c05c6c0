package beldetia.marvin.paint;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;

/**
 * Constant definitions for DispOptsString and ViewCtrl.toString/fromString
 * methods
 */
public interface DispOptConsts {
	
	// bits 0-1
	
	/**
	 * Implicit hydrogen specifier mask
	 */
	public static final int IMPLICITH_MASK = 3;

	/**
	 * No hydrogen atoms are shown
	 */
	public static final int IMPLICITH_OFF = 0;

	/**
	 * Hydrogens on hetero atoms are shown (except for terminal hydrogens - 
	 * attached to single connected atom)
	 */
	public static final int IMPLICITH_HETERO = 1;

	/**
	 * Hydrogens on hetero atoms are shown (even for terminal hydrogens)
	 */
	public static final int IMPLICITH_HETEROTERM = 2;

	/**
	 * All hydrogen atoms are shown
	 */
	public static final int IMPLICITH_ALL = 3;
	
	/**
	 * IMPLICITH_LEVELS is indexed by the IMPLICITH_* value, so IMPLICITH_LEVELS[IMPLICITH_HETERO]
	 * is "hetero". The order must stay 0..3.
	 */
	public static final String IMPLICITH_OFF_S = "off";

	public static final String IMPLICITH_HETERO_S = "hetero";

	public static final String IMPLICITH_HETEROTERM_S = "heteroterm";

	public static final String IMPLICITH_ALL_S = "all";
	
	public static final String[] IMPLICITH_LEVELS = {
		IMPLICITH_OFF_S,
		IMPLICITH_HETERO_S,
		IMPLICITH_HETEROTERM_S,
		IMPLICITH_ALL_S
	};

	/*================*/

	// bits 3-5

	/**
	 * Free rotating/translating mouse mode.
	 */
	public static final String[] MM_MODES = {
		"translate", "zoom", "rotZ", "rot3d", "zoomrot"
	};

	/**
	 * A mode's index in MM_MODES shifted by 3 gives its bits. For example, "rot3d" is index 3, and
	 * 3 << 3 = 24 (0x18). Index 0 is "translate" and has no constant.
	 */
	public static final int MM_OFFSET = 3;
	/**
	 * 0x07 << 3 = 0x38 covers bits 3-5. The string-only ATPROP_FLAG, RLOGIC_FLAG and AUTOMATIC_FOG
	 * use these same bits, so the two groups cannot share one int.
	 */
	public static final int MM_MASK = 0x07 << MM_OFFSET;
	public static final int MM_ZOOM = 1 << MM_OFFSET;
	public static final int MM_ROTZ = 2 << MM_OFFSET;
	public static final int MM_ROT3D = 3 << MM_OFFSET;
	public static final int MM_ZOOMROT = 4 << MM_OFFSET;

	/*================*/

	// bits 6-7

	public static final int COLORS_OFFSET = 6;
	/**
	 * 0x03 << 6 = 0xC0. (opts & COLORS_MASK) >> COLORS_OFFSET indexes COLOR_SCHEMES. For example,
	 * SHAPELY_SCHEME 0x80 >> 6 = 2 gives "shapely".
	 */
	public static final int COLORS_MASK = 0x03 << COLORS_OFFSET;
	public static final int MONO_SCHEME = 0;
	public static final int CPK_SCHEME = 1 << COLORS_OFFSET;
	public static final int SHAPELY_SCHEME = 2 << COLORS_OFFSET;
	public static final int GROUP_SCHEME = 3 << COLORS_OFFSET;

	public static final String MONO_SCHEME_S = "mono";

	public static final String CPK_SCHEME_S = "cpk";

	public static final String SHAPELY_SCHEME_S = "shapely";

	public static final String GROUP_SCHEME_S = "group";

	public static final String[] COLOR_SCHEMES = {
		MONO_SCHEME_S,
		CPK_SCHEME_S,
		SHAPELY_SCHEME_S,
		GROUP_SCHEME_S
	};

	/*================*/

	// bit 8
	public static final int SET_SCHEME_FLAG = 1 << 8;

	/*================*/

	// bit 9
	public static final int GRINV_FLAG = 1 << 9;

	/*================*/

	// bits 10-13
	public static final int ATSYM_FLAG = 1 << 10;
	/**
	 * Bits 10-12 are reused by the string-only PEPTIDE_DISPLAY_SETTINGS_FLAG,
	 * LONE_PAIRS_AS_LINE_FLAG and CHARGE_WITH_CIRCLE_FLAG.
	 */
	public static final int ATNUM_FLAG = 1 << 11;
	public static final int ATMAP_FLAG = 1 << 12;
	public static final int BONDLEN_FLAG = 1 << 13;

	/*================*/

	// bits 14-15

	public static final int RS_OFFSET = 14;
	/**
	 * 0x03 << 14 = 0xC000. Shifting back indexes RS_OPTIONS. For example, RS_ALL 0x8000 >> 14 = 2
	 * gives "all", so the array order must match the values.
	 */
	public static final int RS_MASK = 0x03 << RS_OFFSET;

	/**
	 * Displaying of R/S label is off
	 */
	public static final int RS_OFF = 0;
	/**
	 * Displaying of R/S label is on NON-EXPLICIT chiral atoms, which were
	 * marked during export or import.
	 */
	public static final int RS_SELECTED = 1 << RS_OFFSET;
	/**
	 * Displaying of R/S label is on ALL chiral atoms
	 */
	public static final int RS_ALL = 2 << RS_OFFSET;
	/**
	 * Displaying of R/S label is on chiral atoms built upon available
	 * information
	 */
	public static final int RS_ALL_POSSIBLE = 3 << RS_OFFSET;

	/**
	 * RS flag string value for <i>off</i> state
	 */
	public static final String RS_OFF_S = "off";
	/**
	 * RS flag string value for <i>selected</i> state
	 */
	public static final String RS_SELECTED_S = "selected";
	/**
	 * RS flag string value for <i>all</i> state
	 */
	public static final String RS_ALL_S = "all";
	/**
	 * RS flag string value for <i>all_possible</i> state
	 */
	public static final String RS_ALL_POSSIBLE_S = "allPossible";

	/**
	 * R/S display options
	 */
	public static final String[] RS_OPTIONS = {
		RS_OFF_S,
		RS_SELECTED_S,
		RS_ALL_S,
		RS_ALL_POSSIBLE_S
	};

	/*================*/

	// bit 16
	public static final int EZ_FLAG = 1 << 16;
	
	/*================*/

	/**
	 * @deprecated use RenderingStyle.getDispOptsOffset() 
	 */
	@Deprecated
	public static final int RENDERING_OFFSET = RenderingStyle.getDispOptsOffset();
	/**
	 * @deprecated use RenderingStyle.getDispOptsMask() 
	 */
	@Deprecated
	public static final int RENDERING_MASK = RenderingStyle.getDispOptsMask();

	/**
	 * @deprecated use RenderingStyle.WIREFRAME.toInt() 
	 */
	@Deprecated
	public static final int WIREFRAME = RenderingStyle.WIREFRAME.toInt();
	/**
	 * @deprecated use RenderingStyle.WIREKNOBS.toInt() 
	 */
	@Deprecated
	public static final int WIREKNOBS = RenderingStyle.WIREKNOBS.toInt();
	/**
	 * @deprecated use RenderingStyle.STICKS.toInt() 
	 */
	@Deprecated
	public static final int STICKS = RenderingStyle.STICKS.toInt();
	/**
	 * @deprecated use RenderingStyle.BALLSTICK.toInt() 
	 */
	@Deprecated
	public static final int BALLSTICK = RenderingStyle.BALLSTICK.toInt();
	/**
	 * @deprecated use RenderingStyle.SPACEFILL.toInt() 
	 */
	@Deprecated
	public static final int SPACEFILL = RenderingStyle.SPACEFILL.toInt();

	/**
	 * @deprecated use RenderingStyle.WIREFRAME.toString() 
	 */
	@Deprecated
	public static final String WIREFRAME_RENDERING_S = RenderingStyle.WIREFRAME.toString();

	/**
	 * @deprecated use RenderingStyle.WIREKNOBS.toString() 
	 */
	@Deprecated
	public static final String WIREKNOBS_RENDERING_S = RenderingStyle.WIREKNOBS.toString();

	/**
	 * @deprecated use RenderingStyle.STICKS.toString() 
	 */
	@Deprecated
	public static final String STICKS_RENDERING_S = RenderingStyle.STICKS.toString();

	/**
	 * @deprecated use RenderingStyle.BALLSTICK.toString() 
	 */
	@Deprecated
	public static final String BALLSTICK_RENDERING_S = RenderingStyle.BALLSTICK.toString();

	/**
	 * @deprecated use RenderingStyle.SPACEFILL.toString() 
	 */
	@Deprecated
	public static final String SPACEFILL_RENDERING_S = RenderingStyle.SPACEFILL.toString();

	/**
	 * @deprecated use RenderingStyle.styles() 
	 */
	@Deprecated
	public static final String[] RENDERING_STYLES = RenderingStyle.styles();

	/*================*/

	// bit 20
	
	public static final int DOWNWEDGE_OFFSET = 20;
	
	/**
	 * Set means "daylight", index 1 of DOWNWEDGE_MODES. Clear means "mdl", index 0.
	 */
	public static final int DAYLIGHT_DOWNWEDGE_FLAG = 1 << DOWNWEDGE_OFFSET;
	
	public static final String MDL_DOWNWEDGE_S = "mdl";
	public static final String DAYLIGHT_DOWNWEDGE_S = "daylight";
	
	public static final String[] DOWNWEDGE_MODES = {
		MDL_DOWNWEDGE_S, DAYLIGHT_DOWNWEDGE_S};
	
	/*================*/

	/**
	 * @deprecated use AnyBondStyle.getDispOptsOffset()
	 */
	@Deprecated
	public static final int ANYBOND_OFFSET = AnyBondStyle.getDispOptsOffset();
	/**
	 * @deprecated use AnyBondStyle.getDispOptsMask()
	 */
	@Deprecated
	public static final int ANYBOND_MASK = AnyBondStyle.getDispOptsMask();
	/**
	 * @deprecated use AnyBondStyle.AUTO.toInt()
	 */
	@Deprecated
	public static final int ANYBOND_AUTO = AnyBondStyle.AUTO.toInt();
	/**
	 * @deprecated use AnyBondStyle.DASHED.toInt()
	 */
	@Deprecated
	public static final int ANYBOND_DASHED = AnyBondStyle.DASHED.toInt();
	/**
	 * @deprecated use AnyBondStyle.SOLID.toInt()
	 */
	@Deprecated
	public static final int ANYBOND_SOLID = AnyBondStyle.SOLID.toInt();

	/**
	 * @deprecated use AnyBondStyle.AUTO.toString()
	 */
	@Deprecated
	public static final String ANYBOND_AUTO_S = AnyBondStyle.AUTO.toString();
	/**
	 * @deprecated use AnyBondStyle.DASHED.toString()
	 */
	@Deprecated
	public static final String ANYBOND_DASHED_S = AnyBondStyle.DASHED.toString();
	/**
	 * @deprecated use AnyBondStyle.SOLID.toString()
	 */
	@Deprecated
	public static final String ANYBOND_SOLID_S = AnyBondStyle.SOLID.toString();
	
	/**
	 * @deprecated use AnyBondStyle.styles()
	 */
	@Deprecated
	public static final String[] ANYBOND_STYLES = AnyBondStyle.styles();

	/*================*/

	// bit 23
	
	/**
	 * Quality setting.
	 */
	@Deprecated
	public static final int QUALITY_OFFSET = 23;
	/**
	 * Despite its name, this mask is a single bit, 0x800000.
	 */
	@Deprecated
	public static final int QUALITY_MASK = 1 << QUALITY_OFFSET;
	
	/*================*/
	
	// bit 24
	public static final int LP_FLAG = 1 << 24;

	/*================*/
	
	// bit 25
	public static final int ABS_FLAG = 1 << 25;

	/*================*/

	// bit 26
	
	public static final int RGROUPS_FLAG = 1 << 26;
	
	/*================*/
	
	// bit 27
	public static final int LP_AUTO_FLAG = 1 << 27;
	
	/*================*/
	
	public static final int CARBON_VIS_OFFSET = 28;
	/**
	 * 3 << 28 = 0x30000000. CARBON_VIS_ON 0x20000000 >> 28 = 2 gives "on". The field value 3 has
	 * no entry in CARBON_VIS_STYLES.
	 */
	public static final int CARBON_VIS_MASK = 3 << CARBON_VIS_OFFSET;	
	public static final int CARBON_VIS_OFF = 0;
	public static final int CARBON_VIS_INCHAIN = 0x1 << CARBON_VIS_OFFSET;
	public static final int CARBON_VIS_ON = 0x2 << CARBON_VIS_OFFSET;
	
	public static final String CARBON_VIS_OFF_S = "off";
	public static final String CARBON_VIS_INCHAIN_S = "inChain";
	public static final String CARBON_VIS_ON_S = "on";
	
	public static final String[] CARBON_VIS_STYLES = { 
		CARBON_VIS_OFF_S, CARBON_VIS_INCHAIN_S, CARBON_VIS_ON_S 
	};
	
	/*================*/
	
	// bit 30
	public static final int DIM_FLAG = 1 << 30;

	
	/*================*/

	public static final int LIGAND_ORDER_ON = 0;
	/**
	 * Ligand order values are not shifted. They are 0-2 under mask 3 and index LIGAND_ORDER_STYLES
	 * directly. LIGAND_ORDER_ON is 0, so a cleared field means "on".
	 */
	public static final int LIGAND_ORDER_OFF = 1;
	public static final int LIGAND_ORDER_ONLY_WITH_DEFINITION = 2;

	// Masking
	public static final int LIGAND_ORDER_MASK = 3;
	
	public static final String LIGAND_ORDER_ON_S = "on";
	public static final String LIGAND_ORDER_OFF_S = "off";
	public static final String LIGAND_ORDER_ONLY_WITH_DEFINITION_S = "showOnlyWithDefinition";
	
	public static final String[] LIGAND_ORDER_STYLES = {
		LIGAND_ORDER_ON_S,
		LIGAND_ORDER_OFF_S,
		LIGAND_ORDER_ONLY_WITH_DEFINITION_S
	};

	
	/* String only flags */

	/*===========================================*/
	
	// bit 3 -- showing atom propdesc
	
	public static final int ATPROP_FLAG = 1 << 3;
	
	/*===========================================*/

	// bit 4 -- showing R label
	
	public static final int RLOGIC_FLAG = 1 << 4;
	
	/*===========================================*/

	// bit 5 -- rendering with automatic fog
	
	@Deprecated    
	public static final int AUTOMATIC_FOG = 1 << 5;
	
	/**
	 * Same bit as AUTOMATIC_FOG, so both names test and set one flag.
	 */
	@Deprecated
	public static final int APPLY_DEPTH_CUE = 1 << 5;

    /*===========================================*/

    // bit 6 -- valence propdesc

    public static final int VALENCE_PROP_VISIBILITY_FLAG = 1 << 6;

	/*===========================================*/
	
	// bit 7 -- ligand error visibility

	public static final int LIGAND_ERROR_VISIBILITY_FLAG = 1 << 7;
	
	/*===========================================*/

    // bit 12 -- show charge realized as a circle with + or - inside the circle
    public static final int CHARGE_WITH_CIRCLE_OFFSET = 12;
    /**
     * 1 << 12 = 0x1000, the same number as ATMAP_FLAG.
     */
    public static final int CHARGE_WITH_CIRCLE_FLAG = 1 << CHARGE_WITH_CIRCLE_OFFSET;

    // bit 10 -- show peptides in 1 or 3 letter code
    public static final int PEPTIDE_DISPLAY_SETTINGS_OFFSET = 10;
    /**
     * 1 << 10 = 0x400, the same number as ATSYM_FLAG.
     */
    public static final int PEPTIDE_DISPLAY_SETTINGS_FLAG = 1 << PEPTIDE_DISPLAY_SETTINGS_OFFSET;

    /**
     * These are the string forms for the two states of PEPTIDE_DISPLAY_SETTINGS_FLAG.
     */
    public static final String ONE_LETTER_PEPTIDE_DISPLAY_S = "1-letter";
    public static final String THREE_LETTER_PEPTIDE_DISPLAY_S = "3-letter";

	/*===========================================*/
	
	// bit 8 -- show coordinate bond at multicenter
	@Deprecated
	public static final int COORDINATE_BOND_AT_MULTICENTER_OFFSET = 8;
	/**
	 * 1 << 8 equals SET_SCHEME_FLAG numerically.
	 */
	@Deprecated
	public static final int COORDINATE_BOND_AT_MULTICENTER_FLAG = 1 << COORDINATE_BOND_AT_MULTICENTER_OFFSET;
	
	/*===========================================*/
	
	// bit 9 -- show coordinate bond styles
	@Deprecated
	public static final int COORDINATE_BOND_STYLE_OFFSET = 9;
	/**
	 * 1 << 9 equals GRINV_FLAG numerically.
	 */
	@Deprecated
	public static final int COORDINATE_BOND_STYLE_FLAG = 1 << COORDINATE_BOND_STYLE_OFFSET;

	
	/**
	 * Bit 11 belongs to the string-only group. Its value, 0x800, equals ATNUM_FLAG.
	 */
	public static final int LONE_PAIRS_AS_LINE_OFFSET = 11;
	public static final int LONE_PAIRS_AS_LINE_FLAG = 1 << LONE_PAIRS_AS_LINE_OFFSET;
	
	
	/*===========================================*/
	
	@Deprecated
	public static final String COORDINATE_BOND_SOLID_S = "solid";
	
	@Deprecated
	public static final String COORDINATE_BOND_HASHED_S = "hashed";
  
	@Deprecated
	public static final String COORDINATE_BOND_ARROW_S = "arrow";

	/**
	 * "solid" is index 0 in both style arrays. The second entry differs: "hashed" here, "arrow" in
	 * COORDINATE_BOND_STYLES.
	 */
	@Deprecated
	public static final String[] COORDINATE_BOND_AT_MULTICENTER_STYLES = {
			COORDINATE_BOND_SOLID_S,
			COORDINATE_BOND_HASHED_S
	};

	@Deprecated
	public static final String[] COORDINATE_BOND_STYLES = {
			COORDINATE_BOND_SOLID_S,
			COORDINATE_BOND_ARROW_S
	};

}
