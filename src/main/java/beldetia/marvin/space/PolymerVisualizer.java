/*
 * Wraps one polymer chain of a macromolecule as a drawable, selectable scene object. Atom, bond
 * and secondary-structure queries are answered from iterators and counts the polymer hands over at
 * construction. Drawing and per-atom state (selection, hiding, fading) are delegated to a
 * VisibleMolecule that is created lazily by initDraw or drawTransparentPart. String settings
 * arrive through setDrawProperty and are parsed into fields here; setValues copies them all onto
 * the VisibleMolecule, and the single setters push one value and raise its recreate flags. setGL
 * must run before anything is drawn, and many selection and hide/fade methods dereference the
 * VisibleMolecule without a null check.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MacroMolecule.NucleicAcid;
import beldetia.struc.MacroMolecule.Polymer;
import beldetia.struc.MacroMolecule.Polymer.AtomIterator;
import beldetia.struc.MacroMolecule.Protein;
import beldetia.struc.MacroMolecule.Protein.HelixIterator;
import beldetia.struc.MacroMolecule.Protein.SheetIterator;
import beldetia.struc.MacroMolecule.Protein.TurnIterator;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.BondIteratorInterface;
import beldetia.struc.MoleculeIterators.MoleculeInterface;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * Serves as molecule data source, per-chain visualizer and usable scene object at once, with the
 * owning MacroMoleculeComponent holding ids, component elements and the combined bounding box.
 */
