/*
 * Renders a molecule with OpenGL in one of several styles (wire, balls, sticks, ball-and-stick,
 * ball-and-wire, spacefill) and keeps a set of needRecreate flags that record which display lists
 * and drawable objects are stale. init allocates per-atom arrays, one transformation matrix per
 * bond (plus half-bond matrices) and the display-list names. draw and getDisplayList then call
 * generateNecessaryDisplayLists, which rebuilds only what the flags mark, and drawByDrawType picks
 * what to render for drawType. The change handlers mostly just set flags, so the work waits for
 * the next draw. Colours per atom or bond end come from setColor and getColor according to
 * colorType.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.drawing.AromaticRings;
import beldetia.marvin.space.drawing.Atoms;
import beldetia.marvin.space.drawing.Bonds;
import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.marvin.space.drawing.DrawableCollection;
import beldetia.marvin.space.drawing.DrawableException;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.Wire;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;
import java.util.HashMap;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * Lifecycle is construct, then draw or getDisplayList (each runs init once on first use), then
 * onRemove to free GL resources. onRemove sets molecule and the per-atom arrays to null, so an
 * instance must not be drawn after it.
 */
public class VisibleMolecule {

    /**
     * Negative markers stored in atomDrawTypes. HIDDEN atoms and bonds touching them are skipped
     * when drawing. FADED atoms are still drawn, but in gray by setColor, and isAtomVisible treats
     * them as not visible, so they get no selection disc.
     */
    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;

    /**
     * Values for drawType that select the branches in drawByDrawType and
     * generateNecessaryDisplayLists; drawType starts as DRAW_TYPE_WIRE.
     */
    protected static final int DRAW_TYPE_WIRE = 2;
    protected static final int DRAW_TYPE_BALL = 3;
    protected static final int DRAW_TYPE_STICK = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
    protected static final int DRAW_TYPE_SPACEFILL = 7;

    /**
     * Bond piece kinds for drawBondLike; only BOND_DRAW_TYPE_BOND is tested there, where it turns
     * on the doubled, width-scaled cylinder for bond type 2.
     */
    protected static final int BOND_DRAW_TYPE_BOND = 1;
    protected static final int BOND_DRAW_TYPE_STICK = 2;
    protected static final int BOND_DRAW_TYPE_WIRE = 3;

    /**
     * Atom type code of lone pairs: drawLonePairs filters atoms of this type, and the spacefill
     * and selection code give them the van der Waals radius of type 1 instead of their own.
     */
    public static final int LONE_PAIR_TYPE = 130;

    public int drawType = DRAW_TYPE_WIRE;
    /**
     * Chooses the colouring rule in setColor, getColor and drawBondOnePiece. Value 2 uses the
     * single colour of the MoleculeVisualizer; values setColor does not handle leave the current
     * GL colour in place, while getColor falls back to silver.
     */
    public int colorType = 1;

    protected int quality = 2;

    /** The rainbow palette, used for coloring the parts of the molecule
     * with a gradient color pattern.
     */
    public Palette rainbowPalette = null;

    /** Starting index for the rainbow color ramp.
     */
    public int startIndex = 0;

    /** The palette used for coloring according to B-factor.
     */
    public Palette bfactorPalette = null;


    /**
     * ballRadius also sizes the selection discs in ball modes and the three-axis cross drawn for
     * atoms without drawn bonds; bondRadius times bondDistance/100 is the sideways offset of the
     * parallel lines and cylinders used to show bond order.
     */
    public double ballRadius;
    public double bondRadius;
    public double stickRadius;
    public double lineWidth;
    public double jointRadius;
    public int ballPrecision;
    public int spacefillPrecision;
    public int bondSlicePrecision;
    public int stickSlicePrecision;
    public int jointPrecision;
    /**
     * When true, setBondMatrices also fills firstHalfMatrices and secondHalfMatrices for each
     * bond.
     */
    public boolean oldStyleStickColoring = true;
    /** Atom ball size scaling "flag":<br>
     *  <code>false</code> (default):<br>
     *  flat ball size,<br>
     *  <code>true</code>:<br>
     *  ball size scaled according to the actual atom type.
     *  @see #ballRadius */
    public boolean scaledBalls;

    public boolean bondFacing = true;
    public boolean displayBondOrder;
    public int bondDistance;
    public int bondWidth;

    protected UniformSphere joint = null;
    protected UniformSphere ball = null;
    protected UniformSphere spacefill = null;

    /**
     * Display-list names, -1 until setListIndices allocates them in init. spacefillDlists has one
     * list per atom index, each calling oneSpacefillDlist at the atom's position and radius;
     * globalSpacefillDlist calls all of them with the right colours.
     */
    protected int globalSpacefillDlist = -1;
    protected int oneSpacefillDlist = -1;
    protected int[] spacefillDlists = null;
    
    /**
     * Drawable objects rebuilt by their generator methods; each old object is cleaned up before it
     * is replaced.
     */
    protected AromaticRings _aromaticRings = null;
    protected Bonds _bonds = null;

    /**
     * Map handed to the Wire and Bonds constructors during one rebuild pass. It is replaced by an
     * empty map when needRecreateDynamicDrawables is set, and whatever it holds at the end of
     * generateNecessaryDisplayLists is wrapped into a new _dynamicDrawables before the map is
     * cleared.
     */
    protected HashMap<Integer, IDrawable> _staticDrawables = new HashMap<Integer, IDrawable>();
    protected DrawableCollection _dynamicDrawables;
    protected Wire _wire;
    protected Atoms _atoms = null;

    /**
     * displayList is compiled by generateDisplayList from drawByDrawType; both names come from
     * setListIndices.
     */
    protected int displayList = -1;
    protected int displayList2D = -1;
    public boolean drawHydrogens = true;
    public boolean drawLonePairs = true;

    /**
     * Each flag means the matching list or object is stale. generateNecessaryDisplayLists clears a
     * flag after handling it, and most flags start true so the first draw builds everything.
     */
    protected boolean needRecreateDisplayList = true;
    protected boolean needRecreateDisplayList2D = true;
    protected boolean needRecreateWire = true;
    protected boolean needRecreateGlobalBalls = true;
    protected boolean needRecreateGlobalBonds = true;
    protected boolean needRecreateGlobalSticks = true;
    protected boolean needRecreateAromaticRings = true;
    protected boolean needRecreateGlobalSpacefills = true;
    protected boolean needRecreateJoints = true;
    protected boolean needRecreateBalls = true;
    protected boolean needRecreateBonds = true;
    protected boolean needRecreateSticks = true;
    protected boolean needRecreateSpacefills = true;
    protected boolean needRecreateOneJoint = true;
    protected boolean needRecreateOneBall = true;
    protected boolean needRecreateOneBond = true;
    protected boolean needRecreateOneStick = true;
    protected boolean needRecreateOneAromaticRing = true;
    protected boolean needRecreateOneSpacefill = true;
    protected boolean needRecreateDLists = false;
    protected boolean needRecreateCoordinateDependentLists = false;
    protected boolean needRecreateSelectionDlist = false;
    protected boolean needRecreateDynamicDrawables = true;

    /**
     * GeomCalc matrix handles, one per bond, indexed by the bond's position in the with-hydrogen
     * bond iteration. The in-one-piece matrix maps a unit-length reference shape along +z onto the
     * whole bond; the two half matrices map it onto each half.
     */
    protected int[] inOnePieceMatrices = null;
    protected int[] firstHalfMatrices = null;
    protected int[] secondHalfMatrices = null;

    /**
     * Indexed by atom index from 0 to the iterator's getMaxIndex inclusive. atomDrawTypes entries
     * start at 0, meaning neither HIDDEN nor FADED.
     */
    protected boolean[] selectedAtoms = null;
    protected int[] atomDrawTypes = null;
    /**
     * Number of true entries in selectedAtoms, kept in step by selectAtom and unSelectAtom.
     */
    protected int selectedAtomCount = 0;
    protected boolean initialized = false;
    protected boolean highlighted = false;

    /**
     * Settings provider registered with DrawableFactory; a new one built around this molecule is
     * registered before each drawable rebuild, and the current one is registered again before the
     * dynamic drawables are drawn.
     */
    protected ISettingsProvider _sp = null;

    public MoleculeIterators.MoleculeInterface molecule;
    public MoleculeIterators.AtomPropertyInterface props;

    /**
     * Static, so every constructor call overwrites them and all instances issue GL calls through
     * the context passed last.
     */
    public static GL2 gl;
    public static GLU glu;

    /** Bond drawing pieces
     */
    private enum BondDrawType {
        OnePiece, FirstHalf, SecondHalf
    };

    /**
     * Only stores references and registers a settings provider; no GL resources are allocated
     * until init.
     */
    public VisibleMolecule(GL2 g, GLU u, MoleculeIterators.MoleculeInterface molecule) {
        gl = g;
        glu = u;
        this.molecule = molecule;
        DrawableFactory.RegisterSettingsProvider(_sp = new DefaultSettingsProvider(this));
    }

    /**
     * Frees the per-bond matrices, then display lists and drawables. The half-matrix loop runs to
     * inOnePieceMatrices.length because init gives all three arrays the same size.
     */
    public void onRemove() {
        if (inOnePieceMatrices != null) {
            for (int i = 0; i < inOnePieceMatrices.length; i++) {
                GeomCalc.deleteMatrix(inOnePieceMatrices[i]);
            }
            if (firstHalfMatrices != null) {
                for (int i = 0; i < inOnePieceMatrices.length; i++) {
                    GeomCalc.deleteMatrix(firstHalfMatrices[i]);
                    GeomCalc.deleteMatrix(secondHalfMatrices[i]);
                }
                firstHalfMatrices = null;
                secondHalfMatrices = null;
            }
            inOnePieceMatrices = null;
        }
        // Needs the static gl; deleteListIndices prints a message and returns without deleting
        // anything when it is null.
        deleteListIndices();
        selectedAtoms = null;
        molecule = null;
        props = null;
        spacefillDlists = null;
        atomDrawTypes = null;
    }

