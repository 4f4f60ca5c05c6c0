/*
 * Keeps the editing state of a molecule sketch: the edited document and a parallel selection
 * document, a current fragment (curfrag) that is dragged, rotated and joined into the molecule, an
 * undo history of document snapshots, the object under the pointer, and filters that decide which
 * atoms, bonds and aliases may be drawn. Most setters store a value and also copy it into the
 * current EditorTool, and setTool pushes the whole set when the tool changes, so the tool paints
 * from the same state. A pointer move goes through setPointerPos or setScreenPointerPos to
 * initAtNewPos, which either hit-tests with pntAB or moves the drawing piece. putPiece turns the
 * piece into curfrag through a MolJoin, moveOrRotateCurfrag transforms it, and historize records
 * the document. Undo and redo swap in historized documents and restore the view, and many
 * operations hold the molecule's lock object while they touch atoms.
 */
package beldetia.marvin.sketch;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.modelling.edit.DirectedMerge;
import beldetia.marvin.modelling.edit.Mirror;
import beldetia.marvin.modelling.edit.Rotate;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.edit.InverseSelection;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.AtomPairPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.AtomMapper;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.marvin.sketch.util.join.MulticenterSgroupJoinFilter;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.moleculeutil.BondCrossingUtil;
import beldetia.util.StringUtil;
import beldetia.util.iterator.IteratorFactory;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.commons.lang.ArrayUtils;

/**
 * Serializable with several transient fields; readObject rebuilds the transient state through
 * initTransient, because field initializers do not run when an object is deserialized.
 */
public class MolEditor implements Serializable, StereoConstants {
    /**
     * The {@link EditorTool} associated with this MolEditor
     */
    private EditorTool currentTool;
    /**
     * Created last in the constructor and handed this editor, so code that reads the context runs
     * against a fully built editor.
     */
    private EditorContext context;
    private static final long serialVersionUID = 2463379690025911142L;

    //ARRANGEOBJECTSTACK dir
    public static final int ARRANGE_FRONT = 0;
    public static final int ARRANGE_BACK = 1;

    // modifiers
    public static final int MOD_SHIFT = 1;
    /**
     * The modifier values are separate bits so they can be combined with OR; the rotation code
     * tests bit 1 (MOD_SHIFT) to switch from 3-degree snapping to free rotation.
     */
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    public static final int MOD_BUTTON1 = 16;

    //MOV motion type
    public static final int MOV_NONE = 0;
    /**
     * Values of moveMode: moveOrRotateCurfrag translates for MOV_TRANSLATE, rotates in the screen
     * plane for MOV_ROTZ and rotates in 3D for MOV_ROT3D, and does nothing for MOV_NONE unless a
     * translation is requested explicitly.
     */
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    //SELECTALL selall
    public static final int SELECTALL = 13;
    /**
     * Command codes for edit(int); its switch tests the literal values 13, 14 and 15. The same
     * numbers are reused by other groups below (ABSSTEREO, HALIGNTOBOND, SETSTICKDST), so a code
     * means something only together with the method that receives it.
     */
    public static final int UNSELECTALL = 14;
    public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;

    //FLIP direction
    public static final int HFLIP = 16;
    /**
     * canMirror accepts HMIRROR, VMIRROR, CANVASMIRROR and GROUPMIRROR and throws
     * IllegalArgumentException for any other code.
     */
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;
    public static final int CLEAR = 21;

    //MAPATOMS mapatoms
    public static final int MAPATOMS = 25;
    /**
     * MAPATOMS and UNMAPATOMS are commands for edit(int); the three MAPATOMS_* method codes are
     * stored in mappingMethod and passed to AtomMapper on the next MAPATOMS.
     */
    public static final int UNMAPATOMS = 26;
    public static final int MAPATOMS_COMPLETE = 27;
    public static final int MAPATOMS_CHANGING = 28;
    public static final int MAPATOMS_MATCHING = 29;

    //reflect options
    public static final int FLIP_CANVAS = 31;
    public static final int CANVASMIRROR = 32;
    public static final int GROUPMIRROR = 33;

    //PLANE3D
    public final static int PLANE_3D = 34;
    /**
     * Both are commands of edit(int): PLANE_3D runs plane3DFragment and DIRECTED_3D_MERGE runs
     * doDirectedMerge; either one historizes as a chemical change when it reports a change.
     */
    public final static int DIRECTED_3D_MERGE = 35;

    //CHANGE3DPROP codes
    public static final int HYDROGENIZE = 11;
    public static final int ABSSTEREO = 13;
    public static final int INVERT = 14;

    //Alignment modes
    public static final int HALIGNTOBOND = 13;
    public static final int VALIGNTOBOND = 14;

    //ADJUSTSPACING changetypes
    public static final int RXN_GROUPFRAGS = 15;
    /**
     * edit(int, double) handles only SETMERGEDST (stored in mergedst) and SETSTICKDST (stored in
     * stickdst); other codes are ignored there.
     */
    public static final int RXN_GROUPSPLIT = 23;
    public static final int SETBONDSPACING = 11;
    public static final int SETMERGEDST = 12;
    public static final int SETSTICKDST = 13;

    public static final int SETMOL = 0;
    public static final int SETMOL_CLEANED = 1;

    //EDITOBJECTPROP
    public static final int MOVEOBJECTINSTACK = 0;

    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;

    public static final int SET_OBJECT_BASE_FONT_STYLE = 5;

    public static final int SET_RECT_TOPTION = 6;
    public static final int SET_RECT_TCENTER = 7;

    public static final int SET_OBJECT_HALIGN = 8;
    public static final int SET_OBJECT_VALIGN = 9;

    /**
     * Codes for edit(int, MObject, Color): text colour, line colour and background.
     */
    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;

    /**
     * Codes for edit(int, MObject, double). Tail and head variants sit next to each other, so the
     * method takes cmd minus the tail code as the end index: SET_OBJECT_LINE_HEAD_SKIP (3) minus
     * SET_OBJECT_LINE_TAIL_SKIP (2) gives end 1.
     */
    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SIZE = 8;
    /**
     * The only code of edit(int, MObject, String); it sets the base font family of an MTextBox.
     */
    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;

    /**
     * Values of rotation3DMode, set by set3DRotationMode; prepare3DRotateCurfrag picks the kind of
     * 3D rotation from them when no axis point is set.
     */
    public static final int MOV_ROT3D_NONE = -1;
    public static final int MOV_ROT3D_ARBITRARY = 0;
    public static final int MOV_ROT3D_X = 1;
    public static final int MOV_ROT3D_Y = 2;
    public static final int MOV_ROT3D_Z = 3;
    public static final int MOV_ROT3D_FREE = 4;
    public static final int MOV_ROT3D_GROUP = 5;
    /**
     * Values of atomSelectionMode; getMaxSelectedAtomCount maps them to 0, 1 and 2 atoms to pick,
     * and canEndAtomSelectionMode compares that count with the selection.
     */
    private static final int NO_SELECTION_MODE = 0;
    private static final int CENTER_SELECTION_MODE = 1;
    private static final int AXIS_SELECTION_MODE = 2;

    /**
     * Set by pntAB from the tool's hit detection and read by the popup, menu and data-sgroup
     * lookups; transient, so it is null after deserialization.
     */
    private transient PointedObject pntObject;

    /**
     * The Sgroups that are currently pointed.
     */
    private transient List<Sgroup> pntSgroups = new ArrayList<Sgroup>();
    /**
     * Read by moveOrRotateCurfrag and pntAB; pntAB hit-tests atoms, bonds and objects only while
     * this is MOV_NONE.
     */
    private int moveMode = MOV_NONE;
    /**
     * Reported by isMoveModePersistent; set together with the mode by setMoveMode and
     * set3DRotationMode.
     */
    private boolean persistentMoveMode = false;

    /**
     * {@link MolEditor} always needs its {@link MDocument}.
     *
     */
    private MDocument document;
    /**
     * Replaced by a new selection document whenever setDocument installs a different document, so
     * a selection never refers to an old document's atoms.
     */
    private MSelectionDocument selectionDoc;

    /**
     * Lazily built keyword-to-number tables shared by all instances; the init methods fill each
     * one once and then leave it alone.
     */
    private static HashMap<String, List<Integer>> extraBondIdMapping = null;
    private static HashMap<String, List<Integer>> queryAtomIdMapping = null;
    private static HashMap<String, List<Integer>> atomStringIdMapping = null;
    /**
     * Allowed atomic numbers; null means every element is allowed, and initAllowedElements fills
     * it only while it is still null.
     */
    private List<Integer> elements = null;
    /**
     * These sets hold the allowed numeric codes for query atoms, special bonds and atom strings;
     * null means no restriction for that kind, as isAllowedAtom and isAllowedBond test null first.
     */
    private Set<Integer> queryAtoms = null;
    private Set<Integer> extraBonds = null;
    private Set<Integer> atomStrings = null;
    /**
     * Compared in lower case by isAllowed(String); disableSpecialNode adds its fixed list of
     * names.
     */
    private Set<String> disabledAliases = new HashSet<String>();
    /**
     * Both switched off by disableSpecialNode; isAllowedAtom returns them directly for atom codes
     * 130 and 133.
     */
    private boolean lpEnabled = true;
    private boolean starEnabled = true;
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;

    /**
     * The <i>docking distance</i> for bond docking.
     *
     */
    private double stickdst;
    /**
     * Distance for merging the fragment being joined with the receiver molecule.
     *
     */
    private double mergedst;

    /**
     * Overwritten by edit with codes 27, 28 or 29 and passed to AtomMapper.mapAtoms; transient, so
     * after deserialization it holds the Java default 0 rather than this initializer.
     */
    private transient int mappingMethod = MAPATOMS_COMPLETE;

    /**
     * Snapshot list used for undo and redo; historize pushes the current document, and undo, redo,
     * setFocus and doDirectedMerge read earlier entries.
     */
    private History history;

    private MolPainter painter;

    /**
     * A single reusable matrix: moveOrRotateCurfrag and rotateCurrentMoleculeTo3DegreesLine reset
     * it to identity before each use, and initTransient must create it before setIdentityTransform
     * runs.
     */
    private transient CTransform3D transformMatrix;

    /* Ez az aktualis fregmens  */
    private MDocument curfrag; //current fragment
    /** Ez az aktualis fregmensnek megfeelel, szaggatottan berajzoland, elmentett ?llapot. */
    private MDocument prevCurfrag; // fragment of the previous selection
    /**
     * The bond drawn under the pointer while drawing bonds; initAtNewPos keeps its first bond's
     * type equal to the piece's bond type.
     */
    private Molecule flyingBondMol;
    /**
     * Set to true after every transform of curfrag by moveOrRotateCurfrag and
     * rotateCurrentMoleculeTo3DegreesLine.
     */
    public boolean curfragMoved;
    /**
     * true, if rotating the {@link #curfrag} is enabled.
     *
     * @see #setCurrfragRotateEnabled(boolean)
     */
    private boolean canRotCurfrag;
    /**
     * true, if transforming the {@link #curfrag} is enabled.
     *
     * @see #setCurrfragTranslateEnabled(boolean)
     */
    private boolean canMovCurfrag;

    /** 0: nincs atom kivalasztas, 1: kozeppont kivalasztasa, 2: tengely kivalasztasa */
    private int atomSelectionMode = NO_SELECTION_MODE;

    //these values are needed in various phases of the rotate operation
    private double curfragR; // pseudo radius of current fragment

    //These are needed for 2D rotation
    private DPoint3 rotO = new DPoint3();
    /**
     * Null means no rotation axis; prepare3DRotateCurfrag rotates around the axis from rotO to
     * this point when it is set, and setRotationAxisPoint reuses this instance once it exists.
     */
    private DPoint3 rotAxisPoint;
    /** A forgatasi tengely beallitasi allapotat jelzi. */
    private boolean isAxisSet;
    /**
     * Used for 3D rotation.
     */
    private double rotateZPhi;
    /**
     * Collects small pointer-angle steps in prepareToRotateCurfrag until their sum passes 3
     * degrees; then a single 3-degree step is applied and this is reset to 0.
     */
    private double rotatePhi = 0;

    //These are needed for free 3D rotation
    private double rotate3dPhiX;
    /**
     * Smoothed direction of the free 3D rotation; each update keeps 95 percent of the old value
     * and adds 5 percent of the new pointer deltas.
     */
    private double rotate3dPhiY;
    private double rotate3dPhi;
    /**
     * rot3DX_YAxis adds pointer deltas here to decide, and later to switch, whether dragging
     * rotates around the screen's horizontal or vertical axis.
     */
    private double rotate3dx;
    private double rotate3dy;
    /**
     * 0 while the axis is undecided, 1 or -1 once rot3DX_YAxis has chosen the screen axis;
     * set3DRotationMode sets 1 for MOV_ROT3D_X and -1 for MOV_ROT3D_Y.
     */
    private int rotate3direction;


    // this should be implemented only in (and should go to) atombranchtool
    private Molecule atomBranchPiece;
    // Molecule belonging to this drawing piece
    private Molecule piece;
    /**
     * The molecule a sgroup piece was cloned from; putPiece clones it again when it has sgroup
     * ligands, rather than using the piece as stored.
     */
    private Molecule pieceOriginalObject;
    /**
     * Sprouted preview molecule; non-null between showPossibleMolecule and endShowMoleculeDrawing
     * or clearShowMolecule, and isShowMoleculeSet tests exactly this.
     */
    private Molecule showMolecule;

    /**
     * While true, initAtNewPos drops curfrag when the piece is neither a bond nor a chain and no
     * single-atom branch piece is set.
     */
    public boolean bondDrawMode;
    boolean newSelection;
    /**
     * getLastBond builds a MolBond with lastBondFlags only while lastQueryBondString is null; a
     * non-null query string takes precedence and yields a QueryBond.
     */
    public int lastBondFlags;
    public String lastQueryBondString;
    /**
     * Atom that anchors Z rotation of curfrag; pntAB clears it whenever rotation of curfrag is
     * disabled and the move mode is not MOV_ROTZ.
     */
    private MolAtom jointAtom;
    private MolJoin curfragJoin;
    private boolean bondDraggedAlong = true;
    /**
     * Checked by every historize variant and by the history setters; setHistorizeEnabled returns
     * the old value so a caller can switch it off temporarily and restore it.
     */
    private boolean historizeEnabled = true;
    /**
     * Set by setMol and historize; historize sets it whenever undo or redo is possible.
     */
    private boolean documentEdited;

    /**
     * True only inside readObject; historize then skips the listener event and the
     * selection-corner update.
     */
    private transient boolean deserializing;

    /**
     * Set by findSgroupAt when the pointer is inside a data sgroup label, and copied into the
     * SgroupPO that pntAB builds.
     */
    private boolean isDataSgroupLabelPointed;
    // reference to data sgroup object, which is pointed when pressing the mouse.
    private DataSgroup dataSgroupObject;
	/**
	 * Selection state at the last selection event; invokeSelectionChangedEvent fires when the
	 * current state differs from it.
	 */
	private boolean hadSelection = true;

    /**
     * Scroll positions read back from the history entry by undo and redo.
     */
    private int[] scrollBarVals = new int[4];

    // used to store zoom/move/selection we want to historize
    private MDocument lastSelectionDoc;
    /**
     * lastSelectionDoc, lastSelectionCorner and lastSelectionScale hold the document and view
     * captured when a selection was made; historize pushes them as an extra entry before the
     * current one while a selection still exists.
     */
    private Point lastSelectionCorner;
    private double lastSelectionScale;
    private boolean selectionHistorized;
    // selection is only historized to be able to prev/next it
    // (as if it was partly molecule change we generelly do not want to historize unselection)
    private boolean historizeUnSelection;
    /**
     * Only stored and returned here through the setter and getter.
     */
    private boolean deleteRemovesTerminalAtoms = true;
	/**
	 * Current 3D rotation kind; setMoveMode resets it to MOV_ROT3D_NONE when the move mode becomes
	 * MOV_NONE.
	 */
	private int rotation3DMode = MOV_ROT3D_NONE;
    /**
     * undo first historizes a pending keyboard motion when this is false; setDocument and
     * unhistorize set it back to true.
     */
    private boolean newKeyboardMotion = true;
    /** A kijeloles hatarolo teglalapjanak sarokpontjai. */
    private DPoint3[] selectionHPoints = new DPoint3[4];

	/**
	 * Not serialized; field initializers do not run on deserialization, so readObject creates it.
	 */
	private transient EditorInput   inputState    = new EditorInput();
    /**
     * Receives moleculeChanged from fireMolPropertyChange and selectionChanged from
     * invokeSelectionChangedEvent; null means no events are sent.
     */
    private transient EditorListener listener;

    /**
     * The order of the calls below matters: history must exist before setMol historizes, the
     * painter must be set before setMol reads its transformations, and initTransient must create
     * transformMatrix before setDocument resets it to identity.
     */
    public MolEditor(MolPainter p) {
        currentTool = null;

        newSelection = true;
        lastQueryBondString = null;
        jointAtom = null;
        curfragJoin = null;
        bondDraggedAlong = true;
        historizeEnabled = true;
        documentEdited = false;

        deserializing = false;

        isDataSgroupLabelPointed = false;
        dataSgroupObject = null;
        hadSelection = true;

        scrollBarVals = new int[4];
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0.0;
       selectionHistorized = false;
        historizeUnSelection = false;
        deleteRemovesTerminalAtoms = true;
        rotation3DMode = MOV_ROT3D_NONE;
        newKeyboardMotion = true;
        selectionHPoints = new DPoint3[4];
        inputState = new EditorInput();
        history = new History();
        setPainter(p);
        initTransient();
        Molecule mol = new RgMolecule();
        // The new MDocument is not kept in a local; setMol obtains it again through
        // mol.getDocument().
        new MDocument(mol);
        setMol(mol);
        // curfrag starts as an empty selection document, so the many isEmpty checks on it work
        // before any piece is placed.
        curfrag = new MSelectionDocument(new SelectionMolecule());
        context = new EditorContext(this);
    }

    /**
     * Each setter in this group stores the value and, when a tool is installed, copies it into
     * that tool so the tool paints from the same state; setTool pushes all of these values at once
     * when the tool changes.
     */
    public void setJointAtom(MolAtom atom) {
        jointAtom = atom;
        if (currentTool != null) {
            currentTool.setJointAtom(atom);
        }
    }

    public MolAtom getJointAtom() {
        return jointAtom;
    }

    public void setAtomBranchPiece(Molecule mol) {
        atomBranchPiece = mol;
        if (currentTool != null) {
            currentTool.setAtomBranchPiece(atomBranchPiece);
        }
    }

    public Molecule getAtomBranchPiece() {
        return atomBranchPiece;
    }

    public void setPointedSgroups(List<Sgroup> groups) {
        pntSgroups = groups;
        if (currentTool != null) {
            currentTool.setPointedSgroups(groups);
        }
    }

    public List<Sgroup> getPointedSgroups() {
        return pntSgroups;
    }

    public int getPointedSgroupsVectorSize() {
        return getPointedSgroups().size();
    }

    /**
     * The rotate and translate flags decide whether a drag moves or rotates the selection; pntAB
     * recomputes them on every pointer move and counts a change in either as a reason to repaint.
     */
    public void setCurrfragRotateEnabled(boolean isEnabled) {
        canRotCurfrag = isEnabled;
        if (currentTool != null) {
            currentTool.setCurrentFragmentRotationEnabled(isEnabled);
        }
    }

    public void setCurrfragTranslateEnabled(boolean isEnabled) {
        canMovCurfrag = isEnabled;
        if (currentTool != null) {
            currentTool.setCurrentFragmentTranslationEnabled(isEnabled);
        }
    }

    /**
     * Copies the point into the existing rotO instance; the tool receives a new DPoint3 built from
     * rotO rather than rotO itself.
     */
    private void setRotationOrigoPoint(DPoint3 p) {
        rotO.set(p);
        if (currentTool != null) {
            currentTool.setRotationCenter(new DPoint3(rotO));
        }
    }

    private void setRotationOrigoPoint(double x, double y, double z) {
        setRotationOrigoPoint(new DPoint3(x, y, z));
    }

    /**
     * Null clears the axis. Otherwise the point's coordinates are copied into the existing axis
     * instance, but when no axis existed yet the caller's object itself is stored, so later
     * changes to that argument also move the axis.
     */
    public void setRotationAxisPoint(DPoint3 p) {
        if (p == null) {
            rotAxisPoint = null;
        } else if (rotAxisPoint != null) {
            rotAxisPoint.set(p);
        } else {
            rotAxisPoint = p;
        }
        if (currentTool != null) {
            currentTool.setRotationAxisPoint(rotAxisPoint);
        }
    }

    private void setCurfragRadius(double radius) {
        curfragR = radius;
        if (currentTool != null) {
            currentTool.setCurrentFragmentRadius(radius);
        }
    }

    private void setRotateZPhi(double phi) {
        rotateZPhi = phi;
        if (currentTool != null) {
            currentTool.setRotateZPhi(phi);
        }
    }

    private void setRotate3DPhiVector(double x, double y) {
        rotate3dPhiX = x;
        rotate3dPhiY = y;
        if (currentTool != null) {
            currentTool.setRotate3DPhiVector(x, y);
        }
    }

    private void setRotate3DPhi(double phi) {
        rotate3dPhi = phi;
        if (currentTool != null) {
            currentTool.set3DRotationAngle(phi);
        }
    }

    private void setRotate3direction(int i) {
        rotate3direction = i;
        if (currentTool != null) {
            currentTool.set3DRotationDirection(i);
        }
    }

    public void setFlyingBondMol(Molecule bondMol) {
        flyingBondMol = bondMol;
        if (currentTool != null) {
            currentTool.setFlyingBondMol(bondMol);
        }
    }

    public Molecule getFlyingBondMol() {
        return flyingBondMol;
    }

    public EditorContext getContext() {
        return context;
    }

    public void setEditorListener(EditorListener l) {
        listener = l;
    }

    public EditorInput getInputState() {
        return inputState;
    }

    /**
     * Builds the shared bond keyword table on first use only; later calls return at once. A
     * keyword can map to several flag values, and two keywords can map to the same value, as
     * "hashed" and "hashed_single" do.
     */
    private static final void initExtraBondIdMapping() {
        if (extraBondIdMapping != null) {
            return;
        }
        extraBondIdMapping = new HashMap();
        extraBondIdMapping.put("arom", Arrays.asList(new Integer[] {4}));
        extraBondIdMapping.put("any", Arrays.asList(new Integer[] {0}));
        extraBondIdMapping.put("wedge", Arrays.asList(new Integer[] {17, 33}));
        extraBondIdMapping.put("either", Arrays.asList(new Integer[] {49, 194}));
        extraBondIdMapping.put("ctu", Arrays.asList(new Integer[] {450}));
        extraBondIdMapping.put("1or2", Arrays.asList(new Integer[] {5}));
        extraBondIdMapping.put("aromany", Arrays.asList(new Integer[] {6, 7}));
        extraBondIdMapping.put("coordinate", Arrays.asList(new Integer[] {9}));
        extraBondIdMapping.put("topology", Arrays.asList(new Integer[] {1025, 2049}));
        extraBondIdMapping.put("bold_single", Arrays.asList(new Integer[] {1073741825}));
        extraBondIdMapping.put("bold_double", Arrays.asList(new Integer[] {1073741826}));
        extraBondIdMapping.put("bold_aromatic", Arrays.asList(new Integer[] {1073741828}));
        extraBondIdMapping.put("double_up", Arrays.asList(new Integer[] {18}));
        extraBondIdMapping.put("aromatic_up", Arrays.asList(new Integer[] {20}));
        extraBondIdMapping.put("hashed", Arrays.asList(new Integer[] {-2147483647}));
        extraBondIdMapping.put("hashed_single", Arrays.asList(new Integer[] {-2147483647}));
        extraBondIdMapping.put("hashed_double", Arrays.asList(new Integer[] {-2147483646}));
        extraBondIdMapping.put("hashed_aromatic", Arrays.asList(new Integer[] {-2147483644}));
    }

