package beldetia.marvin.space.drawing.iface;

import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MoleculeIterators;

/**
 * Read-only source of drawing settings and colors; getters start with a capital letter while the
 * color and selection queries do not.
 */
public interface ISettingsProvider {
	/**
	 * @return Radius of the bonds
	 */
	public float GetBondRadius();

	/**
	 * @return Radius of double bonds
	 */
	public float GetDoubleBondRadius();

	/**
	 * @return Radius of sticks
	 */
	public float GetStickRadius();

	/**
	 * @return Line width
	 */
	public float GetLineWidth();

	/**
	 * @return Line width of selected objects
	 */
	public float GetSelectedLineWidth();

	/**
	 * @return Distance between bonds
	 */
	public int GetBondDistance();

	/**
	 * @return If bond order should be displayed
	 */
	public boolean DisplayBondOrder();

	/**
	 * @return Isosurface property
	 */
	public float GetIsoPropForVolData();

	/**
	 * @return Volumetric data scale
	 */
	public float GetVolDataScale();

	/**
	 * @return Margin around molecule to calculate volume
	 */
	public float GetVolDataMargin();

	/**
	 * @return Box size for map calculation
	 */
	public float GetVolDataBin();

	/**
	 * @return Atom color blend option in stick/ball&&stick modes
	 *         True: Bonds color are blended atom colors, False: Bonds are atomcolor up to center of bond then the other half atom color
	 */
	public boolean SmoothStickColoring();

	/**
	 *  Calculates shifting start/end points of the bond parallel to the bond
	 *  @param nBondOrder Bond order
	 *  @param nValence Valence
	 *  @param nNeighbours Number of neighbours
	 *  @return Array of shifting values
	 */
	public float[] GetBondShifting(int nBondOrder, int nValence, int nNeighbours);

	/**
	 * @return Width of bond lines in stick drawing mode
	 */
	public int GetBondWidth();

	/**
	 * 0 --> atom color, 1 --> group color, 2 --> molecule color
	 * @return Color type
	 */
	public int GetColorType();
	
	/**
	 * @return Radius of ball
	 */
	public float GetBallRadius();
	
	/**
	 * @return Radius of joint
	 */
	public float GetJointRadius();
	
	/**
	 * @return Precision of ball
	 */
	public int GetBallPrecision();
	
	/**
	 * This precision applied when spacefill atoms drawn only
	 * @return Precision of spacefill
	 */
	public int GetSpacefillPrecision();
	
	/**
	 * @return Slice precision of bond cylinder
	 */
	public int GetBondSlicePrecision();
	
	/**
	 * @return Slice precision of stick cylinder
	 */
	public int GetStickSlicePrecision();
	
	/**
	 * @return Slice precision of joint cylinder
	 */
	public int GetJointPrecision();

	/**
	 * @return Default inset
	 */
	public float GetDefaultInset();

	/**
	 * @return Inset for aromatic rings
	 */
	public float GetARingInset();

	/**
	 * @return Default R1 for aromatic rings
	 */	
	public float GetARingR1();

	/**
	 * @return Default R2 for aromatic rings
	 */	
	public float GetARingDefaultR2();
	
	/**
	 * @return If hydrogens drawn
	 */
	public boolean GetDrawHydrogens();
	
	/**
	 * @return If lone pairs drawn
	 */
	public boolean GetDrawLonePairs();
	
	/**
	 * @return If balls scaled
	 */
	public boolean GetScaledBalls();
	
	/**
	 * @return If bonds are drawn orthogonally
	 */
	public boolean OrthogonalBonds();
	
	/**
	 * Decides per bond whether the bond is drawn as one piece rather than split between its two
	 * atoms.
	 */
	public boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bond);
	
	public float[] getColor(int nColorType);
	
	public float[] getColor(MacroMoleculeComponent.MoleculeVisualizer visualizer, MoleculeIterators.BondIteratorInterface bond, 
			MoleculeIterators.AtomPropertyInterface atomProps, int nColorType);
	
	public float[] getColor(MoleculeIterators.AtomIteratorInterface atomIt, MacroMoleculeComponent.MoleculeVisualizer mVis);
	
	/**
	 * Unlike the getColor overloads, this takes the molecule as well as the bond and color type.
	 */
	public float[] setGetColor(MoleculeIterators.BondIteratorInterface bond, int nColorType, MoleculeIterators.MoleculeInterface mol);

	public float[] getSelectedColor();
	
	/**
	 * Takes an atom index, not an atom iterator.
	 */
	public boolean isSelectedAtom(int atomIdx);
	
	/**
	 * Returns an int, unlike IDrawable.getDrawType, which returns the DrawType enum.
	 */
	public int getDrawType();
	
	public Palette GetFactorPalette();

}