    /**
     * Must run before anything is drawn, because every later step indexes the arrays and display
     * lists it creates; draw and both getDisplayList methods call it lazily.
     */
    public void init() {
        props = molecule.getAtomProperty();
        MoleculeIterators.AtomIteratorInterface aiWithH = molecule.getAtomIterator(true);
        MoleculeIterators.BondIteratorInterface biWithH = molecule.getBondIterator(true);
        // Atoms are sized by their maximum index, while bonds are counted by walking the iterator.
        int m = aiWithH.getMaxIndex();
        int n = 0;
        // reset starts the count from the first bond; the iterator is reset again before each
        // later pass.
        biWithH.reset();
        while (biWithH.hasNext()) {
            biWithH.next();
            ++n;
        }
        int maxBondIdxWithH = n;
        // m + 1 slots so that the maximum index m itself is a valid position.
        selectedAtoms = new boolean[m + 1];
        atomDrawTypes = new int[m + 1];
        // One slot per bond. setBondMatrices and drawBondLike rely on bond k in iteration order
        // using slot k, so the molecule's bond count must stay the same as it was here.
        inOnePieceMatrices = new int[maxBondIdxWithH];
        firstHalfMatrices = new int[maxBondIdxWithH];
        secondHalfMatrices = new int[maxBondIdxWithH];

        // Second pass over the same bonds allocates three matrix handles for each bond.
        n = 0;
        biWithH.reset();
        while (biWithH.hasNext()) {
            inOnePieceMatrices[n] = GeomCalc.newMatrix();
            firstHalfMatrices[n] = GeomCalc.newMatrix();
            secondHalfMatrices[n] = GeomCalc.newMatrix();
            biWithH.next();
            ++n;
        }
        // List names must exist before the spacefill lists below are compiled into them.
        setListIndices(m + 1, maxBondIdxWithH);
        // The matrices are filled from the current bond coordinates; coordinatesChanged repeats
        // this when atoms move.
        setBondMatrices(biWithH);

        // Each flag is cleared before the call that builds the same thing (generateBallLists
        // creates the reference ball), so the first generateNecessaryDisplayLists does not build
        // it again.
        needRecreateOneBall = false;

        needRecreateOneSpacefill = false;
        // The unit sphere must be compiled before the per-atom spacefill lists, which call it.
        generateOneSpacefillDlist();

        needRecreateBalls = false;
        generateBallLists();

        needRecreateSpacefills = false;
        generateSpacefillLists();

        // Set last, so a failure above leaves init to be retried on the next draw.
        initialized = true;
    }