public class PolymerVisualizer implements MoleculeInterface,
		MoleculeVisualizer, UsableObject {

	/**
	 * Three precision tiers, high (H), medium (M) and low (L), are chosen as a set by
	 * setQuality(int); for example, stick slices are 12, 8 or 6. The instance fields start at the
	 * medium tier, matching the initial quality of 2.
	 */
	protected static final int DEFAULT_H_BALL_PRECISION = 3;
	protected static final int DEFAULT_H_SPACEFILL_PRECISION = 3;
	protected static final int DEFAULT_H_JOINT_PRECISION = 3;
	private static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
	private static final int DEFAULT_H_STICK_SLICE_PRECISION = 12;
	
	protected static final int DEFAULT_M_BALL_PRECISION = 2;
	protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
	protected static final int DEFAULT_M_JOINT_PRECISION = 2;
	private static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
	private static final int DEFAULT_M_STICK_SLICE_PRECISION = 8;
	
	protected static final int DEFAULT_L_BALL_PRECISION = 2;
	protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
	protected static final int DEFAULT_L_JOINT_PRECISION = 1;
	protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
	protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 6;
	
	protected static final double DEFAULT_BALL_RADIUS = 0.4;
	protected static final double DEFAULT_BOND_RADIUS = 0.1;
	protected static final double DEFAULT_STICK_RADIUS = 0.15;
	protected static final double DEFAULT_LINE_WIDTH = 2.0;
	protected static final int DEFAULT_BOND_DISTANCE = 100;
	protected static final int DEFAULT_BOND_WIDTH = 50;
	protected static final boolean SMOOTH_STICKS = false;
	protected static final boolean SCALED_BALLS = false;
	protected static final boolean DISPLAY_BOND_ORDER = true;
	/**
	 * The color field points at this shared array by default; setColor replaces that reference
	 * rather than writing into the array.
	 */
	protected static final float[] DEFAULT_COLOR = new float[] {0.74509805f, 0.74509805f, 0.74509805f};

	/**
	 * These codes are the values looked up by name in drawTypes and compared against
	 * VisibleMolecule.drawType in hasTransparentPart.
	 */
	public static final int DRAW_TYPE_WIRE = 2;
	public static final int DRAW_TYPE_BALL = 3;
	public static final int DRAW_TYPE_STICK = 4;
	public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
	public static final int DRAW_TYPE_BALL_AND_STICK = 6;
	public static final int DRAW_TYPE_SPACEFILL = 7;
	
	static final boolean BOND_FACING = true;
	
	/**
	 * Static name-to-Integer table shared by all instances. Every constructor refills it with the
	 * same entries, and both orderings of the combined names ("BallAndWire", "WireAndBall") map to
	 * the same code.
	 */
	protected static HashMap drawTypes = new HashMap();
	
	/**
	 * Holds only names starting with "MacroMolecule", plus the plain "Quality" name; "Colors."
	 * names are never stored.
	 */
	protected Properties drawProperties = new Properties();

	MacroMolecule.Polymer poly = null;
	private int chainNo;
	private UOID uoid = null;
	MacroMoleculeComponent mmc = null;
	GL2 gl = null;
	GLU glu = null;

	protected BoundingBox boundingBox = new BoundingBox();
	protected String name;
	
	private boolean drawHydrogens = false;
	private boolean drawLonePairs = true;
	/**
	 * Overwritten in the constructor with the owning component's draw type.
	 */
	private int drawType = DRAW_TYPE_WIRE;
	/**
	 * Codes assigned by setColorType: 1 CPK, 3 residue, 4 chain, 5 secondary structure, 11
	 * rainbow, 12 B-factor, and 2 for any other name.
	 */
	private int colorType = 1;
	private int quality = 2;
	
	protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
	protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
	protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
	protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
	protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;
	
	protected double ballRadius = DEFAULT_BALL_RADIUS;
	protected double bondRadius = DEFAULT_BOND_RADIUS;
	protected double stickRadius = DEFAULT_STICK_RADIUS;
	protected double lineWidth = DEFAULT_LINE_WIDTH;
	
	protected int bondDistance = DEFAULT_BOND_DISTANCE;
	protected int bondWidth = DEFAULT_BOND_WIDTH;
	/**
	 * Holds the inverse of the smooth-stick setting, so the default SMOOTH_STICKS=false gives true
	 * here.
	 */
	protected boolean oldStyleStickColoring = !SMOOTH_STICKS;
	
	protected boolean scaledBalls = SCALED_BALLS;
	protected boolean displayBondOrder = DISPLAY_BOND_ORDER;
	protected boolean bondFacing = BOND_FACING;
	
	private boolean visible = true;
	/**
	 * Null until initDraw or drawTransparentPart creates it. reCreate and onRemove clear it again,
	 * and until it exists isAtomVisible treats every atom as visible.
	 */
	VisibleMolecule visibleMolecule = null;
	private float[] color = DEFAULT_COLOR;
	
	/**
	 * The iterators keep one cursor each and are reused. Every loop over atomsWithH starts with
	 * reset, so starting another such loop inside one would lose the outer loop's position.
	 */
	private AtomIteratorInterface atoms = null;
	private AtomIteratorInterface atomsWithH = null;
	private BondIteratorInterface bonds;
	private BondIteratorInterface bondsWithH;
	private AtomPropertyInterface atomProps = null;

	private Palette rainbowPalette = null;
	/**
	 * initDraw copies the palettes and this index onto a newly created VisibleMolecule.
	 */
	private int startIndex = 0;
	
	private Palette bfactorPalette = null;

	/**
	 * Counts are taken once in the constructor and are not refreshed afterwards.
	 */
	private int atomCount = 0;
	private int atomCountWithH = 0;
	private int bondCount = 0;
	private int bondCountWithH = 0;
	
	/**
	 * The iterators and counts must be set before setBoundingBox, which walks atomsWithH. At that
	 * point no VisibleMolecule exists, so every atom counts as visible. A null or empty polymer
	 * name falls back to "Polymer"; the local name shadows the field until setName stores it.
	 */
	public PolymerVisualizer(MacroMolecule.Polymer poly, MacroMoleculeComponent mmc) {
		drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
		drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
		drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
		drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
		drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
		drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
		drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
		this.poly = poly;
		this.mmc = mmc;
		atoms = poly.getAtomIterator(false);
		atomsWithH = poly.getAtomIterator(true);
		bonds = poly.getBondIterator(false);
		bondsWithH = poly.getBondIterator(true);
		atomProps = poly.getAtomProperty();
		atomCount = atoms.getCount();
		atomCountWithH = atomsWithH.getCount();
		bondCount = bonds.getCount();
		bondCountWithH = bondsWithH.getCount();
		setBoundingBox();
		
		drawType = mmc.drawType;
		
		String name = poly.getName();
		
		if (name == null || (name.length() == 0)) {
			name = "Polymer";
		}
		
		setName(name);
	}

	/**
	 * Drops the polymer, component and VisibleMolecule references. After this call, methods that
	 * use poly or mmc can no longer be used on this object.
	 */
	public void onRemove() {
		if (visibleMolecule != null) {
			visibleMolecule.onRemove();
		}
		poly = null;
		mmc = null;
		atomProps = null;
		visibleMolecule = null;
	}

	/**
	 * Asks the component for an id on the first call and caches it for later calls.
	 */
	public UOID getId() {
		if (uoid == null) {
			uoid = mmc.getUsableObjectId(this);
		}
		return uoid;
	}

	public boolean isGraphicComponent() {
		return false;
	}

	public GraphicComponent getGraphicComponent() {
		return mmc;
	}

	public ComponentElement getComponentElement() {
		return mmc.getComponentElement(this);
	}
	
	public MacroMoleculeComponent getMacroMoleculeComponent() {
		return mmc;
	}

	public Polymer getPolymer() {
		return poly;
	}

	/**
	 * Builds a new Molecule on every call, so repeated calls to getMolecule also return distinct
	 * objects.
	 */
	public beldetia.struc.Molecule toMolecule() {
		Molecule mol = new Molecule();
		poly.addToMolecule(mol);
		return mol;
	}

	public Molecule getMolecule() {
		return toMolecule();
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public void setName(String n) {
		this.name = n;
	}

	public int getChainNumber() {
		return chainNo;
	}

	public void setChainNumber(int cn) {
		chainNo = cn;
	}

	public int getRainbowIndex() {
		return startIndex;
	}

	public Palette getRainbowPalette() {
		return rainbowPalette;
	}

	public void setRainbowPalette(int startIndex, Palette pal) {
		this.rainbowPalette = pal;
		this.startIndex = startIndex;
	}

	public void setBFactorPalette(Palette pal) {
		this.bfactorPalette = pal;
	}

	/**
	 * Grows the box over the visible atoms, including hydrogens. The 2-unit margin is added only
	 * when the x extent is positive: with x from 1 to 5 the box becomes -1 to 7. A single atom,
	 * atoms sharing one x, or no visible atoms get no margin. When the polymer is hidden, no atom
	 * is visible and the box stays cleared.
	 */
	private void setBoundingBox() {
		float margin = 2.0f;
		AtomIteratorInterface ai = getAtomIterator(true);
		boundingBox.clear();
		for (ai.reset(); ai.hasNext(); ai.next()) {
			if (isAtomVisible(ai.current()))
				boundingBox.setWithCondition(ai.getX(), ai.getY(), ai.getZ());
		}
		if (boundingBox.maxx() - boundingBox.minx() > 0) {
			boundingBox.setMin(boundingBox.minx() - margin,
					   		   boundingBox.miny() - margin,
					    	   boundingBox.minz() - margin);
			boundingBox.setMax(boundingBox.maxx() + margin,
						   	   boundingBox.maxy() + margin,
						   	   boundingBox.maxz() + margin);
		}
		boundingBox.ready();
	}

	/**
	 * Without this call, draw and drawTransparentPart return without drawing.
	 */
	public void setGL(GL2 gl, GLU glu) {
		this.gl = gl;
		this.glu = glu;
	}

	public AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
		return enumerateHydrogens ? atomsWithH : atoms;
	}

	public AtomPropertyInterface getAtomProperty() {
		return atomProps;
	}

	public BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
		return enumerateHydrogens ? bondsWithH : bonds;
	}

	public int getAtomCount(boolean enumerateHydrogens) {
		return enumerateHydrogens ? atomCountWithH : atomCount;
	}

	public int getBondCount(boolean enumerateHydrogens) {
		return enumerateHydrogens ? bondCountWithH : bondCount;
	}

	/**
	 * Only proteins carry turns, helices and sheets; every other polymer type gets null from this
	 * method and the two after it.
	 */
	public TurnIterator getTurnIterator() {
		if (poly instanceof Protein) {
			return ((Protein)poly).getTurnIterator();
		}
		return null;
	}

	public HelixIterator getHelixIterator() {
		if (poly instanceof Protein) {
			return ((Protein)poly).getHelixIterator();
		}
		return null;
	}

	public SheetIterator getSheetIterator() {
		if (poly instanceof Protein) {
			return ((Protein)poly).getSheetIterator();
		}
		return null;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Never creates the VisibleMolecule itself, so nothing is drawn until initDraw or
	 * drawTransparentPart has run.
	 */
	public void draw() {
		if (gl == null) return;
		if (!visible) return;
		
		if (visibleMolecule != null) {
			visibleMolecule.draw();
		}
	}

	/**
	 * Only the two wire-based draw types report a transparent part; before a VisibleMolecule
	 * exists this returns false.
	 */
	public boolean hasTransparentPart() {
		return (visibleMolecule != null) && ((visibleMolecule.drawType == DRAW_TYPE_WIRE) ||
											 (visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE));
	}

	/**
	 * Creates the VisibleMolecule on demand and copies settings onto it, but unlike initDraw it
	 * neither copies the palettes nor calls init. The 2D list is called only if GL reports it as a
	 * valid display list.
	 */
	public void drawTransparentPart() {
		if ((gl != null) && visible) {
			if (visibleMolecule == null) {
				visibleMolecule = new VisibleMolecule(gl, glu, this);
				setValues();
			}
			
			if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
				int dl = visibleMolecule.getDisplayList2D();
				gl.glCallList(dl);
			}
		}
	}

	public void drawSelection() {
		
	}

	/**
	 * These four delegate straight to the VisibleMolecule, so it must already exist. The index is
	 * the same atom index that the atom iterators return from current().
	 */
	public void selectAtom(int i) {
		visibleMolecule.selectAtom(i);
	}

	public void unSelectAtom(int i) {
		visibleMolecule.unSelectAtom(i);
	}

	public boolean isSelectedAtom(int i) {
		return visibleMolecule.isSelectedAtom(i);
	}
	
	public int selectedAtomCount() {
		return visibleMolecule.selectedAtomCount();
	}

	public String getDescription(ComponentElement ce) {
		// element type 2 denotes an atom
		return ce.getElementType() == 2 ? 
				atomProps.getLabel(ce.getElementIndex()) : getName();
	}
	
	/**
	 * The "atom" and "residue" branches fill an array sized for all candidate atoms, then trim it
	 * to the visible ones: with 10 atoms and 3 hidden, 7 elements are returned. "molecule" returns
	 * one element only while the polymer is visible. A hidden polymer, a polymer that is neither
	 * protein nor nucleic acid (for "residue"), and any other label type all end in the empty
	 * array at the bottom.
	 */
	public ComponentElement[] getLabelInformation(String labelType) {
		if (labelType.equalsIgnoreCase("atom")) {
			ComponentElement[] ce = new ComponentElement[getAtomCount(true)];
			int i = 0;
			ComponentElement cethis = mmc.getComponentElement(this);
			for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
				if (isAtomVisible(atomsWithH.current())) {
					ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(),
												 2, atomsWithH.current());
					ce[i].setDescription(getDescription(ce[i]));
					i++;
				}
			}
			ComponentElement[] ret = new ComponentElement[i];
			System.arraycopy(ce, 0, ret, 0, i);
			return ret; 
		} else if (labelType.equalsIgnoreCase("molecule")) {
			if (isVisible()) {
				return new ComponentElement[] {mmc.getComponentElement(this)};
			}
		} else if (labelType.equalsIgnoreCase("residue")) {
			if (poly instanceof Protein) {
				// Walks one C-alpha atom per residue.
				AtomIteratorInterface catoms = ((Protein)poly).getCAlphaAtomIterator();
				ComponentElement[] ce = new ComponentElement[catoms.getCount()];
				int i = 0;
				ComponentElement cethis = mmc.getComponentElement(this);
				for (catoms.reset(); catoms.hasNext(); catoms.next()) {
					if (isAtomVisible(catoms.current())) {
						ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(),
								 					 2, catoms.current());
						byte[] c = null;
						c = Colors.getResidueByteColor(atomProps.getResidueTypeId(catoms.current()));
						// Each byte colour component is doubled before the Color is built, so 100
						// becomes 200 and 127 becomes 254.
						ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
						// Drops the first three characters, the length of "CA ", so the residue
						// atom label must be at least that long.
						ce[i].setDescription(catoms.getResidueAtomLabel().substring("CA ".length()));
						i++;
					}
				}
				ComponentElement[] ret = new ComponentElement[i];
				System.arraycopy(ce, 0, ret, 0, i);
				return ret; 
			} else if (poly instanceof NucleicAcid) {
				AtomIteratorInterface batoms = ((NucleicAcid)poly).getBackboneAtomIterator();
				ComponentElement[] ce = new ComponentElement[batoms.getCount()];
				int i = 0;
				ComponentElement cethis = mmc.getComponentElement(this);
				for (batoms.reset(); batoms.hasNext(); batoms.next()) {
					if (isAtomVisible(batoms.current())) {
						ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(),
								 					 2, batoms.current());
						byte[] c = null;
						c = Colors.getResidueByteColor(atomProps.getResidueTypeId(batoms.current()));
						ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
						// Same trimming as the protein branch, using the three-character length of
						// "P  ".
						ce[i].setDescription(batoms.getResidueAtomLabel().substring("P  ".length()));
						i++;
					}
				}
				ComponentElement[] ret = new ComponentElement[i];
				System.arraycopy(ce, 0, ret, 0, i);
				return ret; 
			}
		}
		return new ComponentElement[0];
	}
 
	/**
	 * True only when every visible atom is selected and at least one is. With no visible atoms, 0
	 * == 0 holds but the second test gives false.
	 */
	public boolean isSelected() {
		return getVisibleAtomCount() == visibleMolecule.selectedAtomCount() && (visibleMolecule.selectedAtomCount() > 0);
	}

	/**
	 * Hidden atoms are skipped, so selecting the whole polymer never selects an invisible atom.
	 */
	public void select() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (isAtomVisible(atomsWithH.current())) {
				visibleMolecule.selectAtom(atomsWithH.current());
			}
			atomsWithH.next();
		}
	}

	/**
	 * Unlike select, this clears every atom, including hidden ones.
	 */
	public void unSelect() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			visibleMolecule.unSelectAtom(atomsWithH.current());
			atomsWithH.next();
		}
	}

	/**
	 * Adds to the current selection: an atom needs to lie inside bb and be visible, and atoms
	 * selected earlier are left selected.
	 */
	public void selectComponentElementsInside(BoundingBox bb) {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (bb.contains(atomsWithH.getX(),
							atomsWithH.getY(),
							atomsWithH.getZ()) &&
				isAtomVisible(atomsWithH.current())) {
				visibleMolecule.selectAtom(atomsWithH.current());
			}
			atomsWithH.next();
		}
	}

	/**
	 * The selection is snapshotted first, so only atoms selected before the call decide which
	 * residues grow; atoms selected inside the loop trigger nothing. Only atoms without hydrogens
	 * are scanned, and the cast needs the polymer's own AtomIterator for getSeqNo. Every atom of a
	 * hit residue is reset to the current draw type, which also unhides or unfades it, and is then
	 * selected.
	 */
	public void extendSelectionToResidues() {
		boolean[] atomSelection = new boolean[visibleMolecule.selectedAtoms.length];
		System.arraycopy(visibleMolecule.selectedAtoms, 0, atomSelection, 0, visibleMolecule.selectedAtoms.length);
		AtomIterator pai = (AtomIterator)atoms;
		for (pai.reset(); pai.hasNext(); pai.next()) {
			if (atomSelection[pai.current()]) {
				int sqn = pai.getSeqNo();
				AtomIteratorInterface res = poly.getAtomIterator(sqn, sqn);
				for (res.reset(); res.hasNext(); res.next()) {
					visibleMolecule.setAtomDrawType(res.current(), visibleMolecule.drawType);
					selectAtom(res.current());
				}
			}
		}
	}

	public void drawAtomSelection(int mode) {
		if (visibleMolecule != null) {
			visibleMolecule.drawAtomSelection(mode, mmc.irm);
		}
	}

	/**
	 * Per-atom selection, hiding and fading held by the old VisibleMolecule are dropped along with
	 * it.
	 */
	public void reCreate() {
		visibleMolecule = null;
		initDraw();
	}

	/**
	 * A VisibleMolecule is created and given settings and palettes only when none exists, but init
	 * runs on every call.
	 */
	public void initDraw() {
		if (visibleMolecule == null) {
			visibleMolecule = new VisibleMolecule(gl, glu, this);
			setValues();
			visibleMolecule.rainbowPalette = this.rainbowPalette;
			visibleMolecule.startIndex = this.startIndex;
			visibleMolecule.bfactorPalette = this.bfactorPalette;
		}
		visibleMolecule.init();
	}

    /**
     * Copies every drawing setting but not the colour or the palettes. The joint radius is derived
     * as stickRadius minus 0.005, so the default 0.15 gives 0.145.
     */
    protected void setValues() {
		visibleMolecule.drawHydrogens = drawHydrogens;
		visibleMolecule.drawLonePairs = drawLonePairs;
		visibleMolecule.quality = quality;
		visibleMolecule.colorType = colorType;
		visibleMolecule.drawType = drawType;
		visibleMolecule.ballRadius = ballRadius;
		visibleMolecule.bondRadius = bondRadius;
		visibleMolecule.stickRadius = stickRadius;
		visibleMolecule.lineWidth = lineWidth;
		
		visibleMolecule.jointRadius = stickRadius - 0.005;
		visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
		visibleMolecule.scaledBalls = scaledBalls;
		visibleMolecule.displayBondOrder = displayBondOrder;
		visibleMolecule.bondDistance = bondDistance;
		visibleMolecule.bondWidth = bondWidth;
	
		visibleMolecule.ballPrecision = ballPrecision;
		visibleMolecule.spacefillPrecision = spacefillPrecision;
		visibleMolecule.bondSlicePrecision = bondSlicePrecision;
		visibleMolecule.stickSlicePrecision  = stickSlicePrecision;
		visibleMolecule.jointPrecision = jointPrecision;
		visibleMolecule.bondFacing = bondFacing;
	}

	public Color getColor() {
		return Utils.toColor(getColorF());
	}

	/**
	 * Chain colour bytes are scaled by 1/127, so 127 gives 1.0 and 64 gives about 0.504. For every
	 * other colour type the stored array itself is returned.
	 */
	public float[] getColorF() {
		// color type 4: coloring by chain
		if (colorType == 4) {
			byte[] c = Colors.getChainColor(chainNo);
			return new float[] {c[0] / 127.0f, c[1] / 127.0f, c[2] / 127.0f};
		}
		
		return color;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * The whole-polymer flag overrides the per-atom state.
	 */
	public boolean isAtomVisible(int i) {
		if (!visible)
			return false;
		
		if (visibleMolecule == null) {
			return true;
		}
		
		return visibleMolecule.isAtomVisible(i);
	}

	/**
	 * Unlike isAtomVisible, this ignores the polymer's visible flag.
	 */
	public boolean isAtomFaded(int i) {
		if (visibleMolecule == null) {
			return false;
		}
		
		return visibleMolecule.isAtomFaded(i);
			
	}

	/**
	 * Counts over all atoms including hydrogens. While no VisibleMolecule exists, every atom
	 * counts.
	 */
	public int getVisibleAtomCount() {
		if (!visible)
			return 0;
		if (visibleMolecule == null) {
			return getAtomCount(true);
		} else {
			int c = 0;
			atomsWithH.reset();
			while (atomsWithH.hasNext()) {
				if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
					c++;
				}
				atomsWithH.next();
			}
			return c;
		}
	}

	/**
	 * While the polymer is visible, every atom is first reset to the current draw type and the box
	 * is recomputed, whatever v is; so setVisible(true) on a visible polymer acts as "show all".
	 * Only a real change of the flag goes on to update it and ask the component to recompute its
	 * combined box.
	 */
	public void setVisible(boolean v) {
		if (visible) {
			if (visibleMolecule != null) {
				atomsWithH.reset();
				while (atomsWithH.hasNext()) {
					visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
					atomsWithH.next();
				}
				setBoundingBox();
			}
		}
		
		if (visible == v)
			return;
		
		visible = v;
		mmc.setBoundingBox();
	}

	/**
	 * Restores only the atoms that isAtomFaded reports, leaving other per-atom states alone, then
	 * refits the box.
	 */
	public void showFaded() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (isAtomFaded(atomsWithH.current())) {
				visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
			}
			atomsWithH.next();
		}
		
		setBoundingBox();
	}

	/**
	 * Each atom is unselected before it is hidden, so no hidden atom stays selected.
	 */
	public void hideSelected() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
				visibleMolecule.unSelectAtom(atomsWithH.current());
				// -1 hides the atom
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
			}
			atomsWithH.next();
		}
		setBoundingBox();
	}

	/**
	 * The selection is kept; only the unselected atoms change state.
	 */
	public void hideUnselected() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
			}
			atomsWithH.next();
		}
		setBoundingBox();
	}

	public void fadeSelected() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
				visibleMolecule.unSelectAtom(atomsWithH.current());
				// -2 fades the atom
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
			}
			atomsWithH.next();
		}
		setBoundingBox();
	}

	/**
	 * Unlike hideUnselected, atoms that are already invisible are skipped, so hidden atoms stay
	 * hidden instead of becoming faded.
	 */
	public void fadeUnselected() {
		atomsWithH.reset();
		while (atomsWithH.hasNext()) {
			if (visibleMolecule.isAtomVisible(atomsWithH.current()) &&
				 !visibleMolecule.isSelectedAtom(atomsWithH.current())) {
				visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
			}
			atomsWithH.next();
		}
		setBoundingBox();
	}

	public boolean isHighlighted() {
		return visibleMolecule.isHighlighted();
	}

	public void setHighlighted(boolean v) {
		visibleMolecule.setHighlighted(v);
	}

	/**
	 * An unknown name makes the map return null; the resulting NullPointerException from intValue
	 * is caught, a message is printed and dt stays -1, so nothing changes. The same code as the
	 * current one is also a no-op.
	 */
	private void setDrawType(String drawType) {
		int dt = -1;
		try {
			dt = ((Integer)drawTypes.get(drawType)).intValue();
		} catch (Exception e) {
			System.out.println("Unexpected type of draw: " +drawType);
		}
		
		if (this.drawType == dt || dt == -1) return;

		this.drawType = dt;
		if (visibleMolecule != null) {
			visibleMolecule.drawType = this.drawType;
			visibleMolecule.drawTypeChanged();
		}
	}

	/**
	 * Matching is case-insensitive, and any other string is ignored.
	 */
	private void setQuality(String propertyValue) {
		// quality levels: 1 low, 2 medium, 3 high
		if (propertyValue.equalsIgnoreCase("medium") &&
			(quality != GraphicComponent.RENDERING_QUALITY_MEDIUM)) {
			setQuality(GraphicComponent.RENDERING_QUALITY_MEDIUM);
		} else if (propertyValue.equalsIgnoreCase("high") &&
				   (quality != GraphicComponent.RENDERING_QUALITY_HIGH)) {
			setQuality(GraphicComponent.RENDERING_QUALITY_HIGH);
		} else if (propertyValue.equalsIgnoreCase("low") &&
				   (quality != GraphicComponent.RENDERING_QUALITY_LOW)) {
			setQuality(GraphicComponent.RENDERING_QUALITY_LOW);
		}
	}

	/**
	 * A level outside the three known ones is still stored, but leaves the precisions unchanged.
	 * All settings are then pushed again through setValues before qualityChanged is signalled.
	 */
	private void setQuality(int quality) {
		if (this.quality == quality) return;

		this.quality = quality;

		if (quality == GraphicComponent.RENDERING_QUALITY_MEDIUM) {
			ballPrecision = DEFAULT_M_BALL_PRECISION;
			spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_M_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
		} else if (quality == GraphicComponent.RENDERING_QUALITY_HIGH) {
			ballPrecision = DEFAULT_H_BALL_PRECISION;
			spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_H_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
		} else if (quality == GraphicComponent.RENDERING_QUALITY_LOW) {
			ballPrecision = DEFAULT_L_BALL_PRECISION;
			spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
			jointPrecision = DEFAULT_L_JOINT_PRECISION;
			stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
			bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
		}

		if (visibleMolecule != null) {
			setValues();
			visibleMolecule.qualityChanged();
		}
	}

    /**
     * Returns early when the flag does not change, so the VisibleMolecule is only told about real
     * changes.
     */
    private void showHydrogens(boolean flag) {
    	if (drawHydrogens == flag) return;
		
		drawHydrogens = flag;
		if (visibleMolecule != null) {
			visibleMolecule.drawHydrogens = drawHydrogens;
			visibleMolecule.showHydrogensChanged();
		}
	}
    
    private void showLonePairs(boolean flag) {
    	if (drawLonePairs == flag) return;
		
		drawLonePairs = flag;
		if (visibleMolecule != null) {
			visibleMolecule.drawLonePairs = drawLonePairs;
			visibleMolecule.showHydrogensChanged();
		}
	}
    
	public int getColorType() {
		return colorType;
	}

	/**
	 * Names are matched case-sensitively, and any unrecognised name, including a different
	 * capitalisation, selects type 2.
	 */
	private void setColorType(String propertyValue) {
		int ct = -1;

		if (propertyValue.equals("CPK")) {
			ct = 1;
		} else if (propertyValue.equals("Residue")) {
			ct = 3;
		} else if (propertyValue.equals("Chain")) {
			ct = 4;
		} else if (propertyValue.equals("SecondaryStructure")) {
			ct = 5;
		} else if (propertyValue.equals("Rainbow")) {
			ct = 11;
		} else if (propertyValue.equals("B-factor")) {
			ct = 12;
		} else {
			ct = 2;
		}
	
		if (this.colorType == ct || ct == -1) return;

		this.colorType = ct;
		if (visibleMolecule != null) {
			visibleMolecule.colorType = this.colorType;
			visibleMolecule.colorTypeChanged();
		}
	}

	public void setColor(float r, float g, float b) {
		setColor(new float[] {r, g, b});				
	}

	public void setColor(Color color) {
		setColor(Utils.fromColor(color));
	}

	/**
	 * Stores the caller's array reference. While colour type 4 (chain) is active, getColorF
	 * ignores this colour.
	 */
	public void setColor(float[] color) {
		this.color = color;
		if (visibleMolecule != null) {
			visibleMolecule.colorTypeChanged();
		}
	}

	/**
	 * Changes made before a VisibleMolecule exists reach it later through setValues.
	 */
	private void setBallRadius(double radius) {
		ballRadius = radius;
		if (visibleMolecule != null) {
			visibleMolecule.ballRadius = ballRadius;
			visibleMolecule.needRecreateOneBall = true;
			visibleMolecule.needRecreateBalls = true;
		}
	}

	private void setBondRadius(double radius) {
		bondRadius = radius;
		if (visibleMolecule != null) {
			visibleMolecule.bondRadius = bondRadius;
			visibleMolecule.needRecreateOneBond = true;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateDisplayList = true;
			visibleMolecule.needRecreateOneAromaticRing = true;
			visibleMolecule.needRecreateAromaticRings = true;
		}
	}

	/**
	 * Keeps the joint radius 0.005 below the stick radius, as setValues does.
	 */
	private void setStickRadius(double radius) {
		stickRadius = radius;
		if (visibleMolecule != null) {
			visibleMolecule.stickRadius = stickRadius;
			visibleMolecule.jointRadius = stickRadius - 0.005;
			visibleMolecule.needRecreateOneStick = true;
			visibleMolecule.needRecreateSticks = true;
			visibleMolecule.needRecreateOneJoint = true;
			visibleMolecule.needRecreateBalls = true;
			visibleMolecule.needRecreateDisplayList = true;
		}
	}
    
	private void setBondFacing(boolean b) {
		bondFacing = b;
		if (visibleMolecule != null) {
			visibleMolecule.bondFacing = b;
			visibleMolecule.needRecreateDynamicDrawables = true;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateGlobalBonds = true;
			visibleMolecule.needRecreateWire = true;
			visibleMolecule.needRecreateDisplayList = true;
		}
	}

	private void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
		if (visibleMolecule != null) {
			visibleMolecule.lineWidth = lineWidth;
			visibleMolecule.needRecreateWire = true;
			visibleMolecule.needRecreateDisplayList = true;
		}
	}

	private void setBondDistance(int bondDistance) {
		this.bondDistance = bondDistance;
		if (visibleMolecule != null) {
			visibleMolecule.bondDistance = bondDistance;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
			visibleMolecule.needRecreateDisplayList = true;
		}
	}

	private void setBondWidth(int bondWidth) {
		this.bondWidth = bondWidth;
		if (visibleMolecule != null) {
			visibleMolecule.bondWidth = bondWidth;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
			visibleMolecule.needRecreateDisplayList = true;
		}
	}

	private void setSmoothStickStyle(boolean style) {
		// remember that VisibleMolecule has its own meaning
		oldStyleStickColoring = !style;
		if (visibleMolecule != null) {
			visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
			visibleMolecule.stickStyleChanged();
		}
	}

	private void setScaledBalls(boolean b) {
		scaledBalls = b;
		if (visibleMolecule != null) {
			visibleMolecule.scaledBalls = scaledBalls;
			visibleMolecule.needRecreateBalls = true;
		}
	}

	private void setDisplayBondOrder(boolean b) {
		displayBondOrder = b;
		if (visibleMolecule != null) {
			visibleMolecule.displayBondOrder = displayBondOrder;
			visibleMolecule.needRecreateBonds = true;
			visibleMolecule.needRecreateWire = true;
			visibleMolecule.needRecreateDisplayList = true;
		}
	}

	/**
	 * Returns null for names never set and for any "Colors." name, since those are not stored.
	 */
	public String getDrawProperty(String propertyName) {
		return drawProperties.getProperty(propertyName);
	}

	/**
	 * "Quality" is forwarded as "MacroMolecule.Quality" and then also stored under its own name. A
	 * "Colors." name only triggers a recolour. Other names are stored before being parsed, so a
	 * malformed number is kept in drawProperties while parseDouble or parseInt throws
	 * NumberFormatException. For boolean values, Boolean.valueOf treats anything but a
	 * case-insensitive "true" as false.
	 */
	public void setDrawProperty(String propertyName, String propertyValue) {
		if (propertyName.equals("Quality")) {
			setDrawProperty("MacroMolecule.Quality", propertyValue);
			drawProperties.setProperty(propertyName, propertyValue);
			return;
		}
		
		if (propertyName.startsWith("Colors.")) {
			if (visibleMolecule != null) {
				visibleMolecule.colorTypeChanged();
			}
			return;
		}
		
		if (!propertyName.startsWith("MacroMolecule")) {
			return;
		}
		
		drawProperties.setProperty(propertyName, propertyValue);
		if (propertyName.equals("MacroMolecule.DrawType")) {
			setDrawType(propertyValue);
		} else if (propertyName.equals("MacroMolecule.Quality")) {
			setQuality(propertyValue);
		} else if (propertyName.equals("MacroMolecule.Hydrogens")) {
			showHydrogens(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("MacroMolecule.LonePairs")) {
			showLonePairs(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("MacroMolecule.ColorType")) {
			setColorType(propertyValue);
		} else if (propertyName.equals("MacroMolecule.Color")) {
			setColor(DefaultSettingsProvider.decodeColor(propertyValue));
		} else if (propertyName.equals("MacroMolecule.BallRadius")) {
			setBallRadius(Double.parseDouble(propertyValue));
		} else if (propertyName.equals("MacroMolecule.BondRadius")) {
			setBondRadius(Double.parseDouble(propertyValue));
		} else if (propertyName.equals("MacroMolecule.StickRadius")) {
			setStickRadius(Double.parseDouble(propertyValue));
		} else if (propertyName.equals("MacroMolecule.LineWidth")) {
			setLineWidth(Double.parseDouble(propertyValue));
		} else if (propertyName.equals("MacroMolecule.BondDistance")) {
			setBondDistance(Integer.parseInt(propertyValue));
		} else if (propertyName.equals("MacroMolecule.BondWidth")) {
			setBondWidth(Integer.parseInt(propertyValue));
		} else if (propertyName.equals("MacroMolecule.SmoothStickStyle")) {
			setSmoothStickStyle(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("MacroMolecule.ScaledBalls")) {
			setScaledBalls(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("MacroMolecule.DisplayBondOrder")) {
			setDisplayBondOrder(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("MacroMolecule.Visible")) {
			setVisible(Boolean.valueOf(propertyValue).booleanValue());
		} else if (propertyName.equals("MacroMolecule.BondFacing")) {
			setBondFacing(Boolean.valueOf(propertyValue).booleanValue());
		}
	}
}
