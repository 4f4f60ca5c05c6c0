/*
 * Renders a water hetero-component of a macromolecule with OpenGL, and manages which of its atoms
 * are selected, hidden or faded. The constructor takes atom and bond iterators and atom properties
 * from the component, then builds a padded bounding box. Drawing state lives in a VisibleMolecule
 * that is created lazily by initDraw or drawTransparentPart and filled from this object's fields
 * through setValues. Settings arrive as string properties through setDrawProperty, which stores
 * them and dispatches them to private setters; each setter updates its local field and, if a
 * VisibleMolecule exists, the matching field there, then flags which parts must be rebuilt.
 * Selection and visibility methods reset and walk the shared atom iterator that includes
 * hydrogens, and the ones that hide, fade or restore atoms then recompute the bounding box.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * Acts as the iterator source, the visualizer inside a MacroMoleculeComponent, and a usable object
 * with an id, a name and a bounding box; most rendering and per-atom state is delegated to
 * visibleMolecule.
 */
public class WaterVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer,
        UsableObject {
	
	////////////////////////////////////////////////////////////////////////
	////////////STATIC VARIABLES////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////	 
	
    protected static final int DEFAULT_H_BALL_PRECISION = 4;
    /**
     * Tessellation settings in three sets, H, M and L, that setQuality copies into the instance
     * precision fields when the rendering quality changes to high, medium or low.
     */
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 4;
    protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    protected static final int DEFAULT_H_JOINT_PRECISION = 4;
    protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 14;

    /**
     * Medium set; the instance precision fields start from these values.
     */
    protected static final int DEFAULT_M_BALL_PRECISION = 3;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    protected static final int DEFAULT_M_JOINT_PRECISION = 3;
    protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 12;

    /**
     * Low set, the coarsest of the three.
     */
    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    protected static final int DEFAULT_L_JOINT_PRECISION = 2;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 10;

    public static final float DEFAULT_BALL_RADIUS = .4f;
    protected static final double DEFAULT_LINE_WIDTH = 0.5;
    protected static final double DEFAULT_BOND_RADIUS = 0.10;
    protected static final double DEFAULT_STICK_RADIUS = 0.15;
    /**
     * Integer bond spacing and width settings, passed unchanged to VisibleMolecule.
     */
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;

    /**
     * Defaults for the boolean style fields; SMOOTH_STICKS is later stored inverted as
     * oldStyleStickColoring.
     */
    protected static final boolean SMOOTH_STICKS = false;
    protected static final boolean SCALED_BALLS = false;
    protected static final boolean DISPLAY_BOND_ORDER = true;
    
    /**
     * Fallback colour in RGB floats, used until setColor replaces it.
     */
    protected static final float[] DEFAULT_COLOR = new float[] {1, 0, 0};

    // Draw types:
    public static final int HIDDEN = -1;
    /**
     * HIDDEN and FADED are negative so that, as per-atom draw types, they cannot clash with the
     * positive whole-molecule styles below.
     */
    public static final int FADED = -2;
    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;
    public static final int DRAW_TYPE_SPACEFILL = 7;
    /**
     * Starting value of bondFacing.
     */
    static final boolean BOND_FACING = true;

    /**
     * Maps the names accepted by the Water.DrawType property to draw-type codes; it is static, so
     * every instance shares one map, and each constructor re-puts the same keys.
     */
    protected static HashMap drawTypes = new HashMap();    

	/**
	 * Holds the raw Water.* property strings as received, before they are parsed; getDrawProperty
	 * reads them back.
	 */
	protected Properties drawProperties = new Properties();

    /**
     * Set to null by onRemove, so methods that read it must not be called after removal.
     */
    MacroMolecule.HeteroComponent water; // molecule displayed
    MacroMoleculeComponent mmc;             // MacroMoleculeComponent containing this one
    GL2 gl;  // GL and GLU pointers used for drawing
    GLU glu;
    
    // UsableObject members
    protected String name;  // Water component name
    /**
     * Assigned lazily by getId from the owning component.
     */
    protected UOID uoid; // id of the component
    /**
     * Replaced by setBoundingBox whenever atoms are hidden, faded or restored.
     */
    protected BoundingBox boundingBox = new BoundingBox(); // bounding box
    private boolean drawHydrogens = true;         // false if hydrogens are hidden
    private boolean drawLonePairs = false;         // false if LonePairs are not shown
    /**
     * 1 is the code setColorType gives to "CPK" and 2 the code for "Constant".
     */
    private int colorType = 1;              // int describing color style    
    /**
     * Whole-molecule style; per-atom draw types can override it with HIDDEN or FADED.
     */
    private int drawType = DRAW_TYPE_WIRE;               // int describing visualization style
    /**
     * Compared against GraphicComponent quality constants; setQuality returns early when the new
     * value equals it.
     */
    private int quality = 2;                // int describing quality of visualization
    // attributes used for drawing
    protected double ballRadius = DEFAULT_BALL_RADIUS;
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    protected double lineWidth = DEFAULT_LINE_WIDTH;
    protected int bondDistance = DEFAULT_BOND_DISTANCE;
    protected int bondWidth = DEFAULT_BOND_WIDTH;
    protected boolean smoothStickColoring = SMOOTH_STICKS;
    protected boolean scaledBalls = SCALED_BALLS;
    protected boolean displayBondOrder = DISPLAY_BOND_ORDER;
    /**
     * These five precision fields move together, always as one H, M or L set chosen in setQuality.
     */
    protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
    protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;       
    protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
    protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
    protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;
    protected boolean bondFacing = BOND_FACING;
    
    
    /**
     * Null until initDraw or drawTransparentPart creates it; many selection methods dereference it
     * without checking.
     */
    VisibleMolecule visibleMolecule;

    private boolean visible = true;

    // attributes used in iterators
    protected int atomCount;
    /**
     * atomCount and bondCount come from the iterators that skip hydrogens, while maxIndex comes
     * from one that includes them.
     */
    protected int bondCount;
    protected int maxIndex;
    
    /**
     * These iterator objects are reused by every loop in this class, so each loop starts with
     * reset() and advances with next() after reading current().
     */
    private MoleculeIterators.AtomIteratorInterface atoms;
    private MoleculeIterators.AtomIteratorInterface atomsWithH;
    private MoleculeIterators.BondIteratorInterface bonds;
    private MoleculeIterators.BondIteratorInterface bondsWithH;
    MoleculeIterators.AtomPropertyInterface atomProps;
    
    /**
     * setColor replaces this reference with the array it is given, not a copy.
     */
    protected float[] color = DEFAULT_COLOR;

    /**
     * Registers the draw-type names, caches iterators and counts from the component, builds the
     * bounding box, and names the object "Water" when the component's name is null or empty.
     */
    public WaterVisualizer(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc){
        drawTypes.put("Wire",		new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball",		new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick",		new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire",new Integer(DRAW_TYPE_BALL_AND_WIRE));
        // Both word orders of the combined styles map to the same code, so "WireAndBall" and
        // "BallAndWire" are interchangeable.
        drawTypes.put("WireAndBall",new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick",new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall",new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill",	new Integer(DRAW_TYPE_SPACEFILL));
    	water = hc;
    	this.mmc = mmc;
    	atoms = water.getAtomIterator(false);
    	atomsWithH = water.getAtomIterator(true);
    	bonds = water.getBondIterator(false);
    	bondsWithH = water.getBondIterator(true);
    	atomProps = water.getAtomProperty();    	
    	// A fresh iterator is taken here instead of atomsWithH, although both are built with
    	// hydrogens included.
    	maxIndex = water.getAtomIterator(true).getMaxIndex();
    	atomCount = atoms.getCount();
    	bondCount = bonds.getCount();
    	// Requires atoms to be assigned first, because the box is built by walking that iterator.
    	setBoundingBox();
    	String name = water.getName(); 
    	if (name == null || name.length() == 0)
    		name = "Water";
        setName(name);
    }    

	public Molecule getMolecule() {
		return water.getMolecule();
	}
	
	/**
	 * Detaches from the model and frees the VisibleMolecule; afterwards any method that touches
	 * water, mmc or visibleMolecule would throw NullPointerException.
	 */
	public void onRemove() {
		visibleMolecule.onRemove();
		water = null;
		mmc = null;
		atomProps = null;
		visibleMolecule = null;
	}   

    public String getName() {
        return name;
    }
    public String toString() {
        return name;
    }
    public void setName(String n) {
    	name = n;
    }
    
    /**
     * Grows a box around every non-hydrogen atom position, then pads each side by e; for example,
     * x values of 1 and 3 give a box from -1 to 5 on x.
     */
    private void setBoundingBox(){
    	float e = 2;
    	boundingBox = new BoundingBox();
        // Rewinds the shared iterator, since an earlier loop may have left it at the end.
        atoms.reset();
        while (atoms.hasNext()){
        	boundingBox.setWithCondition(atoms.getX(), atoms.getY(), atoms.getZ());
            atoms.next();
        }
        boundingBox.setMin(boundingBox.minx() - e, boundingBox.miny() - e, boundingBox.minz() - e);
        boundingBox.setMax(boundingBox.maxx() + e, boundingBox.maxy() + e, boundingBox.maxz() + e);
    	// Padding happens before ready(), so the finished box already includes the margin.
    	boundingBox.ready();
    }    

    /**
     * Asks the owning component for the id once and caches it, so repeated calls return the same
     * object.
     */
    public UOID getId() {
    	if(uoid == null)
    		uoid = mmc.getUsableObjectId(this);
        return uoid;
    }    

    /**
     * Returns false because drawing and the graphic component role belong to the enclosing
     * MacroMoleculeComponent, which getGraphicComponent returns.
     */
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

    /**
     * Must be called before initDraw or draw, since VisibleMolecule is built with these handles.
     */
    public void setGL(GL2 gl, GLU glu) {
    	this.gl = gl;
    	this.glu = glu;
    }   

    /**
     * Throws away the current VisibleMolecule so initDraw builds a new one from the current
     * settings.
     */
    public void reCreate() {
        visibleMolecule = null;
        initDraw();
    }

    /**
     * Only the wire-based styles report a transparent part; with no VisibleMolecule yet the answer
     * is false.
     */
    public boolean hasTransparentPart() {
    	return visibleMolecule != null && (visibleMolecule.drawType == DRAW_TYPE_WIRE || 
						        visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
    }

    // draws the 2D display list, if there is one
    public void drawTransparentPart() {
    	// Does nothing while hidden or before setGL, so a missing context never reaches the GL
    	// calls below.
    	if (!visible || gl == null)
            return;
        // Builds the VisibleMolecule on first use and copies the current settings, but unlike
        // initDraw it does not call init().
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
	    }
	    // Calls the 2D list only if GL recognises the id as a display list, so an id that was
	    // never built is skipped.
	    if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
	        int dl = visibleMolecule.getDisplayList2D();
	        gl.glCallList(dl);
	    }
    }    

    /**
     * Relies on initDraw or drawTransparentPart having created visibleMolecule and on setGL having
     * supplied gl.
     */
    public void draw() {
        if (!visible)
            return;
        gl.glCallList(visibleMolecule.getDisplayList());
    }

    /**
     * Creating the VisibleMolecule, copying values and then calling init() in that order lets init
     * see the current settings.
     */
    public void initDraw() {
    	if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
        }
        visibleMolecule.init();
    }

    /**
     * Pushes every drawing setting into the VisibleMolecule; the joint radius is kept 0.005 below
     * the stick radius, so 0.15 gives 0.145.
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
        // VisibleMolecule stores the opposite flag, so smooth colouring true means old-style
        // false.
        visibleMolecule.oldStyleStickColoring = ! smoothStickColoring;
        visibleMolecule.scaledBalls = scaledBalls;
        visibleMolecule.displayBondOrder = displayBondOrder;
        visibleMolecule.bondDistance = bondDistance;
        visibleMolecule.bondWidth = bondWidth;
        visibleMolecule.ballPrecision = ballPrecision;
        visibleMolecule.spacefillPrecision = spacefillPrecision;
        visibleMolecule.bondSlicePrecision = bondSlicePrecision;
        visibleMolecule.stickSlicePrecision = stickSlicePrecision;
        visibleMolecule.jointPrecision = jointPrecision;
        visibleMolecule.bondFacing = bondFacing;
    }

    public boolean isSelectedAtom(int i) {
    	return visibleMolecule.isSelectedAtom(i);
    }

    /**
     * Selects every visible atom, hydrogens included; hidden atoms are skipped so they cannot be
     * selected while invisible.
     */
    public void select() {
        atomsWithH.reset();
        while(atomsWithH.hasNext()){
            if(isAtomVisible(atomsWithH.current()))
            	visibleMolecule.selectAtom(atomsWithH.current());
            atomsWithH.next();
        }
    }

    /**
     * Adds to the selection each visible atom, hydrogens included, whose coordinates fall inside
     * bb; atoms outside it keep their current selection state.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        atomsWithH.reset();
        while(atomsWithH.hasNext()){
            if(bb.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ()) && isAtomVisible(atomsWithH.current()))
            	visibleMolecule.selectAtom(atomsWithH.current());
            atomsWithH.next();
        }
    }

    public void selectAtom(int i) {
    	visibleMolecule.selectAtom(i);
    }

    public void unSelectAtom(int i) {
    	visibleMolecule.unSelectAtom(i);
    }

    public int selectedAtomCount() {
    	return visibleMolecule.selectedAtomCount();
    }

    /**
     * Element type 2 stands for an atom, so the atom's label is returned; any other element type
     * gets the component name.
     */
    public String getDescription(ComponentElement ce) {
        if(ce.getElementType() == 2) // atom element
        	return water.getAtomLabel(ce.getElementIndex());
        else {
        	return water.getName();
        }
    }

    /**
     * Only the label type "molecule", matched without regard to case, yields an element; any other
     * type gives an empty array, never null.
     */
    public ComponentElement[] getLabelInformation(String labelType) {
    	 if(labelType.equalsIgnoreCase("molecule"))
             return new ComponentElement[]{mmc.getComponentElement(this)};
         else
             return new ComponentElement[0];
    }

    /**
     * True only when every visible atom is selected and at least one is; with 3 visible and 3
     * selected it is true, and with 0 and 0 it is false.
     */
    public boolean isSelected() {
        return getVisibleAtomCount() == visibleMolecule.selectedAtomCount()
               && visibleMolecule.selectedAtomCount() > 0;
    }
    
    /**
     * Unselects every atom, hydrogens included, whether or not it is visible.
     */
    public void unSelect() {
        atomsWithH.reset();
        while(atomsWithH.hasNext()){
        	visibleMolecule.unSelectAtom(atomsWithH.current());
            atomsWithH.next();
        }
    }

    // draw selected atoms
    public void drawAtomSelection(int mode) {    	
        // Skipped until the VisibleMolecule exists; mmc.irm is passed through unchanged.
        if (visibleMolecule != null)
        	visibleMolecule.drawAtomSelection(mode, mmc.irm);
    }

    /**
     * Each call asks the component for a new iterator, so callers do not share the cursor of the
     * cached fields.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
        return water.getAtomIterator(enumerateHydrogens);
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
        return water.getBondIterator(enumerateHydrogens);
    }

    /**
     * Counts through a new iterator, so hydrogens are included or left out as the flag says.
     */
    public int getAtomCount(boolean enumerateHydrogens) {
        return getAtomIterator(enumerateHydrogens).getCount();
    }

    public int getBondCount(boolean enumerateHydrogens) {
        return getBondIterator(enumerateHydrogens).getCount();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Color getColor() {
        return Utils.toColor(color);
    }
    
    public float[] getColorF() {
        return color;
    }       

    public boolean isVisible() {
        return visible;
    }

    /**
     * When no VisibleMolecule exists yet, every atom counts as visible as long as the component
     * is.
     */
    public boolean isAtomVisible(int i) {
        if (!visible)
            return false;
        if (visibleMolecule == null)
            return true;
        return visibleMolecule.isAtomVisible(i);
    }

    /**
     * Without a VisibleMolecule every atom counts, hydrogens included; otherwise the per-atom
     * visibility is counted one atom at a time.
     */
    public int getVisibleAtomCount() {
        if (!visible)
            return 0;
        if (visibleMolecule == null)
            return getAtomCount(true);
        int c = 0;
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current()))
                c++;
            atomsWithH.next();
        }
        return c;
    }

    /**
     * While the component is visible and drawn, this first restores every atom to the molecule
     * draw type and rebuilds the box, even when v is unchanged, so setVisible(true) clears hidden
     * and faded atoms.
     */
    public void setVisible(boolean v) {
        // If it was visible, reset the atoms' draw types and
        // recalc the BoundingBox
        if (visible && visibleMolecule != null) {
            atomsWithH.reset();
            // Set all atoms' state to the original state
            while(atomsWithH.hasNext()) {
            	visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
            	atomsWithH.next();
            }
            // And the new bounding box
            setBoundingBox();
        }
        if (visible == v) {
            return;
        }
        // The owner's bounding box is refreshed only when visibility actually changes.
        visible = v;
        mmc.setBoundingBox();
    }

    /**
     * Returns only faded atoms to the molecule draw type; hidden atoms stay hidden.
     */
    public void showFaded() {
        atomsWithH.reset(); // Iterate through the molecule
        while (atomsWithH.hasNext()) {// Set all the atoms faded to the former state
            if (isAtomFaded(atomsWithH.current()))
                visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
            atomsWithH.next();
        }
        setBoundingBox();

    }

    /**
     * Each selected atom is unselected before it is hidden, so no selection stays on an invisible
     * atom; the box is then rebuilt.
     */
    public void hideSelected() {
        atomsWithH.reset(); // Iterate through the molecule
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
            	visibleMolecule.unSelectAtom(atomsWithH.current());
            	visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
            }
            atomsWithH.next();
        }
        setBoundingBox();

    }

    /**
     * Hides every unselected atom, including faded or already hidden ones, while selected atoms
     * keep their state.
     */
    public void hideUnselected() {
        atomsWithH.reset(); // Iterate through the molecule
        while (atomsWithH.hasNext()) { // Set all unselected atoms hidden
            if (!visibleMolecule.isSelectedAtom(atomsWithH.current()))
            	visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Same steps as hideSelected, except the atoms become FADED and stay visible.
     */
    public void fadeSelected() {
        atomsWithH.reset(); // Iterate through the molecule
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
            	visibleMolecule.unSelectAtom(atomsWithH.current());
            	visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
            }
            atomsWithH.next();
        }
        setBoundingBox();
  }

    /**
     * Checks visibility first so hidden unselected atoms stay hidden rather than becoming faded.
     */
    public void fadeUnselected() {
        atomsWithH.reset(); // Iterate through the molecule
        while (atomsWithH.hasNext()) {// Set all unselected atoms faded
            if (visibleMolecule.isAtomVisible(atomsWithH.current()) &&
                !visibleMolecule.isSelectedAtom(atomsWithH.current()))
            	visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * With no VisibleMolecule yet, no atom has been faded, so false is returned.
     */
    public boolean isAtomFaded(int i) {
        if (visibleMolecule == null)
            return false;
        return visibleMolecule.isAtomFaded(i);
    }
    
    public boolean isHighlighted() {
    	return visibleMolecule.isHighlighted();
    }
    
    public void setHighlighted(boolean v) {
    	visibleMolecule.setHighlighted(v);
    }
    
    public int getColorType() {
    	return colorType;
    }
    
    /**
     * Looks the name up in drawTypes; an unknown name gives null, and the NullPointerException
     * from intValue is caught and logged, so dt stays -1 and nothing changes.
     */
    private void setDrawType(String drawType){
    	int dt = -1;
    	try{
    		dt = ((Integer)drawTypes.get(drawType)).intValue();
    	}catch(Exception e){
    		System.out.println("Unexpected type of draw: " + drawType);
    	}
        // Returns when the style is unchanged or unknown, so drawTypeChanged is not called in
        // either case.
        if (this.drawType == dt || dt == -1)
            return;
        this.drawType = dt;
        if(visibleMolecule != null){
        	visibleMolecule.drawType = this.drawType;
        	visibleMolecule.drawTypeChanged();
        }
    }
    
    /**
     * Matches the level name without regard to case and delegates only when it differs from the
     * current quality; an unknown name changes nothing.
     */
    private void setQuality(String propertyName){
    	if (propertyName.equalsIgnoreCase("medium") && quality != GraphicComponent.RENDERING_QUALITY_MEDIUM)
            setQuality(GraphicComponent.RENDERING_QUALITY_MEDIUM);
        else if (propertyName.equalsIgnoreCase("high") && quality != GraphicComponent.RENDERING_QUALITY_HIGH)
            setQuality(GraphicComponent.RENDERING_QUALITY_HIGH);
        else if (propertyName.equalsIgnoreCase("low") && quality != GraphicComponent.RENDERING_QUALITY_LOW)
            setQuality(GraphicComponent.RENDERING_QUALITY_LOW);
    }

    /**
     * Selects one precision set by quality level; a value matching no level still updates quality
     * but leaves the precisions as they were.
     */
    private void setQuality(int quality){
    	if (this.quality == quality)
            return;
        this.quality = quality;
        if(quality == GraphicComponent.RENDERING_QUALITY_HIGH){
        	ballPrecision = DEFAULT_H_BALL_PRECISION;
            spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_H_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        } else if(quality == GraphicComponent.RENDERING_QUALITY_MEDIUM) {
            ballPrecision = DEFAULT_M_BALL_PRECISION;
            spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_M_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        } else if(quality == GraphicComponent.RENDERING_QUALITY_LOW) {
            ballPrecision = DEFAULT_L_BALL_PRECISION;
            spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_L_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }
        // Copies all settings again, not just the precisions, before asking the VisibleMolecule to
        // rebuild for the new quality.
        if (visibleMolecule != null) {
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    /**
     * Returns early on no change, so showHydrogensChanged runs only when the flag really changes.
     */
    private void showHydrogens(boolean b){
    	if (drawHydrogens == b) {
            return;
        }
        drawHydrogens = b;
        if (visibleMolecule != null) {
            visibleMolecule.drawHydrogens = b;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * Stores the new lone-pair flag and uses the same showHydrogensChanged refresh that hydrogen
     * toggling uses.
     */
    private void showLonePairs(boolean b){
    	if (drawLonePairs == b) {
            return;
        }
        drawLonePairs = b;
        if (visibleMolecule != null) {
            visibleMolecule.drawLonePairs = b;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * Only the exact strings "CPK" (1) and "Constant" (2) are accepted; matching is case-sensitive
     * and any other value is ignored.
     */
    private void setColorType(String propertyValue){
    	int ct = -1;
        if (propertyValue.equals("CPK"))
            ct = 1;
        else if (propertyValue.equals("Constant"))
            ct = 2;
        if (colorType == ct || ct == -1)
            return;
        colorType = ct;
        if (visibleMolecule != null) {
            visibleMolecule.colorType = colorType;
            visibleMolecule.colorTypeChanged();
        }
    }
    
    public void setColor(Color color){
    	setColor(Utils.fromColor(color));
    }

    public void setColor(float r, float g, float b){
    	setColor(new float[]{r,g,b});
    }

    /**
     * Refreshes colouring through colorTypeChanged whatever colorType is; before a VisibleMolecule
     * exists the colour is only stored.
     */
    public void setColor(float[] color){
    	this.color = color;
    	if(visibleMolecule != null)
    		visibleMolecule.colorTypeChanged();
    }

    @SuppressWarnings("unused")
	private void setSpacefillRadius(float r){
    }

    /**
     * Marks the single-ball template and all ball geometry for rebuild, since both depend on the
     * radius.
     */
    private void setBallRadius(double radius) {
        ballRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = ballRadius;
            //recreate displayList
            visibleMolecule.needRecreateOneBall = true;
            visibleMolecule.needRecreateBalls = true;
        }
    }
    
    /**
     * Bond radius affects bonds and aromatic rings, so both the single templates and the full sets
     * are flagged, along with the display list.
     */
    private void setBondRadius(double radius) {
        bondRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = bondRadius;
            //recreate displayList
            visibleMolecule.needRecreateOneBond = true;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateDisplayList = true;
            visibleMolecule.needRecreateOneAromaticRing = true;
            visibleMolecule.needRecreateAromaticRings = true;
        }
    }
    
    /**
     * Only wire geometry and the display list are flagged, since line width applies to the wire
     * style.
     */
    private void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = lineWidth;
            //recreate displayList
            visibleMolecule.needRecreateWire = true;
            visibleMolecule.needRecreateDisplayList = true;
        }
    }

    /**
     * Keeps the joint radius 0.005 below the stick radius, as setValues does, and also flags balls
     * and joints for rebuild because they are drawn with the sticks.
     */
    private void setStickRadius(double radius) {
        stickRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = stickRadius;
            visibleMolecule.jointRadius = stickRadius - 0.005;
            //recreate displayList
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateSticks = true;
            visibleMolecule.needRecreateOneJoint = true;
            visibleMolecule.needRecreateBalls = true;
            visibleMolecule.needRecreateDisplayList = true;
        }
    }

    /**
     * Bond spacing changes both bond and wire geometry, so both are flagged along with the display
     * list.
     */
    private void setBondDistance(int bondDistance) {
        this.bondDistance = bondDistance;
        if (visibleMolecule != null) {
            visibleMolecule.bondDistance = bondDistance;
            //recreate displayList
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
            visibleMolecule.needRecreateDisplayList = true;
        }
    }

    private void setBondWidth(int bondWidth) {
        this.bondWidth = bondWidth;
        if (visibleMolecule != null) {
            visibleMolecule.bondWidth = bondWidth;
            //recreate displayList
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
            visibleMolecule.needRecreateDisplayList = true;
        }
    }

    /**
     * The inverted flag is handed over and stickStyleChanged is left to decide what to rebuild.
     */
    private void setSmoothStickStyle(boolean style) {
        smoothStickColoring = style;
        if (visibleMolecule != null) {
            visibleMolecule.oldStyleStickColoring = ! smoothStickColoring;
            visibleMolecule.stickStyleChanged();
        }
    }

    /**
     * Flags only the balls, because scaling changes their size and nothing else.
     */
    private void setScaledBalls(boolean b) {
        scaledBalls = b;
        if (visibleMolecule != null) {
            visibleMolecule.scaledBalls = scaledBalls;
            visibleMolecule.needRecreateBalls = true;
        }
    }
    
    /**
     * Showing bond order changes how bonds and wires are drawn, so both are flagged along with the
     * display list.
     */
    private void setDisplayBondOrder(boolean b){
        displayBondOrder = b;
        if (visibleMolecule != null) {
            visibleMolecule.displayBondOrder = displayBondOrder;
            // recreate display list
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
            visibleMolecule.needRecreateDisplayList = true;
        }
    }

    /**
     * Facing changes orientation-dependent geometry, so dynamic drawables and both local and
     * global bonds are flagged as well as wire and display list.
     */
    private void setBondFacing(boolean facing) {
        bondFacing = facing;
        if (visibleMolecule != null) {
        	visibleMolecule.bondFacing = facing;
        	visibleMolecule.needRecreateDynamicDrawables = true;
        	visibleMolecule.needRecreateBonds = true;
        	visibleMolecule.needRecreateGlobalBonds = true;
        	visibleMolecule.needRecreateWire = true;
        	visibleMolecule.needRecreateDisplayList = true;
        }
    }        
    
    
    /**
     * Returns the raw string last stored by setDrawProperty, or null if that name was never set.
     */
    public String getDrawProperty(String propertyName) {
        return drawProperties.getProperty(propertyName);
    }
    
    /**
     * Routes a property by name: "Quality" is renamed to "Water.Quality" and resent, and any name
     * not starting with "Water" is ignored after the CPK check below.
     */
    public void setDrawProperty(String propertyName, String propertyValue) {
    	if (propertyName.equals("Quality")) {
            setDrawProperty("Water.Quality", propertyValue);
            return;
        }
        // A change to the shared CPK palette forces colours to refresh even though the name is not
        // a Water property and is not stored.
        if (propertyName.startsWith("Colors.CPK") && visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
        if (!propertyName.startsWith("Water")) {
            return;
        }
        // The raw value is stored before it is parsed, so a value that fails parsing or is not
        // recognised is still kept.
        drawProperties.setProperty(propertyName, propertyValue);
        // Booleans use Boolean.valueOf, so anything other than "true" in any case means false;
        // numeric parse errors throw NumberFormatException to the caller.
        if(propertyName.equals("Water.DrawType"))
        	setDrawType(propertyValue);
        else if(propertyName.equals("Water.Hydrogens"))
        	showHydrogens(Boolean.valueOf(propertyValue).booleanValue());
        else if(propertyName.equals("Water.LonePairs"))
        	showLonePairs(Boolean.valueOf(propertyValue).booleanValue());
        else if(propertyName.equals("Water.Quality"))
        	setQuality(propertyValue);
        else if(propertyName.equals("Water.Color"))
        	setColor(DefaultSettingsProvider.decodeColor(propertyValue));
        else if(propertyName.equals("Water.ColorType"))
        	setColorType(propertyValue);
        else if(propertyName.equals("Water.BallRadius"))
        	setBallRadius(Float.valueOf(propertyValue).floatValue());
        else if(propertyName.equals("Water.BondRadius"))
        	setBondRadius(Double.parseDouble(propertyValue));
        else if(propertyName.equals("Water.StickRadius"))
        	setStickRadius(Double.parseDouble(propertyValue));
        else if(propertyName.equals("Water.LineWidth"))
        	setLineWidth(Float.valueOf(propertyValue).floatValue());
        else if(propertyName.equals("Water.BondDistance"))
        	setBondDistance(Integer.parseInt(propertyValue));
        else if(propertyName.equals("Water.BondWidth"))
        	setBondWidth(Integer.parseInt(propertyValue));
        else if(propertyName.equals("Water.SmoothStickStyle"))
        	setSmoothStickStyle(Boolean.valueOf(propertyValue).booleanValue());
        else if(propertyName.equals("Water.ScaledBalls"))
        	setScaledBalls(Boolean.valueOf(propertyValue).booleanValue());
        else if(propertyName.equals("Water.DisplayBondOrder"))
        	setDisplayBondOrder(Boolean.valueOf(propertyValue).booleanValue());
        else if(propertyName.equals("Water.Visible"))
        	setVisible(Boolean.valueOf(propertyValue).booleanValue());
        else if(propertyName.equals("Water.BondFacing"))
            setBondFacing(Boolean.valueOf(propertyValue).booleanValue());
        
    }
    
}