    /**
     * Yellow ambient, white specular and shininess 30 mark a highlighted molecule; setMaterial
     * puts back gray ambient and specular with shininess 100.
     */
    protected void setHighlightedMaterial() {
        gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, Colors.yellowF,
                0);
        gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, Colors.whiteF,
                0);
        gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 30f);
    }

    protected void setMaterial() {
        gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, Colors.grayF, 0);
        gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, Colors.grayF,
                0);
        gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100f);
    }

    /**
     * Draws the current drawType through the objects built by generateNecessaryDisplayLists, so it
     * relies on _bonds, _atoms or _wire already existing for that type. The highlight material is
     * switched on before the drawing and back to the default after it; an unknown drawType draws
     * nothing.
     */
    public void drawByDrawType(GL2 gl) {
        // Material settings - draw highlighted parts with yellow.
        if (highlighted) {
            setHighlightedMaterial();
        }
        // Stick and ball-and-stick take the same path here; the difference lies in the drawType
        // passed to Bonds and Atoms when they were built.
        switch (drawType) {
        case DRAW_TYPE_BALL_AND_STICK:
            if (_aromaticRings != null) {
                _aromaticRings.draw();
            }
            _bonds.draw();
            _atoms.draw();
            break;
        case DRAW_TYPE_STICK:
            if (_aromaticRings != null) {
                _aromaticRings.draw();
            }
            _bonds.draw();
            _atoms.draw();
            break;
        case DRAW_TYPE_BALL:
            _atoms.draw();
            break;
        case DRAW_TYPE_WIRE:
            if (_aromaticRings != null) {
                _aromaticRings.draw();
            }
            _wire.draw();
            break;
        case DRAW_TYPE_SPACEFILL:
            // Spacefill uses the precompiled global list rather than a drawable object.
            gl.glCallList(globalSpacefillDlist);
            break;
        case DRAW_TYPE_BALL_AND_WIRE:
            if (_aromaticRings != null) {
                _aromaticRings.draw();
            }
            _wire.draw();
            _atoms.draw();
            break;
        }
        // Checks if the molecule is highlighted, if true, it changes 
        // the material to the default one.
        if (highlighted) {
            setMaterial();
        }
    }

    /**
     * Immediate drawing path: lazy init, rebuild whatever is stale, then draw.
     */
    public void draw(GL2 gl) {
        if (!initialized) {
            init();
        }

        generateNecessaryDisplayLists();

        drawByDrawType(gl);
    }

    protected void glColor(float[] color) {
        gl.glColor3f(color[0], color[1], color[2]);
    }

    /**
     * ez a fuggveny tudja kirajzolni az obj-hez valo atomokat a
     * kivalasztasnak megfeleloen.
     */
    public void drawAtomSelection(int mode, int irm) { // = mol
                                                       // inverse rotation
                                                       // matrix
        gl.glColor3bv(Colors.white, 0);

        // For every visible atom, draws a flat octagon centred on it with radius e (or eh = e / 2
        // for the small variant). irm is a GeomCalc matrix handle applied about the atom centre,
        // so the disc is rotated by it. In GL_SELECT mode each atom index is pushed as the pick
        // name so hit records identify the atom.
        double e, eh, sh;
        double s;

        eh = 1d;
        // With s = e * sqrt(2) / 2 the diagonal rim points (±s, ±s) lie at distance e from the
        // centre, like the axis points. For e = 1, s is about 0.707 and sqrt(0.5 + 0.5) gives 1.
        double sqrt2p2 = Math.sqrt(2d) / 2d;

        switch (drawType) {
        case DRAW_TYPE_BALL:
        case DRAW_TYPE_BALL_AND_WIRE:
        case DRAW_TYPE_BALL_AND_STICK:
            // Ball modes use the ball radius for the disc, and half of it for the small variant.
            e = ballRadius;
            eh = e / 2d;
            break;
        case DRAW_TYPE_STICK:
            e = stickRadius;
            break;
        case DRAW_TYPE_SPACEFILL:
            // Starting value only; in spacefill mode e is recomputed for each atom below. eh keeps
            // 1 here, but only the small branch reads it, and stick and spacefill never take that
            // branch.
            e = PeriodicSystem.getVanDerWaalsRadius(6);
            break;
        default:
            // other drawtypes: hides selection inside an other atoms wire bonds
            e = ballRadius;
            eh = e / 2d;
            break;

        }
        // s follows e; sh follows the starting s and is not recomputed per atom, which does not
        // matter because spacefill never uses the small branch.
        s = sqrt2p2 * e;
        sh = s / 2d;

        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true); // version with hydrogens
        ai.reset();
        while (ai.hasNext()) {
            // hidden/faded atomok nem kapnak kijelolest!
            if(!isAtomVisible(ai.current())) {
                ai.next();
                continue;
            }

            // The disc matches the atom's van der Waals sphere; lone pairs take the type 1 radius,
            // as drawSpacefill does.
            if (this.drawType == DRAW_TYPE_SPACEFILL) {
                if (ai.getAtomType() == LONE_PAIR_TYPE) {
                    e = PeriodicSystem
                            .getVanDerWaalsRadius(1);
                } else {
                    e = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
                }

                s = sqrt2p2 * e;
            }

            // The name pushed here is popped after the disc, so every hit record names one atom.
            if (mode == GL2.GL_SELECT) {
                gl.glPushName(ai.current());
            }

            double x = ai.getX();
            double y = ai.getY();
            double z = ai.getZ();

            // Translate, multiply by the matrix, translate back: this rotates the disc about the
            // atom centre instead of the origin.
            gl.glPushMatrix();
            gl.glTranslated(x, y, z);
            gl.glMultMatrixf(GeomCalc.getMatrix(irm), 0);
            gl.glTranslated(-x, -y, -z);

            // Full-size disc in stick and spacefill modes and for any atom that is neither type 1
            // nor a lone pair; other atoms get the half-size disc.
            if ((drawType == DRAW_TYPE_STICK)
                    || (drawType == DRAW_TYPE_SPACEFILL)
                    || ((ai.getAtomType() != 1) && (ai.getAtomType() != LONE_PAIR_TYPE))) {
                // Fan: the first vertex is the centre and the rim returns to (x - e, y) so the
                // last triangle closes the octagon.
                gl.glBegin(GL2.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);
                gl.glVertex3d(x - e, y, z);
                gl.glVertex3d(x - s, y - s, z);
                gl.glVertex3d(x, y - e, z);
                gl.glVertex3d(x + s, y - s, z);
                gl.glVertex3d(x + e, y, z);
                gl.glVertex3d(x + s, y + s, z);
                gl.glVertex3d(x, y + e, z);
                gl.glVertex3d(x - s, y + s, z);
                gl.glVertex3d(x - e, y, z);
                gl.glEnd();
            } else {
                // Same octagon with the half-size radii eh and sh.
                gl.glBegin(GL2.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);
                gl.glVertex3d(x - eh, y, z);
                gl.glVertex3d(x - sh, y - sh, z);
                gl.glVertex3d(x, y - eh, z);
                gl.glVertex3d(x + sh, y - sh, z);
                gl.glVertex3d(x + eh, y, z);
                gl.glVertex3d(x + sh, y + sh, z);
                gl.glVertex3d(x, y + eh, z);
                gl.glVertex3d(x - sh, y + sh, z);
                gl.glVertex3d(x - eh, y, z);
                gl.glEnd();
            }

            gl.glPopMatrix();

            if (mode == GL2.GL_SELECT) {
                gl.glPopName();
            }

            ai.next();
        }
    }

    /**
     * Returns the name only after lazy init and a rebuild pass, so the list it names reflects the
     * current flags.
     */
    public int getDisplayList() {
        if (!initialized) {
            init();
        }
        generateNecessaryDisplayLists();
        return displayList;
    }

    public int getDisplayList2D() {
        if (!initialized) {
            init();
        }
        generateNecessaryDisplayLists();
        return displayList2D;
    }

    /**
     * Records drawByDrawType, including the highlight material switches, so setHighlighted and
     * drawTypeChanged have to set needRecreateDisplayList for the change to show.
     */
    protected void generateDisplayList() {
        gl.glNewList(displayList, GL2.GL_COMPILE);
        // Material settings - draw highlighted parts with yellow
        drawByDrawType(gl);
        gl.glEndList();

        checkErrors("generateDisplayList");
    }

    protected void generateDisplayList2D() {
    }

    /**
     * Re-initialises the atom drawables so selection changes show; wire mode does nothing here.
     */
    protected void generateSelectionDlist() {
        if (drawType == DRAW_TYPE_WIRE) {

        } else {
            _atoms.init();
        }
    }

    /**
     * Order matters. Reference shapes come first because the bond and atom objects are built from
     * them; the style objects come next; displayList is compiled after them because it records
     * their drawing; per-atom spacefill lists come before the global list that calls them. The
     * finally block swaps in the new dynamic drawables even if a step throws.
     */
    protected void generateNecessaryDisplayLists() {
        try {
            // Fresh map so the builders below register into an empty collection.
            if (needRecreateDynamicDrawables) {
                _staticDrawables = new HashMap<Integer, IDrawable>();
            }
            // Rebuilds the flagged reference shapes and the aromatic rings before the objects that
            // use them.
            ref_generateRendererDlists();
    
            if (needRecreateAromaticRings) {
                generateGlobalAromaticRingDlist();
                needRecreateAromaticRings = false;
            }
    
            if (drawType == DRAW_TYPE_BALL_AND_STICK) {
                if (needRecreateBonds) {
                    ref_generateBondLists();
                    needRecreateBonds = false;
                }
    
            }
    
            if ((drawType == DRAW_TYPE_WIRE)
                    || (drawType == DRAW_TYPE_BALL_AND_WIRE)) {
                if (needRecreateWire) {
                    ref_generateDListOfWire();
                    needRecreateWire = false;
                }
            }
    
            if (drawType == DRAW_TYPE_STICK) {
                if (needRecreateSticks) {
                    ref_generateStickLists();
                    needRecreateSticks = false;
                }
            }
    
            if ((drawType != DRAW_TYPE_SPACEFILL)) {
                if (needRecreateBalls) {
                    generateBallLists();
                    needRecreateBalls = false;
                }
            }
            if ((drawType == DRAW_TYPE_BALL)
                    || (drawType == DRAW_TYPE_BALL_AND_STICK)
                    || (drawType == DRAW_TYPE_BALL_AND_WIRE)) {
                if (needRecreateBalls) {
                    generateBallLists();
                    needRecreateBalls = false;
                }
                if (needRecreateGlobalBalls) {
                    needRecreateGlobalBalls = false;
                }
            }
    
            if (needRecreateSelectionDlist) {
                generateSelectionDlist();
                needRecreateSelectionDlist = false;
            }
    
            // Compiled after the objects above so the recording uses the freshly built ones.
            if (needRecreateDisplayList) {
                generateDisplayList();
                needRecreateDisplayList = false;
            }
    
            if (needRecreateDisplayList2D) {
                generateDisplayList2D();
                needRecreateDisplayList2D = false;
            }
    
            if (drawType == DRAW_TYPE_BALL_AND_STICK) {
                if (needRecreateGlobalBonds) {
                    needRecreateGlobalBonds = false;
                }
        
            } else if (drawType == DRAW_TYPE_SPACEFILL) {
                // Per-atom lists first: the global spacefill list is compiled from calls to them.
                if (needRecreateSpacefills) {
                    generateSpacefillLists();
                    needRecreateSpacefills = false;
                }
                if (needRecreateGlobalSpacefills) {
                    generateGlobalSpacefillDlist();
                    needRecreateGlobalSpacefills = false;
                }
        
            } else if (drawType == DRAW_TYPE_STICK) {
                if (needRecreateGlobalSticks) {
                    needRecreateGlobalSticks = false;
                }
                if (needRecreateJoints) {
                    generateJointDlist();
                    needRecreateJoints = false;
                }
            }
        } finally {
            // When a rebuild was asked for or any drawable was registered, the old collection is
            // cleaned up, a new one is made from the map, the map is emptied and the flag is
            // cleared.
            if (needRecreateDynamicDrawables || _staticDrawables.size() > 0) {
                if (_dynamicDrawables != null)
                    _dynamicDrawables.cleanup();
                _dynamicDrawables = new DrawableCollection(_staticDrawables);
                _staticDrawables.clear();
                needRecreateDynamicDrawables = false;
            }
        }
    }

    /**
     * Marks the whole-molecule outputs as stale; used when hydrogens or colours change and when an
     * atom's draw type changes.
     */
    protected void needRecreateGlobalDLists() {
        needRecreateGlobalBalls = true;
        needRecreateGlobalBonds = true;
        needRecreateGlobalSpacefills = true;
        needRecreateGlobalSticks = true;
        needRecreateWire = true;
        needRecreateJoints = true;
    }

    /**
     * Marks every reference shape stale; ref_generateRendererDlists rebuilds them on the next
     * pass.
     */
    protected void needRecreateOneRendererDLists() {
        needRecreateOneJoint = true;
        needRecreateOneBall = true;
        needRecreateOneSpacefill = true;
        needRecreateOneBond = true;
        needRecreateOneStick = true;
        needRecreateOneAromaticRing = true;
    }

    /** generates the needed display list names
     */
    protected void setListIndices(int aaCountWithH, int bondCountWithH) {

        // One list per atom index; aaCountWithH is maximum index + 1, so every index has its own
        // list name.
        spacefillDlists = new int[aaCountWithH];

        displayList = gl.glGenLists(1);
        displayList2D = gl.glGenLists(1);
        globalSpacefillDlist = gl.glGenLists(1);

        for (int i = 0; i < aaCountWithH; ++i) {
            spacefillDlists[i] = gl.glGenLists(1);
        }

        for (int i = 0; i < bondCountWithH; ++i) {
        }

        oneSpacefillDlist = gl.glGenLists(1);

        checkErrors("setListIndices");
    }

    /**
     * Exceptions are printed instead of thrown, so onRemove still clears its fields when a GL call
     * fails.
     */
    protected void deleteListIndices() {
        if (gl == null) {
            System.out
                    .println("GL is null in finalize, error deleting display lists.");
            return;
        }

        try {

            if (spacefillDlists != null) {
                for (int i = 0; i < spacefillDlists.length; ++i) {
                    gl.glDeleteLists(spacefillDlists[i], 1);
                }
            }
            gl.glDeleteLists(displayList, 1);
            gl.glDeleteLists(displayList2D, 1);
            gl.glDeleteLists(globalSpacefillDlist, 1);

            gl.glDeleteLists(oneSpacefillDlist, 1);

            if (_aromaticRings != null)
                _aromaticRings.cleanup();
            if (_bonds != null)
                _bonds.cleanup();
            if (_wire != null)
                _wire.cleanup();
            if (_dynamicDrawables != null)
                _dynamicDrawables.cleanup();
            _staticDrawables.clear();
        } catch (Exception ex) {
            // Only the message is printed; any deletions after the failing call are skipped.
            System.out
                    .println("VisibleMolecule: error calling glDeleteLists: "
                            + ex.getMessage());
        }
    }

    /** creates the in-one-piece bond matrices and, with old style stick
     * coloring, the half bond matrices
     */
    protected void setBondMatrices(MoleculeIterators.BondIteratorInterface biWithH) {

        // Buffer reused for every matrix read back from GL.
        float[] modelview = new float[16];
        // Push and identity so each captured matrix holds only the bond transform and not the
        // camera; the final pop restores the caller's matrix. Push and load act on the current
        // matrix mode while the read-back is of the modelview matrix, so modelview must be the
        // current mode.
        gl.glPushMatrix();
        gl.glLoadIdentity();

        int k = 0;
        int n1 = GeomCalc.newVector(); // start-point 
        int n2 = GeomCalc.newVector(); // end-point
        biWithH.reset();
        while (biWithH.hasNext()) {
            double bdistance, angle;
            int ov2, kozep;

            GeomCalc.setVector(n1, biWithH.getX(1), biWithH.getY(1), biWithH
                    .getZ(1));
            GeomCalc.setVector(n2, biWithH.getX(2), biWithH.getY(2), biWithH
                    .getZ(2));
            // Each bond maps the reference shape along +z from atom 1 to atom 2: translate to the
            // start, rotate +z onto the bond direction, and stretch z by the bond length.
            bdistance = GeomCalc.distance(n1, n2);
            ov2 = GeomCalc.sub(n2, n1);
            GeomCalc.normalize(ov2);
            // Angle in degrees between +z and the unit bond direction. For a bond along +x, ov2 =
            // (1, 0, 0), so the angle is 90 and the axis (-y, x, 0) = (0, 1, 0); turning +z by 90
            // degrees about y gives +x.
            angle = Math.acos(GeomCalc.getZ(ov2)) * 180.0 / Math.PI;

            // Midpoint of the bond, where the second half starts.
            kozep = GeomCalc.half(n1, n2);

            // create matrix: inonepiece

            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(n1), GeomCalc.getY(n1), GeomCalc
                    .getZ(n1));
            // The rotation axis (-y, x, 0) is the cross product of +z with the bond direction,
            // perpendicular to both.
            gl.glRotated(angle, -GeomCalc.getY(ov2), GeomCalc.getX(ov2), 0);
            gl.glScaled(1, 1, bdistance);
            gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
            GeomCalc.setMatrix(inOnePieceMatrices[k], modelview);
            gl.glPopMatrix();

            // The halves use the same rotation with half the length. A bond of length 2 gives
            // scale 1 for both, the first starting at atom 1 and the second at the midpoint.
            if (oldStyleStickColoring) {
                // create matrix: firsthalf
                bdistance /= 2;

                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(n1), GeomCalc.getY(n1), GeomCalc
                        .getZ(n1));
                gl.glRotated(angle, -GeomCalc.getY(ov2), GeomCalc.getX(ov2), 0);
                gl.glScaled(1, 1, bdistance);
                gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
                GeomCalc.setMatrix(firstHalfMatrices[k], modelview);
                gl.glPopMatrix();

                // create matrix: secondhalf

                gl.glPushMatrix();
                // The second half starts at the midpoint and so ends at atom 2.
                gl.glTranslated(GeomCalc.getX(kozep), GeomCalc.getY(kozep),
                        GeomCalc.getZ(kozep));
                gl.glRotated(angle, -GeomCalc.getY(ov2), GeomCalc.getX(ov2), 0);
                gl.glScaled(1, 1, bdistance);
                gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelview, 0);
                GeomCalc.setMatrix(secondHalfMatrices[k], modelview);
                gl.glPopMatrix();
            }
            // endof current bond
            GeomCalc.deleteVector(ov2);
            // The temporary vectors from sub and half are freed for every bond; n1 and n2 are
            // reused and freed after the loop.
            GeomCalc.deleteVector(kozep);

            biWithH.next();
            // k advances in the same iteration order that init used to allocate the matrices.
            ++k;
        }
        gl.glPopMatrix();
        GeomCalc.deleteVector(n1);
        GeomCalc.deleteVector(n2);

        checkErrors("setBondMatrices");

    }

    /**
     * Cleans up the old wire and bond objects before building a new Wire, then registers a fresh
     * provider so the new object is built from this molecule's current settings. Exceptions are
     * printed and do not stop the rebuild pass.
     */
    protected void ref_generateDListOfWire() {
        try {
            if (_wire != null)
                _wire.cleanup();
            if (_bonds != null)
                _bonds.cleanup();
            DrawableFactory.RegisterSettingsProvider(_sp = new DefaultSettingsProvider(
                    this));
            _wire =  new Wire(_staticDrawables, drawType, atomDrawTypes, molecule);
        } catch (Exception ex) {
            System.out.println("Exception during wire generation:\n"
                    + ex.getMessage());
        }
        checkErrors("generateWire");
    }

    /**
     * The reference cylinders are created before Bonds is constructed, which builds its drawables
     * from them.
     */
    protected void ref_generateBondLists() {
        try {
            if (_bonds != null)
                _bonds.cleanup();
            if (_wire != null)
                _wire.cleanup();
            DrawableFactory.RegisterSettingsProvider(_sp = new DefaultSettingsProvider(
                    this));
            // Reference shapes for single, double and triple bonds and for sticks.
            DrawableFactory.Get().CreateReferenceCylinderBond();
            DrawableFactory.Get().CreateReferenceCylinderDoubleAndTripleBond();
            DrawableFactory.Get().CreateReferenceCylinderStick();
            _bonds = new Bonds(_staticDrawables, drawType, atomDrawTypes, molecule);
        } catch (Exception ex) {
            System.out.println("Exception during bond generation:\n"
                    + ex.getMessage());
        }
        checkErrors("generate bond/stick");
    }

    /**
     * Sticks are built by the same Bonds object; the drawType passed to it tells the two styles
     * apart.
     */
    protected void ref_generateStickLists() {
        ref_generateBondLists();
    }

    /**
     * Rebuilds only the reference bond cylinders; a DrawableException is swallowed here, so the
     * caller clears needRecreateOneBond either way.
     */
    protected void ref_generateOneBondDlist() {
        try {
            DrawableFactory.Get().CreateReferenceCylinderBond();
            DrawableFactory.Get().CreateReferenceCylinderDoubleAndTripleBond();
        } catch (DrawableException ex) {
            // TODO
        }
    }

    protected void ref_generateOneStickDlist() {
        try {
            DrawableFactory.Get().CreateReferenceCylinderStick();
        } catch (DrawableException ex) {
            // TODO
        }
    }

    /**
     * Returns a new vector handle that the caller must delete: the x axis when n3 is -1, otherwise
     * a direction perpendicular to the n1–n2 line in the plane through n3.
     */
    private int getBondShiftingDirection(int n1, int n2, int n3)
    {
        if(n3 == -1)
            return GeomCalc.newVector(1f, 0f, 0f);
        return GeomCalc.GeomTransformations.linePerpendicularToLineInPlane(n1, n2, n3);
    }

    /**
     * True when both bond ends would get the same colour, so one line or cylinder can carry one
     * colour. For colorType 1 a bond between different atom types gives false and is split at its
     * midpoint; every other colorType gives true.
     */
    private boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi) {
        switch (colorType) {
            case 1:
                return bi.getAtomType(1) == bi.getAtomType(2);

            case 3:
                return bi.getResidueType(1) == bi.getResidueType(2);

            case 12:
                return props.getBFactor(bi.getAtomIndex(1)) == props.getBFactor(bi.getAtomIndex(2));

        }
        return true;
    }

    /**
     * Immediate-mode wire drawing. Lighting is turned off so glColor applies directly, blending is
     * on, and highlighted lines are one pixel wider; lighting, blending and a width of 1 are
     * restored at the end.
     */
    protected void drawWire() {

        // Lighting off so the per-vertex glColor values show as given.
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_BLEND);

        if (highlighted) {
            gl.glLineWidth((float) lineWidth + 1.0f);
        } else {
            gl.glLineWidth((float) lineWidth);
        }

        // colorType 2 sets one colour for all lines here; setColor has no branch for it, so the
        // colour is kept except for faded atoms.
        if(colorType == 2) {
            glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF());
        }

        int n1 = GeomCalc.newVector();
        int n2 = GeomCalc.newVector();
        int n3 = GeomCalc.newVector();
        // The stipple pattern only takes effect around type 4 bonds, where GL_LINE_STIPPLE is
        // enabled.
        gl.glLineStipple (1, (short) 0xf0f0);
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        // Indexed by atom index; every atom starts as lonely and is cleared when a drawn bond
        // touches it, and the atoms still lonely afterwards get a cross.
        boolean[] lonelyAtoms = new boolean[atomDrawTypes.length];
        Arrays.fill(lonelyAtoms, true);
        bi.reset();
        while (bi.hasNext()) {
            // Bonds with a hidden end are skipped before the lonely flags are touched.
            if(atomDrawTypes[bi.getAtomIndex(1)] == HIDDEN || atomDrawTypes[bi.getAtomIndex(2)] == HIDDEN) {
                bi.next();
                continue;
            }

            GeomCalc.setVector(n1, bi.getX(1), bi.getY(1), bi.getZ(1));
            GeomCalc.setVector(n2, bi.getX(2), bi.getY(2), bi.getZ(2));
            // Third point read from the iterator at index 0, used to choose the plane in which
            // multiple-bond lines are shifted.
            GeomCalc.setVector(n3, bi.getX(0), bi.getY(0), bi.getZ(0));
            // Bonds to filtered hydrogens or lone pairs are skipped before clearing the lonely
            // flags, so a visible atom whose only bonds are filtered still gets a cross.
            if(!drawHydrogens && (bi.getAtomType(1) == 1 || bi.getAtomType(2) == 1)) {
                bi.next();
                continue;
            }
            if(!drawLonePairs && (bi.getAtomType(1) == LONE_PAIR_TYPE || bi.getAtomType(2) == LONE_PAIR_TYPE)) {
                bi.next();
                continue;
            }
            lonelyAtoms[bi.getAtomIndex(1)] = false;
            lonelyAtoms[bi.getAtomIndex(2)] = false;
            // Type 2 bonds with displayBondOrder become two lines, at +d and -d from the axis with
            // d = bondRadius * bondDistance / 100: the first translate moves to +d and the second,
            // by -2d, moves to -d.
            if (displayBondOrder && bi.getBondType() == 2) {
                int bondDirection = getBondShiftingDirection(n1, n2, n3);
                GeomCalc.scale(bondDirection, (float)(bondRadius * bondDistance/100.0));
                //shift the line by gl.glTranslate
                gl.glPushMatrix();
				    gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
				    //draw the line
				    gl.glBegin(GL2.GL_LINES);
				    // The colour is set before each vertex, so each end takes its own atom's
				    // colour.
				    setColor(bi, 1);
			        gl.glVertex3fv(GeomCalc.getVector(n1), 0);
				    setColor(bi, 2);
			        gl.glVertex3fv(GeomCalc.getVector(n2), 0);
				    gl.glEnd();
				    //shift in the opposite direction and again draw
				    gl.glTranslated(
				    		-2 * GeomCalc.getX(bondDirection), 
				    		-2 * GeomCalc.getY(bondDirection), 
				    		-2 * GeomCalc.getZ(bondDirection));
				    gl.glBegin(GL2.GL_LINES);
				    setColor(bi, 1);
				    gl.glVertex3fv(GeomCalc.getVector(n1), 0);
				    setColor(bi, 2);
				    gl.glVertex3fv(GeomCalc.getVector(n2), 0);
				gl.glEnd();
                gl.glPopMatrix();
				GeomCalc.deleteVector(bondDirection);
			}
			else //any other bond type, aromatic ones stippled
			{
				// Only type 4 bonds are stippled, and stippling is switched off right after so
				// later lines are solid.
				if (displayBondOrder && bi.getBondType() == 4) {
					gl.glEnable(GL2.GL_LINE_STIPPLE);
				}
				gl.glBegin (GL2.GL_LINES);
			    setColor(bi, 1);
		        gl.glVertex3fv(GeomCalc.getVector(n1), 0);
		        setColor(bi, 2);
		        gl.glVertex3fv(GeomCalc.getVector(n2), 0);
	        	gl.glEnd ();
				if (displayBondOrder && bi.getBondType() == 4) {
					gl.glDisable (GL2.GL_LINE_STIPPLE);
				}
			}
            bi.next();
        }

        // Second pass: marks atoms that no drawn bond reached.
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        ai.reset();

        while (ai.hasNext()) {
            // A cross is drawn only for lonely atoms that pass the hydrogen and lone-pair filters
            // and are neither hidden nor faded.
            if (lonelyAtoms[ai.current()] && (drawHydrogens || ai.getAtomType() != 1)
                    && (drawLonePairs || ai.getAtomType() != LONE_PAIR_TYPE) && atomDrawTypes[ai.current()] != HIDDEN && atomDrawTypes[ai.current()] != FADED) {
                gl.glPushMatrix();
                gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                gl.glBegin (GL2.GL_LINES);
                // Three axis-aligned segments of half-length ballRadius centred on the atom.
                gl.glVertex3d(ballRadius,0,0);gl.glVertex3d(-ballRadius,0,0);
                gl.glVertex3d(0,ballRadius,0);gl.glVertex3d(0,-ballRadius,0);
                gl.glVertex3d(0,0,ballRadius);gl.glVertex3d(0,0,-ballRadius);
                gl.glEnd();
                gl.glPopMatrix();
            }
            ai.next();
        }

        // The temporary vectors are freed and the GL state changed at the start is restored.
        GeomCalc.deleteVector(n1);
        GeomCalc.deleteVector(n2);
        GeomCalc.deleteVector(n3);
        gl.glDisable(GL2.GL_BLEND);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glLineWidth(1.0f);
    }

    /**
     * Places the reference shape bondLike on a bond through inOnePieceMatrices[edgeIndex];
     * edgeIndex must be the bond's position in iteration order. Each call passes the two end
     * colours from getColor to the cylinder.
     */
    protected void drawBondLike(int type,
            MoleculeIterators.BondIteratorInterface bi,
            int edgeIndex,
            Cylinder bondLike)
    {
        // With displayBondOrder, type 2 bonds of kind BOND are drawn as two cylinders shifted by
        // ±d, each with its cross-section scaled by bondWidth / 100 while its length is unchanged.
        if(displayBondOrder && type == BOND_DRAW_TYPE_BOND && bi.getBondType() == 2) {
            int n1 = GeomCalc.newVector(bi.getX(1), bi.getY(1), bi.getZ(1));
            int n2 = GeomCalc.newVector(bi.getX(2), bi.getY(2), bi.getZ(2));
            int n3 = GeomCalc.newVector(bi.getX(0), bi.getY(0), bi.getZ(0));
            // Only the direction is needed, so the three temporary end vectors are freed at once.
            int bondDirection = getBondShiftingDirection(n1, n2, n3);
            GeomCalc.deleteVector(n1);
            GeomCalc.deleteVector(n2);
            GeomCalc.deleteVector(n3);
            
            // d = bondRadius * bondDistance / 100, the same offset the wire drawing uses.
            GeomCalc.scale(bondDirection, (float)(bondRadius * bondDistance / 100.0));
            
            gl.glPushMatrix();
		        // The shift is applied before the bond matrix, so it is in model space and not
		        // stretched by the bond length.
		        gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
			    gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
			    if(type == BOND_DRAW_TYPE_BOND)
			    	gl.glScaled(bondWidth / 100.0, bondWidth / 100.0, 1);

			    float[] c1 = getColor(bi, 1);
			    float[] c2 = getColor(bi, 2);

			    bondLike.draw(gl, c1, c2);
            gl.glPopMatrix();
			
			gl.glPushMatrix();
			    gl.glTranslated(-GeomCalc.getX(bondDirection), -GeomCalc.getY(bondDirection), -GeomCalc.getZ(bondDirection));
			    gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
			    if(type == BOND_DRAW_TYPE_BOND)
			    	gl.glScaled(bondWidth / 100.0, bondWidth / 100.0, 1);

			    c1 = getColor(bi, 1);
			    c2 = getColor(bi, 2);

			    bondLike.draw(gl, c1, c2);
			gl.glPopMatrix();
		    
	        GeomCalc.deleteVector(bondDirection);
        } else {
			// Every other case draws one centred cylinder without width scaling.
			gl.glPushMatrix();
			gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);

			float[] c1 = getColor(bi, 1);
			float[] c2 = getColor(bi, 2);

			bondLike.draw(gl, c1, c2);
			gl.glPopMatrix();
        }
    }

    /**
     * Compiles a list of calls to the per-atom spacefill lists, setting each atom's colour before
     * its call because those lists hold geometry only. The molecule colour is set first and stays
     * in effect for colorTypes setColor does not handle; molecule must be a
     * MacroMoleculeComponent.MoleculeVisualizer for the cast.
     */
    protected void generateGlobalSpacefillDlist() {
        gl.glNewList(globalSpacefillDlist, GL2.GL_COMPILE);
        glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF());
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        ai.reset();
        while (ai.hasNext()) {
            // Faded atoms are included and come out gray through setColor; hidden atoms and
            // filtered hydrogens or lone pairs are left out.
            if ((drawHydrogens || ai.getAtomType() != 1) && (drawLonePairs || ai.getAtomType() != LONE_PAIR_TYPE) && atomDrawTypes[ai.current()] != HIDDEN) {
                setColor(ai);
                gl.glCallList(spacefillDlists[ai.current()]);
            }
            ai.next();
        }
        gl.glEndList();

        checkErrors("generate globalSpacefill");
    }

    protected void generateJointDlist() {
    }

    /**
     * Generates the aromatic ring drawables.
     */
    protected void generateGlobalAromaticRingDlist() {
        // Takes the Molecule from one of three component types; for any other type the method
        // returns and leaves _aromaticRings unchanged.
        Molecule mol = null;
        if(molecule instanceof MoleculeComponent) {
            mol = ((MoleculeComponent)molecule).getMolecule();
        } else if(molecule instanceof MacroMoleculeComponent) {
            mol = ((MacroMoleculeComponent)molecule).getMolecule();
        } else if(molecule instanceof PolymerVisualizer) {
            mol = ((PolymerVisualizer)molecule).toMolecule();
        } else return;

        // Exceptions are printed and the rebuild pass goes on.
        try {
            if(_aromaticRings != null)
                _aromaticRings.cleanup();
            DrawableFactory.RegisterSettingsProvider(_sp = new DefaultSettingsProvider(this));
            // Rings are silver unless colorType 2 asks for the molecule's single colour.
            float[] color = (colorType == 2) ?
                    ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF() : Colors.silverF;
            _aromaticRings = new AromaticRings(drawType, mol, color);
        } catch (Exception ex) {
            System.out.println("Exception during aromatic ring generation:\n"
                    + ex.getMessage());
        }

        checkErrors("generate global aromatic ring");
    }

    /**
     * The reference ball and joint are created before Atoms, which builds from them; failures
     * print a stack trace but do not stop the pass.
     */
    protected void generateBallLists() {
        try {
            if(_atoms != null)
                _atoms.cleanup();
            DrawableFactory.RegisterSettingsProvider(_sp = new DefaultSettingsProvider(this));
            DrawableFactory.Get().CreateReferenceBall();
            DrawableFactory.Get().CreateReferenceJoint();
            _atoms = new Atoms(drawType, atomDrawTypes, molecule);
        } catch (Exception ex) {
            System.out.println("Exception during atom generation:\n"
                    + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * One list per atom holding its translated and scaled sphere. Because the unit sphere is
     * called, not copied, while compiling, recompiling oneSpacefillDlist after a quality change
     * updates every atom, but moved atoms still need these lists rebuilt.
     */
    protected void generateSpacefillLists() {
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        ai.reset();
        while (ai.hasNext()) {
            // Compiles into the list named by the atom's index, the slot that setListIndices
            // allocated for it.
            gl.glNewList(spacefillDlists[ai.current()], GL2.GL_COMPILE);
            drawSpacefill(ai);
            gl.glEndList();

            ai.next();
        }

        checkErrors("generate spacefill");
    }

    /**
     * Draws the unit sphere scaled to the atom's van der Waals radius at the atom centre. For a
     * radius of 1.7 the scale is 1.7 on every axis, giving a sphere of radius 1.7.
     */
    protected void drawSpacefill(MoleculeIterators.AtomIteratorInterface ai) {
        gl.glPushMatrix();

        gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());

        // Lone pairs replace their own radius with that of type 1.
        double factor = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
        if(ai.getAtomType() == LONE_PAIR_TYPE)
            factor = PeriodicSystem.getVanDerWaalsRadius(1);

        gl.glScaled(factor, factor, factor);

        gl.glCallList(oneSpacefillDlist);

        gl.glPopMatrix();
    }

    protected void generateAromaticringList() {
    }

    /**
     * Rebuilds each flagged reference shape in turn. A DrawableException from a joint or ball
     * stops the remaining steps and leaves their flags set, so they are tried again on the next
     * pass.
     */
    protected void ref_generateRendererDlists() {
        try {
            if (needRecreateOneJoint) {
                DrawableFactory.Get().CreateReferenceJoint();
                needRecreateOneJoint = false;
            }
            if (needRecreateOneBall) {
                DrawableFactory.Get().CreateReferenceBall();
                needRecreateOneBall = false;
            }
            if (needRecreateOneSpacefill) {
                generateOneSpacefillDlist();
                needRecreateOneSpacefill = false;
            }
            // ref_generateOneBondDlist and ref_generateOneStickDlist catch their own exceptions,
            // so these two flags are cleared even when creation fails.
            if (needRecreateOneBond)
            {
                ref_generateOneBondDlist();
                needRecreateOneBond = false;
            }
            if (needRecreateOneStick)
            {
                ref_generateOneStickDlist();
                needRecreateOneStick = false;
            }
            // The aromatic ring objects are rebuilt here as well as through
            // needRecreateAromaticRings.
            if (needRecreateOneAromaticRing) {
                generateGlobalAromaticRingDlist();
                needRecreateOneAromaticRing = false;
            }
        } catch (DrawableException ex) {
            // The exception is only printed and the caller goes on to build the other objects.
            System.out.println(ex);
        }
    }

    /**
     * Clears the joint and ball flags without building anything; only the spacefill sphere and the
     * aromatic rings are generated here.
     */
    protected void generateRendererDlists() {
        if (needRecreateOneJoint) {
            needRecreateOneJoint = false;
        }
        if (needRecreateOneBall) {
            needRecreateOneBall = false;
        }
        if (needRecreateOneSpacefill) {
            generateOneSpacefillDlist();
            needRecreateOneSpacefill = false;
        }
        if (needRecreateOneAromaticRing) {
            generateGlobalAromaticRingDlist();
            needRecreateOneAromaticRing = false;
        }
    }

    /**
     * A sphere of radius 1 at spacefillPrecision compiled into oneSpacefillDlist; drawSpacefill
     * scales it per atom.
     */
    protected void generateOneSpacefillDlist() {
        spacefill = Renderer.spheres.getUniformSphere(spacefillPrecision, 1.0f);
        spacefill.generateRendererDisplayList(oneSpacefillDlist, gl);
    }

    /**
     * Empty bodies: these methods do nothing when called.
     */
    public void location(int vector) {
    }

    public void orientation(int vector, double[] center) {
    }

    /**
     * Sets the GL colour for one atom. Faded wins over every colorType; then 1 gives the CPK
     * colour by atom type, 3 the residue colour (or the molecule colour for non-polymer
     * iterators), 4 the chain colour, 5 the secondary-structure colour, 11 a rainbow step by
     * residue and 12 the B-factor palette. Unhandled values leave the GL colour unchanged.
     */
    public void setColor(MoleculeIterators.AtomIteratorInterface ai) {
        if  (isAtomFaded(ai.current())) {
            gl.glColor3bv(Colors.gray, 0);
        }        
        else if (colorType == 1) {
            gl.glColor3bv(Colors.getCPKByteColor(ai.getAtomType()), 0);
        } else if (colorType == 3) {
            // Atoms without residue information fall back to the molecule's single colour.
            if (ai instanceof MacroMolecule.Polymer.AtomIterator == false) {
                glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF());
                return;
            }
            MacroMolecule.Polymer.AtomIterator atomIterator = (MacroMolecule.Polymer.AtomIterator)ai;
            gl.glColor3bv(Colors.getResidueByteColor(
                    atomIterator.getResidueType()), 0);
        } else if (colorType == 4) {
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(cn), 0);
        } else if (colorType == 5) {
            gl.glColor3bv(Colors.getSecondaryTypeColor(
                    ai.getSecondaryStructureType()), 0);
        } else if (colorType == 11
                && ai instanceof MacroMolecule.Protein.AtomIterator && rainbowPalette != null) {
            // The rainbow index counts the C-alpha atoms before the one in the same residue as
            // this atom: for the third residue i is 2, so the colour is rainbowPalette at
            // startIndex + 2. When no residue matches, the colour is left unchanged.
            int i = 0;
            MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
            MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
            atoms.reset();
            while (atoms.hasNext()) {
                if (atoms.sameResidue(atoms.current(), ai.current())) {
                    gl.glColor3bv(rainbowPalette
                            .getByteColor(startIndex + i), 0);
                    return;
                }
                atoms.next();
                ++i;
            }
        } else if (colorType == 12 && bfactorPalette != null) {
            float bf = (((PolymerVisualizer) molecule).getAtomProperty()).getBFactor(ai.current());
            gl.glColor3bv(bfactorPalette.getByteColor(bf), 0);
        }
    }
    
    /**
     * Bond-end version of the atom colouring: atomIdx 1 or 2 picks the end, and the rules match
     * setColor for atoms.
     */
    public void setColor(MoleculeIterators.BondIteratorInterface bi, int atomIdx) {
        if (isAtomFaded(bi.getAtomIndex(atomIdx))) {
            gl.glColor3bv(Colors.gray, 0);
        }
        else if (colorType == 1) {
            gl.glColor3bv(Colors.getCPKByteColor(bi.getAtomType(atomIdx)), 0);
        } else if (colorType == 3) {
            if (bi instanceof MacroMolecule.Polymer.BondIterator == false) {
                glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF());
                return;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator)bi;
            gl.glColor3bv(Colors.getResidueByteColor(
                    bondIterator.getResidueType(atomIdx)), 0);
        } else if (colorType == 4) {
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(cn), 0);
        } else if (colorType == 5) {
            gl.glColor3bv(Colors.getSecondaryTypeColor(
                    bi.getSecondaryStructureType(atomIdx)), 0);
        } else if (colorType == 11
                && bi instanceof MacroMolecule.Protein.BondIterator && rainbowPalette != null) {
            // The rainbow step is found from bond end 1 only, so both ends get the same rainbow
            // colour.
            int i = 0;
                MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
                MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
                atoms.reset();
                while (atoms.hasNext()) {
                    if (atoms.sameResidue(atoms.current(), bi.getAtomIndex(1))) {
                        gl.glColor3bv(rainbowPalette
                                .getByteColor(startIndex + i), 0);
                        return;
                    }
                    atoms.next();
                    ++i;
                }
        }else if (colorType == 12 && bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(atomIdx));
            gl.glColor3bv(bfactorPalette.getByteColor(bf), 0);
        }
    }
    
    /**
     * Float colour for the cylinder ends passed to Cylinder.draw. Faded atoms are not turned gray
     * here, colorType 2 is checked first, and any type without a branch here, including 11, gives
     * silver.
     */
    public float[] getColor(MoleculeIterators.BondIteratorInterface bi, int atomIdx) {
        if (colorType == 2) {
            return ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF();
        }
        if (colorType == 1) {
            return Colors.getCPKColor(bi.getAtomType(atomIdx));            
        } 
        if (colorType == 3) {
            if (bi instanceof MacroMolecule.Polymer.BondIterator == false) {
                return ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF();
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator)bi;
            return Colors.getResidueColor(bondIterator.getResidueType(atomIdx));
        }
        // Chain colours only exist as bytes, so they are scaled to floats: a channel of 64 gives
        // about 0.504.
        if (colorType == 4) {
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            byte[] c = Colors.getChainColor(cn);
            // Colour bytes run to 127, as glColor3bv reads them for the atoms, so 127 becomes 1.0.
            return new float[] {c[0] / 127.0f, c[1] / 127.0f, c[2] / 127.0f};
        }
        if (colorType == 5) {
            // Unlike setColor, non-polymer bond iterators fall back to the molecule colour for
            // secondary-structure colouring.
            if (bi instanceof MacroMolecule.Polymer.BondIterator == false) {
                return ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF();
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator)bi;
            byte[] s = Colors.getSecondaryTypeColor(
                    bondIterator.getSecondaryStructureType(atomIdx));
            return new float[] {s[0] / 127.0f, s[1] / 127.0f, s[2] / 127.0f};
        }
        if (colorType == 12 && bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(atomIdx));
            return bfactorPalette.getColor(bf);
        }
        return Colors.silverF;
        
    }

    /**
     * The reference shapes are recreated at once, then everything built from them is marked stale,
     * including the unit spacefill sphere through needRecreateOneRendererDLists.
     */
    public void qualityChanged() {
        try {
            DrawableFactory.Get().CreateReferenceBall();
            DrawableFactory.Get().CreateReferenceCylinderBond();
            DrawableFactory.Get().CreateReferenceCylinderDoubleAndTripleBond();
            DrawableFactory.Get().CreateReferenceCylinderStick();
            DrawableFactory.Get().CreateReferenceJoint();
        } catch (DrawableException ex) {
            // TODO
        }

        // The display list, style objects and dynamic drawables are rebuilt on the next draw.
        needRecreateOneRendererDLists();
        needRecreateDisplayList = true;
        needRecreateBalls = true;
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateAromaticRings = true;
        needRecreateDynamicDrawables = true;
        needRecreateWire = true;
    }

    /**
     * Hiding or showing hydrogens changes which atoms and bonds every style draws, so the global
     * outputs, the style objects and the selection are all marked stale.
     */
    public void showHydrogensChanged() {
        needRecreateGlobalDLists();
        needRecreateDisplayList = true;
        needRecreateSelectionDlist = true;

        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateBalls = true;
        needRecreateDynamicDrawables = true;
    }

    /**
     * The selection is redrawn only when some atoms are selected.
     */
    public void colorTypeChanged() {
        needRecreateGlobalDLists();
        needRecreateDisplayList = true;
        needRecreateDynamicDrawables = true;
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateBalls = true;
        needRecreateAromaticRings = true;

        if (selectedAtomCount > 0) {
            needRecreateSelectionDlist = true;
        }
    }

    /**
     * Marks every style object stale, because the objects built for one drawType are not reused
     * for another.
     */
    public void drawTypeChanged() {
        needRecreateDynamicDrawables = true;
        needRecreateDisplayList = true;
        needRecreateSelectionDlist = true;
        needRecreateAromaticRings = true;
        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateWire = true;
        needRecreateBalls = true;
    }

    /**
     * Only sets flags; the bond matrices are not recomputed here.
     */
    public void stickStyleChanged() {
        if( oldStyleStickColoring && firstHalfMatrices == null) {
            //TODO
        }
        needRecreateDisplayList = true;
        needRecreateDynamicDrawables = true;
        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateWire = true;
        needRecreateAromaticRings = true;
    }

    /**
     * Recomputes the bond matrices at once, reusing the handles from init, so the bond count must
     * equal the one counted there; everything that depends on atom positions is marked stale.
     */
    public void coordinatesChanged() {
        // The with-hydrogen iterator matches the order used when the matrices were allocated.
        setBondMatrices(molecule.getBondIterator(true));

        // The spacefill flag rebuilds the per-atom lists; the global spacefill list only calls
        // them and can stay.
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateDisplayList = true;
        needRecreateBalls = true;
        needRecreateSpacefills = true;
        needRecreateWire = true;
        needRecreateJoints = true;
        needRecreateAromaticRings = true;
        needRecreateDynamicDrawables = true;
    }

    /*
     *    // ATOM RELATED METHODS
     */
    public boolean isAtomVisible(int i) {
        // Filtered hydrogens and lone pairs count as invisible whatever their draw type.
        if(!drawHydrogens && props.getType(i) == 1)
            return false;
        if(!drawLonePairs && props.getType(i) == LONE_PAIR_TYPE)
            return false;
        // Faded atoms are drawn but count as not visible, so drawAtomSelection gives them no disc.
        return atomDrawTypes[i] != HIDDEN && atomDrawTypes[i] != FADED;
    }

    /**
     * Index must be within the range init sized atomDrawTypes to.
     */
    public boolean isAtomFaded(int i) {
        return atomDrawTypes[i] == FADED;
    }

    public int getAtomDrawType(int i) {
        return atomDrawTypes[i];
    }

    /**
     * Stores a per-atom draw type; any change marks the global outputs stale.
     */
    public void setAtomDrawType(int i, int dt) {
        // Fading or unfading an atom changes its bond colours, so the bond and stick objects are
        // rebuilt as well.
        if ((dt == FADED) || (atomDrawTypes[i] == FADED)) {
            needRecreateBonds = true;
            needRecreateSticks = true;
        }
        atomDrawTypes[i] = dt;

        needRecreateGlobalDLists();
    }

    /**
     * Selecting an already selected atom does nothing, so the count is not doubled; needs _atoms
     * to exist, that is, a draw must have run first.
     */
    public void selectAtom(int i) {
        if(selectedAtoms[i] )
            return;
        _atoms.select(i, true);
        selectedAtoms[i] = true;
        ++selectedAtomCount;
        needRecreateSelectionDlist = true;
    }

    /**
     * Unselecting an atom that is not selected does nothing, so the count cannot go below the
     * number of selected atoms.
     */
    public void unSelectAtom(int i) {
        if( !selectedAtoms[i] )
            return;
        _atoms.select(i, false);
        selectedAtoms[i] = false;
        --selectedAtomCount;
        needRecreateSelectionDlist = true;
    }

    public int selectedAtomCount() {
        return selectedAtomCount;
    }

    public boolean isSelectedAtom(int i) {
        return selectedAtoms[i];
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Setting the same state again does nothing, which avoids a needless rebuild.
     */
    public void setHighlighted(boolean state) {
        // if highlighted state hasnt changed
        if (highlighted == state) {
            return;
        }

        // set highlighted state
        highlighted = state;

        // indicate that a new displaylist is needed
        needRecreateDisplayList = true;

        // The wire is rebuilt too, because highlighted lines are one pixel wider.
        needRecreateWire = true;
    }

    /**
     * Prints a message tagged with the caller whenever glGetError reports an error that
     * gluErrorString describes as something other than "no error".
     */
    private void checkErrors(String caller) {
        // glGetError returns one error flag and clears it, so each call reports at most one error.
        int n = gl.glGetError();
        String s = glu.gluErrorString(n);
        if(s != null && !s.equals("no error"))
            System.out.println("  >>>  " + caller + ": " + s + "  <<<  ");
    }

    /** draws the wire, bonds split in halves where the end atoms
     * have different colors
     */
    protected void drawOldStyleWire() {

        // Like drawWire, but each segment takes a single colour: bonds whose ends would differ in
        // colour are split at their midpoint n4, and with displayBondOrder triple bonds become
        // three lines, at 0, +d and -d.
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_BLEND);

        if (highlighted) {
            gl.glLineWidth((float) lineWidth + 1.0f);
        } else {
            gl.glLineWidth((float) lineWidth);
        }

        // Same single-colour setup as in drawWire for colorType 2.
        if(colorType == 2) {
            glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF());
        }

        int n1 = GeomCalc.newVector();
        int n2 = GeomCalc.newVector();
        int n3 = GeomCalc.newVector();
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        // Same lonely-atom bookkeeping as in drawWire.
        boolean[] lonelyAtoms = new boolean[atomDrawTypes.length];
        Arrays.fill(lonelyAtoms, true);
        gl.glLineStipple (1, (short) 0xf0f0);
        bi.reset();
        while (bi.hasNext()) {
            // Bonds with a hidden end are skipped without touching the lonely flags.
            if(atomDrawTypes[bi.getAtomIndex(1)] == HIDDEN || atomDrawTypes[bi.getAtomIndex(2)] == HIDDEN) {
                bi.next();
                continue;
            }
            GeomCalc.setVector(n1, bi.getX(1), bi.getY(1), bi.getZ(1));
            GeomCalc.setVector(n2, bi.getX(2), bi.getY(2), bi.getZ(2));
            // A NaN reference point means the iterator has none, and the sum of the two end
            // coordinates is used instead to choose the shift plane.
            if(Double.isNaN(bi.getX(0)))
                GeomCalc.setVector(n3, bi.getX(1) + bi.getX(2), bi.getY(1) + bi.getY(2), bi.getZ(1) + bi.getZ(2));
            else
                GeomCalc.setVector(n3, bi.getX(0), bi.getY(0), bi.getZ(0));
            // Midpoint used as the split point for two-piece bonds.
            int n4 = GeomCalc.half(n1, n2);
            // Same hydrogen and lone-pair filtering as in drawWire.
            if(!drawHydrogens && (bi.getAtomType(1) == 1 || bi.getAtomType(2) == 1)) {
                bi.next();
                continue;
            }
            if(!drawLonePairs && (bi.getAtomType(1) == LONE_PAIR_TYPE || bi.getAtomType(2) == LONE_PAIR_TYPE)) {
                bi.next();
                continue;
            }
           lonelyAtoms[bi.getAtomIndex(1)] = false;
                lonelyAtoms[bi.getAtomIndex(2)] = false;
            // Type 2 bonds give two lines at +d and -d; each is drawn whole in end 1's colour or
            // split at the midpoint with one colour per half.
            if (displayBondOrder && bi.getBondType() == 2) {
                int bondDirection = getBondShiftingDirection(n1, n2, n3);

                //shift direction information
				GeomCalc.scale(bondDirection, (float)(bondRadius * bondDistance/100.0));
                // One-piece lines take end 1's colour for both copies.
                if(drawBondOnePiece(bi)) //one-piece
				{
					gl.glPushMatrix();
				        gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
					    //draw the line
					    setColor(bi, 1);
				        drawLine(n1, n2);
					    //shift in the opposite direction and again draw
					    gl.glTranslated(
					    		-2 * GeomCalc.getX(bondDirection), 
					    		-2 * GeomCalc.getY(bondDirection), 
					    		-2 * GeomCalc.getZ(bondDirection));
					    drawLine(n1, n2);
	                gl.glPopMatrix();
				}
				else //two-piece
				{
					// Two-piece: each shifted copy is split at n4, with end 1's colour on the
					// first half and end 2's on the second.
					gl.glPushMatrix();
				        gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
					    //draw the line
				        setColor(bi, 1);
				        drawLine(n1, n4);
				        setColor(bi, 2);
				        drawLine(n4, n2);
					    //shift in the opposite direction and again draw
					    gl.glTranslated(
					    		-2 * GeomCalc.getX(bondDirection), 
					    		-2 * GeomCalc.getY(bondDirection), 
					    		-2 * GeomCalc.getZ(bondDirection));
				        setColor(bi, 1);
				        drawLine(n1, n4);
				        setColor(bi, 2);
				        drawLine(n4, n2);
	                gl.glPopMatrix();
				}

            	GeomCalc.deleteVector(bondDirection);
			}
			else if (displayBondOrder && bi.getBondType() == 3) {
				// Type 3 bonds give three lines: the centre line first, then +d, then a translate
				// of -2d to reach -d.
				int bondDirection = getBondShiftingDirection(n1, n2, n3);
				GeomCalc.scale(bondDirection, (float)(bondRadius * bondDistance/100.0));

                // One colour for all three lines when both ends agree.
                if(drawBondOnePiece(bi)) { //one-piece
					gl.glPushMatrix();
		                setColor(bi, 1);
		                drawLine(n1, n2);
					    gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
		                drawLine(n1, n2);
					    gl.glTranslated(
					    		-2 * GeomCalc.getX(bondDirection), 
					    		-2 * GeomCalc.getY(bondDirection), 
					    		-2 * GeomCalc.getZ(bondDirection));
	                	drawLine(n1, n2);
	                gl.glPopMatrix();
				}
				else //two-piece
				{
					// Each of the three lines is split at the midpoint with one colour per half.
					gl.glPushMatrix();
		                setColor(bi, 1);
		                drawLine(n1, n4);
		                setColor(bi, 2);
		                drawLine(n4, n2);

					    gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));

		                setColor(bi, 1);
		                drawLine(n1, n4);
		                setColor(bi, 2);
		                drawLine(n4, n2);

					    gl.glTranslated(
					    		-2 * GeomCalc.getX(bondDirection), 
					    		-2 * GeomCalc.getY(bondDirection), 
					    		-2 * GeomCalc.getZ(bondDirection));

		                setColor(bi, 1);
		                drawLine(n1, n4);
		                setColor(bi, 2);
		                drawLine(n4, n2);
	                gl.glPopMatrix();
				}
	            GeomCalc.deleteVector(bondDirection);
			}
			else { //any other bond type, aromatic ones stippled
				// Same stippling rule for type 4 bonds as in drawWire.
				if (displayBondOrder && bi.getBondType() == 4) {
					gl.glEnable(GL2.GL_LINE_STIPPLE);
				}
				// Every other bond is a single line, split at the midpoint when the ends differ in
				// colour.
				if(drawBondOnePiece(bi)) {
	                setColor(bi, 1);
	                drawLine(n1, n2);
				}
				else {
	                setColor(bi, 1);
	                drawLine(n1, n4);
	                setColor(bi, 2);
	                drawLine(n4, n2);
				}
				if (displayBondOrder && bi.getBondType() == 4) {
					gl.glDisable (GL2.GL_LINE_STIPPLE);
				}
			}
            GeomCalc.deleteVector(n4);
            bi.next();
        }

        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        ai.reset();

        while (ai.hasNext()) {
            // Unlike drawWire, faded atoms also get a cross here, coloured by setColor, which
            // turns them gray.
            if (lonelyAtoms[ai.current()] && (drawHydrogens || ai.getAtomType() != 1)
                    && (drawLonePairs || ai.getAtomType() != LONE_PAIR_TYPE) && atomDrawTypes[ai.current()] != HIDDEN) {
                setColor(ai);
                gl.glPushMatrix();
                gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                gl.glBegin (GL2.GL_LINES);
                gl.glVertex3d(ballRadius,0,0);gl.glVertex3d(-ballRadius,0,0);
                gl.glVertex3d(0,ballRadius,0);gl.glVertex3d(0,-ballRadius,0);
                gl.glVertex3d(0,0,ballRadius);gl.glVertex3d(0,0,-ballRadius);
                gl.glEnd();
                gl.glPopMatrix();
            }
            ai.next();
        }

        GeomCalc.deleteVector(n1);
        GeomCalc.deleteVector(n2);
        GeomCalc.deleteVector(n3);
        gl.glDisable(GL2.GL_BLEND);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glLineWidth(1.0f);
    }
    
    /**
     * One segment in the current GL colour, inside the caller's current matrix.
     */
    private void drawLine(int n1, int n2) {
        gl.glBegin (GL2.GL_LINES);
        gl.glVertex3fv(GeomCalc.getVector(n1), 0);
        gl.glVertex3fv(GeomCalc.getVector(n2), 0);
    	gl.glEnd ();
    }

    /**
     * Filled by findAromaticRings and drawn by drawAromaticRing.
     */
    AromaticRing[] rings = null;

    /**
     * Works only for a MoleculeComponent. On a clone it removes every bond whose type is not 4,
     * then every atom left without bonds, and takes the smallest set of smallest rings of what
     * remains; each ring keeps the clone's atoms and computes its circle geometry.
     */
    private void findAromaticRings() {
        if(!(molecule instanceof MoleculeComponent)) {
            return;
        }
        ((MoleculeComponent)molecule).getMolecule().cloneMolecule();
        // The clone is changed here, so the molecule being displayed keeps all its bonds and
        // atoms.
        Molecule mol = ((MoleculeComponent)molecule).getMolecule().cloneMolecule();
        // backwards, so that removing does not skip the following item
        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            if(mol.getBond(i).getType() == 4)
                continue;
            mol.removeBond(mol.getBond(i));
        }
        // Atoms with no type 4 bond are dropped, so the ring search sees only atoms in such bonds.
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            if(mol.getAtom(i).getBondCount() == 0) {
                mol.removeAtom(mol.getAtom(i));
            }
        }

        // The indices in sssr refer to the reduced clone, which is why the atoms are taken from
        // mol.
        int[][] sssr = mol.getSSSR();
        rings = new AromaticRing[sssr.length];

        // One AromaticRing per ring found, sized by the ring's atom count.
        for (int i = 0; i < sssr.length; ++i) {
            rings[i] = new AromaticRing(sssr[i].length);
            for (int j = 0; j < sssr[i].length; ++j) {
                rings[i].set(j, mol.getAtom(sssr[i][j]));
            }
            rings[i].computeGeometry();
        }
    }

    private void drawAromaticRing() {
        if(rings == null)
            return;

        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_BLEND);

        for (int i = 0; i < rings.length; ++i) {
            rings[i].drawRing();
        }
        gl.glDisable(GL2.GL_BLEND);
        gl.glEnable(GL2.GL_LIGHTING);
    }

    /**
     * One ring's drawing data. n, c, v0 and z are GeomCalc vector handles: the plane normal, the
     * centre, atom 0's position and the circle's start direction; they are freed in finalize.
     */
    private class AromaticRing {
        MolAtom[] ringAtoms;
        /**
         * n here is a vector handle, not an atom count.
         */
        int n, c, v0;
        double angle, angleZ, r;
        int z;

        public AromaticRing() {
        }

        /**
         * Sized for the ring's atoms; set fills each slot before computeGeometry reads them.
         */
        public AromaticRing(int n) {
            ringAtoms = new MolAtom[n];
        }

        /**
         * Frees the vector handles when the ring is garbage collected; they are only valid after
         * computeGeometry has run.
         */
        @Override
        public void finalize() {
            GeomCalc.deleteVector(c);
            GeomCalc.deleteVector(n);
            GeomCalc.deleteVector(v0);
            GeomCalc.deleteVector(z);
        }

        public void set(int i, MolAtom ma) {
            ringAtoms[i] = ma;
        }

        /**
         * Drawing is done by drawCircle.
         */
        public void drawRing() {
            drawCircle();
        }

        /**
         * Needs at least three atoms. The normal is the normalized cross product of (atom0 -
         * atom1) and (atom2 - atom1), the centre is the mean of all atom positions, and the radius
         * is 0.60 times half the distance from atom 0 to atom length/2.
         */
        public void computeGeometry() {
            c = GeomCalc.newVector();

            int n1 = GeomCalc.newVector((float)ringAtoms[0].getX(), (float)ringAtoms[0].getY(), (float)ringAtoms[0].getZ());
            int n2 = GeomCalc.newVector((float)ringAtoms[1].getX(), (float)ringAtoms[1].getY(), (float)ringAtoms[1].getZ());
            int n3 = GeomCalc.newVector((float)ringAtoms[2].getX(), (float)ringAtoms[2].getY(), (float)ringAtoms[2].getZ());
            // decrease subtracts in place, so n1 and n3 become the two edge vectors from atom 1.
            GeomCalc.decrease(n1, n2);
            GeomCalc.decrease(n3, n2);
            // cross returns a new handle, kept as the field n.
            n = GeomCalc.cross(n1, n3);
            GeomCalc.normalize(n);

            // Adding atom 1 back restores n1 to atom 0's position for the radius and v0.
            GeomCalc.increase(n1, n2);
            for (int j = 0; j < ringAtoms.length; ++j) {
                GeomCalc.setVector(n3,
                        (float)ringAtoms[j].getX(), (float)ringAtoms[j].getY(), (float)ringAtoms[j].getZ());
                GeomCalc.increase(c, n3);
                // For a six-atom ring j = 3, the atom opposite atom 0: at a distance of 2.8 the
                // radius is 0.60 * 2.8 / 2 = 0.84.
                if(j == ringAtoms.length / 2) {
                    r = 0.60 * GeomCalc.distance(n1, n3) / 2d;
                }
            }
            // Dividing the sum by the atom count gives the centre.
            GeomCalc.scale(c, 1f / ringAtoms.length);
            // Copy of atom 0's position, used to turn the circle so that its first point faces
            // atom 0.
            v0 = GeomCalc.newVector(n1);

            GeomCalc.deleteVector(n1);
            GeomCalc.deleteVector(n2);
            GeomCalc.deleteVector(n3);

            // Must follow the lines above, because it needs c, n and v0.
            findVectorsInPlane();
        }

        /**
         * Moves to the centre, turns local +z onto the normal (the same axis trick as
         * setBondMatrices) and then turns about z by -angleZ. The circle uses ten points per atom
         * plus one closing vertex: six atoms give 60 segments and 61 vertices.
         */
        private void drawCircle() {
            gl.glPushMatrix();

            gl.glTranslated(GeomCalc.getX(c), GeomCalc.getY(c), GeomCalc.getZ(c));
            // The angle is stored into the field on every draw.
            angle = Math.acos(GeomCalc.getZ(n)) * 180.0 / Math.PI;
            gl.glRotated(angle, -GeomCalc.getY(n), GeomCalc.getX(n), 0);

            // Turns the circle within its plane by the angle worked out in findVectorsInPlane.
            gl.glRotated(-angleZ, 0, 0, 1);

            // pontossag
            int circlePoints = ringAtoms.length * 10;

            gl.glBegin(GL2.GL_LINE_STRIP);
            int i;
            double anglei;
            for (i = 0; i < circlePoints + 1; ++i) {

                // szines
                if (i == 0) {
                    // Point 0 is yellow, point 5 green, and every tenth point below circlePoints
                    // takes the CPK colour of ring atom i / 10, so i = 10 gives atom 1. The
                    // closing vertex keeps the previous colour.
                    gl.glColor3bv(Colors.yellow,0);
                } else if (i == 5) {
                    gl.glColor3bv(Colors.green,0);
                } else if ((i % 10 == 0) && i < circlePoints) {
                    // Colour changes are per vertex, so each colour runs along the line until the
                    // next change.
                    gl.glColor3bv(Colors.getCPKByteColor(ringAtoms[i / 10].
                            getAtno()),0);
                }

                // The negative sign walks the points clockwise around local z.
                anglei = -2 * Math.PI * i / (double) circlePoints;
                gl.glVertex3d(r * Math.cos(anglei), r * Math.sin(anglei), 0);
            }
            gl.glEnd();

            gl.glPopMatrix();
        }

        /**
         * Builds the same rotation as drawCircle, transforms (1, 0, 0) with it and subtracts the
         * centre, giving the direction in which the circle starts. angleZ is then the angle
         * between that direction and the direction from the centre to atom 0, both taken relative
         * to c.
         */
        private void findVectorsInPlane() {
            gl.glPushMatrix();
            // Identity first so the captured matrix holds only the ring transform; the pop at the
            // end restores the caller's matrix.
            gl.glLoadIdentity();
            gl.glTranslated(GeomCalc.getX(c), GeomCalc.getY(c), GeomCalc.getZ(c));

            double angle = Math.acos(GeomCalc.getZ(n)) * 180.0 / Math.PI;
            gl.glRotated(angle, -GeomCalc.getY(n), GeomCalc.getX(n), 0);

            float[] ringPlane = new float[16];
            // Reads the modelview matrix, so modelview must be the current matrix mode, as in
            // setBondMatrices.
            gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, ringPlane, 0);

            // itt egy vektor kell ami abba a sikba esik
            z = GeomCalc.newVector(1f, 0f, 0f);
            // ringPlane szerint kell atforgatni a vektort
            GeomCalc.multVectorWithMatrix(z, ringPlane);

            // Both vectors are made relative to the centre before the angle is measured.
            GeomCalc.decrease(z, c);
            GeomCalc.decrease(v0, c);

            angleZ = GeomCalc.angle(z, v0);

            // Adding c back restores z and v0 to positions.
            GeomCalc.increase(z, c);
            GeomCalc.increase(v0, c);
            gl.glPopMatrix();

        }
    } // end of aromatictring

    /** 
     * Does the "render" drawing of the molecule.
     */
    public void draw() {

        // getDisplayList runs lazy init and the rebuild pass before its name is tested and called.
        if (gl.glIsList(getDisplayList())) {
            gl.glPushMatrix();
            gl.glCallList(getDisplayList());
            gl.glPopMatrix();
        }
        // The dynamic drawables are drawn after the display list, with their own highlight
        // material switch.
        if(_dynamicDrawables != null) {
            // Registering this molecule's provider first makes the drawables use its settings when
            // another instance registered its own provider last.
            if (_sp != null) {
                DrawableFactory.RegisterSettingsProvider(_sp);
            }
            // Material settings - draws highlighted parts with yellow
            if (highlighted) {
                setHighlightedMaterial();
            }
            _dynamicDrawables.draw();
            // checks if the molecule is highlighted, if true, it changes 
            // the material to the default one
            if (highlighted) {
                setMaterial();
            }
        }
    }

}