    /**
     * Builds the shared query-atom keyword table on first use only; the numbers are the atom codes
     * that getAtnoOf produces and isAllowedAtom looks up.
     */
    private static final void initQueryAtomIdMapping() {
        if (queryAtomIdMapping != null) {
            return;
        }
        queryAtomIdMapping = new HashMap();
        queryAtomIdMapping.put("any", Arrays.asList(new Integer[] {131}));
        queryAtomIdMapping.put("hetero", Arrays.asList(new Integer[] {132}));
        queryAtomIdMapping.put("list", Arrays.asList(new Integer[] {128}));
        queryAtomIdMapping.put("notlist", Arrays.asList(new Integer[] {129}));
        queryAtomIdMapping.put("Rgroup", Arrays.asList(new Integer[] {134}));
        queryAtomIdMapping.put("H", Arrays.asList(new Integer[] {200}));
        queryAtomIdMapping.put("val", Arrays.asList(new Integer[] {201}));
        queryAtomIdMapping.put("conn", Arrays.asList(new Integer[] {202}));
        queryAtomIdMapping.put("rings", Arrays.asList(new Integer[] {203}));
        queryAtomIdMapping.put("srs", Arrays.asList(new Integer[] {204}));
        queryAtomIdMapping.put("arom", Arrays.asList(new Integer[] {205, 206}));
        queryAtomIdMapping.put("mdl_subst", Arrays.asList(new Integer[] {211}));
        queryAtomIdMapping.put("mdl_rbcnt", Arrays.asList(new Integer[] {212}));
        queryAtomIdMapping.put("mdl_unsat", Arrays.asList(new Integer[] {213}));
        queryAtomIdMapping.put("imp_hs", Arrays.asList(new Integer[] {214}));
        queryAtomIdMapping.put("exp_conn", Arrays.asList(new Integer[] {215}));
    }


    /**
     * Builds the shared atom-string keyword table on first use only; getAllAtomStrings reads every
     * value of this table.
     */
    private static final void initAtomStringIdMapping() {
        if (atomStringIdMapping != null) {
            return;
        }
        atomStringIdMapping = new HashMap();
        atomStringIdMapping.put("alias", Arrays.asList(new Integer[] {208}));
        atomStringIdMapping.put("pseudo", Arrays.asList(new Integer[] {136}));
        atomStringIdMapping.put("smarts", Arrays.asList(new Integer[] {207}));
        atomStringIdMapping.put("value", Arrays.asList(new Integer[] {209}));
    }


