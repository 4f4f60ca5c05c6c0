/*
 * Renders one molecule's 3D structure through OpenGL and manages per-atom selection, visibility
 * and drawing settings, either as a standalone graphic component or as a part of a
 * MacroMoleculeComponent. Setting a molecule binds four atom and bond iterators and an atom
 * property view to it, sizes the selection array used before rendering starts, and computes a
 * bounding box from the visible atoms. Drawing is lazy: the first draw or drawTransparentPart
 * builds a VisibleMolecule, copies every setting into it and replays any selection made earlier.
 * After that, setDrawProperty dispatches named settings to private setters that update both this
 * object's fields and the VisibleMolecule's, flagging which geometry must be rebuilt. Translate,
 * rotate and torsion write new coordinates straight into the molecule's atoms and then tell the
 * VisibleMolecule that coordinates changed.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * Graphic component displaying the 3D structure of a molecule.
 */
public class MoleculeComponent extends GraphicComponent implements MoleculeIterators.MoleculeInterface,
                                                                   MacroMoleculeComponent.MoleculeVisualizer,
                                                                   UsableObject {

    /* display type description */

    protected static final int DRAW_TYPE_WIRE = 2;
    /**
     * Values stored in drawType; setDrawType maps names to them through drawTypes, and
     * hasTransparentPart treats DRAW_TYPE_WIRE and DRAW_TYPE_BALL_AND_WIRE as the modes that have
     * a transparent pass.
     */
    protected static final int DRAW_TYPE_BALL = 3;
    protected static final int DRAW_TYPE_STICK = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
    protected static final int DRAW_TYPE_SPACEFILL = 7;


    protected static final int BOND_DRAW_TYPE_BOND = 1;
    protected static final int BOND_DRAW_TYPE_STICK = 2;
    protected static final int BOND_DRAW_TYPE_WIRE = 3;


    /**
     * Starting sizes copied into the fields by every constructor; the stick radius also fixes the
     * joint radius 0.005 smaller, so 0.3 gives a joint radius of 0.295.
     */
    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    protected static final double DEFAULT_BOND_RADIUS = 0.1;
    protected static final double DEFAULT_STICK_RADIUS = 0.3;
    protected static final double DEFAULT_LINE_WIDTH = 2.0;

    /**
     * Integer defaults passed unchanged to VisibleMolecule; changing either later flags bonds,
     * wire and display list for rebuilding.
     */
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;

    /**
     * Starting values of the four style flags; SMOOTH_STICKS reaches VisibleMolecule inverted, as
     * oldStyleStickColoring.
     */
    protected static final boolean SMOOTH_STICKS = false;
    protected static final boolean BOND_FACING = true;
    protected static final boolean SCALED_BALLS = false;
    protected static final boolean DISPLAY_BOND_ORDER = true;

    /**
     * Precision set chosen when setQuality receives RENDERING_QUALITY_HIGH; each value is larger
     * than its medium and low counterpart.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 4;
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 5;
    protected static final int DEFAULT_H_JOINT_PRECISION = 4;
    protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 10;
    protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 22;

    /**
     * Medium precision set, which every constructor starts with before any quality setting
     * arrives.
     */
    protected static final int DEFAULT_M_BALL_PRECISION = 3;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 4;
    protected static final int DEFAULT_M_JOINT_PRECISION = 3;
    protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 8;
    protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 18;

    /**
     * Low precision set, chosen for RENDERING_QUALITY_LOW.
     */
    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_L_JOINT_PRECISION = 2;
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 6;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 14;

    /** id of elements which can be picked up with mouse */
    protected static final int COMPONENT_TYPE_ATOM = 2;
    /**
     * Element type ids given to ComponentElement; an atom element carries the atom index as its
     * element index, while the whole component is addressed with a literal type 1 and index 0 in
     * getComponentElement, getLabelInformation and isSelected.
     */
    protected static final int COMPONENT_TYPE_BOND = 3;
    protected static final int COMPONENT_TYPE_MOLECULE = 4;

    /** default color of the molecule */
    protected static final float[] DEFAULT_COLOR = new float[]{1.0f,
                                                               (float) 0.9411765,
                                                               (float) 0.3137255};

    public static final int[] elementList = {0, 1, 6, 7, 8, 9, 11, 12, 15, 16, 17, 19,
                                             20, 26, 29, 30, 35, 53};

    /** Type id of lone pairs */
    public static final int LONE_PAIR_TYPE = 130;

    /**
     * Name-to-draw-type table shared by all instances; each constructor puts the same eight
     * entries again, so repeated construction only overwrites equal values. "WireAndBall" and
     * "StickAndBall" map to the same types as their reversed names, and the raw map needs a cast
     * to Integer on lookup.
     */
    protected static HashMap drawTypes = new HashMap();

    /** molecule which is displayed */
    protected Molecule mol;
    /**
     * Parent component; when non-null this object is a part of it, and getGraphicComponent, getId,
     * getComponentElement, drawAtomSelection and setVisible defer to the parent instead of acting
     * alone.
     */
    protected MacroMoleculeComponent mmc;
    /**
     * Source of the molecule when built from a hetero component; while set, atom labels and
     * isLigand come from it and getSelectedAtom returns null.
     */
    protected MacroMolecule.HeteroComponent hc;

    /** drawn as Wire, Ball, Stick, BallAndWire (Ball and Wire), BallAndStick (Ball and Stick), Spacefill */
    protected int drawType;

    /**
     * Whether hydrogens are drawn; setVisible also uses it to pick which atom count it compares
     * against the visible count.
     */
    protected boolean drawHydrogens;

    /**
     * Toggled only through showLonePairs, which refreshes the VisibleMolecule with the same call
     * used for hydrogens.
     */
    private boolean drawLonePairs;

    /** radius of atoms  */
    protected double ballRadius;

    /** radius of bonds  */
    protected double bondRadius;

    /** radius of sticks  */
    protected double stickRadius;

    /** line width of bonds if displayed as line */
    protected double lineWidth;

    /** max distance between atoms and bonds */
    protected int bondDistance;

    /** max bond width */
    protected int bondWidth;

    /** is coloring of sticks continuous */
    protected boolean smoothStickColoring;

    /** is plane of bonds orthogonal to the eye direction */
    protected boolean bondFacing;

    /** are balls scaled according to the real radii */
    protected boolean scaledBalls;

    /** is the double or triple bonds displayed */
    protected boolean displayBondOrder;

    /** number of sides of spheres */
    protected int ballPrecision;

    /** number of sides of spacefill spheres */
    protected int spacefillPrecision;

    /** number of sides for a bond or stick */
    protected int bondSlicePrecision;
    protected int stickSlicePrecision;

    /** number of sides of the spherical joint */
    protected int jointPrecision;

    /** ball and stick coloring scheme : cpk */
    protected int colorType;

    /**
     * Selection store used only while visibleMolecule is null; setMolecule sizes it to the
     * iterator's largest index plus one so every atom index fits, e.g. a largest index of 11 gives
     * 12 slots.
     */
    protected boolean[] selectedAtoms;

    /**
     * Set when an atom is selected before the VisibleMolecule exists, so that initDraw copies the
     * selectedAtoms array into it once it is built.
     */
    protected boolean selectionBeforeInit;

    /**
     * Holds the array exactly as passed to setColor, so getColorF returns that same instance and
     * writes to it change the component's color.
     */
    protected float[] color;

    /**
     * Rendering state built lazily by initDraw; it is null before the first draw, after reCreate
     * until initDraw runs again, and after removal. While it is null, selection queries fall back
     * to selectedAtoms, every atom counts as visible and none as faded.
     */
    VisibleMolecule visibleMolecule;

    /**
     * Iterators over the molecule without hydrogens (atoms, bonds) and with them (atomsWithH,
     * bondsWithH), handed out by getAtomIterator and getBondIterator. atomsWithH is one shared
     * cursor: every loop here calls reset() before walking it, so code that loops over it must not
     * start another such loop midway.
     */
    MoleculeIterators.MoleculeAtomIterator atoms;
    MoleculeIterators.MoleculeAtomIterator atomsWithH;
    MoleculeIterators.MoleculeBondIterator bonds;
    MoleculeIterators.MoleculeBondIterator bondsWithH;
    /**
     * Per-atom property view bound in setMolecule; pickObject reads atom coordinates from it by
     * atom index.
     */
    AtomProperty.MoleculeAtomProperty atomProps;

    ///////////////////////////////////////////// CONSTRUCTORS //////////////////////////////////////////////////////

    /** constructor */
    protected MoleculeComponent() {

        // Protected constructor: sets every default but binds no molecule, so setMolecule must run
        // before anything reads mol, the iterators or selectedAtoms.
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        mol = null;
        mmc = null;
        hc = null;
        this.drawType = DRAW_TYPE_BALL_AND_STICK;
        this.drawHydrogens = false;
        this.drawLonePairs = true;

        this.ballRadius = DEFAULT_BALL_RADIUS;
        this.bondRadius = DEFAULT_BOND_RADIUS;
        this.stickRadius = DEFAULT_STICK_RADIUS;
        this.lineWidth = DEFAULT_LINE_WIDTH;

        this.bondDistance = DEFAULT_BOND_DISTANCE;
        this.bondWidth = DEFAULT_BOND_WIDTH;
        this.smoothStickColoring = SMOOTH_STICKS;
        this.bondFacing = BOND_FACING;
        this.scaledBalls = SCALED_BALLS;
        this.displayBondOrder = DISPLAY_BOND_ORDER;

        this.ballPrecision = DEFAULT_M_BALL_PRECISION;
        this.spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
        this.bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        this.stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
        this.jointPrecision = DEFAULT_M_JOINT_PRECISION;

        this.colorType = 1;
        this.selectedAtoms = null;
        this.selectionBeforeInit = false;
        this.color = DEFAULT_COLOR;
        this.visibleMolecule = null;
        // The iterators and property view are created here but only bound to a molecule in
        // setMolecule.
        this.atoms = new MoleculeIterators().getMoleculeAtomIterator();
        this.atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
        this.bonds = new MoleculeIterators().getMoleculeBondIterator();
        this.bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
        this.atomProps = new AtomProperty().getAtomProperty();

    }

    /**
     * Constructor
     *
     * @param mol whose 3D coordinates are displayed
     */
    public MoleculeComponent(Molecule mol) {

        // Same defaults as the protected constructor, followed by setMolecule; a null mol throws
        // NullPointerException at the setDim call inside setMolecule.
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        this.mol = null;
        mmc = null;
        hc = null;
        this.drawType = DRAW_TYPE_BALL_AND_STICK;
        this.drawHydrogens = false;
        this.drawLonePairs = true;

        this.ballRadius = DEFAULT_BALL_RADIUS;
        this.bondRadius = DEFAULT_BOND_RADIUS;
        this.stickRadius = DEFAULT_STICK_RADIUS;
        this.lineWidth = DEFAULT_LINE_WIDTH;

        this.bondDistance = DEFAULT_BOND_DISTANCE;
        this.bondWidth = DEFAULT_BOND_WIDTH;
        this.smoothStickColoring = SMOOTH_STICKS;
        this.bondFacing = BOND_FACING;
        this.scaledBalls = SCALED_BALLS;
        this.displayBondOrder = DISPLAY_BOND_ORDER;

        this.ballPrecision = DEFAULT_M_BALL_PRECISION;
        this.spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
        this.bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        this.stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
        this.jointPrecision = DEFAULT_M_JOINT_PRECISION;

        this.colorType = 1;
        this.selectedAtoms = null;
        this.selectionBeforeInit = false;
        this.color = DEFAULT_COLOR;
        this.visibleMolecule = null;
        this.atoms = new MoleculeIterators().getMoleculeAtomIterator();
        this.atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
        this.bonds = new MoleculeIterators().getMoleculeBondIterator();
        this.bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
        this.atomProps = new AtomProperty().getAtomProperty();

        // Must come last because setMolecule binds the iterators and atomProps created just above.
        setMolecule(mol);
    }

    /**
     * Builds a part of a macromolecule: the defaults reset mmc and hc to null, then the arguments
     * are stored and the molecule is taken from hc.getMolecule().
     */
    public MoleculeComponent(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        this.mol = null;
        this.mmc = null;
        this.hc = null;
        this.drawType = DRAW_TYPE_BALL_AND_STICK;
        this.drawHydrogens = false;
        this.drawLonePairs = true;

        this.ballRadius = DEFAULT_BALL_RADIUS;
        this.bondRadius = DEFAULT_BOND_RADIUS;
        this.stickRadius = DEFAULT_STICK_RADIUS;
        this.lineWidth = DEFAULT_LINE_WIDTH;

        this.bondDistance = DEFAULT_BOND_DISTANCE;
        this.bondWidth = DEFAULT_BOND_WIDTH;
        this.smoothStickColoring = SMOOTH_STICKS;
        this.bondFacing = BOND_FACING;
        this.scaledBalls = SCALED_BALLS;
        this.displayBondOrder = DISPLAY_BOND_ORDER;

        this.ballPrecision = DEFAULT_M_BALL_PRECISION;
        this.spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
        this.bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        this.stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
        this.jointPrecision = DEFAULT_M_JOINT_PRECISION;

        this.colorType = 1;
        this.selectedAtoms = null;
        this.selectionBeforeInit = false;
        this.color = DEFAULT_COLOR;
        this.visibleMolecule = null;
        this.atoms = new MoleculeIterators().getMoleculeAtomIterator();
        this.atomsWithH = new MoleculeIterators().getMoleculeAtomIterator();
        this.bonds = new MoleculeIterators().getMoleculeBondIterator();
        this.bondsWithH = new MoleculeIterators().getMoleculeBondIterator();
        this.atomProps = new AtomProperty().getAtomProperty();

        this.mmc = mmc;
        this.hc = hc;
        setMolecule(hc.getMolecule());
    }

    ///////////////////////////////////////////// END OF CONSTRUCTORS ///////////////////////////////////////////////

    public void onRemoveGraphicComponent() {
        // After the superclass cleanup, the VisibleMolecule is released and every reference
        // dropped; later draw calls then return early because mol is null.
        super.onRemoveGraphicComponent();
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
            visibleMolecule = null;
        }
        mmc = null;
        mol = null;
        hc = null;
        selectedAtoms = null;
    }

    /**
     * Runs the same cleanup as onRemoveGraphicComponent.
     */
    public void onRemove() {
        onRemoveGraphicComponent();
    }

    public boolean isGraphicComponent() {
        // Only a component without a parent is a graphic component of its own; getGraphicComponent
        // otherwise returns the parent.
        return mmc == null;
    }

    public GraphicComponent getGraphicComponent() {
        if (isGraphicComponent()) {
            return this;
        }
        return mmc;
    }

    public UOID getId() {
        // A part asks its parent for an id once and caches it in uoid; a standalone component
        // returns uoid unchanged.
        if (mmc != null && uoid == null) {
            uoid = mmc.getUsableObjectId(this);
        }
        return uoid;
    }

    public void setMacroMoleculeComponent(MacroMoleculeComponent mmc) {
        // Changes only the parent link; hc and the molecule stay as they are.
        this.mmc = mmc;
    }

    public boolean isMacromoleculePart() { return mmc != null;}

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    /** set OpenGL */
    public void setGL(GL2 gl, GLU glu) {
        // These handles are used by draw, drawTransparentPart, selection drawing and torsion, so
        // they must be set before any of those run.
        this.gl = gl;
        this.glu = glu;
    }

    /** return the color of molecule */
    public Color getColor() {
        // Converts the stored float array through Utils on every call.
        return Utils.toColor(color);
    }

    /** return the color of molecule */
    public float[] getColorF() {
        return color;
    }

    /** set color of molecule */
    public void setColor(Color color) {
        setColor(Utils.fromColor(color));
    }

    /** set color of molecule */
    public void setColor(float[] color) {
        // Stores the array by reference; an existing VisibleMolecule is told through
        // colorTypeChanged so it recolors.
        this.color = color;
        if (visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
    }

    public void setColor(float r, float g, float b) {
        setColor(new float[]{r, g, b});
    }

    /** return bounding box of the molecule */
    public BoundingBox getBoundingBox() {
        // Returns the inherited box, which setBoundingBox recomputes after molecule, coordinate
        // and visibility changes.
        return boundingBox;
    }

    ////////////////////////////////////////////// METHODS FOR MOLECULE //////////////////////////////////////////////////

    /** return Molecule which is displayed */
    public Molecule getMolecule() {
        return mol;
    }

    /** set molecule to display */
    public void setMolecule(Molecule mol) {
        // Rebinds every iterator and the property view to the new molecule and resets the
        // selection array, so any earlier selection is lost.
        this.mol = mol;
        // setDim(3) is called before the iterators are bound to the molecule.
        this.mol.setDim(3);
        atoms.setMolecule(mol, false);
        bonds.setMolecule(mol, false);
        atomProps.setMolecule(mol);
        atomsWithH.setMolecule(mol, true);
        bondsWithH.setMolecule(mol, true);
        // Sized only after atomsWithH is bound, because the size comes from that iterator's
        // largest index.
        selectedAtoms = new boolean[atomsWithH.getMaxIndex() + 1];
        setBoundingBox();

        String name;
        name = mol.getName();
        // A null or empty molecule name falls back to "Ligand" as the component name.
        if (name == null || name.length() == 0) {
            name = "Ligand";
        }
        setName(name);

    }

    /**
     * The flag chooses between the iterator that includes hydrogens and the one that does not; the
     * bond iterator and counts below follow the same rule.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
        return enumerateHydrogens ? atomsWithH : atoms;
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
        return enumerateHydrogens ? bondsWithH : bonds;
    }

    public int getAtomCount(boolean enumerateHydrogens) {
        return enumerateHydrogens ? atomsWithH.getCount() : atoms.getCount();
    }

    public int getBondCount(boolean enumerateHydrogens) {
        return enumerateHydrogens ? bondsWithH.getCount() : bonds.getCount();
    }

    ////////////////////////////////////////////////// TRANSLATE AND ROTATE /////////////////////////////////////////////////

    /**
     * Translates the molecule.
     *
     * @param v float[] array which contains the coordinates of the
	 * translating vector
     */
    public void translate(float[] v) {
        // Moves every atom of the molecule, hidden ones included, by adding v componentwise, e.g.
        // atom (1, 2, 3) with v (0.5, 0, -1) ends at (1.5, 2, 2).
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom ma = mol.getAtom(i);
            ma.setX(ma.getX() + v[0]);
            ma.setY(ma.getY() + v[1]);
            ma.setZ(ma.getZ() + v[2]);
        }
        super.translate(v);
        // visibleMolecule is used directly here, so translate is meant to be called after
        // initDraw.
        visibleMolecule.coordinatesChanged();
    }

    /**
     * Rotates the molecule using 3 euler degree.
     *
     * @param v float[] array which contains euler degree of rotation
	 * @param center vector around which the molecule will be rotated
     */
    public void rotate(float[] v, float[] center) {
        // The angles go straight into Math.sin and Math.cos, which take radians; the sines and
        // cosines are computed once for all atoms. For v = {π/2, 0, 0}, sinx is 1 and cosx is 0,
        // and the Y and Z steps leave points unchanged.
        double sinx = Math.sin(v[0]);
        double siny = Math.sin(v[1]);
        double sinz = Math.sin(v[2]);
        double cosx = Math.cos(v[0]);
        double cosy = Math.cos(v[1]);
        double cosz = Math.cos(v[2]);
        // GeomCalc vectors are int handles; both handles taken here are released with deleteVector
        // after the loop.
        int centerV = GeomCalc.newVector(center);
        int n = GeomCalc.newVector();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom ma = mol.getAtom(i);
            GeomCalc.setVector(n, (float) ma.getX(), (float) ma.getY(), (float) ma.getZ());
            // Each atom is shifted into the center's frame, rotated about X, then Y, then Z, and
            // shifted back; rotations do not commute, so changing this order changes the result.
            GeomCalc.decrease(n, centerV);
            GeomCalc.rotateX(n, sinx, cosx);
            GeomCalc.rotateY(n, siny, cosy);
            GeomCalc.rotateZ(n, sinz, cosz);
            GeomCalc.increase(n, centerV);

            ma.setX(GeomCalc.getX(n));
            ma.setY(GeomCalc.getY(n));
            ma.setZ(GeomCalc.getZ(n));
        }
        // The box is recomputed because rotation changes the molecule's extent, and listeners are
        // notified after the VisibleMolecule has new coordinates.
        setBoundingBox();
        GeomCalc.deleteVector(n);
        GeomCalc.deleteVector(centerV);
        visibleMolecule.coordinatesChanged();
        notifyCoordinateChange();
    }

    /**
     * Torsion of a bond
     *
     * @param angle the angle of rotation
     * @param axis the axis of rotation
     * @param center the center of rotation
     * @param atomArray array of atoms which will be moved
     */
    public void torsion(double angle, float[] axis, float[] center, int[] atomArray) {
        // Lets OpenGL build the rotation matrix: glRotated takes the angle in degrees, unlike
        // rotate, whose angles are radians. The current matrix mode must be GL_MODELVIEW, since
        // the matrix read back is the modelview one; push and pop restore the modelview the scene
        // uses.
        float[] gl_rotm = new float[16];
        gl.glPushMatrix();           // To make sure the GL_MODELVIEW matrix is not messed up
        gl.glLoadIdentity();                                 // enforces identity matrix
        gl.glRotated(angle, axis[0], axis[1], axis[2]);      // Sets up rotation matrix
        gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, gl_rotm, 0); // Stores rotation matrix
        gl.glPopMatrix();

        int centerV = GeomCalc.newVector(center);
        int n = GeomCalc.newVector();
        // Only atoms listed in atomArray move, so a caller can turn one side of a bond while the
        // rest stays fixed.
        for (int i = 0; i < atomArray.length; i++) {
            MolAtom ma = mol.getAtom(atomArray[i]);
            GeomCalc.setVector(n, (float) ma.getX(), (float) ma.getY(), (float) ma.getZ());
            GeomCalc.decrease(n, centerV);
            GeomCalc.multVectorWithMatrix(n, gl_rotm);
            GeomCalc.increase(n, centerV);
            ma.setX(GeomCalc.getX(n));
            ma.setY(GeomCalc.getY(n));
            ma.setZ(GeomCalc.getZ(n));
        }
        GeomCalc.deleteVector(n);
        GeomCalc.deleteVector(centerV);
        setBoundingBox();
        visibleMolecule.coordinatesChanged();
        notifyCoordinateChange();
    }

    /**
     * Return whether the given type of controller is active for the GraphicComponent.
     *
     * @param type the type of controller
     * @return whether the controller is active
     */
    public boolean isControllable(String type) {
        // An inactive component accepts no controller; otherwise only "Shift" and "Rotate" are
        // accepted, compared without case.
        if (!active) { return false; }

        if (type.equalsIgnoreCase("Shift")) { return true; }
        if (type.equalsIgnoreCase("Rotate")) { return true; }
        return false;
    }
    ///////////////////////////////////////////// END OF TRANS AND ROTATE /////////////////////////////////////////////////

    /**
     * Calculates the bounding box of the visible atoms of the molecule.
     */
    protected void setBoundingBox() {

        // Margin added on every side, e.g. visible atoms with x from 0 to 5 give a box from -2 to
        // 7 along x.
        float e = 2.0f; // extend the bounding box in each direction with "e" (in angstroms)

        // An empty molecule returns before clear(), so the previous box is kept.
        if (mol.getAtomCount() == 0) {
            return;
        }
        boundingBox.clear();
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            // Only visible atoms extend the box; while the whole component is invisible
            // isAtomVisible returns false for every atom.
            if (isAtomVisible(atomsWithH.current())) {
                boundingBox.setWithCondition(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ());
            }
            atomsWithH.next();
        }
        // now extend the bounding box with "e" in each direction
        boundingBox.setMin(boundingBox.minx() - e, boundingBox.miny() - e, boundingBox.minz() - e);
        boundingBox.setMax(boundingBox.maxx() + e, boundingBox.maxy() + e, boundingBox.maxz() + e);

        boundingBox.ready();
    }

    ///////////////////////////////////////////// OPENGL METHODS //////////////////////////////////////////////////

    /**
     * This method makes necessary OpenGL allocations and creates display lists
     * for drawing.
     */
    public void initDraw() {

        // Built once; later calls do nothing until reCreate or removal sets visibleMolecule back
        // to null.
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(this.gl, this.glu, this);
            // setValues must run before init so the VisibleMolecule builds its geometry from the
            // current settings.
            setValues();
            visibleMolecule.init();
            // Copies selections made before initialization into the VisibleMolecule, which from
            // then on holds the selection.
            if (selectionBeforeInit) {
                for (int i = 0; i < selectedAtoms.length; i++) {
                    if (selectedAtoms[i]) {
                        visibleMolecule.selectAtom(i);
                    }
                }
            }
        }
    }

    /**
     * Invalidate existing OpenGL objects and calls necessary
     * OpenGL allocations and creates display lists (calls initDraw).
     */
    public void reCreate() {
        // Drops the current VisibleMolecule without calling its onRemove, then builds a new one
        // from the current settings.
        visibleMolecule = null;
        initDraw();
    }

    /** Sets drawing variables */
    private void setValues() {

        // Copies every setting into the VisibleMolecule: quality comes from the inherited
        // renderingQuality, smooth stick coloring is stored inverted, and the joint radius is
        // derived from the stick radius.
        visibleMolecule.drawHydrogens = drawHydrogens;
        visibleMolecule.drawLonePairs = drawLonePairs;
        visibleMolecule.quality = renderingQuality;
        visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
        visibleMolecule.bondFacing = bondFacing;
        visibleMolecule.scaledBalls = scaledBalls;
        visibleMolecule.displayBondOrder = displayBondOrder;
        visibleMolecule.colorType = colorType;
        visibleMolecule.drawType = drawType;
        visibleMolecule.ballRadius = ballRadius;
        visibleMolecule.bondRadius = bondRadius;
        visibleMolecule.stickRadius = stickRadius;
        visibleMolecule.lineWidth = lineWidth;
        visibleMolecule.bondDistance = bondDistance;
        visibleMolecule.bondWidth = bondWidth;
        visibleMolecule.jointRadius = stickRadius - 0.005;
        visibleMolecule.ballPrecision = ballPrecision;
        visibleMolecule.spacefillPrecision = spacefillPrecision;
        visibleMolecule.bondSlicePrecision = bondSlicePrecision;
        visibleMolecule.stickSlicePrecision = stickSlicePrecision;
        visibleMolecule.jointPrecision = jointPrecision;
    }

    /**
     * The method where OpenGL calls for drawing are made.
     */
    public void draw() {
        // Nothing is drawn without a GL context, a molecule or component visibility.
        if (gl == null || mol == null || !visible) {
            return;
        }

        // The first draw creates the VisibleMolecule, so callers need not call initDraw
        // themselves.
        initDraw();
        if (visibleMolecule != null) {
            visibleMolecule.draw();
        }

        // glGetError returns one pending error flag and clears it; a message is printed only when
        // its description is other than "no error".
        int errorCode = gl.glGetError();
        String errorString = glu.gluErrorString(errorCode);
        if (errorString != null && !errorString.equals("no error")) {
            System.out.println("Draw:  >>>  " + errorString + "  <<<  ");
        }
    }

    /**
     * The method where OpenGL calls for drawing of transparent elements are made.
     */
    public void drawTransparentPart() {
        if (gl == null || mol == null || !visible) {
            return;
        }

        initDraw();
        // The 2D display list is called only when glIsList confirms that the id names an existing
        // display list.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            gl.glCallList(visibleMolecule.getDisplayList2D());
        }
        int errorCode = gl.glGetError();
        String errorString = glu.gluErrorString(errorCode);
        if (errorString != null && !errorString.equals("no error")) {
            System.out.println("Draw Transparent:  >>>  " + errorString + "  <<<  ");
        }
    }

    ///////////////////////////////////// END OF OPENGL METHODS ////////////////////////////////////////////////

    /**
     * Return the ComponentElement which is picked up by mouse last.
     *
     * @return last picked ComponentElement
     */
    public ComponentElement getComponentElement() {
        // A part lets its parent build the element, so picks refer to the macromolecule.
        if (mmc != null) {
            return mmc.getComponentElement(this);
        }

        // A standalone component that is active or fully selected gets a fresh element of type 1,
        // index 0, named after the component; otherwise the last item set by pickObject, or null,
        // is returned.
        if (active || isSelected()) {
            pickedItem = new ComponentElement(this, 1, 0);
            pickedItem.setDescription(this.getName());
        }
        return pickedItem;
    }

    public void getCoordinates(ComponentElement element, float[] c) {
        getDescription(element);

        // Only atom elements fill c here, from the atom's current coordinates; other element types
        // leave c to the superclass call.
        switch (element.getElementType()) {

            case COMPONENT_TYPE_ATOM:
			MolAtom mola = mol.getAtom(element.getElementIndex());
			c[0] = (float) mola.getX();
			c[1] = (float) mola.getY();
			c[2] = (float) mola.getZ();
			break;
        }
        super.getCoordinates(element, c);
    }

    /** Return the description of ComponentElement.*/
    public String getDescription(ComponentElement element) {
        // Atom elements are described by their atom label and every other element type by the
        // component name.
        if (element.getElementType() == COMPONENT_TYPE_ATOM) {
            return getAtomLabel(element.getElementIndex());
        }
        return getName();
    }

    private String getAtomLabel(int i) {

        // Label priority: the hetero component's label, then the atom's alias string, then the
        // element symbol with any extra label appended after a space, e.g. symbol "N" and extra
        // label "1" give "N 1".
        if (hc != null) {
            return hc.getAtomLabel(i);
        }
        if (mol.getAtom(i).getAliasstr() != null) {
            return mol.getAtom(i).getAliasstr();
        }
        String name = mol.getAtom(i).getSymbol();
        if (mol.getAtom(i).getExtraLabel() != null) {
            name = name + " " + mol.getAtom(i).getExtraLabel();
        }
        return name;
    }

    public boolean isLigand() {
        if (hc != null) {
            return hc.isLigand();
        }

        return false;
    }

    //////////////////////////////////////////// METHODS FOR LABELS OF INDEX numbers ///////////////////////////////

    /** create arrays of atom indexes and return them */
    public ComponentElement[] getLabelInformation(String labeltype, boolean onlyOnHeavyAtoms) {
        // "atom" labels: the array is sized for all atoms and trimmed to the i entries filled,
        // e.g. 10 atoms with 3 hidden give 7 elements.
        if (labeltype.equalsIgnoreCase("atom")) {
            ComponentElement[] ce = new ComponentElement[getAtomCount(true)];
            int i = 0;
            ComponentElement cethis = null;

            // For a part, each atom element refers to the parent component and this part's id, so
            // labels address the macromolecule.
            if (mmc != null) {
                cethis = mmc.getComponentElement(this);
            }

            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                // Hidden atoms are skipped, and so are atoms with atomic number 1 when only heavy
                // atoms are wanted.
                if (isAtomVisible(atomsWithH.current())
                    && (mol.getAtom(atomsWithH.current()).getAtno() != 1 || !onlyOnHeavyAtoms)) {

                    if (mmc != null) {
                        ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(),
                                                     2, atomsWithH.current());
                    } else {
                        ce[i] = new ComponentElement(this, 2, atomsWithH.current());
                    }
                    ce[i].setDescription(getAtomLabel(atomsWithH.current()));
                    i++;
                }
                atomsWithH.next();
            }

            ComponentElement[] ret = new ComponentElement[i];
            System.arraycopy(ce, 0, ret, 0, i);
            return ret;
        } else if (labeltype.equalsIgnoreCase("extraatomlabel")) {
            // "extraatomlabel" labels cover every atom regardless of visibility, use a single
            // space when an atom has no extra label, and always refer to this component directly.
            ComponentElement[] ce = new ComponentElement[getAtomCount(true)];
            int i = 0;

            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                ce[i] = new ComponentElement(this, 2, atomsWithH.current());
                if (mol.getAtom(atomsWithH.current()).getExtraLabel() != null) {
                    ce[i].setDescription(mol.getAtom(atomsWithH.current()).getExtraLabel());
                } else {
                    ce[i].setDescription(" ");
                }

                atomsWithH.next();
                i++;
            }
            return ce;
        } else if (labeltype.equalsIgnoreCase("molecule")) {
            // "molecule" labels are one element for the whole component, taken from the parent
            // when this is a part.
            if (mmc != null) {
                return new ComponentElement[]{mmc.getComponentElement(this)};
            }
            return new ComponentElement[]{new ComponentElement(this, 1, 0)};

        }

        // Any other label type yields an empty array.
        return new ComponentElement[0];
    }

    public ComponentElement[] getLabelInformation(String labeltype) {
        return getLabelInformation(labeltype, false);
    }


    ///////////// END OF METHODS FOR LABELS OF INDEX numbers ////////////////////////////

    /////////////////////////////////// METHODS FOR SELECTION //////////////////////////////

    public boolean isSelectedAtom(int atomIndex) {
        // Before initialization the answer comes from selectedAtoms; afterwards from the
        // VisibleMolecule.
        return (visibleMolecule == null) ? selectedAtoms[atomIndex] :
               visibleMolecule.isSelectedAtom(atomIndex);
    }

    public MolAtom getSelectedAtom(int i) {
        // Atoms of a hetero part are never returned here.
        if (hc != null) {
            return null;
        }
        return mol.getAtom(i);
    }

    public boolean[] getAtomSelections() {
        // Returns the live array, not a copy, so callers see and can alter the current selection.
        return (visibleMolecule == null) ? selectedAtoms :
               visibleMolecule.selectedAtoms;
    }

    /**
     * Before initialization the atom is marked in selectedAtoms and the flag set so initDraw later
     * applies it.
     */
    public void selectAtom(int i) {
        if (visibleMolecule != null) {
            visibleMolecule.selectAtom(i);
        } else {
            selectedAtoms[i] = true;
            selectionBeforeInit = true;
        }
    }

    public void unSelectAtom(int i) {
        if (visibleMolecule != null) {
            visibleMolecule.unSelectAtom(i);
        } else {
            // Before initialization only the array slot is cleared; selectionBeforeInit stays as
            // it was.
            selectedAtoms[i] = false;
        }
    }

    public void selectAllAtoms() {
        if (visibleMolecule != null) {
            // After initialization only visible atoms are selected; before it every slot is
            // marked, since nothing can be hidden yet.
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                if (isAtomVisible(atomsWithH.current()))
                    visibleMolecule.selectAtom(atomsWithH.current());
                atomsWithH.next();
            }
        } else if (selectedAtoms != null) {
            Arrays.fill(selectedAtoms, true);
            selectionBeforeInit = true;
        }
    }

    public void unSelectAllAtoms() {
        if (visibleMolecule != null) {
            // Walks atom indices from 0 and stops as soon as the VisibleMolecule reports no
            // selected atoms left.
            for (int i = 0; i < getAtomCount(true); i++) {
                if (visibleMolecule.selectedAtomCount() == 0) {
                    return;
                }
                visibleMolecule.unSelectAtom(i);
            }
        } else if (selectedAtoms != null) {
            Arrays.fill(selectedAtoms, false);
        }
    }

    //////////////////////////// END OF METHODS FOR SELECTION //////////////////////////////////

    public void setVisible(boolean v) {
        // Fewer visible atoms than atoms counted under drawHydrogens means some are hidden or
        // faded; making the component visible then resets every atom to the component's draw type,
        // undoing hide and fade.
        if (v && visibleMolecule != null && this.getVisibleAtomCount() < this.getAtomCount(drawHydrogens)) {
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(),
                                                this.visibleMolecule.drawType);
                atomsWithH.next();
            }
        }
        this.visible = v;
        // The box is recomputed after the flag changes because isAtomVisible depends on it; a part
        // refreshes its parent's box, while a standalone component sends a visibility
        // notification.
        setBoundingBox();
        if (mmc != null) {
            mmc.setBoundingBox();
        } else {
            if (v) {
                notifyVisibility();
            } else {
                notifyInvisibility();
            }
        }

    }

    public void showFaded() {
        // Restores faded atoms to the component's draw type and leaves hidden atoms hidden; needs
        // initialization.
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (isAtomFaded(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(),
                                                visibleMolecule.drawType);
            }
            atomsWithH.next();
        }
        setBoundingBox();

    }

    public void hideSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            // Selected atoms are unselected before being hidden with draw type -1, so hidden atoms
            // never remain selected.
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                // -1: hidden
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    public void hideUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            // Every unselected atom is hidden, faded ones included.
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
            // Selected atoms are unselected and then faded with draw type -2.
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                // -2: faded
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
            }
            atomsWithH.next();
        }

        setBoundingBox();
    }

    public void fadeUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            // Only visible, unselected atoms are faded, so hidden atoms stay hidden rather than
            // becoming faded.
            if (isAtomVisible(atomsWithH.current())
                && !visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    public boolean isHighlighted() {
        // Highlighting is held by the VisibleMolecule, so these two methods need initialization
        // first.
        return this.visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean v) {
        this.visibleMolecule.setHighlighted(v);
    }

    public boolean isVisible() {
        return super.isVisible();
    }

    public boolean isVisible(ComponentElement item) {
        // Atoms are judged by their own visibility; any other element only by the component flag.
        if (!visible) {
            return false;
        }
        switch (item.getElementType()) {
            case COMPONENT_TYPE_ATOM:
			return isAtomVisible(item.getElementIndex());
        }
        return visible;
    }

    public boolean isAtomVisible(int i) {
        // Component invisibility hides every atom; before initialization every atom counts as
        // visible.
        if (!visible) {
            return false;
        }
        if (visibleMolecule == null) {
            return true;
        }
        return this.visibleMolecule.isAtomVisible(i);
    }

    public boolean isAtomFaded(int i) {
        if (visibleMolecule == null) {
            return false;
        }
        return this.visibleMolecule.isAtomFaded(i);
    }

    public int getVisibleAtomCount() {
        // An invisible component has no visible atoms; before initialization every atom, hydrogens
        // included, is counted.
        if (!visible) {
            return 0;
        }
        if (visibleMolecule == null) {
            return getAtomCount(true);
        }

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

    public boolean hasTransparentPart() {
        // Only wire and ball-and-wire modes have a transparent part, and only once the
        // VisibleMolecule exists.
        return visibleMolecule != null &&
               (visibleMolecule.drawType == DRAW_TYPE_WIRE ||
                visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
    }

    public void select() {
        // Selecting the component also selects all its visible atoms.
        super.select();
        selectAllAtoms();
    }

    public void unSelect() {
        // Unselecting clears the last picked item and every atom selection.
        super.unSelect();
        pickedItem = null;
        unSelectAllAtoms();
    }

    public void selectComponentElementsInside(BoundingBox bb) {
        // Selects atoms whose coordinates lie inside bb, hidden ones included; needs
        // initialization.
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (bb.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    public boolean isSelected(ComponentElement item) {
        // Type 1 addresses the whole component; atom elements are checked per atom and other types
        // are never selected.
        if (item.getElementType() == 1) {
            return isSelected();
        } else if (item.getElementType() == COMPONENT_TYPE_ATOM) {
            return visibleMolecule.isSelectedAtom(item.getElementIndex());
        }
        return false;
    }

    public boolean isSelected() {
        if (visibleMolecule == null) {
            return false;
        }
        // Selected when at least as many atoms are selected as are visible and at least one is,
        // e.g. 6 visible with 6 selected is true, with 5 selected false.
        return (getVisibleAtomCount() <= visibleMolecule.selectedAtomCount()) &&
               (visibleMolecule.selectedAtomCount() > 0);
    }

    public boolean hasSelectedElements() {
        if (visibleMolecule != null) {
            return visibleMolecule.selectedAtomCount() > 0;
        } else {
            // Before initialization any marked slot in selectedAtoms counts.
            for (int i = 0; i < selectedAtoms.length; i++) {
                if (selectedAtoms[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    public int selectedAtomCount() {
        // Needs initialization; there is no fallback to selectedAtoms here.
        return visibleMolecule.selectedAtomCount();
    }

    public void exclusiveSelection() {
        // Acts only on a pending pick, and consumes it by setting pickedItem to null at the end.
        if (pickedItem == null) {
            return;
        }
        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            // Clears atoms from index 0 until none remain selected, then selects only the picked
            // atom.
            for (int i = 0; i < getAtomCount(true) && visibleMolecule.selectedAtomCount() != 0; i++) {
                unSelectAtom(i);
            }
            selectAtom(pickedItem.getElementIndex());
        }
        pickedItem = null;
    }

    public void extendSelection() {
        if (pickedItem == null) {
            return;
        }
        // A pick that is already selected returns here and stays pending.
        if (isSelected(pickedItem)) {
            return;
        }
        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            selectAtom(pickedItem.getElementIndex());
        }
        pickedItem = null;
    }

    public void invertSelection() {
        if (pickedItem == null) {
            return;
        }

        // Toggles the picked index without checking the element type, after consuming the pick.
        int i = pickedItem.getElementIndex();
        pickedItem = null;
        if (visibleMolecule.isSelectedAtom(i)) {
            unSelectAtom(i);
        } else {
            selectAtom(i);
        }
    }

    protected void drawSelection(int mode) {
        // In GL_SELECT mode name 1 is pushed around the atom selection drawing so hit records
        // include it, and popped afterwards to keep the name stack balanced.
        if (mode == javax.media.opengl.GL2.GL_SELECT) {
            gl.glPushName(1);
        }
        // draw selection boxes
        drawAtomSelection(mode);

        if (mode == javax.media.opengl.GL2.GL_SELECT) {
            gl.glPopName();
        }

        // Same error check as draw: one pending GL error is read, cleared and printed if it is a
        // real error.
        int errorCode = gl.glGetError();
        String errorString = glu.gluErrorString(errorCode);
        if (errorString != null && !errorString.equals("no error")) {
            System.out.println("DrawSelection:  >>>  " + errorString + "  <<<  ");
        }
    }

    public void drawAtomSelection(int mode) {
        if (visibleMolecule != null) {
            // A part passes its parent's irm instead of its own.
            int matrix = (mmc == null) ? irm : mmc.irm;
            visibleMolecule.drawAtomSelection(mode, matrix);
        }
    }

    protected void pickObject(int offset, double[] maxZ, float[] modelview) {
        /* selectBuf.get(offset) is an item in selection box */
        float x = atomProps.getX(this.selectBuf.get(offset));
        float y = atomProps.getY(this.selectBuf.get(offset));
        float z = atomProps.getZ(this.selectBuf.get(offset));

        /* the coordinates of the atom are multiplied by the modelview matrix;
           the atom with the bigger z value after this is the one actually displayed */
        int aIdx = GeomCalc.newVector(x, y, z);
        GeomCalc.multVectorWithMatrix(aIdx, modelview);

        /* pickedItem is replaced only if the new item is displayed on the
			screen and the item is closer to the eye than the last picked item */
        if (maxZ[0] == -1) {
            pickedItem = new ComponentElement(this, COMPONENT_TYPE_ATOM, this.selectBuf.get(offset));
            pickedItem.setDescription(getAtomLabel(this.selectBuf.get(offset)));
            if (isVisible(pickedItem)) {
                maxZ[0] = GeomCalc.getZ(aIdx);
            }
        } else if (GeomCalc.getZ(aIdx) > maxZ[0]) {
            pickedItem = new ComponentElement(this, COMPONENT_TYPE_ATOM, this.selectBuf.get(offset));
            pickedItem.setDescription(getAtomLabel(this.selectBuf.get(offset)));
            if (isVisible(pickedItem)) {
                maxZ[0] = GeomCalc.getZ(aIdx);
            }
        }

        // Releases the temporary GeomCalc handle taken for the atom position.
        GeomCalc.deleteVector(aIdx);
    }

    ////////////////////////////////////// SETTINGS //////////////////////////////////////////////////

    private void setDrawType(String drawType) {
        try {
            // An unknown name makes get return null, so intValue throws; the exception is caught
            // and printed and drawType keeps its old value.
            this.drawType = ((Integer) drawTypes.get(drawType)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + drawType);
        }


        // The VisibleMolecule is updated and told to rebuild even when the name was unknown.
        if (visibleMolecule != null) {
            visibleMolecule.drawType = this.drawType;
            visibleMolecule.drawTypeChanged();
        }
    }

    public int getColorType() {
        return colorType;
    }

    private void setColorType(String propertyValue) {
        // Only the exact string "CPK" gives color type 1; any other value gives 2.
        if (propertyValue.equals("CPK")) {
            colorType = 1;
        } else {
            colorType = 2;
        }
        if (visibleMolecule != null) {
            visibleMolecule.colorType = colorType;
            visibleMolecule.colorTypeChanged();
        }
    }

    /** quality: 1 low, 2 medium, 3 high */
    private void setQuality(int quality) {

        // Repeating the current quality does nothing.
        if (renderingQuality == quality) { return; }

        renderingQuality = quality;

        // Known quality levels swap in the matching precision set; any other value is stored but
        // leaves the precisions unchanged.
        if (renderingQuality == RENDERING_QUALITY_MEDIUM) {

            ballPrecision = DEFAULT_M_BALL_PRECISION;
            spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_M_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        } else if (renderingQuality == RENDERING_QUALITY_HIGH) {

            ballPrecision = DEFAULT_H_BALL_PRECISION;
            spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_H_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        } else if (renderingQuality == RENDERING_QUALITY_LOW) {

            ballPrecision = DEFAULT_L_BALL_PRECISION;
            spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_L_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }
        // setValues copies all settings, not just precisions, before the VisibleMolecule rebuilds
        // for the new quality.
        if (visibleMolecule != null) {
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    private void setQuality(String quality) {
        // Matching ignores case; strings other than low, medium and high are ignored, as is a
        // request for the current level.
        if (quality.equalsIgnoreCase("medium") && renderingQuality != RENDERING_QUALITY_MEDIUM) {
            setQuality(RENDERING_QUALITY_MEDIUM);
        } else if (quality.equalsIgnoreCase("high") && renderingQuality != RENDERING_QUALITY_HIGH) {
            setQuality(RENDERING_QUALITY_HIGH);
        } else if (quality.equalsIgnoreCase("low") && renderingQuality != RENDERING_QUALITY_LOW) {
            setQuality(RENDERING_QUALITY_LOW);
        }
    }

    private void setLineWidth(double lineWidth) {
        // Each setter below stores its field and, once initialized, copies the value into the
        // VisibleMolecule and raises the needRecreate flags for the parts the value affects; the
        // rebuild itself happens in the VisibleMolecule.
        this.lineWidth = lineWidth;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = lineWidth;
            visibleMolecule.needRecreateWire = true;
            visibleMolecule.needRecreateDisplayList = true;
        }
    }

    private void setBallRadius(double radius) {
        this.ballRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = ballRadius;
            visibleMolecule.needRecreateOneBall = true;
            visibleMolecule.needRecreateBalls = true;
        }
    }

    private void setBondRadius(double radius) {
        this.bondRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = bondRadius;
            visibleMolecule.needRecreateOneBond = true;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateDisplayList = true;
            visibleMolecule.needRecreateOneAromaticRing = true;
            visibleMolecule.needRecreateAromaticRings = true;
        }
    }

    private void setStickRadius(double radius) {
        this.stickRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = stickRadius;
            // The joint radius follows the stick radius, 0.005 smaller, exactly as in setValues.
            visibleMolecule.jointRadius = stickRadius - 0.005;
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateSticks = true;
            visibleMolecule.needRecreateOneJoint = true;
            visibleMolecule.needRecreateBalls = true;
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

    private void showHydrogens(boolean flag) {
        // Setting the current value again does nothing.
        if (drawHydrogens == flag) {
            return;
        }
        drawHydrogens = flag;
        if (visibleMolecule != null) {
            // If every atom counted without hydrogens is selected when hydrogens are switched on,
            // selectAllAtoms also selects the hydrogens so the whole molecule stays selected.
            if (flag && visibleMolecule.selectedAtomCount() == getAtomCount(false)) {
                this.selectAllAtoms();
            }
            visibleMolecule.drawHydrogens = flag;
            visibleMolecule.showHydrogensChanged();
        }
    }

    private void showLonePairs(boolean flag) {
        if (drawLonePairs == flag) {
            return;
        }
        drawLonePairs = flag;
        if (visibleMolecule != null) {
            visibleMolecule.drawLonePairs = flag;
            // Lone pairs are refreshed with the same call used when the hydrogen setting changes.
            visibleMolecule.showHydrogensChanged();
        }
    }

    private void setSmoothStickStyle(boolean style) {
        smoothStickColoring = style;
        if (visibleMolecule != null) {
            // The VisibleMolecule's flag has the opposite sense, so the stored value is inverted.
            visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
            visibleMolecule.stickStyleChanged();
        }
    }

    private void setBondFacing(boolean facing) {
        this.bondFacing = facing;
        if (visibleMolecule != null) {
            visibleMolecule.bondFacing = facing;
            // Facing affects dynamic drawables as well as bonds, global bonds, wire and the
            // display list.
            visibleMolecule.needRecreateDynamicDrawables = true;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateGlobalBonds = true;
            visibleMolecule.needRecreateWire = true;
            visibleMolecule.needRecreateDisplayList = true;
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

    public void setDrawProperty(String propertyName, String propertyValue) {

        // Short names are rerouted under the "Ligand." prefix so they are stored and applied along
        // a single path.
        if (propertyName.equals("Quality")) {

            setDrawProperty("Ligand.Quality", propertyValue);
            return;

        }
        if (propertyName.equals("DrawType")) {
            setDrawProperty("Ligand.DrawType", propertyValue);
            return;
        }
        if (propertyName.equals("ColorType")) {
            setDrawProperty("Ligand.ColorType", propertyValue);
            return;
        }
        // Color entries are only stored; an existing VisibleMolecule is then told to recolor.
        if (propertyName.startsWith("Colors.")) {
            storeDrawProperty(propertyName, propertyValue);
            if (visibleMolecule != null) {
                visibleMolecule.colorTypeChanged();
            }
            return;
        }
        // Names that are not color entries and do not start with "Ligand" are ignored without a
        // message.
        if (!propertyName.startsWith("Ligand")) {
            return;
        }

        // The value is stored before it is parsed, so an unparseable value is still stored.
        storeDrawProperty(propertyName, propertyValue);

        if (propertyName.equals("Ligand.DrawType")) {
            setDrawType(propertyValue);
            return;
        }
        if (propertyName.equals("Ligand.Hydrogens")) {
            // Boolean.valueOf gives true only for "true" in any case; every other string turns the
            // setting off.
            showHydrogens(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }
        if (propertyName.equals("Ligand.LonePairs")) {
            showLonePairs(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }
        if (propertyName.equals("Ligand.ColorType")) {
            setColorType(propertyValue);
            return;
        }
        if (propertyName.equals("Ligand.Quality")) {
            setQuality(propertyValue);
            return;
        }
        if (propertyName.equals("Ligand.BallRadius")) {
            // parseDouble and parseInt throw NumberFormatException on malformed text, after the
            // value has been stored.
            setBallRadius(Double.parseDouble(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.BondRadius")) {
            setBondRadius(Double.parseDouble(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.StickRadius")) {
            setStickRadius(Double.parseDouble(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.LineWidth")) {
            setLineWidth(Double.parseDouble(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.BondDistance")) {
            setBondDistance(Integer.parseInt(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.BondWidth")) {
            setBondWidth(Integer.parseInt(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.SmoothStickStyle")) {
            setSmoothStickStyle(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }
        if (propertyName.equals("Ligand.BondFacing")) {
            setBondFacing(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }
        if (propertyName.equals("Ligand.ScaledBalls")) {
            setScaledBalls(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }
        if (propertyName.equals("Ligand.DisplayBondOrder")) {
            setDisplayBondOrder(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }
        if (propertyName.equals("Ligand.Color")) {
            // The color string is decoded by DefaultSettingsProvider and applied through setColor,
            // which notifies the VisibleMolecule.
            setColor(DefaultSettingsProvider.decodeColor(propertyValue));
            return;
        }
        if (propertyName.equals("Ligand.Visible")) {
            // Visibility goes through setVisible, so hidden and faded atoms are reset when the
            // component is shown.
            setVisible(Boolean.valueOf(propertyValue).booleanValue());
            return;
        }

       // Reached only by names starting with "Ligand" that match no setting above.
       System.out.println("Undefined draw property: " + propertyName + ", " + propertyValue);

    }

}
