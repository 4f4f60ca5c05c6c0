/*
 * Holds the string keys under which draw properties of molecule components and surfaces are set,
 * each key being a scene-part prefix (ligand, macromolecule, water, surface) joined by a dot to
 * the property name.
 */
package beldetia.marvin.space;

public class MSpaceGlobals {
	
	//MoleculeComponentDrawProperty names
	public static final String LIGAND_DRAWTYPE                = "Ligand.DrawType";
	/**
	 * Values set under these keys are strings too; the alignment dialog, for instance, pairs the
	 * hydrogens key with "false", the draw type key with "Stick" and the stick radius key with
	 * "0.1".
	 */
	public static final String LIGAND_HYDROGENS               = "Ligand.Hydrogens";	
	public static final String LIGAND_LONEPAIRS               = "Ligand.LonePairs";
	public static final String LIGAND_COLORTYPE               = "Ligand.ColorType";
	public static final String LIGAND_STICKRADIUS             = "Ligand.StickRadius";
	public static final String LIGAND_BALLRADIUS              = "Ligand.BallRadius";
	public static final String LIGAND_BONDRADIUS              = "Ligand.BondRadius";
	/**
	 * The macromolecule keys mirror the ligand keys one for one and differ only in their prefix.
	 */
	public static final String MACROMOLECULE_DRAWTYPE         = "MacroMolecule.DrawType";
	public static final String MACROMOLECULE_HYDROGENS        = "MacroMolecule.Hydrogens";
	public static final String MACROMOLECULE_LONEPAIRS        = "MacroMolecule.LonePairs";
	public static final String MACROMOLECULE_COLORTYPE        = "MacroMolecule.ColorType";
	public static final String MACROMOLECULE_STICKRADIUS      = "MacroMolecule.StickRadius";
	public static final String MACROMOLECULE_BALLRADIUS       = "MacroMolecule.BallRadius";
	public static final String MACROMOLECULE_BONDRADIUS       = "MacroMolecule.BondRadius";
	/**
	 * Water has keys only for hydrogens and lone pairs, with no draw type, colour or radius
	 * entries.
	 */
	public static final String WATER_HYDROGENS                = "Water.Hydrogens";
	public static final String WATER_LONEPAIRS                = "Water.LonePairs";

	//Surface draw property names
	public static final String SURFACE_AUTORESOLUTION         = "Surface.AutoResolution";
	/**
	 * Surface keys form a separate group from the molecule component keys above.
	 */
	public static final String SURFACE_COLOR                  = "Surface.Color";
	public static final String SURFACE_COLORTYPE              = "Surface.ColorType";
	public static final String SURFACE_DRAWTYPE               = "Surface.DrawType";
	public static final String SURFACE_ISOVALUE               = "Surface.IsoValue";
	public static final String SURFACE_PALETTE                = "Surface.Palette";
	public static final String SURFACE_PROBERADIUS            = "Surface.ProbeRadius";
	public static final String SURFACE_RESOLUTION             = "Surface.Resolution";
	public static final String SURFACE_SIMPLIFICATION         = "Surface.Simplification";
	
	
}