    /**
     * Parses a list of element symbols joined by commas, where "A-B" adds every atomic number
     * after A up to and including B. For "C,N-O" the list gets C's number, N's number, then each
     * number after N up to O's. An unknown symbol adds 0 and makes a following range start at 1; a
     * range whose end is below its start adds nothing. Only the first call with a non-null string
     * has any effect.
     */
    public void initAllowedElements(String elementsStr) {
        if (elementsStr != null && elements == null) {
            elements = new ArrayList();
            // With returnDelims true, the ',' and '-' separators come back as tokens, which is how
            // the loop notices the start of a range.
            StringTokenizer st = new StringTokenizer(elementsStr, ",-", true);
            int prevAtomNum = 0;
            boolean intervalDefinition = false;
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (t.equals("-")) {
                    intervalDefinition = true;
                    continue;
                } else if (t.equals(",")) {
                    continue;
                }
                int atomNum = 0;
                try {
                    atomNum = PeriodicSystem.findAtomicNumber(t);
                } catch (IllegalArgumentException e) {} // unknown symbol: atomNum stays 0
                    if (intervalDefinition) {
                        for (int i = prevAtomNum + 1; i <= atomNum; i++) {
                            elements.add(i);
                        }
                        intervalDefinition = false;
                    } else {
                        elements.add(atomNum);
                    }
                    prevAtomNum = atomNum;
            }
        }
    }

    /**
     * Matches keywords by substring, not by exact token: "aromany" contains "arom", "any" and
     * "aromany", so the ids of all three keywords are collected. The result is a new set, empty
     * when no keyword occurs in the string.
     */
    private <T> Set<T> initSettingsListBasedOnStringAndMapping(String str, HashMap<String, List<T>> mapping) {
        Set<T> set = new HashSet();
        for (String s : mapping.keySet()) {
            if (str.contains(s)) {
                set.addAll(mapping.get(s));
            }
        }
        return set;
    }

    /**
     * Takes effect only on the first call with a non-null string, because extraBonds is no longer
     * null afterwards.
     */
    public void initAllowedExtraBonds(String extraBondStr) {
        if (extraBondStr != null && extraBonds == null) {
            initExtraBondIdMapping();
            extraBonds = initSettingsListBasedOnStringAndMapping(extraBondStr, extraBondIdMapping);
       }
    }

    /**
     * Turns off the two special atom codes checked by lpEnabled and starEnabled and blocks a fixed
     * list of alias names. Filling atomStrings with every value first means any later
     * initAllowedAtomStrings call returns early and cannot narrow the set.
     */
    public void disableSpecialNode() {
        lpEnabled = false;
        starEnabled = false;
        if (atomStrings == null) {
            initAllowedAtomStrings(null);
        }
        Collections.addAll(disabledAliases, new String[] {"pol","pseudo","alkyl","alkenyl","alkynyl","carboaryl","haloalkyl","heterocyclyl","heteromonoaryl","heteromonoalicyclyl","heterosubstitutedalkyl","hydroxyalkyl","carboalicyclyl","fusedhetero","halogen","protecting","unknowngroup","actinide","lanthanide","othermetal","metal","transitionmetal","alkalimetal","carbontree","cyclyl","ringsegment","anygroup","xx","anyatom"});
    }

    /**
     * With appendAnyAndHetero the "any" and "hetero" keywords are added in front of the caller's
     * list, so their codes are allowed regardless of the list. Only the first call with a non-null
     * string has an effect.
     */
    public void initAllowedQueryAtoms(String queryAtomStr, boolean appendAnyAndHetero) {
        if (queryAtomStr != null && queryAtoms == null) {
            initQueryAtomIdMapping();
            if (appendAnyAndHetero) {
                queryAtoms = initSettingsListBasedOnStringAndMapping("any,hetero," + queryAtomStr, queryAtomIdMapping);
            } else {
                queryAtoms = initSettingsListBasedOnStringAndMapping(queryAtomStr, queryAtomIdMapping);
            }
        }
    }

    /**
     * A null string allows every atom-string code; a non-null one allows only the keywords it
     * contains. Either way the set is built once and later calls return immediately.
     */
    public void initAllowedAtomStrings(String atomStringsStr) {
        if (atomStrings != null) {
            return;
        }
        initAtomStringIdMapping();
        if (atomStringsStr == null) {
            atomStrings = getAllAtomStrings();
        } else {
            atomStrings = initSettingsListBasedOnStringAndMapping(atomStringsStr, atomStringIdMapping);
        }
    }

    /**
     * Unions every value list of the atom-string table; the table must already be built, as
     * initAllowedAtomStrings ensures.
     */
    private Set<Integer> getAllAtomStrings() {

        Set<Integer> strings = new HashSet();
        for (List<Integer> list : atomStringIdMapping.values()) {
            strings.addAll(list);
        }
        return strings;
    }

    /**
     * Checks only pieces that are a single atom or a single bond; a null molecule, sgroups, chains
     * and every other shape are allowed. The sgroup test comes first, so an sgroup piece is
     * allowed before any atom test could apply.
     */
    public final boolean isAllowed(Molecule m) {
        if (m != null) {
            if (MoleculeDrawingUtil.isSgroup(m)) {
                return true;
            } else if (MoleculeDrawingUtil.isAtom(m)) {
                return isAllowedAtom(m.getAtom(0));
            } else if (MoleculeDrawingUtil.isBond(m)) {
                return isAllowedBond(m.getBond(0));
            } else if (MoleculeDrawingUtil.isChain(m)) {
                return true;
            }
        }
        return true;
    }

    /**
     * The SelectionMolecule variant decides the sgroup case with isSelectionMoleculeIsSgroup
     * instead of the general drawing test; null and other shapes are allowed.
     */
    public final boolean isAllowed(SelectionMolecule selMol) {
        if (selMol != null) {
            if (isSelectionMoleculeIsSgroup(selMol)) {
                return true;
            } else if (MoleculeDrawingUtil.isAtom(selMol)) {
                return isAllowedAtom(selMol.getAtom(0));
            } else if (MoleculeDrawingUtil.isBond(selMol)) {
                return isAllowedBond(selMol.getBond(0));
            } else if (MoleculeDrawingUtil.isChain(selMol)) {
                return true;
            }
        }
        return true;
    }

    /**
     * Compares in lower case, so "Alkyl" and "alkyl" are both blocked once disableSpecialNode has
     * run.
     */
    public final boolean isAllowed(String alias) {
        return !disabledAliases.contains(StringUtil.toLowerCase(alias));
    }

    /**
     * True for a single SgroupAtom, or when every selected atom has the same non-null attach
     * parent sgroup and every atom of that sgroup is in the selection. An empty selection gives
     * false, and one atom outside the group or one group atom left out gives false.
     */
    private boolean isSelectionMoleculeIsSgroup(SelectionMolecule selMol) {
        if (MoleculeDrawingUtil.isAtom(selMol) && selMol.getAtom(0) instanceof SgroupAtom) {
            return true;
        }
        if (selMol.getAtomCount() > 0) {
            Sgroup sg = selMol.getAtom(0).getAttachParentSgroup();
            if (sg == null) {
                return false;
            }
            for (int i = 1; i < selMol.getAtomCount(); i++) {
                if (sg != selMol.getAtom(i).getAttachParentSgroup()) {
                    return false;
                }
            }
            for (int i = 0; i < sg.getAtomCount(); i++) {
                if (!selMol.contains(sg.getAtom(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Rejects bonds registered as sgroup bonds first. Otherwise a bond passes when the low four
     * bits of its flags are 1, 2 or 3, when any bit of 0xf000 or 0x200 is set, when no extra-bond
     * list was configured, or when the whole flag value is in that list.
     */
    private final boolean isAllowedBond(MolBond bond) {

        int f = bond.getFlags();
        if (SgroupBondUtil.isBondRegisteredAsSgroupBond(bond))
            return false;
        return 1 <= (f & 0xf) && (f & 0xf) <= 3
                || (f & 0xf000) != 0 || (f & 0x200) != 0
                || extraBonds == null || extraBonds.contains(new Integer(f));
    }

    /**
     * Works on the code from getAtnoOf, not the raw atomic number. Code 0 is accepted for a
     * charge, an electron property other than -3, a radical value of MONOVALENT or NO_RADICAL, or
     * a stereo group; otherwise it falls through. Codes 130 and 133 follow the two enable flags,
     * and 138, 209 and 210 are accepted outright. Real element numbers are checked against the
     * element list, codes of atoms without alias, query string or extra label against the
     * query-atom set, and the rest against the atom-string set.
     */
    private final boolean isAllowedAtom(MolAtom a)
    {
        int atno = getAtnoOf(a);
        if (atno == 0)
        {
            if (a.hasCharge())
            {
                // allow charges on any atom
                return true;
            }
            if (a.getElectronProp() != -3)
            {
                return true;
            }
            if (a.getRadicalValue() == AtomProperty.Radical.MONOVALENT
                    || a.getRadicalValue() == AtomProperty.Radical.NO_RADICAL)
            {
                return true;
            }
            if (a.getStereoGroupType() != 0)
            {
                return true;
            }
        }
        else if (atno == 130)
        {
            return lpEnabled;
        }
        else if (atno == 133)
        {
            return starEnabled;
        }
        else if (atno == 138)
        {
            return true;
        }
        else if (atno == 209)
        {
            return true;
        }
        else if (atno == 210)
        {
            return true;
        }
        if (atno > 0 && atno <= PeriodicSystem.getElementCount())
        {
            return elements == null || elements.contains(atno);
        }
        else if (a.getAliasstr() == null && a.getQueryString() == null && a.getExtraLabel() == null)
        {
            return queryAtoms == null || queryAtoms.contains(atno);
        }
        else if (atno == 136)
        {
            // Precedence makes this read atomStrings == null || (contains && alias allowed), so
            // with no atom-string restriction the alias is not checked at all.
            return atomStrings == null || atomStrings.contains(atno) && isAllowed(a.getAliasstr());
        }
        return atomStrings == null || atomStrings.contains(atno);
    }

    /**
     * Derives a single code from the atom: a real atomic number is returned as is, except that
     * atomic number 6 with a query string yields 207. For atomic number 0 the checks run in the
     * order written and the first match wins, so an atom carrying both the "H" and "X" query
     * properties gets 200. The "rb", "h" and "D" properties all yield 212, and 0 comes back when
     * nothing matches.
     */
    private final int getAtnoOf(MolAtom a)
    {
        int atno = a.getAtno();
        if (atno == 6 && a.getQueryString() != null)
        {
            return 207;
        }
        if (atno != 0)
        {
            return atno;
        }
        if (a.getQProp("H") != null)
        {
            return 200;
        }
        if (a.getValenceProp() >= 0)
        {
            return 201;
        }
        if (a.getQProp("X") != null)
        {
            return 202;
        }
        if (a.getQProp("R") != null)
        {
            return 203;
        }
        if (a.getQProp("r") != null)
        {
            return 204;
        }
        if (a.getQProp("u") != null)
        {
            return 213;
        }
        if (a.getQProp("s") != null)
        {
            return 211;
        }
        if (a.getQProp("rb") != null)
        {
            return 212;
        }
        if (a.getQProp("h") != null)
        {
            return 212;
        }
        if (a.getQProp("D") != null)
        {
            return 212;
        }
        if (a.getQueryAromaticity() == 2)
        {
            return 205;
        }
        if (a.getQueryAromaticity() == 1)
        {
            return 206;
        }
        if (a.getAliasstr() != null)
        {
            return 208;
        }
        if (a.getExtraLabel() != null)
        {
            return 209;
        }
        return 0;
    }

    /**
     * The corner and the scale belong to the painter; the editor only forwards them and records
     * them in history.
     */
    public Point getCorner()
    {
        return getPainter().getCorner();
    }

    /**
     * The corner goes into history only when the caller asks for it and historizing is enabled.
     * The selection corner points are recomputed while holding the painter's common object,
     * because they depend on the new corner.
     */
    public void setCorner(Point2D corner, boolean addToHist)
    {
        getPainter().setCorner(corner);
        if (addToHist && historizeEnabled)
        {
            history.setCorner(getCorner());
        }
        synchronized (getPainter().getCommon())
        {
            updateSelectionHPoints();
        }
    }

    /**
     * Returns the painter associated with the editor
     *
     * @return painter reference
     */
    public MolPainter getPainter()
    {
        return painter;
    }

    /**
     * Associates the given painter to the editor
     *
     * @param newPainter painter reference
     */
    public void setPainter(MolPainter newPainter)
    {
        painter = newPainter;
    }

    public void setReactionSupported(boolean supported)
    {
        this.reactionSupported = supported;
    }

    public boolean isReactionSupported()
    {
        return reactionSupported;
    }

    public void setChiralitySupport(int level)
    {
        chiralitySupport = level;
    }

    public int getChiralitySupport()
    {
        return chiralitySupport;
    }

    public int getLastBondFlags()
    {
        return lastBondFlags;
    }

    /**
     * Creates a new bond between the two atoms each call, repeating the last bond kind drawn: a
     * query bond when a query string was remembered, else a plain bond with the remembered flags.
     */
    public MolBond getLastBond(MolAtom a1, MolAtom a2)
    {
        if (lastQueryBondString == null)
        {
            return new MolBond(a1, a2, getLastBondFlags());
        }
        return new QueryBond(a1, a2, lastQueryBondString);
    }

    /**
     * Runs a one-argument command while holding both this editor's monitor and the molecule's
     * lock. The selection commands return true at once without historizing; they only store or
     * clear the pending selection snapshot. The mapping and 3D commands fall through to a single
     * historize(true) when they report a change, which also clears the molecule name. Unknown
     * codes return false.
     */
    public synchronized boolean edit(int cmd)
    {
        MDocument doc = document;
        Molecule mol = getMol();
        boolean changed = false;
        synchronized (mol.getLock())
        {
            switch (cmd)
            {
            // Select all: each chemical structure's atoms are fused into the selection graph,
            // using only the R-group root when R-group definitions are hidden, other objects are
            // added to the selection document, and every NoStructure is marked selected.
            case 13:
                clearSelection();
                MSelectionDocument selDoc = getSelectionDoc();
                MoleculeGraph selMol = getSelectionDoc().getMainMoleculeGraph();
                for (Iterator i = doc.getAllObjects().iterator(); i.hasNext();)
                {
                    MObject o = (MObject) i.next();
                    if (o instanceof MChemicalStruct)
                    {
                        MoleculeGraph molGraph = ((MChemicalStruct) o).getMoleculeGraph();
                        MoleculeGraph union;
                        if (!getPainter().getCommon().isRgDefinitionVisible() &&
                                molGraph instanceof RgMoleculeGraphIface)
                        {
                            union = ((RgMoleculeGraphIface) molGraph).getRootG();
                        }
                        else
                        {
                            union = molGraph.getGraphUnion();
                        }
                        selMol.fuse(union);
                    }
                    else
                    {
                        selDoc.addObject(o);
                        o.addNotify(selDoc);
                    }
                }
                for (NoStructure s : NoStructure.getAllFromDocument(getDocument()))
                {
                    s.setSelected(true);
                }
                NoStructure.addToSelection(getDocument(), getSelectionDoc());
                select();
                invokeSelectionChangedEvent();
                setLastSelectionToPrepareHistorizing();
                return true;
            // Unselect all, then select() to bring the document's selection flags in line with the
            // now empty selection document.
            case 14:
                unselect();
                select();
                invokeSelectionChangedEvent();
                clearLastSelectionToPrepareHistorizing();
                return true;
            // Keeps only the single selected MTextBox, if there is one, and moves the document's
            // object-containing-selection over to the selection document, so a text sub-selection
            // survives.
            case 15:
                MObject t = getTheSelectedMTextBox();
                clearSelection();
                getSelectionDoc().setObjectContainingSelection(getDocument().getObjectContainingSelection());
                if (t != null)
                {
                    getSelectionDoc().addObject(t);
                }
                getDocument().selectAllObjects(false);
                getSelectionDoc().selectAllObjects(true);
                setLastSelectionToPrepareHistorizing();
                return true;
            // Maps the selected atoms when the selection graph is non-empty, otherwise the whole
            // molecule, with the method chosen earlier by codes 27 to 29.
            case 25:
                AtomMapper mapper = new AtomMapper();
                MoleculeGraph mg = getSelectionDoc().getMainMoleculeGraph();
                changed = mapper.mapAtoms(mg != null && !mg.isEmpty() ? mg : getMol(), mappingMethod);
                break;
            case 26:
                mapper = new AtomMapper();
                changed = mapper.unmapAtoms(getMol(), getSelectionDoc());
                break;
            // Only stores the method; changed stays false, so nothing is historized and false is
            // returned.
            case 27:
            case 28:
            case 29:
                // selects the automapping algorithm
                mappingMethod = cmd;
                break;
            case 34:
                changed = plane3DFragment();
                break;
            case 35:
                changed = doDirectedMerge();
                break;
            }
        }
        if (changed)
        {
            historize(changed);
        }
        return changed;
    }

    /**
     * InverseSelection works on the document and the selection document directly; afterwards
     * listeners are notified and the new selection is snapshotted for historizing.
     */
    public void inverseSelection()
    {
        Molecule mol = getMol();
        synchronized (mol.getLock())
        {
            InverseSelection inverseSelection = new InverseSelection(getDocument(), getSelectionDoc());
            inverseSelection.invoke();
            invokeSelectionChangedEvent();
            setLastSelectionToPrepareHistorizing();
        }
    }

    /**
     * Order matters: curfrag is emptied before unselecting so that nothing still refers to the old
     * selection, then the editor state is reset and listeners hear about the empty selection.
     */
    public synchronized void fullReset()
    {
        clearCurrentFragment();
        edit(14);
        resetEditor();
        invokeSelectionChangedEvent();
    }

    public synchronized void clearCurrentFragment()
    {
        clearCurfrag();
        bondDrawMode = false;
    }

    /**
     * Looks at the selection when it is non-empty, otherwise the whole molecule, and stops at the
     * first atom whose map number is above 0.
     */
    public boolean hasMappedAtom()
    {
        boolean enable = false;
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        MoleculeGraph m = (sel != null && !sel.isEmpty()) ? sel : getMol();
        for (int i = 0; !enable && i < m.getAtomCount(); i++)
        {
            if (m.getAtom(i).getAtomMap() > 0)
            {
                enable = true;
            }
        }
        return enable;
    }

    /**
     * With contract true the question is whether something can be contracted, otherwise whether
     * something can be expanded. Without a selection the whole-molecule searches decide. With a
     * selection, an SgroupAtom counts as expandable, and atoms in Expandable groups count as
     * expandable when collapsed and contractable when expanded. Example: one selected SgroupAtom
     * and contract false gives true. No sgroups at all gives false.
     */
    public boolean hasContractableOrExpandableSgroup(boolean contract)
    {
        boolean enable = false;
        Molecule mol = getMol();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        if (mol.getSgroupCount() != 0)
        {
            if (sel.isEmpty())
            {
                boolean cg = mol.findExpandableSgroup() != null;
                boolean xg = mol.findContractableSgroup() != null;
                enable = (cg && !contract) || (xg && contract);
            }
            else
            {
                boolean cg = false;
                boolean xg = false;
                for (int j = 0; j < sel.getAtomCount(); j++)
                {
                    MolAtom a = sel.getAtom(j);
                    if (a instanceof SgroupAtom)
                    {
                        cg = true;
                    }
                    else
                    {
                        Sgroup g = mol.findSgroupContaining(a);
                        if (g != null)
                        {
                            if (g instanceof Expandable)
                            {
                                cg |= !((Expandable) g).isExpanded();
                            }
                            if (g instanceof Expandable)
                            {
                                xg |= ((Expandable) g).isExpanded();
                            }
                        }
                    }
                }
                enable = (cg && !contract) || (xg && contract);
            }
        }
        return enable;
    }

    /**
     * Collects only the selected brackets whose getBracketOrientation() returns 4;
     * isBracketMergePossible uses this list.
     */
    private ArrayList<MBracket> getBrackets()
    {
        List<MObject> list = getSelectionDoc().getAllObjects();
        ArrayList<MBracket> bcList = new ArrayList<MBracket>();
        if (list.size() != 0)
        {
            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i) instanceof MBracket && ((MBracket) list.get(i)).getBracketOrientation() == 4)
                {
                    bcList.add((MBracket) list.get(i));
                }
            }
        }
        return bcList;
    }

    /**
     * Requires exactly two such brackets that both belong to the same SRU sgroup of the molecule;
     * any other count gives false.
     */
    public boolean isBracketMergePossible()
    {
        ArrayList<MBracket> bcList = getBrackets();
        if (bcList.size() != 2)
        {
            return false;
        }
        Sgroup sg1 = SgroupUtilShadow.findContainingSgroup(bcList.get(0), getMol());
        Sgroup sg2 = SgroupUtilShadow.findContainingSgroup(bcList.get(1), getMol());
        return sg1 != null && sg1 == sg2 && sg1.getSgroupType() == SgroupType.SRU;
    }

    public boolean isAutoAtomMappingPossible()
    {
        return true;
    }

    /**
     * A data sgroup reached through the selection wins over the one under the pointer.
     */
    public DataSgroup getCurrentDataSgroup()
    {
        DataSgroup result = getSelectedDataSgroup();
        if (result == null)
        {
            result = getPointedDataSgroup();
        }
        return result;
    }

    /**
     * First hit-tests sgroup areas and labels at the pointer with findSgroupAt, which also
     * refreshes the pointed-sgroup list and the label flag. It then falls back on the pointed
     * object: a pointed atom, an SgroupPO holding a data sgroup, or either end atom of a pointed
     * bond. Null when nothing matches.
     */
    public DataSgroup getPointedDataSgroup()
    {
        Molecule mol = getMol();
        DPoint3 pointerPos = getPointerPos();
        Sgroup s = findSgroupAt(pointerPos.x, pointerPos.y);
        if (s instanceof DataSgroup)
        {
            return (DataSgroup) s;
        }
        PointedObject po = getPointedObject();
        DataSgroup dsg;
        if (po instanceof AtomPO)
        {
            AtomPO apo = (AtomPO) po;
            MolAtom ma = apo.getAtom();
            dsg = getDataSgroupOfAtom(ma, mol);
            if (dsg != null)
            {
                return dsg;
            }
        }
        else if (po instanceof SgroupPO)
        {
            SgroupPO sgpo = (SgroupPO) po;
            if (sgpo.getSgroup() instanceof DataSgroup)
            {
                return (DataSgroup) sgpo.getSgroup();
            }
        }
        else if (po instanceof BondPO)
        {
            BondPO bpo = (BondPO) po;
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom1(), mol);
            if (dsg != null)
            {
                return dsg;
            }
            dsg = getDataSgroupOfAtom(bpo.getBond().getAtom2(), mol);
            if (dsg != null)
            {
                return dsg;
            }
        }
        return null;
    }

    /**
     * Returns the data sgroup of the first selected atom, in selection order, that belongs to one;
     * null for an empty selection.
     */
    public DataSgroup getSelectedDataSgroup()
    {
        Molecule mol = getMol();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        DataSgroup dsg;
        for (int j = 0; j < sel.getAtomCount(); j++)
        {
            dsg = getDataSgroupOfAtom(sel.getAtom(j), mol);
            if (dsg != null)
            {
                return dsg;
            }
        }
        return null;
    }

    /**
     * Returns the first data sgroup, in molecule index order, that contains the atom; SgroupAtoms
     * always yield null.
     */
    private DataSgroup getDataSgroupOfAtom(MolAtom a, Molecule mol)
    {
        if (!(a instanceof SgroupAtom))
        {
            for (int i = 0; i < mol.getSgroupCount(); i++)
            {
                Sgroup sgroup = mol.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(a) != -1)
                {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }


    /**
     * An empty selection is passed on as null, which the helper reads as "the whole molecule".
     */
    public boolean canSetAbsStereo(boolean abs)
    {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionDoc().getMainMoleculeGraph();
        return canSetAbsStereoInSelection(mol, sel.isEmpty() ? null : sel, abs);
    }

    /**
     * True when at least one target part has an absolute-stereo flag different from abs. With
     * R-groups the root (or reaction components) and every R-group member are checked, each only
     * if the selection is null or contains it. Without R-groups a reaction checks its components,
     * and a plain molecule checks itself.
     */
    private boolean canSetAbsStereoInSelection(Molecule mol, SelectionMolecule sel, boolean abs)
    {
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        RgMoleculeGraphIface rgmol = (mol instanceof RgMoleculeGraphIface) ? (RgMoleculeGraphIface) mol : null;
        if (rgmol != null && rgmol.getRgroupCount() > 0)
        {
            MoleculeGraph rootmol = rgmol.getRootG();
            if (rxmol != null)
            {
                if (canSetAbsStereoForReactionComponent(rxmol, sel, abs))
                {
                    return true;
                }
            }
            else
            {
                if ((sel == null || sel.contains(rootmol)) && (rootmol.isAbsStereo() != abs))
                {
                    return true;
                }
            }
            int n = rgmol.getRgroupCount();
            MoleculeGraph rgroup;
            int k;
            for (int i = 0; i < n; i++)
            {
                k = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < k; j++)
                {
                    rgroup = rgmol.getRgroupMemberG(i, j);
                    if ((sel == null || sel.contains(rgroup)) && (rgroup.isAbsStereo() != abs))
                    {
                        return true;    // we will set abs stereo in one of the Rgroups
                    }
                }
            }
            return false;
        }

        if (rxmol != null)
        {
            return canSetAbsStereoForReactionComponent(rxmol, sel, abs);
        }
        if (sel == null || sel.contains(mol))
        {
            return mol.isAbsStereo() != abs;    // here we will set abs stereo
        }
        return false;
    }

    /**
     * Loops over the three component kinds of the reaction and returns true at the first component
     * that is covered by the selection and differs from abs.
     */
    private boolean canSetAbsStereoForReactionComponent(RxnMolecule rxmol, SelectionMolecule sel, boolean abs)
    {
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < rxmol.getComponentCount(i); j++)
            {
                Molecule m = rxmol.getComponent(i, j);
                if ((sel == null || sel.contains(m)) && (m.isAbsStereo() != abs))
                {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sets one of the two join distances used by every MolJoin built later; codes other than 12
     * and 13 change nothing.
     */
    public synchronized void edit(int cmd, double arg)
    {
        switch (cmd)
        {
        case 12:
            mergedst = arg;
            break;
        case 13:
            stickdst = arg;
            break;
        }
    }

    /**
     * Steps in order: install the molecule's document with a reset view, normalize abbreviations,
     * reset the pointer and move state, and push a history entry. documentEdited is true unless
     * the molecule carries the property saying it came from a file; that check also removes the
     * property. Finally the painter takes its rotation from the document.
     */
    public synchronized void setMol(Molecule mol)
    {
        setDocument(mol.getDocument(), false);
        ImportUtil.fixAbbreviation(mol);
        resetEditor();
        historize(false);
        documentEdited = !isOriginAFile(mol);
        getPainter().setRTransformFromDocument(mol.getDocument());
    }

    /**
     * The object must be in the document, else false. The command acts on the connected object
     * found at the same index; when there is none, false is returned and nothing is historized.
     * With a connected object, any command code, known or not, historizes and returns true.
     */
    public synchronized boolean edit(int cmd, MObject mo, int arg)
    {
        int index = document.indexOf(mo);
        if (index < 0)
        {
            return false;
        }
        MObject connected = document.getConnectedObject(index);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                document.moveObject(connected, arg);
                break;
            case 2:
                ((MPolyline) connected).setArrowFlags(0, arg);
                break;
            case 3:
                ((MPolyline) connected).setArrowFlags(1, arg);
                break;
            case 4:
                ((MPolyline) connected).setFlags(arg);
                break;
            case 5:
                ((MTextBox) connected).setBaseFontStyle(arg);
                break;
            case 6:
                if (connected instanceof MRectangle)
                {
                    ((MRectangle) connected).setTOption(arg);
                }
                break;
            case 7:
                if (connected instanceof MRectangle)
                {
                    ((MRectangle) connected).setTCenter(arg);
                }
                break;
            case 8:
                ((MTextBox) connected).setHorizontalAlignment(arg);
                break;
            case 9:
                ((MTextBox) connected).setVerticalAlignment(arg);
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    /**
     * Same lookup as the int variant; codes 0, 1 and 2 set text colour, line colour and
     * background, and any code historizes.
     */
    public synchronized boolean edit(int cmd, MObject mo, Color arg)
    {
        int i = document.indexOf(mo);
        if (i < 0)
        {
            return false;
        }
        MObject connected = document.getConnectedObject(i);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                connected.setColor(arg);
                break;
            case 1:
                connected.setLineColor(arg);
                break;
            case 2:
                connected.setBackground(arg);
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    /**
     * Same lookup as the int variant. The arc angle is set only on a polyline of exactly two
     * points; other codes cast without checking, so they need an MPolyline, or an MTextBox for the
     * font size.
     */
    public synchronized boolean edit(int cmd, MObject mo, double arg)
    {
        int i = document.indexOf(mo);
        if (i < 0)
        {
            return false;
        }
        MObject connected = document.getConnectedObject(i);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                ((MPolyline) connected).setThickness(arg);
                break;
            case 1:
                if (connected instanceof MPolyline)
                {
                    MPolyline pl = (MPolyline) connected;
                    if (pl.getPointCount() == 2)
                    {
                        pl.setArcAngle(arg);
                    }
                }
                break;
            case 2:
            case 3:
                {
                    int j = cmd - 2;
                    ((MPolyline) connected).setSkip(j, arg);
                }
                break;
            case 4:
            case 5:
                {
                    int j = cmd - 4;
                    ((MPolyline) connected).setArrowLength(j, arg);
                }
                break;
            case 6:
            case 7:
                {
                    int j = cmd - 6;
                    ((MPolyline) connected).setArrowWidth(j, arg);
                }
                break;
            case 8:
                {
                    MTextDocument text = ((MTextBox) connected).getTextDocument();
                    MFont f = text.getDefaultFont();
                    // Builds a new default font that keeps the old family and style and changes
                    // only the size.
                    text.setDefaultFont(new MFont(f.getFamily(), f.getStyle(), arg));
                }
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    /**
     * Clears the selected flag on the whole document, then sets it on everything in the selection
     * document, so the flags follow the selection document exactly.
     */
    public void select()
    {
        Molecule mol = getMol();
        synchronized (mol.getLock())
        {
            getDocument().selectAllObjects(false);
            getSelectionDoc().selectAllObjects(true);
            rationalizeSelection();
        }
    }

    /**
     * Unlike the other edit variants, this one edits the object at the index itself rather than
     * its connected object.
     */
    public synchronized boolean edit(int cmd, MObject mo, String arg)
    {
        int i = document.indexOf(mo);
        if (i < 0)
        {
            return false;
        }
        MObject connected = document.getObject(i);
        if (connected != null)
        {
            switch (cmd)
            {
            case 0:
                ((MTextBox) connected).setBaseFontFamily(arg);
                break;
            }
            historize(false);
            return true;
        }
        return false;
    }

    /**
     * A focused text box that is also the only selected object loses focus first; setFocus may
     * then remove it if it is empty and may historize. After that every selection flag, the
     * selection contents and the NoStructure selection are cleared.
     */
    public void unselect()
    {
        Molecule mol = getMol();
        synchronized (mol.getLock())
        {
            MTextBox t = getTheSelectedMTextBox();
            if (t != null && t == document.getFocus())
            {
                setFocus(null);
            }
            getSelectionDoc().selectAllObjects(false);
            clearSelection();
            document.setObjectContainingSelection(null);
            NoStructure.removeAllFromDocument(getSelectionDoc());
            for (NoStructure s : NoStructure.getAllFromDocument(getDocument()))
            {
                s.setSelected(false);
            }
        }
    }

    /**
     * Passes null, so the document is left with no focused object.
     */
    public void updateFocus()
    {
        MTextBox t = null;
        setFocus(t);
    }

    /**
     * An empty text box that loses focus is removed from both documents. When focus leaves a
     * non-empty text box, a history entry is added unless the previous history document holds a
     * text box at the same index with the same text; a missing previous document, an index beyond
     * it, or a different object type there all lead to historizing.
     */
    public void setFocus(MObject o)
    {
        MDocument doc = document;
        MObject old = doc.getFocus();
        if (old != null && old != o && old instanceof MTextBox && old.isEmpty())
        {
            doc.removeObject(old);
            getSelectionDoc().removeObject(old);
            old = null;
        }
        doc.setFocus(o);

        MTextBox t = (o!=null && o instanceof MTextBox) ? (MTextBox)o : null;
        // Only a text box that has its own text selection becomes the object containing the
        // selection; any other focus clears it.
        doc.setObjectContainingSelection(t!=null && t.hasSelection() ? t : null);

        if (old != null && old != o && old instanceof MTextBox)
        {
            String s = ((MTextBox)old).getText();
            int i = doc.indexOf(old);
      
                MDocument prevdoc = history.getPreviousDocument(1);
                if (prevdoc != null) //get the previous document from history
                {
                    if (i < prevdoc.getObjectCount())
                    {
                        if (prevdoc.getObject(i) instanceof MTextBox)
                        {
                                String prevs = ((MTextBox)prevdoc.getObject(i)).getText();
                                //if the text before the actual change differs from the after change
                                if (!prevs.equals(s))
                                            historize(false);
                        }
                        else
                        {
                                historize(false);
                        }
                    }
                    else
                    {
                        historize(false);
                    }
                }
                else
                {
                    historize(false);
                }
            }
    }

    private MTextBox getTheSelectedMTextBox()
    {
        MObject o = getTheSelectedMObject();
        return (o!=null && o instanceof MTextBox) ? (MTextBox)o : null;
    }

    /**
     * Returns the one selected non-chemical object when every selected chemical structure is empty
     * and there is at most one of them. Example: one empty MChemicalStruct plus one text box gives
     * the text box. Any non-empty chemical structure, or a second non-chemical object, gives null.
     */
    public MObject getTheSelectedMObject()
    {
        int nm = 0;
        MObject o = null;

        for (int i = 0; i < getSelectionDoc().getObjectCount(); i++)
        {
            MObject mo = getSelectionDoc().getObject(i);

            if (mo instanceof MChemicalStruct)
            {
                if (!mo.isEmpty()) 
                    return null;

                nm++;
            }
            else
            {
                if (o != null)
                    return null;

                o = mo;
            }
        }
        return nm < 2 ? o : null;
    }


    public MObject[] getSelectedMObjects()
    {
            return getMObjects(getSelectionDoc());
    }
    
    public MObject[] getMObjects()
    {
        return getMObjects(document);
    }

    /**
     * Lists the graphical objects, excluding chemical structures and internally selectable
     * objects, in reverse document order.
     */
    public static MObject[] getMObjects(MDocument document)
    {
        List<MObject> v = new ArrayList<MObject>();
        List<MObject> list = document.getAllObjects();
        
        for (int i = list.size()-1; i >= 0; i--)
        {
            MObject o = list.get(i);
            if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable()) {
                v.add(o);
            }
        }
        MObject[] objs = new MObject[v.size()];
        v.toArray(objs);
        return objs;
    }


    /**
     * When both the join result and gdoc exist, a new selection document is built and returned,
     * and the editor's own selection is also pruned of atoms no longer in the molecule. A null
     * gdoc gives null. A null join result gives null too, unless gdoc holds more than one object,
     * in which case an empty selection stands in for it.
     */
    public MDocument join(MolJoin j, MDocument gdoc, int options)
    {

        MoleculeGraph g = gdoc == null ? null : gdoc.getMainMoleculeGraph();

    // applies the MolJoin object as command on gdoc
        SelectionMolecule sg = j != null ? j.join(g, options) : null;
    
    // remove ungrouped sgroups from the selection
    SgroupUtilShadow.removeUngroupedSgroups(getContext());
    
    // sg can be null when more than one object is joined
        if (sg == null && gdoc != null && gdoc.getObjectCount() > 1)
            sg = new SelectionMolecule();

    // builds a selection document from the joined atoms and the non-structure objects of gdoc
        if (sg != null && gdoc != null)
        {
            MDocument doc = new MSelectionDocument(sg);

            for (int i = 0; i < gdoc.getObjectCount(); i++)
            {
                MObject o = gdoc.getObject(i);

                if (!(o instanceof MChemicalStruct) && !o.isInternalSelectable())
                    doc.addObject(o);
            }

            MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();

            // removes each selection atom that is not in the mol
            Molecule mol = getMol();

            // Walks backwards so removing an atom does not shift the indexes still to be visited.
            for (int i = sel.getAtomCount()-1; i >= 0; i--)
            {
                if (!mol.contains(sel.getAtom(i)))
                    sel.removeAtom(i);
            }
            return doc;
        }
        return null;
    }

    // clears the object containing the selection if more than one object or any atom is selected
    void rationalizeSelection()
    {
            // Also clears the focus through updateFocus, whether or not the object containing the
            // selection was cleared.
            MDocument seldoc = getSelectionDoc();
            MoleculeGraph sel = seldoc.getMainMoleculeGraph();

            if (seldoc.getObjectCount() > 1 || !sel.isEmpty())
            {				
                getDocument().setObjectContainingSelection(null);
                    getSelectionDoc().setObjectContainingSelection(null);
            }
    
            updateFocus();
    }

    /**
     * Removes the atom from the selection document's graphs and clears its selected flag, so the
     * two stay consistent.
     */
    public void unselectAtom(MolAtom a)
    {
            getSelectionDoc().removeAtomFromGraphs(a);
            a.setSelected(false);
    }

    public DPoint3 getO()
    {
        return document.getMainMoleculeGraph().getLocation();
    }

    //the actual object which we hover over
    public Object getObjectAtPointer()
    {
            // Returns the object wrapped by the pointed object, or null when nothing is pointed.
            PointedObject po = getPointedObject();
            return (po != null) ? po.getContainedObject() : null;
    }

    /**
     * Prefers the point the pointed object reports; otherwise wraps the pointer position in
     * molecule coordinates.
     */
    public MPoint getMPointerPos()
    {
        PointedObject po = getPointedObject();
        MPoint p = null;
        if (po != null)
        {
            p = po.getContainedObjectMPointerPos();
        }

        return p != null ? p : new MPoint(getPointerPos());
    }

    /**
     * Returns -1 when the molecule has no R-group structure or the atom is null; the lookup itself
     * runs under the molecule's lock.
     */
    public int rgroupIdOf(MolAtom atom)
    {
        
        Molecule mol = getMol();
        if (mol instanceof RgMolecule && atom != null)
        {
                RgMolecule rmol = (RgMolecule)mol;
            synchronized (mol.getLock())
            {
                return rmol.rgroupIdOf(atom);
            }
        }
        return -1;
    }
    
    /**
     * With R-group definitions hidden, callers see only the root, so edits and hit tests ignore
     * R-group members. Returns null when no document is set.
     */
    public Molecule getMol()
    {
        
        Molecule mol = document!= null ? (Molecule)document.getMainMoleculeGraph() : null;
    
        // if the R-group definition is not visible then only the root is returned
        if (!getPainter().getCommon().isRgDefinitionVisible())
        {
            if (mol instanceof RgMoleculeGraphIface)
            {
                mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
            }
        }
        return mol;
    }

    public MDocument getDocument()
    {
        return document;
    }

  
    /**
     * The view transform is reset unless the caller keeps the view of a non-empty document. A new
     * selection document is created only when the document actually changes, so passing the
     * current document keeps its selection.
     */
    public void setDocument(MDocument doc, boolean keepView)
    {
        if (!keepView || doc.isEmpty())
            setIdentityTransform();

        MDocument olddoc = document;
        if (olddoc != doc)
        {
            document = doc;
            MSelectionDocument sel = MoleculeRelatedUtilities.createSelectionDoc(doc);
            selectionDoc = sel;
            setNewKeyboardMotion(true);
        }
    }
    
    /**
     * Works on a cloned document. Each bracket marks every bracket of its sgroup selected;
     * brackets of sgroups that are not totally selected are removed from the clone. The returned
     * list holds the remaining brackets, including those without a sgroup.
     */
    private List<MObject> removeExtraObjects(MDocument doc, Molecule mol)
    {
        List<MObject> list = new ArrayList<MObject>(); 
        for (MObject o : doc.getAllObjects())
        {
            if (o instanceof MBracket)
            {	
                Sgroup sg = SgroupUtilShadow.findContainingSgroup((MBracket)o, mol); 
                if (sg != null)
                {
                    for (MBracket b : sg.getBrackets())
                    {
                        b.setSelected(true);
                    }
                }
                
                // remove the bracket from the clone document when its sgroup is not fully selected
                if (sg != null && !sg.isTotalSelected(mol))
                {
                    doc.removeObject(o);
                    continue;
                }
                list.add(o);
            }
        }
        return list;
    }
    
      //deselect a reaction arrow on a cloned document
    private void deselectReactionArrow(Molecule mol)
    {
            // Clears the selected flag of every reaction arrow of a reaction molecule; other
            // molecule types are left unchanged.
            if (mol instanceof RxnMolecule) 
        {
                RxnMolecule rxnmol = (RxnMolecule)mol;
                List<MRArrow> arrows = rxnmol.getReactionArrowList();
                Iterator<MRArrow> sIter = arrows.iterator();
                while (sIter.hasNext())
                {
                    MPolyline arrow = sIter.next();
                    if (arrow != null)
                            arrow.setSelected(false);
                }
            }
    }

    /**
     * Builds a stand-alone copy of the selection from a clone of the document, so the edited
     * document is not changed. An empty selection gives a new empty Molecule. Partly selected
     * sgroups are ungrouped, a reaction is simplified to a molecule where possible, unselected
     * objects and atoms are dropped, and every remaining selected flag is cleared. Objects are
     * kept if selected, chemical, reaction arrows, or kept brackets other than simple graphical
     * brackets.
     */
    public Molecule getMolSelection() {
        if (getSelectionDoc().isEmpty())
          return new Molecule();
        MDocument cloneDoc = getDocument().clone();
        List<MObject> extraObjects = removeExtraObjects(cloneDoc, cloneDoc.getPrimaryMolecule());
        
        // remove partial sgroups from the clone
        removeUnselectedSgroup(cloneDoc.getPrimaryMolecule());
    
        // simplify the reaction of the clone to a molecule where possible
        Molecule m = setMolToRgOrRxn(cloneDoc.getPrimaryMolecule());
        cloneDoc.setMainMoleculeGraph(m);
      
        ColorSetUtil.copySets(cloneDoc, document);
      
        // remove the unselected objects from the temporary clone
        for (MObject o : cloneDoc.getAllObjects()) {
            if (!o.isSelected() && !(o instanceof MChemicalStruct) && 
                    (!extraObjects.contains(o) || isSimpleGraphicalBracket(o)) && !(o instanceof MRArrow))
                cloneDoc.removeObject(o);
        }
        
        // remove the unselected atoms from the temporary clone
        for (MolAtom a : cloneDoc.getMainMoleculeGraph().getAtomArray()) {
            if (!a.isSelected())
                cloneDoc.getMainMoleculeGraph().removeAtom(a);
            else
                a.setSelected(false);
        }
        
        //deselect the selected Objects of the cloneDoc 
        cloneDoc.selectAllObjects(false);
        
        //remove the unselected NoStructures
        NoStructure.removeUnSelectedFrom(cloneDoc);
             
        // deselect no structures
        NoStructure.unSelectInDocument(cloneDoc);
        
        deselectReactionArrow(cloneDoc.getPrimaryMolecule());
        
        deselectObjects(cloneDoc.getAllObjects());
      
        return cloneDoc.getPrimaryMolecule();
    }
    
    /**
     * Treats brackets whose orientation is 5 as plain graphics; getMolSelection removes these when
     * unselected even if they were in the kept-bracket list.
     */
    private boolean isSimpleGraphicalBracket(MObject o)
    {
        return o instanceof MBracket && 
             ((MBracket)o).getBracketOrientation() == 5;
    }
    
    private void deselectObjects(Iterable<MObject> objects)
    {
        for(MObject object : objects)
            object.setSelected(false);
    }
  
    /**
     * Finds the reaction directly or as an R-group root. A single-step reaction whose arrow is not
     * selected, or any multi-step reaction, is simplified to one molecule that takes the absolute
     * flag from the selected atoms. A single-step reaction with a selected arrow stays a reaction,
     * with the arrow deselected.
     */
    private Molecule setMolToRgOrRxn(Molecule moleculeToChange) {
        Molecule mol = moleculeToChange;
        RgMolecule rgmol = null;
        RxnMolecule rxmol = null;
        
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule)m;
            }
        } else if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
        }
        
        if (rxmol != null) {
            rxmol.removeEmptyComponents();

            boolean isAbs = getAbsoluteFlagFromReactionSelection(rxmol);
            if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && !rxmol.getReactionArrow(false).isSelected()) {
                Molecule m = rxmol.simplifyToMolecule();
                m.setAbsStereo(isAbs);    
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    mol = m;
                }
            } else if (!rxmol.isSingleStepReaction()) {               
                Molecule m = rxmol.simplifyToMolecule();
                m.setAbsStereo(isAbs);    
                if (mol instanceof RgMolecule) {
                    rgmol = (RgMolecule)mol;
                    if (rgmol.getRoot() instanceof RxnMolecule) {
                        rgmol.setRoot(m);
                    }
                } else if (mol instanceof RxnMolecule) {
                    mol = m;
                }
            } else if (rxmol.isSingleStepReaction() && rxmol.getReactionArrow(false) != null && rxmol.getReactionArrow(false).isSelected()) {
                //make the arrow deselected
                rxmol.getReactionArrow(false).setSelected(false);
            }
        }
        return mol;
    }
    
    /**
     * True when any fragment with the absolute-stereo flag has at least one selected atom;
     * otherwise false.
     */
    public boolean getAbsoluteFlagFromReactionSelection(RxnMolecule rxmol) {
        boolean isAbs = false;
        for (Molecule molecule : rxmol.getAllFragments()) {
            for (MolAtom atom : molecule.getAtomArray()) {
                //if there is at least one selected and absolute atom return with true
                isAbs = isAbs || atom.isSelected() && molecule.isAbsStereo();
            }
        }
        return isAbs;
    }
    
    /**
     * Removes the unselected sgroups from the given molecule
     * @param molecule the molecule, with its R-group components if it is an RgMolecule
     */
    private void removeUnselectedSgroup(Molecule molecule)
    {
        if (molecule instanceof RgMolecule)
        {
            RgMolecule rgmol = (RgMolecule)molecule;
            Molecule m = rgmol.getRoot();
            removeSgroups(m);
            IteratorFactory.RgComponentIterator rci = (new IteratorFactory(molecule)).createRgComponentIterator();
            while (rci.hasNext())
            {
                removeSgroups(rci.next());
            }
        } else
        {
            removeSgroups(molecule);
        }
    }

    /**
     * Goes backwards because ungrouping removes the sgroup from the molecule's list. Multiple,
     * superatom and amino-acid sgroups are kept; any other sgroup is ungrouped unless all its
     * atoms are selected.
     */
    private void removeSgroups(Molecule m)
    {
        for (int i = m.getSgroupCount()-1; i >= 0; i--)
        {
            Sgroup sg = m.getSgroup(i);
            // multiple, superatom and amino acid sgroups are kept, the others only if fully selected
            if (sg.getSgroupType() == SgroupType.MULTIPLE || 
                    sg.getSgroupType() == SgroupType.SUPERATOM || 
                    sg.getSgroupType() == SgroupType.AMINOACID ||
                    isSelectedSgroup(sg))
            {
                continue;
            }
            m.ungroupSgroup(sg, 0);
        }
    }
    
    /**
     * Every atom must be selected; for a multicenter sgroup a present central atom must be
     * selected too.
     */
    private boolean isSelectedSgroup(Sgroup sg)
    {
        for (int i = sg.getAtomCount()-1; i >= 0; i--)
        {
            MolAtom a = sg.getAtom(i);
            if (! a.isSelected())
                return false;
        }
        if (sg instanceof MulticenterSgroup)
        {
            MolAtom center = ((MulticenterSgroup)sg).getCentralAtom();
            if (center != null)
                return center.isSelected();            
        }
        return true;
    }
    
    /**
     * Compares counts only: connected objects against selected objects, atoms of the two graph
     * unions, and NoStructures of the two documents.
     */
    public boolean isAllSelected()
    {
        MDocument doc = document;
        MDocument sel = getSelectionDoc();
        if (doc.getConnectedObjectCount() == sel.getObjectCount())
        {
            MoleculeGraph m = doc.getMainMoleculeGraph().getGraphUnion();
            MoleculeGraph sm = sel.getMainMoleculeGraph().getGraphUnion();
            
            return
                    m.getAtomCount() == sm.getAtomCount()
                    && NoStructure.getAllFromDocument(doc).size()== NoStructure.getAllFromDocument(sel).size()
            ;
        }
        return false;
    }
    
    /**
     * Replacing curfrag clears the previous document, so callers must not keep using the old one.
     * Setting the same document again does not clear it, but still passes it on to the tool.
     */
    public void setCurfrag(MDocument doc)
    {
        MDocument old = curfrag;
        if (old != doc)
        {
            curfrag =  doc;
            old.clear();
        }
        if (currentTool != null)
            currentTool.setCurrentFragment(curfrag);
    }
    
    public MDocument getCurfrag()
    {
        return curfrag;
    }
    
    public MolJoin getCurfragJoin()
    {
        return curfragJoin;
    }

    public void setCurfragJoin(MolJoin j)
    {
        curfragJoin = j;
    }

    /**
     * Entering MOV_ROT3D with two join atoms takes the rotation axis from them; the phi vector and
     * direction are reset for the new rotation. Going back to MOV_NONE also ends any 3D rotation
     * kind.
     */
    public void setMoveMode(int mode, boolean persistent)
    {
        moveMode = mode;
        if (currentTool != null)
            currentTool.setMoveMode(mode);
        persistentMoveMode = persistent;
        if (mode == MOV_ROT3D)
        {
            // two join atoms define the rotation axis
            if (MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc()).size() == 2)
                setRotationAxisPoint();
            setActualRotate3dPhiX_Y(false);
            setRotate3direction(0);
        }
        if (mode == MOV_NONE)
            set3DRotationMode(MOV_ROT3D_NONE, false);
    }

    public boolean isMoveModePersistent()
    {
        return persistentMoveMode;
    }

    public int get3DRotationMode()
    {
        return rotation3DMode;
    }

    /**
     * NONE drops the axis unless it is locked by isAxisSet. ARBITRARY depends on the join atoms:
     * one makes it the origin and waits for axis atoms, none waits for two atoms, two give origin
     * and axis. X and Y rotate around fixed screen axes, Z switches to MOV_ROTZ, FREE uses a
     * single join atom as origin without an axis, and GROUP unlocks the axis.
     */
    public void set3DRotationMode(int rot3dMode, boolean b)
    {
        rotation3DMode = rot3dMode;
        persistentMoveMode = b;
        switch (rot3dMode)
        {
            case MOV_ROT3D_NONE:
                if (!isAxisSet)
                    setRotationAxisPoint(null);
                break;
            case MOV_ROT3D_ARBITRARY:
            {
                List<MolAtom> jal = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
                int na = jal.size();
                if (na == 1)
                {
                    // a single join atom becomes the rotation origin
                    setAtomSelectionMode(AXIS_SELECTION_MODE);
                    SelectionMolecule selmol = getSelectionDoc().getMainMoleculeGraph();
                    MolAtom a = jal.get(0);
                    MoleculeRelatedUtilities.selectAtom(a, selmol);
                    setRotationOrigoPoint(a.getLocation());
                    setMoveMode(MOV_NONE, false);
                    setRotationAxisPoint(null);
                    break;
                }
                if (na == 0)
                {
                    setAtomSelectionMode(AXIS_SELECTION_MODE);
                    setMoveMode(MOV_NONE, false);
                    setRotationAxisPoint(null);
                    break;
                }
                if (na == 2)
                {
                    // two join atoms define the origin and the axis
                    setRotationOrigoPoint(jal.get(0).getLocation());
                    setRotationAxisPoint(jal.get(1).getLocation());
                    setActualRotate3dPhiX_Y(false);
                }
                break;
            }
            case MOV_ROT3D_X:
                setRotationAxisPoint(null);
                setRotate3DPhiVector(1.0, 0.0);
                setRotate3direction(1);
                break;
            case MOV_ROT3D_Y:
                setRotationAxisPoint(null);
                setRotate3DPhiVector(0.0, 1.0);
                setRotate3direction(-1);
                break;
            case MOV_ROT3D_Z:
                moveMode = MOV_ROTZ;
                if (currentTool != null)
                    currentTool.setMoveMode(moveMode);
                break;
            case MOV_ROT3D_FREE:
            {
                List<MolAtom> jal = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
                if (jal.size() == 1)
                    setRotationOrigoPoint(jal.get(0).getLocation());
                setRotationAxisPoint(null);
                break;
            }
            case MOV_ROT3D_GROUP:
                setActualRotate3dPhiX_Y(false);
                isAxisSet = false;
                break;
            default:
                break;
        }
    }
    
    /**
     * preCalcBounds returns minimum x and y at indexes 0 and 1 and maximum x and y at 3 and 4, as
     * the width and height here show; the result is shifted by the corner into screen coordinates,
     * and null bounds give an empty rectangle at the origin.
     */
    public Rectangle2D calcMolBoundingRectangle()
    {
        double[] borders = getPainter().preCalcBounds(getDocument().getPrimaryMolecule());
        if (borders == null)
            return new Rectangle2D.Double(0,0,0,0);
        
        //bounding rectangle in screen coordinate!!!
        return new Rectangle2D.Double(borders[0] + getCorner().x,
                                      borders[1] + getCorner().y,
                                      borders[3] - borders[0],
                                      borders[4] - borders[1]);
    }
    
    
    //returns null for an empty document, otherwise the rotation center (point or atom)
    //and, if there is more than one point, the root mean square distance from it
    private Object[] calcRotGeom(MDocument doc)
    {
        // The first pass averages atom positions, object centres and NoStructure locations. An
        // atom with a bond leaving the set counts once, as setting k to 0 ends its inner loop;
        // when exactly one such atom exists it becomes the centre instead of the average. n2
        // counts one point per atom or NoStructure and the point count of each object, and the
        // second element is the square root of the mean squared distance over n2. Example: two
        // atoms at (0,0) and (2,0) give centre (1,0) and value 1.
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        MolAtom aa = null;
        int nrotc = 0;
        int n = 0;
        int n2 = 0;
      
        for (int i = 0; i < doc.getObjectCount(); i++)
        {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct)
            {
                MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
                MoleculeGraph u = m.getGraphUnion();
                for (int j = 0; j < u.getAtomCount(); j++)
                {
                    MolAtom a = u.getAtom(j);
                    x += a.getX();
                    y += a.getY();
                    z += a.getZ();
                    for (int k = a.getBondCount()-1; k >= 0; k--)
                    {
                        if (!u.contains(a.getLigand(k)))
                        {
                            aa = a;
                            nrotc++;
                            k = 0;
                        }
                    }
                    n++;
                    n2++;
                }
            }
            else
            {
                DPoint3 p = new DPoint3();
                o.calcCenter(p, null);
                x += p.x;
                y += p.y;
                z += p.z;
                n++;
                n2 += o.getPointCount();
            }
        }
      
        // NoStructures 
        List<NoStructure> structures = NoStructure.getAllFromDocument(doc);
        for (NoStructure st : structures)
        {
            x += st.getLocation().x;
            y += st.getLocation().y;
            z += st.getLocation().z;
            n++;
            n2++;
        }
        
        if (n==0)
            return null;
        
        x /= n;
        y /= n;
        z /= n;

        // A single point yields no radius, so callers must check the length before reading index
        // 1.
        Object[] g = new Object[n2 == 1 ? 1 : 2];
        if (nrotc == 1 && aa != null)
        {
            x = aa.getX();
            y = aa.getY();
            z = aa.getZ();
            g[0] = aa;
        }
        else
            g[0] = new DPoint3(x, y, z);

        double x2 = 0.0;
        double y2 = 0.0;
        double z2 = 0.0;
        CTransform3D trot = getPainterViewTransform();
        CTransform3D tinvrot = getPainterInvViewTransform();

        for (int i = 0; i < doc.getObjectCount(); i++)
        {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct)
            {
                MoleculeGraph m = ((MChemicalStruct)o).getMoleculeGraph();
                MoleculeGraph u = m.getGraphUnion();
                for (int j = 0; j < u.getAtomCount(); j++)
                {
                    DPoint3 p = u.getAtom(j).getLocation();
                    double dx = p.x-x;
                    double dy = p.y-y;
                    double dz = p.z-z;
                    x2 += dx*dx;
                    y2 += dy*dy;
                    z2 += dz*dz;
                }
            }
            else
            {
                for (int j = 0; j < o.getPointCount(); j++)
                {
                    DPoint3 p = o.getPoint(j).getLocation(trot);
                    tinvrot.transform(p);
                    double dx = p.x-x;
                    double dy = p.y-y;
                    double dz = p.z-z;
                    x2 += dx*dx;
                    y2 += dy*dy;
                    z2 += dz*dz;
                }
            }
        }
        // NoStructures
        for (NoStructure st : NoStructure.getAllFromDocument(doc))
        {
            DPoint3 p = st.getLocation();
            double dx = p.x-x;
            double dy = p.y-y;
            double dz = p.z-z;
            x2 += dx*dx;
            y2 += dy*dy;
            z2 += dz*dz;
        }

        if (n2 > 1)
            g[1] = new Double(Math.sqrt((x2+y2+z2)/n2));
        return g;
    }

//----------------------------------------------------------------------	
    public boolean isEmpty()
    {
        // Empty means no atoms, no objects besides the connected ones, and no NoStructures; a
        // missing document also counts as empty.
        return document == null 
            || (document.isEmpty()
                && document.getObjectCount() == document.getConnectedObjectCount() 
                && NoStructure.getAllFromDocument(document).isEmpty());
    }
    
    /**
     * NoStructures count as selection even when the selection document's graphs are empty.
     */
    public boolean hasSelection()
    {
        return !getSelectionDoc().isEmpty() || !NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty();
    }

//----------------------------------------------------------------------	
    public double getMergedst()
    {
        return mergedst;
    }

//----------------------------------------------------------------------	
    public double getStickdst()
    {
        return stickdst;
    }

    
    /**
     * Gets the pointer position transformed back from the screen
     * into molecule coordinates.
     */
    public DPoint3 getPointerPos() {
    // The pointer is kept in screen coordinates; the inverse view transform turns it into molecule
    // coordinates.
    DPoint3 p = getScreenPointerPos();
    getPainterInvViewTransform().transform(p);
        return p;
    }
    
    public DPoint3 getScreenPointerPos() {
    return inputState.getPointerLocation();
    }

    /**
     * Get the vector from the former to the current pointer location
     *
     * <b> Warning: all coordinates are given in screen resolution!</b>
     */
    public DPoint3 getPointerPosDiff() {
        return inputState.getPointerMovementVector();
    }


    /**
     * Get the angle to turn around the rotation origin between the
     * formerly pointed point and now.
     * Doesn't change origin!
     */
    public double getPointerAngleDiff() {
        // The angle is measured in screen space, so the rotation origin is first converted from
        // molecule to screen coordinates.
        DPoint3 o = new DPoint3(rotO);
        getPainterViewTransform().transform(o);
        return inputState.getPointerMovementAngleFromPoint(o);
    }
    
    /**
     * It calculates the rotation angle from the actual angle to its
     * nearest multiple of 3 degrees. The angle is calculated from 
     * the rotation origin to the neighbour of the joint atom in the
     * main molecule graph of the current fragment.
     * @return angle in radians
     */
    public double getAngleDiffTo3Degrees() {
        // IEEEremainder by the 3-degree step gives the offset from the nearest multiple, between
        // minus and plus half a step, and the sign is flipped so adding the result snaps. Example:
        // a bond angle of 0.06 rad leaves 0.06 − 0.05236 = 0.00764, so −0.00764 is returned.
        // Returns 0 when curfrag has fewer than two atoms, lacks the joint atom, or the joint atom
        // has no bond.
        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        if (cmg != null && cmg.getAtomCount() > 1
                && cmg.contains(jointAtom)) {
            MolAtom cja = cmg.findAtomClone(jointAtom);
            MolBond cb = ((cja != null) && (cja.getBondCount() > 0)) ?
                          cja.getBond(0) : null;
            if (cb != null) {
                DPoint3 pc = cb.getOtherAtom( cja).getLocation();
                double beta = pc.angle2D(rotO.x, rotO.y);
        return -1d * Math.IEEEremainder(beta, 0.05235987755982988);

            }
        }
        return 0d;
    }

    

    /**
     * Set the pointer position by coordinates previously calculated using the
     * transformation matrix
     *
     */
    public boolean setPointerPos(DPoint3 point) {
    // The argument is not modified; a copy is converted to screen coordinates and handed on.
    DPoint3 p = new DPoint3(point);
    getPainterViewTransform().transform(p);
        return setScreenPointerPos((float) p.x, (float) p.y, (float) p.z);
    }
    
    /**
     * Requires an installed tool, which receives the position converted by the painter's
     * transformations and truncated to ints. The rest of the pointer update runs under the main
     * graph's lock.
     */
    private synchronized boolean setScreenPointerPos(float x, float y, float z) {
    DPoint3 loc  = new DPoint3(x,y,z);
        inputState.setPointerLocation(loc);
        getPainter().getTransformations().transform(loc);
        currentTool.updatePointerLocation((int) loc.x, (int) loc.y );
        boolean initAtNewPos;
        synchronized (document.getMainMoleculeGraph().getLock()) {
            initAtNewPos = initAtNewPos();
        }
        return initAtNewPos;
    }

    /**
     * The join is rebuilt for every pointer position, since join candidates depend on where
     * curfrag sits. Without a drawing piece the call reduces to hit-testing with pntAB. With a
     * piece, the piece follows the pointer, curfrag rotation and translation are disabled, and in
     * bond draw mode the flying and curfrag bonds take the piece's bond type; true then means a
     * repaint is needed.
     */
    public boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph mcf = curfrag.getMainMoleculeGraph();
        CTransform3D trot = getPainterViewTransform();
        curfragJoin = (curfrag.isEmpty())? null :
            new MolJoin(mol, mcf, stickdst, mergedst, jointAtom, trot);
        if (piece == null) {
            return pntAB(true);
        }
        MoleculeRelatedUtilities.moveTo( getPointerPos(), piece);
        setCurrfragRotateEnabled(false); // set rotation false if changes the pointer pos
    setCurrfragTranslateEnabled(false);
        if (bondDrawMode) {
            if (!MoleculeDrawingUtil.isBond(piece) &&
                !MoleculeDrawingUtil.isChain(piece) &&
                (getAtomBranchPiece() == null ||
                 !MoleculeDrawingUtil.isAtom(getAtomBranchPiece()))) {
                clearCurrentFragment();
            } else {
                if (piece.getBondCount() > 0 && curfrag.getMainMoleculeGraph().getBondCount() > 0) {
                    int t = piece.getBond(0).getType();
                    MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                    if (b.getType() != t) {
                        // set the flying bond's type too
                        flyingBondMol.getBond(0).setType(t);
                        b.setType(t);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false, changing nothing, when curfrag has neither atoms nor NoStructures, when no
     * move mode is active and no translation is requested, or when the pointer did not move. Z
     * rotation is built in screen space and wrapped by the inverse and forward view transforms so
     * it turns around the screen normal; 3D rotation makes the molecule three-dimensional;
     * translation uses the raw pointer delta.
     */
    public boolean moveOrRotateCurfrag( final int mod, boolean isTranslate) {
        if ((curfrag.isEmpty() && NoStructure.getAllFromDocument(curfrag).isEmpty())
            || (moveMode == MOV_NONE && !isTranslate)) {
            return false;
        }

        // break if no move
        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0.0 && dptr.y == 0.0) {
            return false;
        }

        // create the transform matrix
        CTransform3D t = transformMatrix;
        t.setIdentity();

        if (moveMode == MOV_ROTZ) {
            prepareToRotateCurfrag(t, mod);
            CTransform3D t2 = getPainterInvViewTransform();
            t2.mul( t);
            t2.mul( getPainterViewTransform());
            t2.setRotationCenter(rotO);
            t = t2;

        } else if (moveMode == MOV_ROT3D) {
            prepare3DRotateCurfrag(t, mod);
            Molecule m = getMol();
            if (m.getDim() < 3){ m.setDim(3);}

        } else if (moveMode == MOV_TRANSLATE || isTranslate) {
            prepareToMoveCurfrag(t, dptr);

        }

        // special transform option when the fragment holds two objects and no atoms
        int opts = 0;
        // Option bit 1 is passed to the transform when curfrag holds exactly two objects and no
        // atoms.
        if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty()) {
            opts |= 1;
        }
        // moved text boxes keep their size
        for (int i = 0; i < curfrag.getObjectCount(); i++) {
            if (curfrag.getObject(i) instanceof MRectanglePoint) {
                if (((MRectanglePoint) curfrag.getObject(i)).getParentRect()
                    instanceof MTextBox) {
                    (((MTextBox) ((MRectanglePoint) curfrag.getObject(i)).getParentRect()))
                        .setAutoSize(false);
                }
            } else {
                if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
        }

        // transform the curfrag
        
        curfrag.transform(t, opts, getPainterViewTransform());
        // After the move, sgroups whose stereo changed compared with the last history entry are
        // ungrouped and the selection corners are recomputed.
        this.ungroupChemicallyChangedSgroups();
        updateSelectionHPoints();

        curfragMoved = true;
        return true;
    }

    /**
     * Check whether the 'currfrag' operation changed the stereochemistry of 
     * the atoms inside an sgroup and disassemble the existing sgroup.
     */
    private void ungroupChemicallyChangedSgroups() {
        // Compares the molecule of the latest history entry with the current molecule, limited to
        // curfrag.
        StereoChangedAtomUngroupper scau = new StereoChangedAtomUngroupper(history.getMolecule(), getMol(), curfrag);
        scau.ungroupStereoChangedSgroups();
    }

    /**
     * Sets the 3D rotation phi vector: along the rotation axis in screen
     * coordinates if an axis point is set and <tt>toVertical</tt> is false,
     * otherwise to the unit x vector.
     */
    public void setActualRotate3dPhiX_Y(boolean toVertical) {
        // Screen y grows downward, so the y component is negated. Example: origin at screen
        // (10,10) and axis point at (20,10) give the vector (10,0); with no axis, or toVertical
        // set, the unit x vector is used.
        if ((rotAxisPoint == null) || toVertical) {
            setRotate3DPhiVector(1d, 0d);
        } else {
            DPoint3 o = new DPoint3(rotO);
            DPoint3 a = new DPoint3(rotAxisPoint);
            getPainter().getTransformations().viewTransform(o);
            getPainter().getTransformations().viewTransform(a);
            setRotate3DPhiVector((a.x - o.x), -(a.y - o.y));
        }
    }

    /**
     * Without the modifier bit, drag deltas are halved and swapped: vertical movement gives the
     * angle around x and horizontal movement the angle around y. An axis point takes precedence
     * over the rotation kind. Free kinds set a rotation of length √(x²+y²) and smooth the phi
     * vector, for example (1,0) with deltas (4,0) becoming (1.15,0). The X and Y kinds rotate
     * curfrag's atoms directly around a screen axis through rotO. With the modifier bit the
     * locked-axis rotation is used.
     */
    private void prepare3DRotateCurfrag(CTransform3D t, final int mod) {
        double phi = 0.0d;
        if ((mod & 1) == 0) {
            double xphi = inputState.getPointerDeltaY() / 2d;
            double yphi = inputState.getPointerDeltaX() / 2d;

            if (rotAxisPoint != null) { // atom axis
                phi = rot3DAtomAxis();
            } else { // normal view rotation
                switch (rotation3DMode) {
                case MOV_ROT3D_NONE:
                case MOV_ROT3D_FREE:
                case MOV_ROT3D_GROUP:
                    phi = Math.sqrt(xphi * xphi + yphi * yphi);
                    t.setRotation(-xphi, yphi, 0d, phi);
                    t.setRotationCenter(rotO);
                    setRotate3DPhiVector(rotate3dPhiX * 0.95d + xphi * 0.05d,
                                         rotate3dPhiY * 0.95d + yphi * 0.05d);
                    setRotate3direction(0);
                    break;
        case MOV_ROT3D_X: {
            DPoint3 a = new DPoint3(rotO.x - 1.0d, rotO.y, rotO.z);
            phi = xphi;
            CTransform3D tinv= getPainterInvViewTransform();
            CTransform3D tt = new CTransform3D();
            tt.setTranslation(-rotO.x,-rotO.y,-rotO.z);
            tinv.setTranslation(rotO);
            tinv.mul(tt);
            tinv.transform(a);
            Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
        }
            break;
        case MOV_ROT3D_Y: {
            DPoint3 a = new DPoint3(rotO.x, 1.0d-rotO.y, rotO.z);
            phi = yphi; 
            CTransform3D tinv= getPainterInvViewTransform();
            CTransform3D tt = new CTransform3D();
            tt.setTranslation(-rotO.x,-rotO.y,-rotO.z);
            tinv.setTranslation(rotO);
            tinv.mul(tt);
            tinv.transform(a);
            Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, a, phi);
        }
        }
                    
            }            
        } else { // rotate around the screen x or y axis
            phi = rot3DX_YAxis();
        }
        CTransform3D t2 = getPainterInvViewTransform();
        t2.mul( t);
        t2.mul( getPainterViewTransform());
        t2.setRotationCenter(rotO);
        // The angles of each step are summed so the tool can show the total rotation.
        setRotate3DPhi(rotate3dPhi+phi);
    }

    /**
     * calculate the  phi in that case when we choose rotate XY axis
     */
    private double rot3DX_YAxis() {
        // Returns 0 without a selection. While the direction is undecided the deltas are summed
        // until the vertical sum passes 0.2 (direction 1) or the horizontal sum does (direction
        // −1). In direction −1 horizontal drags rotate around the screen's vertical axis while
        // vertical drags add up, and a sum above 1 switches direction; direction 1 is the mirror
        // case. Example: deltas (3, 0.1) in direction −1 give phi = −3. The rotation is applied to
        // the selection graph.
        if (!hasSelection()) return 0.0d;
        double phi = 0.0d;
        if (rotate3direction == 0) {
            rotate3dx += inputState.getPointerDeltaX();
            rotate3dy += inputState.getPointerDeltaY();

            if (Math.abs(rotate3dy) > 0.200000000000d) {
                setRotate3direction(1);
            } else if (Math.abs(rotate3dx) > 0.200000000000d) {
                setRotate3direction(-1);
            }
        } else {
            DPoint3 a = null;
            MDocument doc = getSelectionDoc();
            MoleculeGraph sel = doc.getMainMoleculeGraph();

            // calculate diffs
            double xphi = inputState.getPointerDeltaX();
            double yphi = inputState.getPointerDeltaY();

            if (rotate3direction == -1) {
                if (Math.abs(yphi) > Math.abs(xphi)) {
                    rotate3dy += yphi;
                } else {
                    rotate3dy = 0d;
                    a = new DPoint3(rotO.x, rotO.y - 1d, rotO.z);
                    phi = -xphi;
                    setRotate3DPhiVector(0d,rotate3dPhiY*0.95d + xphi * 0.05d);
                }
                if (Math.abs(rotate3dy) > 1d) {
                    setRotate3direction(1);
                    rotate3dy = 0d;
                }
            } else {
                if (Math.abs(xphi) > Math.abs(yphi)) {
                    rotate3dx += xphi;
                } else {
                    rotate3dx = 0d;
                    a = new DPoint3(rotO.x - 1d, rotO.y, rotO.z);
                    phi = yphi;
                    setRotate3DPhiVector(rotate3dPhiX*0.95d + yphi * 0.05d,0d);
                }
                if (Math.abs(rotate3dx) > 1d) {
                    setRotate3direction(-1);
                    rotate3dx = 0d;
                }
            }


            if (phi != 0d) {
                CTransform3D tinv = getPainterInvViewTransform();
                CTransform3D t = new CTransform3D();
                t.setTranslation(-rotO.x, -rotO.y, -rotO.z);
                tinv.setTranslation(rotO);
                tinv.mul(t);
                tinv.transform(a);
                Rotate.rotate(sel, rotO, a, phi);
            }
        }
        return phi;
    }
    
    /**
     * The axis is converted to screen space and its perpendicular becomes the phi vector, so only
     * drags across the axis turn the fragment. Example: a horizontal axis 10 pixels long gives the
     * vector (−10,0), and the angle becomes −10 times the vertical delta, growing with the axis
     * length on screen.
     */
    private double rot3DAtomAxis() {
        DPoint3 o = new DPoint3(rotO);
        DPoint3 a = new DPoint3(rotAxisPoint);
        getPainter().getTransformations().viewTransform(o);
        getPainter().getTransformations().viewTransform(a);

        setRotate3DPhiVector(-(a.x - o.x), (a.y - o.y));

        double df = inputState.getPointerDeltaX() * rotate3dPhiY +
                    inputState.getPointerDeltaY() * rotate3dPhiX;
        
        Rotate.rotate(curfrag.getMainMoleculeGraph(), rotO, rotAxisPoint, df);
        
        return df;
    }

    /**
     * The rotation origin is moved by the same delta so later rotations stay centred on the moved
     * fragment.
     */
    private void prepareToMoveCurfrag(CTransform3D t, DPoint3 dptr) {
        t.setTranslation(dptr);
        setRotationOrigoPoint( rotO.x + dptr.x, rotO.y + dptr.y, rotO.z + dptr.z);
    }

    /**
     * Without the modifier bit, small angle changes are summed and a 3-degree step is applied once
     * the sum passes 3 degrees, after which the sum restarts at 0. Example: two steps of 0.03 rad
     * give 0.06, above 0.05236, so +3 degrees is applied. With the modifier bit the pointer angle
     * is applied unsnapped. Either way, a single step of magnitude 0.3490658503988659 or more is
     * ignored.
     */
    private void prepareToRotateCurfrag(CTransform3D t, final int mod) {
        if ((mod & 1) == 0) { // normal mode: rotate in 3 degree steps
            double df = getPointerAngleDiff();
            if (Math.abs(df) < 0.3490658503988659) {
                rotatePhi += df;
                double d = 0.05235987755982988;
                if (rotatePhi > d || rotatePhi < -d) {
                    df = Math.signum(rotatePhi);
                    t.setRotation(0d, 0d, 1d, df * d);
                    t.setRotationCenter(rotO);
                    rotatePhi = 0.0d;
                    setRotateZPhi(rotateZPhi + df * d);
                }
            }
        } else { // modifier: free rotation
            if (Math.abs(getPointerAngleDiff()) < 0.3490658503988659) {
                t.setRotation(0d, 0d, 1d, getPointerAngleDiff());
                t.setRotationCenter(rotO);
                setRotateZPhi(rotateZPhi + getPointerAngleDiff());
            }
        }
    }

    /**
     * While drawing a bond, the flying bond is snapped around its first atom. Otherwise a
     * non-empty curfrag is snapped around rotO, using the joint atom's bond when a joint atom
     * exists or the accumulated Z angle in MOV_ROTZ, and with no rotation otherwise. With curfrag
     * empty, a sprouted preview is snapped around its anchor point instead.
     */
    public void rotateCurrentMoleculeTo3DegreesLine() {
        // Create the transform matrix
        CTransform3D t = transformMatrix;
        t.setIdentity();
        if (!curfrag.isEmpty()) {
            if (flyingBondMol != null) {    // we are at drawing mode
                MolAtom fa = flyingBondMol.getAtom(1);
                MolAtom fo = flyingBondMol.getAtom(0);

                if ( fa != null && fo != null) {
                    DPoint3 pa = fa.getLocation();
                    DPoint3 po = fo.getLocation();
                    double beta = pa.angle2D(po.x, po.y);
                    double df = -1d * Math.IEEEremainder(beta, 0.05235987755982988);
                    t.setRotation(0d, 0d, 1d, df);
                    t.setRotationCenter( po);
                    flyingBondMol.transform(t);
                }
           } else {
                double df = 0d;
                if (jointAtom != null) { // if jointAtom exist then recalculate Angle
                    df = getAngleDiffTo3Degrees();
                } else if (moveMode == MOV_ROTZ) {
                    df = -1d * Math.IEEEremainder(rotateZPhi, 0.05235987755982988);
                }
                t.setRotation(0d,0d,1d,df);
                t.setRotationCenter(rotO);
                setRotateZPhi( rotateZPhi + df);
                curfrag.transform(t);
                curfragMoved = true;

            }
        } else {
            if (isShowMoleculeSet()) {
                DPoint3[] p = getPointsForRotationAngle();
                double beta = p[1].angle2D(p[0].x, p[0].y);
                double gamma = -1d * Math.IEEEremainder(beta, 0.05235987755982988);
                t.setRotation(0d,0d,1d,gamma);
                t.setRotationCenter(p[0]);
                showMolecule.transform(t);
            }
        }
    }
    
    public void setIndexesToRot() {
        MoleculeGraph cmg = curfrag.getMainMoleculeGraph();
        
        double ptrX = inputState.getPointerLocation().x,
               ptrY = inputState.getPointerLocation().y;
        
        if (cmg != null && !cmg.isEmpty()) {
            MolAtom[] atoms = cmg.getAtomArray();
            double min = Double.MAX_VALUE;
            
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                // skip hydrogens
                if (a.getAtno() == 1) {
                    continue;
                }

                DPoint3 pa = a.getLocation();
        getPainterViewTransform().transform(pa);
                double r = Math.hypot(pa.x - ptrX, pa.y - ptrY);
                if(r < min) {
                    min = r;
                }
                
            }
        }
    }

    /**
     * Clears every pointed state whether the pointer enters or leaves, then re-hit-tests when the
     * piece is a bond or chain. Always returns 1.
     */
    public int pointerEnterExit(boolean enter) {
        synchronized(document.getMainMoleculeGraph().getLock()) {
            inputState.setMouseInside(enter);
            setPointedObject(null);
            setPntbond( null);
            setPointedSgroups(new ArrayList<Sgroup>());
            if (piece != null && (MoleculeDrawingUtil.isBond(piece) || MoleculeDrawingUtil.isChain(piece))) {
                pntAB( false);
            }
        }
        return 1;
    }

    

    public Molecule getPiece() {
        return piece;
    }

    /**
     * Gets the selected atom, or the pointed atom if nothing is selected.
     */
    public AtomPO getAtomPO() {
        // A single selected atom wins; the pointed atom is used only when nothing is selected.
        AtomPO apo = getAtomPOForMenu();
        if (apo == null) {
            PointedObject po = getSelectionDoc().isEmpty() ? getPointedObject() : null;
            apo = po instanceof AtomPO ? (AtomPO) po : null;
        }
        return apo;
    }

    /**
     * Same rule as getAtomPO, for a single selected bond.
     */
    public BondPO getBondPO() {
        BondPO bpo = getBondPOForMenu();
        if (bpo == null) {
            PointedObject po = getSelectionDoc().isEmpty() ? getPointedObject() : null;
            bpo = po instanceof BondPO? (BondPO) po : null;
        }
        return bpo;
    }

    /**
     * Gets the sgroup of the given atom.
     */
    private SgroupPO getSgroupPOfor(MolAtom atom) {
        // Returns null when the atom belongs to no sgroup.
        return createPOFor(getMol().findSgroupOf(atom));
    }

    /**
     * Gets the sgroup belonging to the first suitable selected object.
     */
    private SgroupPO getSgroupPOForObjects() {
        // Returns the sgroup of the first selected object that resolves to one, in selection
        // document order.
        List<MObject> list = getSelectionDoc().getAllObjects();
        for (MObject mObject : list) {
            SgroupPO result = getSgroupPOFor(mObject);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * A rectangle point is resolved through its parent rectangle and a bracket through the sgroup
     * that contains it; any other object gives null.
     */
    private SgroupPO getSgroupPOFor(MObject mObject) {
        if (mObject instanceof MRectanglePoint) {
            return getSgroupPOFor(((MRectanglePoint) mObject).getParentRect());
        }
        if (mObject instanceof MBracket) {
            return createPOFor(SgroupUtilShadow.findContainingSgroup(((MBracket) mObject),
                                                                     getMol()));
        }
        return null;
    }

    private SgroupPO createPOFor(Sgroup sg) {
        return sg != null ? new SgroupPO(sg) : null;
    }

    /**
     * Gets the sgroup of one of the bond's atoms.
     */
    public SgroupPO getSgroupPOfor(BondPO bpo) {
        // Tries the first atom's sgroup before the second's.
        MolBond bond = bpo.getBond();

        SgroupPO spo = getSgroupPOfor(bond.getAtom1());
        if (spo == null) {
            spo = getSgroupPOfor(bond.getAtom2());
        }
        return spo;
    }

    /**
     * Gets the selected sgroup, or the pointed one if none is selected.
     */
    public SgroupPO getSgroupPO() {
        SgroupPO spo = getSgroupPOForMenu();
        if (spo == null) {
            spo = getPointedSgroupPO();
        }
        return spo;
    }

    /**
     * Returns null whenever something is selected, so a pointed sgroup never overrides a
     * selection.
     */
    private SgroupPO getPointedSgroupPO() {
        if (! getSelectionDoc().isEmpty()) {
            return null;
        }
        PointedObject po = getPointedObject();
        if (po instanceof SgroupPO) {
            return (SgroupPO) po;
        }
        if (po instanceof AtomPO) {
            return getSgroupPOfor(((AtomPO) po).getAtom());
        }
        if (po instanceof BondPO) {
            return getSgroupPOfor((BondPO) po);
        }
        if (po instanceof MObjectPO) {
            return getSgroupPOFor(((MObjectPO) po).getMObject());
        }
        return null;
    }

    public AtomPO getAtomPOForMenu() {
        // The selection must be a simple molecule holding exactly one atom.
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            if (MoleculeDrawingUtil.isAtom(m)) {
                return new AtomPO(m.getAtom(0));
            }
        }
        return null;
    }

    public BondPO getBondPOForMenu() {
        if (getSelectionDoc().isSimpleMolecule()) {
            MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
            // Accepts up to two atoms with exactly one bond, i.e. a single selected bond with or
            // without its ends.
            if (m.getAtomCount() <= 2 && m.getBondCount() == 1) {
                return new BondPO(m.getBond(0));
            }
        }
        return null;
    }

    public SgroupPO getSgroupPOForMenu() {
        MoleculeGraph m = getSelectionDoc().getMainMoleculeGraph();
        SgroupPO result = getSgroupPO(m);
        if (result == null) {
            result = getSgroupPOForObjects();
        }
        return result;

    }

    /**
     * Finds the one sgroup that covers all atoms of the graph, climbing to an enclosing group when
     * needed. Example: with inner group A inside B, atoms of A and of B give B. Atoms in unrelated
     * groups, or one atom outside every group, give null, and so does an empty graph.
     */
    public SgroupPO getSgroupPO(MoleculeGraph m) {
        Sgroup sg = null;
        Molecule mol = getMol();
        for (int i = 0; i < m.getAtomCount(); i++) {
            Sgroup g = mol.findSmallestSgroupContaining(m.getAtom(i));
            if (i == 0) {
                sg = g;
            } else {
                if (sg != g) {
                    if (g != null && sg != null && sg.isDescendantOf(g)) {
                        sg = g;
                    } else if (g == null || sg == null || !g.isDescendantOf(sg)) {
                        return null;
                    }
                }
            }
        }
        return sg != null ? new SgroupPO(sg) : null;
    }

    /**
     * Lookups a pointed object for popup menu invocation.
     * For an empty selection the focused text box (if any) is returned.
     * Returns NULL if there is no object for popup.
     */
    public PointedObject getObjectForMenu()
    {
        // With nothing selected, only an editable focused text box is offered. A simple molecule
        // selection offers an atom, then a bond, then a sgroup. A selection of two objects with no
        // atoms offers the one that is not a chemical structure.
        MDocument seldoc = getSelectionDoc();
        if (seldoc.isEmpty()) {
            MTextBox tbox = getFocusedMTextBox();
            return tbox != null ? new MObjectPO(tbox) : null;
        } else if (seldoc.isSimpleMolecule()) {
            PointedObject po = null;
            if ((po = getAtomPOForMenu()) != null) {
                return po;
            } else if ((po = getBondPOForMenu()) != null) {
                return po;
            } else if ((po = getSgroupPOForMenu()) != null) {
                return po;
            }
        } else if (seldoc.getObjectCount() == 2
                   && seldoc.getMainMoleculeGraph().isEmpty()) {
            // maybe one MTextBox and one MChemicalStruct are selected
            // that is why the main molecule graph is empty
            for (int i = 0; i < 2; ++i) {
                MObject mo = seldoc.getObject(i);
                if (!(mo instanceof MChemicalStruct)) {
                    return createMObjectPO(mo);
                }
            }
        }
        return null;
    }

    /**
     * Lookups a pointed object for popup menu invocation.
     * For an empty selection the pointed object is returned.
     * Returns NULL if there is no object for popup.
     */
    public PointedObject getObjectForPopup()
    {
        // Falls back on the pointed object only when nothing is selected.
        PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        return getSelectionDoc().isEmpty() ? getPointedObject() : null;
    }

    /**
     * Never less than 2, also when there is no molecule.
     */
    public int getMolDim()
    {
        Molecule mol = getMol();
        int d = mol != null ? mol.getDim() : 0;
        return d >= 2 ? d : 2;
    }

    // -------------------------------------------------------------------------
    // Undo redo
    // -------------------------------------------------------------------------

    public int getUndo()
    {
        return history.getCapacity();
    }

    /**
     * Changing the capacity also pushes the current document as a new entry.
     */
    public void setUndo(int i)
    {
        history.setCapacity(i);
        historize(false);
    }

    public void clearHistory()
    {
        history.clear();
    }

    public void setHistory(History h)
    {
        history = h;
    }

    public History getHistory()
    {
        return history;
    }

    public boolean hasChanged()
    {
        return history.hasChanged();
    }

    public boolean isDocumentEdited()
    {
        return documentEdited;
    }

    public void setDocumentEdited()
    {
        documentEdited = true;
    }

    public boolean isUndoEnabled()
    {
        return history.isUndoable();
    }

    public synchronized boolean isRedoEnabled()
    {
        return history.isRedoable();
    }

    /**
     * Just move to the new position in the history, wo storing any undo mark.
     */
    public synchronized boolean backInHistory()
    {
        // Steps back without storing the current state and without installing the older document
        // into the editor.
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }

    /**
     * Pending keyboard motion and a focused non-empty text box are historized first so they can
     * themselves be undone. The older document, corner, scale, scroll values and rotation are then
     * restored, listeners get the old and new molecules, and name boxes are refreshed. If the
     * corner moved by more than 0.1 divided by the new scale, or the scale changed, the view is
     * fitted to the zoom target.
     */
    public synchronized boolean undo()
    {
        if (!isNewKeyboardMotion()) {
            historize(false);
            setNewKeyboardMotion(true);
        }

        // historize pending edits of a focused text box
        MObject focusedo = document.getFocus();
        if (focusedo != null && focusedo instanceof MTextBox && !focusedo.isEmpty()) {
            historize(false);
        }
        Point oldCorner = history.getCorner();
        double oldScale = history.getScale();
        if (history.isUndoable()) {
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();
            MDocument doc = history.back();
            Point2D newCorner = history.getCorner();
            getPainter().setCorner(newCorner);
            double newScale = history.getScale();
            getPainter().setScale(newScale);
            setDocument(doc, true);
            resetEditor();
            propChangeArgs[1] = getMol();
            fireMolPropertyChange(propChangeArgs);
            updateName(propChangeArgs[1]);

            setHistorizeUnSelection(!getSelectionDoc().isEmpty());

            scrollBarVals = history.getScrollBarHist();

            getPainter().setRTransform(history.getRotationMatrix());

            double dist = oldCorner.distance(newCorner) / newScale;
            if (dist > 0.1 || oldScale != newScale) {
                setPreviousTransfMatrForUndo();
            }

            updateSelectionHPoints();
            return true;
        }
        return false;
    }

    /**
     * When the entry names a zoom target, the view is fitted to it; a target holding other than
     * one graph prints a message and a stack trace and uses its first graph. Otherwise the history
     * is walked back, installing each document, until an entry with a target appears, and then
     * forward by the same count, so the current entry and document end up as before. No target
     * anywhere resets the view to identity.
     */
    private void setPreviousTransfMatrForUndo()
    {
        // as we cannot assume that there was just one selection/actual structure to zoom into
        // there could be several in the same structure as well as the structure next to it etc..

        // we take the last selection or actual structure ZoomToLastShown
        // it should be just one selection or actual structure!
        MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
        boolean selectionToZoom = history.getSelectionToZoom();
        if (selectionToZoom || molgToZoom != null) {
            MoleculeGraph[] mg = null;
            if (selectionToZoom) {
                mg = new MoleculeGraph[1];
                mg[0] = getSelectionDoc().getMainMoleculeGraph();
            } else {
                mg = molgToZoom;
            }
            if (mg != null && mg.length == 1) {
                getPainter().setBoundsFor(mg[0]);
            } else {
                System.err.println("unsupportedOldBehaviour");
                new Exception().printStackTrace();
                if (mg != null) {
                    getPainter().setBoundsFor(mg[0]);
                }
            }
        } else { // iterate backwards until we find a selection or actual structure
            MoleculeGraph[] prevMolG = null;
            int countBack = 0;
            boolean hadRGroupOrSelect = false;
            while (history.isUndoable() && !hadRGroupOrSelect) {
                MDocument doc = history.back();
                setDocument(doc, true);

                prevMolG = history.getMolGraphToZoom();
                if (history.getSelectionToZoom()) {
                    prevMolG = new MoleculeGraph[1];
                    prevMolG[0] = getSelectionDoc().getMainMoleculeGraph();
                }
                hadRGroupOrSelect = prevMolG != null;
                countBack++;
            }
            if (!hadRGroupOrSelect) {
                getPainter().setIdentityTransform();
            } else if (prevMolG != null && prevMolG.length == 1) {
                getPainter().setBoundsFor(prevMolG[0]);
            } else {
                System.err.println("unsupportedOldBehaviour");
                new Exception().printStackTrace();
                if (prevMolG != null) {
                    getPainter().setBoundsFor(prevMolG[0]);
                }
            }
            // moving forward same number
            MDocument doc = history.forwardWith(countBack);
            getPainter().setRTransform(history.getRotationMatrix());
            setDocument(doc, true);
        }
    }

    public void setScrollBarValuesToHist(int xmin, int xmax, int ymin, int ymax)
    {
        if (historizeEnabled) {
            history.setScrollBarHist(xmin, xmax, ymin, ymax);
        }
    }

    public void saveScaleToHistory(double scale)
    {
        if (historizeEnabled) {
            history.setScale(scale);
        }
    }

    public int[] getScrollBarVals()
    {
        return scrollBarVals;
    }

    /**
     * Reads the atom at index i of the graph union of an earlier history document; the index must
     * be valid in that document.
     */
    public MolAtom getPreviousAtom(int i, int delta)
    {
        MoleculeGraph m = history.getPreviousDocument(delta).getMainMoleculeGraph();
        m = m.getGraphUnion();
        return m.getAtom(i);
    }

    /**
     * Mirrors undo: restores the newer document and view, informs listeners and updates name
     * boxes. The view is fitted to the zoom target only when the corner or scale differ from
     * before.
     */
    public synchronized boolean redo()
    {
        if (history.isRedoable()) {
            Point oldCorner = history.getCorner();
            double oldScale = history.getScale();
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();
            MDocument doc = history.forward();
            Point2D newCorner = history.getCorner();
            getPainter().setCorner(newCorner);
            double newScale = history.getScale();
            getPainter().setScale(newScale);
            scrollBarVals = history.getScrollBarHist();
            setDocument(doc, true);
            resetEditor();
            propChangeArgs[1] = getMol();
            fireMolPropertyChange(propChangeArgs);
            updateName(propChangeArgs[1]);
            // Selection can be historized so when we clearSelection() we do not want
            // to again historize it as the historized selection doc can be unSelected/unSelectable bits
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());

            MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
            boolean selectionToZoom = history.getSelectionToZoom();
            getPainter().setRTransform(history.getRotationMatrix());
            if (!oldCorner.equals(newCorner) || oldScale != newScale) {
                if (selectionToZoom || molgToZoom != null) {
                    MoleculeGraph[] mg = null;
                    if (selectionToZoom) {
                        mg = new MoleculeGraph[1];
                        mg[0] = getSelectionDoc().getMainMoleculeGraph();
                    } else {
                        mg = molgToZoom;
                    }
                    if (mg != null && mg.length == 1) {
                        getPainter().setBoundsFor(mg[0]);
                    } else {
                        System.err.println("unsupportedOldBehaviour");
                        new Exception().printStackTrace();
                        if (mg != null) {
                            getPainter().setBoundsFor(mg[0]);
                        }
                    }
                }
            }

            updateSelectionHPoints();
            return true;
        }
        return false;
    }

    /**
     * Every name text box in the molecule's document gets the molecule's graph invariant and a
     * generated name; a failed export puts the error message into the box instead.
     */
    public void updateName(Molecule mol)
    {
        MDocument doc = mol.getDocument();
        for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
            if (doc.getObject(i) instanceof MNameTextBox) {
                MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                textBox.setGrinv(mol.getGrinvCC());
                String name;
                try {
                    name = MolExporter.exportToFormat(mol, "name:ascii");
                } catch (Exception e) {
                    name = "Name cannot be generated.\nReason:\t" + e.getMessage() + '.';
                }
                textBox.setText(name);
                getPainter().setToAlignNameTextBox();
            }
        }
    }

    private void fireMolPropertyChange(Molecule[] o)
    {
        if (listener != null) {
            listener.moleculeChanged(o[0], o[1]);
        }
    }

    /**
     * Returns the old value so a caller can switch historizing off for a batch and then restore
     * the previous setting.
     */
    public boolean setHistorizeEnabled(boolean enabled)
    {
        boolean old = historizeEnabled;
        historizeEnabled = enabled;
        return old;
    }

    /**
     * Pushes the current document, then marks that new entry with the zoom target that undo and
     * redo fit the view to.
     */
    public void historizeAfterZoom(boolean isSel, MoleculeGraph[] molg)
    {
        if (!historizeEnabled) {
            return;
        }
        historize(false);
        history.setSelectionToZoom(isSel);
        history.setMolGraphToZoom(molg);
    }

    public void clearLastSelectionToPrepareHistorizing()
    {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0.0;
        selectionHistorized = false;
    }

    /**
     * Clones the document together with the current corner and scale; historize later pushes this
     * snapshot as its own entry, so the selection can be stepped through with undo and redo.
     */
    public void setLastSelectionToPrepareHistorizing()
    {
        if (!historizeEnabled) {
            return;
        }

        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = getPainter().getCorner();
        lastSelectionScale = getPainter().getScale();
        selectionHistorized = lastSelectionDoc != null;
    }

    public void setHistorizeUnSelection(boolean histUnSel)
    {
        historizeUnSelection = histUnSel;
    }

    public boolean getHistorizeUnSelection()
    {
        return historizeUnSelection;
    }

    /**
     * Pushes up to two entries: the pending selection snapshot, if something is still selected,
     * and then the current document under the molecule's lock. The pending snapshot is dropped
     * either way. After that listeners get the previous and current molecule, unless
     * deserializing, and name boxes are refreshed. documentEdited becomes true whenever undo or
     * redo is possible, and a chemical change clears the molecule name.
     */
    public void historize(boolean isChemicalChange)
    {
        if (!historizeEnabled) {
            return;
        }

        Molecule[] propChangeArgs = new Molecule[2];
        propChangeArgs[0] = history.getMolecule();

        propChangeArgs[1] = getMol();

        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();

        double scale = getPainter().getScale();

        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner,
                    0, lastSelectionScale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            setHistorizeUnSelection(true);
        }
        clearLastSelectionToPrepareHistorizing();

        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(),
                    0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }
        if (!deserializing) {
            fireMolPropertyChange(propChangeArgs);
            updateSelectionHPoints();
        }

        updateName(propChangeArgs[1]);
        documentEdited = history.isUndoable() || history.isRedoable();

        if (isChemicalChange)
            handleChemicalChange();
    }

    /**
     * Only a main graph that is a Molecule gets its name cleared.
     */
    private void handleChemicalChange()
    {
        if (document.getMainMoleculeGraph() instanceof Molecule)
            ((Molecule)document.getMainMoleculeGraph()).setName("");
    }


    /**
     * Same steps as historize, without the listener event and without recomputing the selection
     * corners.
     */
    void historizeWithNoMolPropertyChange(boolean isChemicalChange)
    {
        if (!historizeEnabled) {
            return;
        }

        Molecule[] propChangeArgs = new Molecule[2];
        propChangeArgs[0] = history.getMolecule();

        propChangeArgs[1] = getMol();

        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();

        double scale = getPainter().getScale();

        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner,
                    0, lastSelectionScale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            setHistorizeUnSelection(true);
        }
        clearLastSelectionToPrepareHistorizing();

        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(),
                    0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }

        updateName(propChangeArgs[1]);
        documentEdited = history.isUndoable() || history.isRedoable();

        if (isChemicalChange)
            handleChemicalChange();
    }

    /**
     * Removes the last history entry and starts a new keyboard motion.
     */
    public void unhistorize()
    {
        history.unhistorize();
        setNewKeyboardMotion(true);
    }

    public void resetDocumentEdited()
    {
        documentEdited = false;
    }

    public boolean isBondDraggedAlong()
    {
        return bondDraggedAlong;
    }

    public void setBondDraggedAlong(boolean b)
    {
        bondDraggedAlong = b;
    }

    public void setDragged(boolean b)
    {
        inputState.setDragged(b);
    }

    public boolean isDragged()
    {
        return inputState.isDragged();
    }

    public int getModifiers()
    {
        return inputState.getModifiers();
    }

    /**
     * Module names get the "sketch." prefix, and a loaded module is first called with "init" and
     * this editor.
     */
    private CallbackIface loadModule(String name, HourglassHandler hourglass)
    {
        String modname = "sketch." + name;
        CallbackIface callback = (CallbackIface)MarvinModule.load(modname, hourglass);
        if (callback != null) {
            callback.callback("init", this);
        }
        return callback;
    }

    /**
     * The module part is everything before the last dot: "Foo.bar" loads "sketch.Foo" and calls
     * "bar". The module is loaded again on every call, and a name without a dot makes substring
     * throw. Returns null when the module cannot be loaded.
     */
    private Object callMethod(String modmethod, Object arg)
    {
        int i = modmethod.lastIndexOf('.');
        String modname = modmethod.substring(0, i);
        CallbackIface mod = loadModule(modname, null);
        if (mod != null) {
            String method = modmethod.substring(i + 1);
            return mod.callback(method, arg);
        }
        return null;
    }

    /**
     * A null result gives false; a result that is not a Boolean makes the cast throw.
     */
    public boolean callBoolean(String modmethod, Object arg)
    {
        Boolean r = (Boolean)callMethod(modmethod, arg);
        return r != null ? r.booleanValue() : false;
    }

    /**
     * A null result gives 0; a result that is not an Integer makes the cast throw.
     */
    public int callInteger(String modmethod, Object arg)
    {
        Integer r = (Integer)callMethod(modmethod, arg);
        return r != null ? r.intValue() : 0;
    }

    // ================================================================================

    public void setTool(EditorTool mode)
    {
        // The new tool receives every mirrored value at once, and keeps the old tool's
        // paint-only-sprouted setting. It is handed the rotO instance itself rather than a copy.
        EditorTool oldTool = currentTool;
        currentTool = mode;
        if (currentTool != null) {
            currentTool.setPointedSgroups(getPointedSgroups());
            currentTool.setShadowedFragment(prevCurfrag);
            currentTool.setPaintOnlyTheSproutedFragment(oldTool != null ?
                    oldTool.isPaintOnlyTheSproutedFragment() : false);
            currentTool.setSproutedFragment(showMolecule);
            currentTool.setFlyingBondMol(flyingBondMol);
            currentTool.setJointAtom(jointAtom);
            currentTool.setCurrentFragment(curfrag);
            currentTool.setPiece(piece);
            currentTool.setMoveMode(moveMode);
            currentTool.setAtomBranchPiece(atomBranchPiece);
            currentTool.setCurrentFragmentRotationEnabled(canRotCurfrag);
            currentTool.setCurrentFragmentTranslationEnabled(canMovCurfrag);
            currentTool.setRotationCenter(rotO);
            currentTool.setRotationAxisPoint(rotAxisPoint);
            currentTool.setCurrentFragmentRadius(curfragR);
            currentTool.setRotateZPhi(rotateZPhi);
            currentTool.setRotate3DPhiVector(rotate3dPhiX, rotate3dPhiY);
            currentTool.set3DRotationAngle(rotate3dPhi);
            currentTool.set3DRotationDirection(rotate3direction);
        }
    }

    /**
     * The piece arrives in screen coordinates and is converted in place to molecule coordinates
     * with the inverse view transform; its whole document is converted when it has one, so other
     * objects move with it.
     */
    public void setPiece0(Molecule piece0, Molecule seltomove)
    {
        if (piece0 != null) {
            MDocument doc = piece0.getDocument();
            if (doc != null) {
                doc.transform(getPainterInvViewTransform());
            } else {
                piece0.transform(getPainterInvViewTransform());
            }
        }
        piece = piece0;
        if (currentTool != null) {
            currentTool.setPiece(piece);
        }
        pieceOriginalObject = seltomove;
    }


    /**
     * Changes the pointed object only when needed: null drops a pointed bond, and a new bond
     * replaces anything other than a BondPO for that same bond.
     */
    public void setPntbond(MolBond bond)
    {
        PointedObject po = getPointedObject();
        BondPO bpo = (po instanceof BondPO) ? (BondPO) po : null;
        if (bond == null && bpo != null) {
            setPointedObject(null);
        } else if (bond != null && (bpo == null || bpo.getBond() != bond)) {
            setPointedObject(new BondPO(bond));
        }
    }

    public PointedObject getPointedObject()
    {
        return pntObject;
    }

    public void setPointedObject(PointedObject po)
    {
        pntObject = po;
    }

    // =====================================================================

    public void clearCurfrag()
    {
        // Also drops NoStructures from curfrag and ends bond drawing feedback.
        curfrag.clear();
        NoStructure.removeAllFromDocument(curfrag);
        setFlyingBondMol(null);
    }

    /**
     * Places the drawing piece: it is cloned into curfrag, joined to the molecule, and the move
     * mode for dragging it is chosen. The reaction preparation runs before the null check, so it
     * sees a null piece too.
     */
    public void putPiece() {
        ReactionEditUtils.prepareForJoin(
                (Molecule)document.getMainMoleculeGraph(), piece);
        Molecule mol = getMol();
        synchronized(mol.getLock()) {
            // if there are no drawing piece
            if ((piece == null)) return;

            if (!piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }
      
            // A sgroup piece with ligands is rebuilt from its original at the pointer, with the
            // document's default colour set.
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeRelatedUtilities.cloneMol(pieceOriginalObject);
                if (currentTool != null) {
                    currentTool.setPiece(piece);
                }
                MoleculeRelatedUtilities.moveTo(getPointerPos(), piece);
                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            Molecule mcf = MoleculeRelatedUtilities.cloneMol(piece);
            // A sgroup piece whose "sgroupState" property is "expand" is expanded in the clone;
            // any other value contracts it.
            String sgrs = MPropHandler.convertToString(mcf.properties(), "sgroupState");
            if (MoleculeDrawingUtil.isSgroup(piece) && sgrs != null) {
                if (sgrs.equals("expand")) {
                    mcf.expandSgroups();
                } else {
                    mcf.contractSgroups();
                }
            }
            MDocument mcfdoc = mcf.getDocument();
            if (mcfdoc == null) mcfdoc = new MDocument(mcf);
            
            setCurfrag(mcfdoc);
            if (mol.getDocument() != null && mcf.getDocument() != null) {
                ColorSetUtil.mergeSets(mcf.getDocument(), mol.getDocument());
            }
            MolJoin j = new MolJoin(mol, mcf, stickdst, mergedst, jointAtom, getPainterViewTransform());
            curfragJoin = j;
            // Primary join points are where the clone meets the molecule; when there are any, the
            // clone's superatom attachment points are removed.
            List<MolAtom> pri = j.getPrimaryJoinPoints(new MulticenterSgroupJoinFilter(mol,mcf));
            if (pri != null) {
                removeSuperfluousAttachmentPoints(mcf);
            }

            boolean isAtom = MoleculeDrawingUtil.isAtom(piece);
            if (isAtom) {
                MolAtom a = piece.getAtom(0);
                int atno = a.getAtno();
                // A single-atom piece of code 0, 209 or 210, or code 138 without attachment order,
                // is not placed when it has no join point; curfrag and the join are discarded and
                // the method returns.
                if ((atno == 0 ||
                    atno == 209 ||
                    atno == 210 ||
                    atno == 138 && a.getRgroupAttachmentPointOrder() == -1) && pri == null) {
                    bondDrawMode = false;
                    clearCurfrag();
                    curfragJoin = null;
                    mcf = null;				
                    return;
                }
            }
            

            MolAtom atom = null;
            MolAtom patom = null;
            if (isAtom) {
                atom = (pri != null && pri.size() > 1) ? pri.get(0) : mcf.getAtom(0);
                patom = (pri != null && pri.size() > 1) ? pri.get(1) : mcf.getAtom(0);
            }
            int flag = MoleculeDrawingUtil.isAtom(piece) ? 3 : 1;
            // Joins with options 3 for an atom piece and 1 otherwise; a result becomes the new
            // curfrag. Without a result, the atom's valence is checked with local aromatic
            // checking turned off.
            MDocument scf = join(j, curfrag, flag);
            if (scf != null) {
                setCurfrag(scf);
                RxnActions.restoreNonReactionIfPossible(getContext());
                // the attachment point has to be added again after joining
                if (patom != null && isAttachmentPointChanged(patom, atom)) {
                    AtomActions.addRgroupAttachment(atom);
                }
            } else  {
                if (atom != null && atom.getParent() != null && atom.getParent().isValenceCheckEnabled()) {					
                    ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                    builder.setLocalAromaticChecking(false);
                    atom.getParent().setValenceCheckOptions(builder.build());
                    atom.valenceCheck();
                }
            }

            if (isAtom) {

                // After a merge the pointer may still hold the replaced atom; the surviving atom
                // at the same location takes its place.
                MolAtom a = document.getMainMoleculeGraph().contains(atom) ? atom : patom;
                PointedObject po = getPointedObject();
                if (po != null && po instanceof AtomPO) {
                    MolAtom pa = ((AtomPO)po).getAtom();
                    if (a != null && pa != a && pa.getLocation().equals(a.getLocation())) {
                        setPointedObject(new AtomPO(a));
                    }
                }
            }
            setMoveMode(MOV_NONE, false);

            // The move mode follows the join. In 2D, two primary and no secondary join points give
            // Z rotation around the second primary atom with the geometry's radius. In 3D, 3D
            // rotation is set up from the primary or secondary points. With no join points, a
            // spread-out fragment rotates around its centre and a single point gets a zero origin
            // and radius.
            Object[] g = calcRotGeom(curfrag);
            if (pri != null && pri.size() > 0) {
                if (g.length > 1) {
                    boolean is3D = (mol.getDim()==3) || getPainterViewTransform().is3d();
                    List<MolAtom> sec = j.getSecondaryJoinPoints();
                    if (pri.size() ==2 && sec.isEmpty() && (!is3D) ) {
                        setMoveMode(MOV_ROTZ, false);
                        setJointAtom(pri.get(1));
                        setRotationOrigoPoint(jointAtom.getLocation());
                        setCurfragRadius( ((Double)g[1]).doubleValue());
                        setRotateZPhi(0);
                    } else if (is3D) {
                        setRotationOrigoPoint(pri.get(1).getLocation());
                        if (pri.size() ==2 && sec==null) {
                            setMoveMode(MOV_ROT3D, false);
                            setRotAxisPoint(curfrag, pri.get(1));
                            setActualRotate3dPhiX_Y(false);
                            setCurfragRadius(((Double)g[1]).doubleValue());
                        } else if (pri.size() ==2 && sec != null && sec.size()==2) {
                            setMoveMode(MOV_ROT3D, false);
                            MolAtom axis = sec.get(1);
                            setRotationAxisPoint(new DPoint3(axis.getX(), axis.getY(), axis.getZ()));
                            setActualRotate3dPhiX_Y(false);
                            setCurfragRadius(((Double)g[1]).doubleValue());
                        }
                    }
                }
            } else {
                if (g!= null && g.length > 1) {
                    setMoveMode(MOV_ROTZ, false);
                    if (g[0] instanceof DPoint3) {
                        setRotationOrigoPoint((DPoint3)g[0]);
                    }
                    setCurfragRadius(((Double)g[1]).doubleValue());
                } else {
                    setRotationOrigoPoint(new DPoint3());
                    setCurfragRadius(0.0);
                }
            }

            ReactionEditUtils.fixReaction(mol, getPainter().getCommon().isAutomaticReactionEnabled());

        }
    }

    private boolean isAttachmentPointChanged(MolAtom patom,
            MolAtom atom) {
        // True for an atom of code 134 whose R-group number equals the R-group id of the other
        // atom, or an atom of code 138 without attachment order.
        return (patom.getAtno() == 134 && rgroupIdOf(atom) == patom.getRgroup()) || (patom.getRgroupAttachmentPointOrder() == -1 && patom.getAtno() == 138);
    }

    /**
     * Local aromatic checking is switched off first so the valence checks below do not use it;
     * then each atom attached to a superatom sgroup loses its attachment points and has its
     * valence rechecked.
     */
    private void removeSuperfluousAttachmentPoints(MoleculeGraph g) {
        MoleculeGraph umol = g.getGraphUnion();
        if (umol.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder b = new ValenceCheckOptions.Builder();
            b.setLocalAromaticChecking(false);
            umol.setValenceCheckOptions(b.build());
        }
        for (int i = 0; i< umol.getAtomCount(); i++) {
            MolAtom a = umol.getAtom(i);
            Sgroup sg = a.getAttachParentSgroup();
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup)sg;
                sasg.removeAttachmentPoints(a);
                a.valenceCheck();
            }
        }		
    }

    public void setPaintOnlyShowMolecule(boolean onlyShow) {
        if (currentTool != null) {
            currentTool.setPaintOnlyTheSproutedFragment(onlyShow);
        }
    }

    /**
     * The molecule possibly will be join to {@link #document}
     */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow) {
        showPossibleMolecule(showMol, onlyShow, false);
    }

    /**
     * Over a pointed atom, the preview is turned by π plus the bisector of the widest bond gap at
     * that atom minus the bisector at the preview's first atom, using the first value plus half
     * the second from each gap. This makes the two gaps face each other. Requires an installed
     * tool, which receives the preview.
     */
    public void showPossibleMolecule(Molecule showMol, boolean onlyShow, boolean spiroSg) {
        PointedObject po = getPointedObject();
        if (po instanceof AtomPO && !spiroSg) {
            MolAtom a = ((AtomPO)po).getAtom();
            MolAtom a1 = showMol.getAtom(0);
            DPoint3 pa1 = a1.getLocation();
            double phi = getInitialRotationAngle(a, a1);
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(pa1);
            showMol.transform(t);
        }
        inputState.setDragged(onlyShow);
        setPaintOnlyShowMolecule(onlyShow);
        
        this.showMolecule = showMol;
        currentTool.setSproutedFragment(showMol);
        setAtomBranchPiece(getPiece());
    }
    
    /**
     * Rotates the preview around its anchor so its first bond points at the pointer, working in
     * screen space. Without the modifier bit the angle is rounded to 3-degree steps: 0.1 rad gives
     * round(1.91) = 2 steps, 0.1047 rad. Returns false when no preview exists.
     */
    public boolean beginPossibleMoleculeDrawing(int mod) {
        DPoint3 pa = getPointerPos();
        if (isShowMoleculeSet() ) {
            inputState.setDragged(true);
            setPaintOnlyShowMolecule(false);
            DPoint3[] p = getPointsForRotationAngle();

            CTransform3D tinv = getPainterViewTransform();
            CTransform3D t = new CTransform3D();
            t.setTranslation(-p[0].x, -p[0].y, -p[0].z);
            tinv.setTranslation(p[0]);
            tinv.mul(t);

            tinv.transform(pa);
            tinv.transform(p[0]);
            tinv.transform(p[1]);

            double alpha = pa.angle2D(p[0].x, p[0].y);
            double beta = p[1].angle2D(p[0].x, p[0].y);
            CTransform3D t1 = new CTransform3D();
            if ((mod & 1) != 0 ) {
                t1.setRotation(0, 0, 1, alpha-beta);
            } else {
                // snap the rotation to 3 degree steps
                double df = 0.05235987755982988;
                t1.setRotation(0, 0, 1, (Math.round((alpha-beta)/df))*df);
            }

            t1.setRotationCenter(p[0]);
            CTransform3D t2 = getPainterInvViewTransform();
            t2.mul(t1);
            t2.mul(getPainterViewTransform());
            t2.setRotationCenter(p[0]);
            t1 = t2;
            this.showMolecule.transform(t1);
            return true;
        } 
        return false;
    }
    
    /**
     * Works on a clone, so the returned points do not move the preview. Normally atoms 0 and 1 are
     * used; when the first sgroup covers every atom of its parent, it is taken as a superatom and
     * its first free attachment atom and that atom's first ligand are used.
     */
    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];
        Molecule showMol = this.showMolecule.clone();
        MolAtom ao = showMol.getAtom(0);
        MolAtom a = showMol.getAtom(1);
        if (showMol.getSgroupCount() >0) {
            int sgatno = showMol.getSgroup(0).getAtomCount();
            int paratno = showMol.getSgroup(0).getParentMolecule().getAtomCount();
            if (paratno == sgatno) {	
                SuperatomSgroup sg = (SuperatomSgroup)showMol.getSgroup(0);
                MolAtom[] attach = sg.getFreeAttachAtoms();
                ao = attach[0];
                a = ao.getLigand(0);
            }
        }
        points[0] = ao.getLocation();
        points[1] = a.getLocation();
        return points;
    }
    
    /**
     * Returns 0 when no preview exists, after dropping a pending atom branch at the pointer;
     * otherwise the preview is joined into the molecule and 2 is returned. An expanded superatom
     * preview is contracted before the join and the new last sgroup is expanded again. When it
     * sprouted from a terminal atom by dragging, the dragged coordinates are saved and put back
     * afterwards.
     */
    public int endShowMoleculeDrawing() {
        if (this.showMolecule==null) {
            if  (getAtomBranchPiece() != null) {
                getAtomBranchPiece().moveTo(getPointerPos());
                setPiece0(getAtomBranchPiece(), null);
                setAtomBranchPiece(null);    
            }
            return 0;
        }
        double sr = stickdst;
        double mr = mergedst;
        Molecule mol = getMol();
        synchronized(mol.getLock()) {
            CTransform3D trot = getPainterViewTransform();
            if (this.showMolecule.getSgroupCount() >0) {
                SuperatomSgroup sas = (SuperatomSgroup)this.showMolecule.getSgroup(0);
                if (sas.isExpanded()) {
                    PointedObject po = getPointedObject();
                    MolAtom pnta = (po instanceof AtomPO) ? 
                            ((AtomPO)po).getAtom() : null;

                    if (pnta != null) {
                        if (pnta.getBondCount()==1) {


// expand  by reverting back coordinates before sprouting

                            if (!inputState.isDragged()) {
                                this.showMolecule.contractSgroups();
                                DPoint3 center = new DPoint3();
                                this.showMolecule.calcCenter(center );
                                this.showMolecule.setLocation(center);
                                this.showMolecule.moveTo(pnta.getLocation());
                                MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
                                j.join(this.showMolecule, 1);
                                int sgn = mol.getSgroupCount();
                                ((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
                            } else {
                                double[] savedmcoords = CleanUtil.createSavedCoordsArray(this.showMolecule);
                                CleanUtil.saveCoords(this.showMolecule, savedmcoords);
                                this.showMolecule.contractSgroups();
                                DPoint3 center = new DPoint3();
                                this.showMolecule.calcCenter(center );
                                this.showMolecule.setLocation(center);
                                this.showMolecule.moveTo(pnta.getLocation());
                                MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
                                j.join(this.showMolecule, 1);
                                int sgn = mol.getSgroupCount();
                                ((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
//								restore coords
                                CleanUtil.restoreCoords(mol.getSgroup(sgn-1).getSgroupGraph(), savedmcoords);
                            }
                        } else {
                            this.showMolecule.contractSgroups();
                            MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
                            j.join(this.showMolecule, 1);
                            int sgn = mol.getSgroupCount();
                            ((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
                        }
                    } else {
                        this.showMolecule.contractSgroups();
                        MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
                        j.join(this.showMolecule, 1);
                        int sgn = mol.getSgroupCount();
                        ((SuperatomSgroup)mol.getSgroup(sgn-1)).expand(0);
                    }
                } else {
                    MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
                    j.join(this.showMolecule, 1);
                }
            } else {
                MolJoin j = new MolJoin(mol, this.showMolecule, sr, mr, null, trot);
                j.join(this.showMolecule, 1);
            }
        }
        if  (getAtomBranchPiece() != null) {
            getAtomBranchPiece().moveTo(getPointerPos());
            setPiece0(getAtomBranchPiece(), null);
            setAtomBranchPiece(null);
        }
        inputState.setDragged(false);		
        clearShowMolecule();
        return 2;
    }

    public void clearShowMolecule(){
        this.showMolecule=null;
        if (currentTool != null) {
            currentTool.setSproutedFragment(null);
        }
    }

    public boolean isShowMoleculeSet(){
        return (this.showMolecule!=null)  ;
    }
    
    /**
     * Only meaningful in 2D. Mode 0 looks for crossings with bonds after the given one in index
     * order, mode 1 with bonds before it; any other mode gives false.
     */
    public boolean canArrangeCrossingBond(MolBond b, int how) {
        if (getMolDim() == 2) {
            MoleculeGraph m = getMol().getGraphUnion();
            if (how == 0) { 
                return hasCrossing(b, m, m.indexOf(b)+1, m.getBondCount());
            } else if (how == 1) {
                return hasCrossing(b, m, 0,  m.indexOf(b));
            }
        }
        return false;
    }

    private static boolean hasCrossing(MolBond b, MoleculeGraph m, int start, int end) {
        for (int i = start; i< end; ++i) { 
            MolBond bb = m.getBond(i);
            DPoint3 p = MolPainter.crossing(m, b, bb);	
            if (p != null) return true;
        }
        return false;
    }

    /**
     * The rearrangement is historized as a chemical change, so the molecule name is cleared.
     */
    public void arrangeCrossingBond(MolBond bond, int how) {
   
        BondCrossingUtil.arrangeCrossingBonds(bond, getMol(), how == 0);
        historize(true);
    }

        /**
         * Hit-tests the pointer and returns whether anything visible changed. The rotation flags,
         * angle, origin, radius and pointed state are saved first for the comparison at the end.
         * Objects are tested only with no move mode and no selection in progress. Atoms come
         * first, bonds and atom pairs only when no atom is near, then graphical objects, and
         * sgroups only while the selection cannot be rotated or moved.
         */
        public boolean pntAB(boolean sel) {
            Molecule mol = getMol();
            double sr = stickdst;
            boolean dirty = false;
            synchronized(mol.getLock()) {
                /** for correct dirty detection */
                boolean rc = canRotCurfrag;
                boolean mc = canMovCurfrag;
                double rf = rotateZPhi;
                double cfr = curfragR;
                double rox = rotO.x;
                double roy = rotO.y;
                double roz = rotO.z;
                PointedObject prevObject = getPointedObject();
                int nPrevSgroups = getPointedSgroupsVectorSize();
                setPointedObject(null);
                document.unhighlightAll();
                MolAtom    patom = null;

                MObject pobj = null;
                MObject parent_pobj = null;
                MolBond    pbond = null;
                MolAtom[]  p2atoms = null;
                Sgroup psgroup = null;
                setCurrfragRotateEnabled(false);
                setCurrfragTranslateEnabled(false);
                if (moveMode == MOV_NONE && !currentTool.isSelectUtilIsSelecting()) {
                    CTransform3D trot = getPainterViewTransform();
                    MolAtom   patom_nl = null;
        
                    DPoint3 location = inputState.getPointerLocation();
                    double ptrX = location.x;
                    double ptrY = location.y;
                    if (currentTool.canPointToAtom()) {
                        MolAtom[] pa = currentTool.getPointableAtoms(mol);
                        patom = Distance2D.findNearAtom(pa, ptrX, ptrY, sr, true, trot);
                        patom_nl = Distance2D.findNearAtom(pa, ptrX, ptrY, sr, false, trot);
                    }
                    if (patom_nl == null) {
                        if (patom == null && currentTool.canPointToBond()) {
                            MolBond[] pb = currentTool.getPointableBonds(mol);
                            pbond = Distance2D.findNearBond(pb, ptrX, ptrY, sr, trot);
                        }
                        if (pbond == null && currentTool.canPointToAtomPair()) {
                            MolAtom[][] pp = currentTool.getPointableAtomPairs(mol);
                            p2atoms =
                                findNearAtomPair(pp, ptrX, ptrY, sr,
                                        currentTool.getPointedAtomPairMinDstRatio(), trot);
                        }
    
                        // follow pointer with a rotation if the
                        // pointer is over the selection
                        if (patom == null && sel && !inputState.isDragged() && hasSelection()) {
                            // Over the selection, the rotation centre comes from its geometry,
                            // unless the axis is locked. The pointer chooses the action: closer
                            // than half the geometry value translates, closer than the full value
                            // rotates when translation is off and the structure may be
                            // transformed. Example: a value of 2 and the pointer 0.8 away
                            // translates, 1.5 rotates, 2.5 does neither. Text box selections skip
                            // this; either action hides bonds and pairs.
                            Object[] g = calcRotGeom(getSelectionDoc());
                            if ((g != null) && (g.length == 2)) {
                                setRotateZPhi(0);
                                if (g[0] instanceof DPoint3 && !isAxisSet) {
                                    setRotationOrigoPoint(((DPoint3) g[0]));
                                    setJointAtom(null);
                                } else if (g[0] instanceof MolAtom && !isAxisSet) {
                                    MolAtom p = (MolAtom) g[0];
                                    setRotationOrigoPoint(p.getLocation());
                                    setJointAtom((MolAtom) g[0]);
                                }
                                double dx = ptrX - rotO.x, dy = ptrY - rotO.y;
                                double rsq = Math.sqrt(dx * dx + dy * dy);
                                double Rsq = ((Double) g[1]).doubleValue();
                                setCurfragRadius(Math.sqrt(Rsq));
                                
                                if (getTheSelectedMTextBox() == null) {
                                    
                                    setCurrfragTranslateEnabled(rsq < (.5 * Rsq));
                                    setCurrfragRotateEnabled(rsq < (Rsq) && !canMovCurfrag && canTransformStructure());
                                }
                                
                                if (canRotCurfrag || canMovCurfrag) {
                                    pbond = null;
                                    p2atoms = null;
                                }
                            } else {
                                setRotationOrigoPoint(new DPoint3());
                                setCurfragRadius(0.0);
                            }
                        }
                    }
                    MObject focus = document.getFocus();
                    if (currentTool.canPointToMObject() && (focus == null || focus.isSelected())) {
                        dirty = currentTool.detectMObjectHit(ptrX, ptrY);
                        pobj = currentTool.getPointedMObject();
                        parent_pobj = currentTool.getPointedMObjectParent();
                    }
                    if (currentTool.canPointToSgroup() && (!canRotCurfrag) && (!canMovCurfrag)) {
                        psgroup = findSgroupAt(ptrX, ptrY);
                    }
                }
                if (!canRotCurfrag && (moveMode != MOV_ROTZ)) {
                    setJointAtom(null);
                }
    
                // A graphical hit on a bracket, or on a child of one, wins over a bond and a
                // sgroup hit at the same place.
                if ((pobj != null && pbond != null) && (pobj instanceof MBracket || parent_pobj instanceof MBracket)) {
                    pbond = null;
                    psgroup = null;
                }
                PointedObject po = null;
                if (patom != null) {
                    po = new AtomPO(patom);
                } else if (pbond != null) {
                    po = new BondPO(pbond);
                } else if (p2atoms != null) {
                    po = new AtomPairPO(p2atoms, currentTool.getAtomPairLocationWeights());
        
                } else if (psgroup != null) {
                    po = new SgroupPO(psgroup);
                    if (isDataSgroupLabelPointed) {
                        ((SgroupPO)po).isDataLabelPointed = true;
                    }
                } else if (pobj != null) {
                    po = createMObjectPO(pobj);
                    document.highlight(pobj);
                    if (parent_pobj != null) {
                        if (!currentTool.canPointToMMidPoint()) {
                            po = createMObjectPO(parent_pobj);
                        }
                        document.highlight(parent_pobj);
                    }
                }
    
                // The pointed object stored and returned is the one the tool reports from its own
                // hit detection; the test below compares it with the object pointed before this
                // call.
                po = currentTool.getPointedObject();
                setPointedObject(po);
                pbond = (po != null && po instanceof BondPO) ? (MolBond)po.getContainedObject() : null;
                if (((prevObject == null) && (po != null)) || (prevObject != null) &&
                        (po == null ||
                                (prevObject.getContainedObject() != po.getContainedObject())) ||
                                nPrevSgroups != getPointedSgroupsVectorSize() ||
                                (rc != canRotCurfrag) ||
                                (mc != canMovCurfrag)
                        || (rf != rotateZPhi)
                        || (rox != rotO.x)
                        || (roy != rotO.y)
                        || (roz != rotO.z)
                        || (cfr != curfragR)) {
                    dirty = true;
                }
            }
            
            return dirty;
        }

    /**
     * Takes the rotation centre from the selection geometry, as an atom's location or a point, and
     * the square root of its second value as radius; an empty selection gives origin and radius
     * zero.
     */
    public void resetMoveModeFeedBack() {
    Object[] g = calcRotGeom(getSelectionDoc());
    if(g != null && g.length > 0) {
      if(g.length>0) {
        if(g[0] instanceof MolAtom) {
          setRotationOrigoPoint(((MolAtom)g[0]).getLocation());
        } else if(g[0] instanceof DPoint3) {
          setRotationOrigoPoint((DPoint3)g[0]);
        }
      }
      if(g.length>1) {
        setCurfragRadius(Math.sqrt(
            (Double)g[1]));
      }
    } else {
      setRotationOrigoPoint(new DPoint3());
      setCurfragRadius(0);
    }
  }

    private static MObjectPO createMObjectPO(MObject mo) {
        return new MObjectPO(mo);
    }
    
    /**
     * Returns the focused text box only when it can be edited; null otherwise.
     */
    public MTextBox getFocusedMTextBox() {
        MObject mo = document.getFocus();
        if (mo != null && (mo instanceof MTextBox)) {
            MTextBox res = (MTextBox) mo;
            if (res.isEditable()) {
                return res;
            }
        }
        return null;
    }
    
    /**
     * Returns the index of the nearest selection corner within 0.3 of the pointer, with corners
     * numbered 0 (min x, max y), 1 (min x, min y), 2 (max x, min y) and 3 (max x, max y) as
     * updateSelectionHPoints sets them; -1 when none is close enough.
     */
    public int findSelectionHPointsAt(DPoint3 pointer) {
        int closest = -1;
        double dmin = Double.MAX_VALUE;
        
        if (selectionHPoints == null) {
            return closest;
        }
        
        CTransform3D trot = getPainterViewTransform();
        
        for (int i = 0; i < 4; i++) {
            if (selectionHPoints[i]!=null) {
                DPoint3 p = selectionHPoints[i].clone();
                if (trot!=null) {
                    getPainter().getTransformations().invTransform(p);
                }
                double dx = p.x-pointer.x;
                double dy = p.y-pointer.y;
                double d = Math.sqrt(dx*dx+dy*dy);
                if (d<dmin && d<0.3) {
                    dmin = d;
                    closest = i;
                }
            }
        }
        return closest;
    }
    
    /**
     * Returns the first document object that the given one is a child of, or the object itself
     * when there is none.
     */
    public MObject getContainerMObject(MObject o) {
        
        MDocument doc = getDocument();
        
        List<MObject> allObjects = doc.getAllObjects();
        
        for (MObject actObj:allObjects) {
            if (o.isChildOf(actObj)) {
                return actObj;
            }
        }
        
        return o;
    }
    
    /**
     * Returns {object index, point index} of the point nearest to (x, y), comparing squared
     * distances and skipping midpoints; rounded rectangles use 8 points. Objects are scanned from
     * last to first and only a strictly closer point replaces the best, so on a tie the later
     * object wins. An empty document gives {0, 0}.
     */
    public int[] findClosestObjectTo(MDocument doc, double x, double y) {
        
        double dmax = Double.MAX_VALUE;
        int k = 0, l = 0;
        
        CTransform3D trot = getPainterViewTransform();
        
        for (int i = doc.getObjectCount()-1; i >=0; i--) {
            
            MObject tempo = doc.getObject(i);
            int n = (tempo instanceof MRoundedRectangle) ? 8 : tempo.getPointRefCount();
            
            for (int j = 0; j < n; j++) {
                
                MPoint p = tempo.getPointRef(j, trot);
                if (!(p instanceof MMidPoint)) {
                    DPoint3 pp = p.getLocation(trot);
                    double dx = pp.x-x;
                    double dy = pp.y-y;
                    double dsq = dx*dx+dy*dy;
                    if (dsq<dmax) {
                        k = j;
                        l = i;
                        dmax = dsq;
                    }
                }
            }
        }
        
        int[] ind = new int[2];
        ind[0] = l;
        ind[1] = k;
        
        return ind;
    }
    
    /**
     * Each visible sgroup is hit when the pointer is inside the screen box around its atoms, grown
     * by stickdst on every side, and the smallest box wins. Example: atoms spanning 0..10 by 0..4
     * with stickdst 1 give −1..11 by −1..5, area 72. A data label hit counts as area 0. Superatom
     * sgroups whose superatom is in the molecule are skipped. Every hit is sorted into the
     * pointed-sgroup list.
     */
    private Sgroup findSgroupAt(double x, double y) {
        isDataSgroupLabelPointed = false;
        Molecule mol = getMol();
        double smallestarea = Double.MAX_VALUE;
        Sgroup smallest = null;
        List<Sgroup> pointedGroups = new ArrayList<Sgroup>();
        synchronized(mol.getLock()) {
            DPoint3 p = new DPoint3();
            CTransform3D trot = getPainterViewTransform();
            
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                if (sg.isVisible()) {
                    if (sg instanceof SuperatomSgroup) {
                        SuperatomSgroup supsg = (SuperatomSgroup) sg;
                        if (mol.contains(supsg.getSuperAtom())) {
                            // Ha SuperatomSgroup, és rejtve vannak az atomjai, akkor
                            // superatom modeban n. label nincs, semmi nincs kirajzolva,
                            // ígyhát mindenhol false-al tér vissza,
                            // mintha kívül lenne.
                            continue;
                        }
                    }
                    if (sg instanceof DataSgroup) {
                        DataSgroup dsg = (DataSgroup) sg;
                        if (isInDataSgroupLabel(dsg, x, y)) {
                            smallestarea = 0;
                            smallest = sg;
                            pointedGroups.add(sg);
                            isDataSgroupLabelPointed = true;
                        }
                        
                    }
                    double minxi = Double.MAX_VALUE, minyi = Double.MAX_VALUE;
                    double maxxi = -Double.MAX_VALUE, maxyi = -Double.MAX_VALUE;
                    for (int j = 0; j < sg.getAtomCount(); j++) {
                        MolAtom a = sg.getAtom(j);
                        a.getLocation(p);
                        trot.transform(p);
                        if (p.x < minxi) {
                            minxi = p.x;
                        }
                        if (p.y < minyi) {
                            minyi = p.y;
                        }
                        if (p.x > maxxi) {
                            maxxi = p.x;
                        }
                        if (p.y > maxyi) {
                            maxyi = p.y;
                        }
                    }
                    
                    double d = stickdst;
                    
                    minxi = minxi-d;
                    minyi = minyi-d;
                    maxxi = maxxi+d;
                    maxyi = maxyi+d;
                    
                    if (x > minxi && x < maxxi && y > minyi && y < maxyi) {
                        
                        pointedGroups.add(sg);
                        
                        double area = (maxxi-minxi)*(maxyi-minyi);
                        if (area < smallestarea) {
                            smallestarea = area;
                            smallest = sg;
                        }
                    }
                }
            }
            
            Sgroup[] array = pointedGroups.toArray(new Sgroup[pointedGroups.size()]);
            Sgroup.sort(array, 2);
            setPointedSgroups(new ArrayList<Sgroup>(Arrays.asList(array)));
            
        }
        return smallest;
    }
    
    /**
     * A detached label is tested at its absolute position; an attached one at each of its atoms,
     * and any hit counts.
     */
    private boolean isInDataSgroupLabel(DataSgroup dsg, double x, double y) {
        DPoint3 p = new DPoint3();
        boolean isInDsgLabel = false;
        
        // Get the size of the label and other parameters
        Rectangle2D labelBounds = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, getPainter().getFontSettings());
        
        // If the label is detached, then return true if (x,y) is inside.
        if (dsg.isDataDetached()) {
            p = dsg.getAbsoluteXY();
            if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                isInDsgLabel = true;
            }

            // Else if not detached, check the label at each of the attached atoms.
        } else {
            for (int j = 0; j < dsg.getAtomCount(); j++) {
                MolAtom atom = dsg.getAtom(j);
                atom.getLocation(p);
                if (isInThisDataSgroupLabel(p, labelBounds, x, y)) {
                    isInDsgLabel = true;
                }
            }
        }
        return isInDsgLabel;
    }
    
    /**
     * The label bounds are divided by the scale and placed relative to the point; screen y is
     * flipped, so p1 has the larger y. Points on the edge do not count.
     */
    private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle2D labelBounds, double x, double y) {
        CTransform3D trot = getPainterViewTransform();
        trot.transform(p);
        
        double scale = getPainter().getScale();
        
        // The upper left corner of the label should be at:
        // labelBounds.getX() > 0 ? p.x + labelBounds.getX() / scale 	: p.x - labelBounds.getX() / scale - labelBounds.getWidth();
        // labelBounds.getY() > 0? p.y + labelBounds.getY() / scale	: p.y - labelBounds.getY() / scale - labelBounds.getHeight() + 1/scale;
        // To simplify the calculation, we assume that labelBounds.getX() and labelBounds.getY() is negative, so we don't care the conditions.
        
        DPoint3 p1 = new DPoint3(p.x + labelBounds.getX() / scale, 	p.y  - labelBounds.getY() / scale, 0);
        
        //the bottom right corner of the label should be at:
        double p2x = p.x + (labelBounds.getX() + labelBounds.getWidth()) / scale;
        double p2y = p.y - (labelBounds.getY() + labelBounds.getHeight()) / scale;
        DPoint3 p2 = new DPoint3(p2x, p2y, 0);
        
        return p1.x < x  && x < p2.x && p2.y < y && y < p1.y;
        
    }
    
    private CTransform3D getPainterViewTransform() {
        return getPainter().getTransformations().getViewTransform();
    }
    
    private CTransform3D getPainterInvViewTransform() {
        return getPainter().getTransformations().getInvViewTransform();
    }
    
    /**
     * Only static geometry of the two atoms is used; showPossibleMolecule applies the angle around
     * the preview's first atom.
     */
    private static double getInitialRotationAngle(MolAtom a0, MolAtom a1) {
        double[] largest0 = GeomUtil.getLargestBondAngle2D(a0);
        double beta0 = largest0[0]+largest0[1]/2;
        double[] largest1 = GeomUtil.getLargestBondAngle2D(a1);
        double beta1 = largest1[0]+largest1[1]/2;
        return Math.PI+beta0-beta1;
    }
    
    
    /**
     * A single-step reaction is replaced by one molecule fused from its products, agents and
     * reactants, installed as the R-group root or as the main graph; a multi-step reaction only
     * rebuilds its structures.
     */
    public void restoreMolFromReaction() {
        Molecule mol = getMol();
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            MoleculeGraph m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxmol = (RxnMolecule) m;
            }
        }
        if (rxmol != null) {
            if (rxmol.isSingleStepReaction()) {
                Molecule m = new Molecule();
                for (int i = 0; i < rxmol.getProductCount(); i++) {
                    m.fuse(rxmol.getProduct(i));
                }
                for (int i = 0; i < rxmol.getAgentCount(); i++) {
                    m.fuse(rxmol.getAgent(i));
                }
                for (int i = 0; i < rxmol.getReactantCount(); i++) {
                    m.fuse(rxmol.getReactant(i));
                }
                m = m.clone();
                if (rgmol != null) {
                    rgmol.setRoot(m);
                } else {
                    document.setMainMoleculeGraph(m);
                }
            } else {
                rxmol.rebuildStructures();
            }
        }
    }

    /**
     * Needs transformMatrix, so initTransient must have run before the first setDocument.
     */
    public void setIdentityTransform() {
        getPainter().setIdentityTransform();
        transformMatrix.setIdentity();
    }

    /**
     * True when any of the four elements that mix z with x or y is non-zero, meaning the view
     * tilts out of the screen plane.
     */
    public boolean isTransform3D() {
        CTransform3D t = getPainterViewTransform();
        return t.m02!=0 || t.m12!=0 || t.m20!=0 || t.m21!=0;
    }

    /**
     * Creates or resets every transient member that the other methods rely on.
     */
    private void initTransient() {
        transformMatrix = new CTransform3D();
        setPointedSgroups(new ArrayList<Sgroup>());
        inputState.reset();
    }
    
    /**
     * The flag stays true only while the transient state is rebuilt, so historize calls made
     * meanwhile send no events.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        deserializing = true;
        inputState = new EditorInput();
        initTransient();
        deserializing = false;
    } 

    /**
     * Requires a data sgroup set with setDataSgroupObject; the label's absolute position moves by
     * the pointer delta, and no movement returns false.
     */
    public boolean moveDataSgroupLabel() {
        
        DPoint3 dptr = getPointerPosDiff();
        if (dptr.x == 0 && dptr.y == 0) {
            return false;
        }
        // new absolute position of label
        DPoint3 o = dataSgroupObject.getAbsoluteXY();
        o.x += dptr.x;
        o.y += dptr.y;
        o.z += dptr.z;
        dataSgroupObject.setAbsoluteXY(o);
        return true;
        
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroupObject) {
        this.dataSgroupObject = dataSgroupObject;
    }

    /**
     * Each multipage call below does nothing, or returns a neutral value, unless the document has
     * multipage enabled.
     */
    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            getPainter().updateMultipage(document.getPageSettings(), size);
        }
    }
    
    public double getHeightFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getHeightFitScale(size, document);
        }
        return 1d;
    }
    
    public DPoint3 getSelectedMultipageCell() {
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return getPainter().getSelectedMultipageCell(ps);
        }
        return new DPoint3(0d, 0d, 0d);
    }
    
    public double getWidthFitScale(Dimension size) {
        if (isMultipageEnabled()) {
            return getPainter().getWidthFitScale(size, document);
        }
        return 1d;
    }
    
    public Dimension getMultipageCellBounds() {
        Dimension bounds = new Dimension(0, 0);
        if (isMultipageEnabled()) {
            PageSettings ps = document.getPageSettings();
            return getPainter().getMultipageCellBounds(ps);
        }
        return bounds;
    }
    
    
    /**
     * Returns the union of the molecule bounds and the page grid, from the upper-left point to
     * column count times width and row count times height. Example: molecule bounds 0..50 and grid
     * 10..100 give 0..100. Zero columns or rows return the molecule bounds alone.
     */
    public Rectangle2D calcMultipageBoundingRectangle() {
        PageSettings ps = document.getPageSettings();
        Rectangle2D t = calcMolBoundingRectangle();
        if (ps.getColumnCount() == 0 || ps.getRowCount() == 0) {
            /* points won't be set correctly.
             * return current bounds in this case.
             */
            return t;
        }
        Point corner = getCorner();
        DPoint3 point1 = new DPoint3(
                ps.getUpperLeftPoint().x,
                ps.getUpperLeftPoint().y,
                0
                );
        DPoint3 point2 = new DPoint3(
                ps.getUpperLeftPoint().x + ps.getColumnCount() * ps.getWidth(),
                ps.getUpperLeftPoint().y + ps.getRowCount() * ps.getHeight(),
                0
                );
        
        getPainter().calcGP(point1);
        getPainter().calcGP(point2);
        
        double xmin, width, ymin, height, xmax, ymax;
        xmin = point1.x + corner.x;
        width = point2.x - point1.x;
        ymin = point1.y + corner.y;
        height = point2.y - point1.y;
        
        xmax = Math.max(xmin + width, t.getX() + t.getWidth());
        ymax = Math.max(ymin + height, t.getY() + t.getHeight());
        xmin = Math.min(xmin, t.getX());
        ymin = Math.min(ymin, t.getY());
        
        return new Rectangle2D.Double(xmin, ymin, Math.abs(xmax - xmin), Math.abs(ymax - ymin));
    }
    
    /**
     * False without a document.
     */
    public boolean isMultipageEnabled() {
        if (document ==	null) {
            return false;
        }
        return document.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Fires when the selection appears or disappears, or when history reports a change while
     * something is selected. The listener gets "selected" or "unselected", and the second argument
     * also counts NoStructures.
     */
    public void invokeSelectionChangedEvent() {
      boolean hasSelection = !getSelectionDoc().isEmpty();
      if ((hasChanged() && hasSelection) || hadSelection !=hasSelection) {
          String s = hasSelection ? "selected" : "unselected";
          hadSelection = hasSelection;
          if (hasSelection) {
              getSelectionDoc().selectAllObjects(true);
          }
          updateSelectionHPoints();
          // fires selection event
          if (listener != null) {
              listener.selectionChanged(s, hasSelection());
          }
      }
    }
    
    /**
     * True for a midpoint of a reaction arrow, or of an arrow whose flags at end 1 differ from
     * 128.
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        boolean isRMidPoint = false;
        
        if (o instanceof MMidPoint) {
            MPolyline parentLine = ((MMidPoint) o).getParentLine();
            if (parentLine != null) {
                isRMidPoint =  (parentLine instanceof MRArrow) || (parentLine.isArrow() && parentLine.getArrowFlags(1) != 128);
            }
        }
        return isRMidPoint;
    }

    
    
    
    /**
     * True with no selection. With several selected fragments it needs no join atoms; with one it
     * allows at most one, and needs selected points or no selected NoStructures.
     */
    public boolean canTransformStructure() {
        if (!hasSelection()) {
            return true;
        }

        List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
        
        int na = al.size();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        int fragCount = sel.getFragCount(1);
        if (fragCount > 1) {
            return na == 0;
        }
        return na <= 1 &&
                (MoleculeRelatedUtilities.getSelectedPointCount(getSelectionDoc()) != 0 || NoStructure.getAllFromDocument(getSelectionDoc()).isEmpty());
    }

    
    /**
     * False with no selection; several fragments need no join atoms, one fragment allows up to
     * two.
     */
    public boolean can3DRotateStructure() {
        if (!hasSelection()) {
            return false;
        }
        
        List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
        
        int na = al.size();
        MoleculeGraph sel = getSelectionDoc().getMainMoleculeGraph();
        int fragCount = sel.getFragCount(1);
        if (fragCount > 1) {
            return na == 0;
        }
        return na <= 2;
    }

    
    /**
     * Returns 0 when the axis is locked or there is no selection document. One join atom becomes
     * the origin and the axis comes from its outgoing bonds, returning −1 when it has three or
     * more of them. Two join atoms give origin and axis. Otherwise the join atom count is
     * returned.
     */
    public int setRotationAxisPoint() {
        if (isAxisSet) {
            return 0;
        }
        if (getSelectionDoc() != null) {
            
            List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getSelectionDoc());
            
            int na = al.size();
            if (na == 1) {
                setRotationOrigoPoint(al.get(0).getLocation());
                
                int nb = setRotAxisPoint(getSelectionDoc(), al.get(0));
                
                if (nb >= 3) {
                    return -1;
                }
            }
            if (na == 2) {
                setRotationOrigoPoint(al.get(0).getLocation());
                setRotationAxisPoint(al.get(1).getLocation());
            }
            return na;
        }
        return 0;
    }
    
    /**
     * Counts the bonds from the atom to atoms outside the document's graph. One bond puts the axis
     * at the neighbour. Two bonds put it midway between the first neighbour and the second moved
     * to the same distance from the atom. Example: atom at 0, neighbours (1,0,0) and (0,2,0) give
     * (0.5,0.5,0). Returns the bond count.
     */
    private int setRotAxisPoint(MDocument doc, MolAtom a) {
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int k = a.getBondCount()-1; k >= 0; k--) {
            if (!molg.contains(a.getLigand(k))) {
                bonds.add(a.getBond(k));
            }
        }
        int nb = bonds.size();
        if (nb == 1) {
            MolAtom oa = bonds.get(0).getOtherAtom(a);
            setRotationAxisPoint(oa.getLocation());
        } else if (nb == 2) {
            // set the axis point between oa0 and oa1
            MolAtom oa0 = bonds.get(0).getOtherAtom(a), oa1 = bonds.get(1).getOtherAtom(a);
            DPoint3 pa = a.getLocation(), pa0 = oa0.getLocation(), pa1 = oa1.getLocation();
            double d0 = pa.distance(pa0), d1 = pa.distance(pa1);
            
            if (d0!=d1) {
                double p1x = pa.x+(pa1.x-pa.x)*d0/d1;
                double p1y = pa.y+(pa1.y-pa.y)*d0/d1;
                double p1z = pa.z+(pa1.z-pa.z)*d0/d1;
                pa1.set(new DPoint3(p1x, p1y, p1z));
            }
            
            setRotationAxisPoint(new DPoint3(
                    (pa0.x+pa1.x)/2
                    , (pa0.y+pa1.y)/2
                    , (pa0.z+pa1.z)/2));
        }
        return nb;
    }

    /**
     * Needs exactly three selected atoms that all lie in one fragment of the molecule.
     */
    public boolean canFragmentPlanedIn3D() {
        
        if (!hasSelection()) {
            return false;
        }
        
        MolAtom[] aa = getSelectionDoc().getMainMoleculeGraph().getAtomArray();
        
        if (aa.length!=3) {
            return false;
        }
        
        MoleculeGraph molg = getMol().getGraphUnion();
        int[] fragIds = molg.getFragIds(1);
        int ind1 = molg.indexOf(aa[0]);
        int ind2 = molg.indexOf(aa[1]);
        int ind3 = molg.indexOf(aa[2]);
        
        if (fragIds[ind1]==fragIds[ind2] && fragIds[ind2]==fragIds[ind3]) {
        
            return true;
        }
        
        return false;
        
    }
    
    /**
     * Turns the fragment of the three selected atoms in several steps, each done in view space by
     * wrapping the transform in the inverse and forward view transforms. It shifts depth by the
     * chosen atom's z, rotates around y and then x to bring the other two atoms level, and rotates
     * around z between those steps and back at the end. Angles are folded into −π/2..π/2 so no
     * step turns more than a quarter turn.
     */
    private boolean plane3DFragment() {
    CTransform3D t = new CTransform3D();
    MoleculeGraph mol = getSelectionDoc().getMainMoleculeGraph();
    MolAtom[] aa = mol.getAtomArray();
    MoleculeGraph umol = getMol().getGraphUnion();
    SelectionMolecule frag = new SelectionMolecule();
    umol.findFrag(umol.indexOf(aa[0]),1,frag);
    
    CTransform3D tinv = getPainterViewTransform();
    
    DPoint3[] p = new DPoint3[3];
    double minz = Double.MAX_VALUE;
    int mini = 0;
    for (int i=0; i<3; ++i) {
        p[i] = aa[i].getLocation();
        tinv.transform(p[i]);
        if (Math.abs(p[i].z) < minz) {
        minz = p[i].z;
        mini = i;
        }
    }
    
    t.setTranslation(0,0,-minz);
    CTransform3D t2 = getPainterInvViewTransform();
    t2.mul(t);
    t2.mul(getPainterViewTransform());
    frag.transform(t2);
    
    p[0] = aa[mini].getLocation();
    tinv.transform(p[0]);

    int ind1 = (mini!=0) ? 0 : 1;
    p[1] = aa[ind1].getLocation();
    tinv.transform(p[1]);
    
    double phi = Math.atan2(p[1].z - p[0].z, p[1].x - p[0].x);
    if (phi > Math.PI/2) {
        phi -= Math.PI;
    } else if (phi < -Math.PI/2) {
        phi += Math.PI;
    }
    
    CTransform3D t1 = new CTransform3D();
    t1.setRotation(0,1,0,phi);
    t1.setRotationCenter(p[0]);
    t2 = getPainterInvViewTransform();
    t2.mul(t1);
    t2.mul(getPainterViewTransform());
    frag.transform(t2);

    p[0] = aa[mini].getLocation();
    tinv.transform(p[0]);
    p[1] = aa[ind1].getLocation();
    tinv.transform(p[1]);
    
    double alpha = Math.atan2(p[0].y - p[1].y, p[0].x - p[1].x);
    
    t.setIdentity();
    t.setRotation(0,0,1,-alpha);
    t.setRotationCenter(p[0]);
    t2 = getPainterInvViewTransform();
    t2.mul(t);
    t2.mul(getPainterViewTransform());
    frag.transform(t2);
    
    p[0] = aa[mini].getLocation();
    tinv.transform(p[0]);
    
    int ind2 = (mini==2) ? 1 : 2;
    p[2] = aa[ind2].getLocation();
    tinv.transform(p[2]);
    
    phi = Math.atan2(p[2].z - p[0].z, p[2].y - p[0].y);
    if (phi > Math.PI/2) {
        phi -= Math.PI;
    } else if (phi < -Math.PI/2) {
        phi += Math.PI;
    }
    
    t1.setIdentity();
    t1.setRotation(1,0,0,-phi);
    t1.setRotationCenter(p[0]);
    t2 = getPainterInvViewTransform();
    t2.mul(t1);
    t2.mul(getPainterViewTransform());
    frag.transform(t2);
    
    t.setIdentity();
    t.setRotation(0,0,1,alpha);
    t.setRotationCenter(p[0]);
    t2 = getPainterInvViewTransform();
    t2.mul(t);
    t2.mul(getPainterViewTransform());
    frag.transform(t2);
    
    return true;
    }

  /**
   * Canvas and horizontal or vertical mirrors follow canTransformStructure, the group mirror
   * follows canMirrorSelection, and any other code throws IllegalArgumentException.
   */
  public boolean canMirror(int cmd) {
    switch (cmd) {
    case 18 :
    case 19 :
    case 32 :
      return canTransformStructure();
    case 33:
      return canMirrorSelection();
    default :
        throw new IllegalArgumentException();
    }
  }

  /**
   * Needs a selection forming exactly one fragment with a bond leaving it.
   */
  public boolean canMirrorSelection() {
    if (!hasSelection())
      return false;
    SelectionMolecule sel = getSelectionDoc().getMainMoleculeGraph();
    if (sel.getFragCount(1)!=1)
      return false;
    return MoleculeRelatedUtilities.findOneOutGoingBond(sel) != null;
  }

  /**
   * Needs a selection with a bond leaving it, without the single-fragment rule of the mirror
   * check.
   */
  public boolean canFlipSelection() {
    if (!hasSelection())
      return false;
    return MoleculeRelatedUtilities.findOneOutGoingBond(getSelectionDoc().getMainMoleculeGraph()) != null;
  }
  
    /**
     * Az S-csoportok tartalmat a zarojelekhez igazitja.
     */
    public void updateMolecule() {
        // Runs over every sgroup of the molecule in index order.
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            SgroupUpdate.adjustSgroupContentToBrackets(mol, mol.getSgroup(i));
        }
    }
  
  /**
   * The fixed and moving fragments are filled from the first assignment, and the assignment
   * objects are removed from the document.
   */
  private boolean doDirectedMerge() {
    SelectionMolecule fixed = new SelectionMolecule();
    SelectionMolecule fragment = new SelectionMolecule();

    Vector<MolAtom[]> atomPairs = getAssignments(fixed, fragment, true);
    if (atomPairs.size() > 0) {
      return doDirectedMerge(fixed, fragment, atomPairs);
    }
    return false;
  }

  /**
   * One pair moves the fragment so its atom lands on the fixed atom, then merges them. Two or
   * three pairs align first, aromatize both parts, merge every pair, put the merged atoms on the
   * fixed atoms, lock the rotation origin and axis, and dearomatize the molecule when it had no
   * aromatic bond before. More pairs restore the latest history document and return false. Returns
   * true for 1 to 3 pairs.
   */
  private boolean doDirectedMerge(MoleculeGraph fixed, MoleculeGraph fragment, Vector<MolAtom[]> atomPairs) {
    Molecule molg = getMol();
    MolAtom a0, a1;
    DPoint3 p0, p1;
    if (atomPairs.size() == 1) {
      a0 = (atomPairs.elementAt(0))[0];
      a1 = (atomPairs.elementAt(0))[1];
      p0 = a0.getLocation();
      p1 = a1.getLocation();
      DPoint3 p = new DPoint3(p0.x - p1.x, p0.y - p1.y, p0.z - p1.z);
      CTransform3D tr = new CTransform3D();
      tr.setTranslation(p);
      MDocument wannabeCurfrag = fragment.getDocument();
      if (wannabeCurfrag == null) {
        wannabeCurfrag = new MDocument(fragment);
      }
      setCurfrag(wannabeCurfrag);
      curfrag.transform(tr, 0, getPainterViewTransform());
      molg.mergeAtoms(a1, a0);
      selectFragment(curfrag);
    } else if (atomPairs.size() > 1) {
      MDocument wannabeCurfrag = fragment.getDocument();
      if (wannabeCurfrag == null) {
        wannabeCurfrag = new MDocument(fragment);
      }
      setCurfrag(wannabeCurfrag);
      DirectedMerge.align(fixed, curfrag.getMainMoleculeGraph(), atomPairs);
      if (atomPairs.size() == 2) {
        boolean aromatized = prepareJoinForMerge(fixed, fragment);
        a0 = (atomPairs.elementAt(0))[0];
        a1 = (atomPairs.elementAt(0))[1];
        setRotationOrigoPoint(a0.getLocation());
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(1))[0];
        a1 = (atomPairs.elementAt(1))[1];
        setRotationAxisPoint(a0.getLocation());
        isAxisSet = true;
        molg.mergeAtoms(a1, a0);
        MolAtom a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        if (!aromatized) {
          molg.dearomatize();
        }
        selectFragment(curfrag);
      } else if (atomPairs.size() == 3) {
        boolean aromatized = prepareJoinForMerge(fixed, fragment);
        a0 = (atomPairs.elementAt(0))[0];
        a1 = (atomPairs.elementAt(0))[1];
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(1))[0];
        a1 = (atomPairs.elementAt(1))[1];
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(2))[0];
        a1 = (atomPairs.elementAt(2))[1];
        molg.mergeAtoms(a1, a0);
        a0 = (atomPairs.elementAt(0))[0];
        a1 = (atomPairs.elementAt(0))[1];
        MolAtom a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        a0 = (atomPairs.elementAt(1))[0];
        a1 = (atomPairs.elementAt(1))[1];
        a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        a0 = (atomPairs.elementAt(2))[0];
        a1 = (atomPairs.elementAt(2))[1];
        a = molg.findAtomClone(a1);
        a.setLocation(a0.getLocation());
        a0 = (atomPairs.elementAt(0))[0];
        setRotationOrigoPoint(a0.getLocation());
        a0 = (atomPairs.elementAt(1))[0];
        setRotationAxisPoint(a0.getLocation());
        isAxisSet = true;
        if (!aromatized) {
          molg.dearomatize();
        }
        selectFragment(curfrag, a1);
      } else {
        setDocument(history.getDocument(), true);
        clearCurfrag();
        return false;
      }
    }
    return atomPairs.size() >= 1 && atomPairs.size() <= 3;
  }

  /**
   * Returns whether the fixed part already had an aromatic bond; only if not is it aromatized
   * here, so callers can dearomatize afterwards.
   */
  private boolean prepareJoinForMerge(MoleculeGraph fixed, MoleculeGraph fragment) {
    boolean isAromatic = false;
    for (int i = 0; i < fixed.getBondCount() && !isAromatic; ++i) {
      // 4: aromas kotes
      if (fixed.getBond(i).getType() == MolBond.AROMATIC) {
        isAromatic = true;
      }
    }
    if (!isAromatic) {
      fixed.aromatize();
    }
    fragment.aromatize();
    return isAromatic;
  }

  /**
   * Replaces the selection with every atom of the fragment except the excluded ones; a null or
   * empty fragment leaves the selection untouched.
   */
  private void selectFragment(MDocument fragDocument, MolAtom... excludes) {
    if (fragDocument == null || fragDocument.isEmpty()) {
      return;
    }
    clearSelection();
    MoleculeGraph selmol = getSelectionDoc().getMainMoleculeGraph();
    MoleculeGraph m = fragDocument.getMainMoleculeGraph();
    int na = m.getAtomCount();
    for (int j = 0; j < na; ++j) {
      MolAtom curr = m.getAtom(j);
      if (!ArrayUtils.contains(excludes, curr)) {
        MoleculeRelatedUtilities.selectAtom(curr, selmol);
      }
    }
    invokeSelectionChangedEvent();
  }

  /** Az MAssigner objektumokbol atompar-hozzarendeleseket gyujt
   @param from ide kerul az elso par elso atomjanak fragmense
   @param to ide kerul az elso par masodik atomjanak fragmense
   @param remove ha <tt>true</tt> akkor torli az MAssigner objektumokat*/
  public Vector<MolAtom[]> getAssignments(SelectionMolecule from, SelectionMolecule  to, boolean remove) {
    // Points are read from last to first and only single-atom points count: the first one found
    // fills index 0, later ones fill index 1. An assigner with one such point gives a pair whose
    // second atom is null. With remove, every assigner is deleted, including those without a pair.
    Vector<MolAtom[]> atomPairs = new Vector<MolAtom[]>();
    MDocument doc = getMol().getDocument();
    Iterator<MObject> iterator = doc.getAllObjects().iterator();
    MObject object;
    MolAtom[] atomPair;
    ArrayList<MAssigner> toRemove = new ArrayList<MAssigner>();
    while (iterator.hasNext()) {
      object = iterator.next();
      if (object instanceof MAssigner) {
        toRemove.add((MAssigner) object);
        atomPair = null;
        for (int i = object.getPointCount() - 1; i >= 0; --i) {
          MPoint p0 = object.getPoint(i);
          if (p0 instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint) p0).getAtoms();
            if (atoms.length == 1) {
              if (atomPair == null) {
                atomPair = new MolAtom[2];
                atomPair[0] = atoms[0];
              } else {
                atomPair[1] = atoms[0];
              }
            }
          }
        }
        if (atomPair != null) {
          atomPairs.add(atomPair);
        }
      }
    }
    // kijeloles beallitasa
    if (atomPairs.size() > 0) {
      MoleculeGraph molecule = (atomPairs.elementAt(0))[0].getParent();
      molecule.findFrag(molecule.indexOf((atomPairs.elementAt(0))[0]), 1, from);
      molecule.findFrag(molecule.indexOf((atomPairs.elementAt(0))[1]), 1, to);
    }
    if (remove) {
      Iterator<MAssigner> arrows = toRemove.iterator();
      while (arrows.hasNext()) {
        doc.removeObject(arrows.next());
      }
    }
    return atomPairs;
  }

    /**
     * True for one to three assigner objects in the document; none or four and more give false.
     */
    public boolean isDirectedMergeEnabled() {
    MDocument doc = getMol().getDocument();
    Iterator<MObject> iterator = doc.getAllObjects().iterator();
    int asno = 0; // Assigners number
    MPolyline l;
    MObject object;
    while (iterator.hasNext()) {
      object = iterator.next();
      if (object instanceof MPolyline) {
        l = (MPolyline) object;
        if (l instanceof MAssigner) {
          ++asno;
        }
      }
    }
    return asno > 0 && asno < 4;
  }

  public void setDeleteRemovesTerminalAtoms(boolean deleteRemovesTerminalAtoms) {
    this.deleteRemovesTerminalAtoms = deleteRemovesTerminalAtoms;
  }

  public boolean isDeleteRemovesTerminalAtoms() {
    return deleteRemovesTerminalAtoms;
  }

  /*
   * Sets the atom selection mode. When entering it, the current selection is
   * saved as the shadowed fragment and the selection is cleared.
   */
  private void setAtomSelectionMode(int atomSelectionMode) {
    // Setting the current mode again does nothing. Entering from no mode saves the selection as
    // the shadowed fragment, shown by the tool, and clears the selection; this needs an installed
    // tool.
    if (this.atomSelectionMode == atomSelectionMode)
      return;
    if (!isInAtomSelectionMode()) {
      prevCurfrag = getSelectionDoc().cloneDocument();
      currentTool.setShadowedFragment(prevCurfrag);
      clearSelection();
    }
    this.atomSelectionMode = atomSelectionMode;
  }

  private int getMaxSelectedAtomCount() {
    switch (atomSelectionMode) {
    case CENTER_SELECTION_MODE:
      return 1;
    case AXIS_SELECTION_MODE:
      return 2;
    default:
      return 0;
    }
  }

  public boolean isInAtomSelectionMode() {
    return atomSelectionMode != NO_SELECTION_MODE;
  }

  public boolean canEndAtomSelectionMode() {
    return getMaxSelectedAtomCount() == getSelectionDoc().getMainMoleculeGraph().getAtomCount();
  }

  /*
   * Must be an atom selection mode already started.
   */
  public void addToAtomSelection(MolAtom... atoms) {
    // The whole batch is refused if it would exceed the mode's limit. Example: in axis mode with
    // one atom selected, adding two gives 3 > 2, so nothing is added.
    if (atoms.length + getSelectionDoc().getMainMoleculeGraph().getAtomCount() > getMaxSelectedAtomCount())
      return;
    for (MolAtom a : atoms) {
      MoleculeRelatedUtilities.selectAtom(a, getSelectionDoc().getMainMoleculeGraph());
    }
    getDocument().setObjectContainingSelection(null);
    getSelectionDoc().setObjectContainingSelection(null);
    clearCurfrag();
  }

  /**
   * Runs the ending for the current mode under the molecule's lock, then leaves the mode; without
   * a mode it returns at once.
   */
  public void endAtomSelectionMode() {
    if (atomSelectionMode == NO_SELECTION_MODE)
      return;
    synchronized (getMol().getLock()) {
      switch (atomSelectionMode) {
      case CENTER_SELECTION_MODE:
        endCenterSelection();
        break;
      case AXIS_SELECTION_MODE:
        endAxisSelection();
        break;
      default:
        throw new IllegalStateException();
      }
    }
    setAtomSelectionMode(NO_SELECTION_MODE);
  }

  /**
   * The picked atom is read before the saved selection comes back, and the restored selection is
   * mirrored through it.
   */
  private void endCenterSelection() {
    MolAtom[] aa = getSelectionDoc().getMainMoleculeGraph().getAtomArray();
    fusePrevCurf();
    Mirror.mirror(getSelectionDoc().getMainMoleculeGraph(), aa[0]);
  }

  /**
   * The two picked atoms become origin and axis before the saved selection is restored, and a
   * persistent 3D rotation starts.
   */
  private void endAxisSelection() {
    MolAtom[] aa = getSelectionDoc().getMainMoleculeGraph().getAtomArray();
    setRotationOrigoPoint(aa[0].getLocation());
    setRotationAxisPoint(aa[1].getLocation());
    fusePrevCurf();
    setMoveMode(MOV_ROT3D, true);
    setActualRotate3dPhiX_Y(false);
  }
  
  /**
   * The saved selection is fused back into the cleared selection and becomes curfrag, which clears
   * the fragment that was current before.
   */
  private void fusePrevCurf() {
    MDocument prevCurf = prevCurfrag;
    unselect();
    MoleculeGraph prevsel = prevCurf.getMainMoleculeGraph();
    getSelectionDoc().getMainMoleculeGraph().fuse(prevsel);
    setCurfrag(prevCurf);
    select();
  }

  /**
   * With arbitrary, a center-picking mode starts and the mirror happens when it ends, returning
   * true. Otherwise each selected fragment is mirrored at once and false is returned.
   */
  public boolean invertSelection(boolean arbitrary) {
    if (arbitrary){
      setAtomSelectionMode(CENTER_SELECTION_MODE);
    }
    else{
        MoleculeGraph[] sel;
        if (getSelectionDoc().getMainMoleculeGraph().getFragCount(1) > 1)
            sel = getSelectionDoc().getMainMoleculeGraph().findFrags(SelectionMolecule.class, 1);
      else
                sel = new MoleculeGraph[] { getSelectionDoc().getMainMoleculeGraph() };
      for (MoleculeGraph fragment : sel) {
        Mirror.mirror(fragment);
      }
    }
    return arbitrary;
  }
  
  private void clearSelection() {
    getSelectionDoc().clear();
  }
  
  public MSelectionDocument getSelectionDoc() {
      return selectionDoc;
  }

  public boolean isNewKeyboardMotion() {
    return newKeyboardMotion;
  }

  public void setNewKeyboardMotion(boolean newKeyboardMotion) {
    this.newKeyboardMotion = newKeyboardMotion;
  }

  public DPoint3[] getSelectionHPoints() {
      return selectionHPoints;
  }

  /**
   * Returns copies of the four corners when a view transform exists, otherwise the stored array
   * itself.
   */
  public DPoint3[] getScreenSelectionHPoints() {
      CTransform3D trot = getPainterViewTransform();
      if (trot != null) {
          DPoint3[] p = new DPoint3[4];
          for (int i = 0; i < 4; i++) {
              p[i] = (selectionHPoints[i].clone());
          }
          return p;
      }
      return getSelectionHPoints();
  }

  /** Kijeloles hatarolo teglalapjanak sarok pontjanak kikereso algoritmus */
     public void updateSelectionHPoints() {
 // Leaves the old corners in place when nothing is selected. The corners come from the bounds
 // indexes 0, 1, 3 and 4.
 if (hasSelection()) {
    SelectionMolecule selMol = getSelectionDoc().getMainMoleculeGraph();
    double[] borders = getPainter().preCalcBounds(selMol);
    selectionHPoints[0] = new DPoint3(borders[0], borders[4], 0d);
    selectionHPoints[1] = new DPoint3(borders[0], borders[1], 0d);
    selectionHPoints[2] = new DPoint3(borders[3], borders[1], 0d);
    selectionHPoints[3] = new DPoint3(borders[3], borders[4], 0d);
  }
     }
  
    /**
     * Resets editor including its state: pointed object, pointed bond,
     * pointed S-groups, current fragment moving, move mode, current tool,
     * joint atom and atom selection mode.
     */
    public synchronized void resetEditor() {
        // An installed tool is needed here when a shadowed fragment exists, because it is cleared
        // and passed back to the tool.
        setPointedObject(null);
        setPntbond(null);
        setPointedSgroups (new ArrayList<> ());
        setCurrfragRotateEnabled(false);
        setCurrfragTranslateEnabled(false);
        setMoveMode(MOV_NONE, false);
        if(currentTool != null){
            currentTool.reset();
        }
        setJointAtom(null);
        inputState.setDragged(false);
        setAtomSelectionMode(NO_SELECTION_MODE);
        if (prevCurfrag != null) {
            prevCurfrag.clear();
      currentTool.setShadowedFragment(prevCurfrag);
        }
    }

  /**
   * A pair is a candidate when its ends are less than 1.54 apart or the pointer lies within the
   * ratio times their distance of the second atom. Example: ends 2 apart and ratio 0.6 need the
   * pointer within 1.2. The candidate nearest to the pointer under d wins; null when none
   * qualifies.
   */
  private static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double d, double minDistanceRatio, CTransform3D transform) {
    if (pairs == null) {
      return null;
    }
    double currentKnownMinDistance = d;
    int minDistanceIdx = -1;
    for (int i = 0; i < pairs.length; ++i) {
      double atomsDistance = DistanceCalculations.calculate2DDistance(pairs[i][0], pairs[i][1], transform);
      if (atomsDistance < 1.54 || DistanceCalculations.calculate2DDistance(
              pairs[i][1], x, y, transform) <= atomsDistance * minDistanceRatio) {
        double currDistance = DistanceCalculations.distanceFromAtomPair(
                pairs[i][0], pairs[i][1], transform, x, y);
        if (currentKnownMinDistance > currDistance) {
          currentKnownMinDistance = currDistance;
          minDistanceIdx = i;
        }
      }
    }
    if (minDistanceIdx > -1) {
      return pairs[minDistanceIdx];
    }
    return null;
  }

  /**
   * Reading the flag also removes it, so a second call on the same molecule returns false.
   */
  public boolean isOriginAFile(Molecule mol) {
    MProp prop = mol.properties().get("ClipboardOriginIsFile");
    mol.properties().remove(prop);
    return prop != null && prop.getPropValue().equals("true");
  }

  public boolean isMouseInside() {
    return inputState.isMouseInside();
  }
}
