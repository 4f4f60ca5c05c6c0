package beldetia.marvin.sketch;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.util.join.MolJoin;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.StringUtil;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class MolEditor implements Serializable, StereoConstants {
    private EditorTool currentTool;
    private EditorContext context;
    private static final long serialVersionUID = 2463379690025911142L;

    //ARRANGEOBJECTSTACK dir
    public static final int ARRANGE_FRONT = 0;
    public static final int ARRANGE_BACK = 1;

    // modifiers
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL = 2;
    public static final int MOD_ALT = 8;
    public static final int MOD_BUTTON1 = 16;

    //MOV motion type
    public static final int MOV_NONE = 0;
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;

    //SELECTALL selall
    public static final int SELECTALL = 13;
    public static final int UNSELECTALL = 14;
    public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;

    //FLIP direction
    public static final int HFLIP = 16;
    public static final int VFLIP = 17;
    public static final int HMIRROR = 18;
    public static final int VMIRROR = 19;
    public static final int CLEAR = 21;

    //MAPATOMS mapatoms
    public static final int MAPATOMS = 25;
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

    public static final int SET_OBJECT_COLOR = 0;
    public static final int SET_OBJECT_LINE_COLOR = 1;
    public static final int SET_OBJECT_BG = 2;

    public static final int SET_OBJECT_LINE_THICKNESS = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP = 2;
    public static final int SET_OBJECT_LINE_HEAD_SKIP = 3;
    public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
    public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
    public static final int SET_OBJECT_ARROW_HEAD_WIDTH = 6;
    public static final int SET_OBJECT_ARROW_TAIL_WIDTH = 7;
    public static final int SET_OBJECT_FONT_SIZE = 8;
    public static final int SET_OBJECT_BASE_FONT_FAMILY = 0;

    /**
     * MOV_ROT3D_NONE is -1, the value rotation3DMode starts with in the constructor.
     */
    public static final int MOV_ROT3D_NONE = -1;
    public static final int MOV_ROT3D_ARBITRARY = 0;
    public static final int MOV_ROT3D_X = 1;
    public static final int MOV_ROT3D_Y = 2;
    public static final int MOV_ROT3D_Z = 3;
    public static final int MOV_ROT3D_FREE = 4;
    public static final int MOV_ROT3D_GROUP = 5;
    private static final int NO_SELECTION_MODE = 0;
    private static final int CENTER_SELECTION_MODE = 1;
    private static final int AXIS_SELECTION_MODE = 2;

    private transient PointedObject pntObject;

    /**
     * The Sgroups that are currently pointed.
     */
    private transient List<Sgroup> pntSgroups = new ArrayList<Sgroup>();
    private int moveMode = MOV_NONE;
    private boolean persistentMoveMode = false;

    private MDocument document;
    private MSelectionDocument selectionDoc;

    private static HashMap<String, List<Integer>> extraBondIdMapping = null;
    private static HashMap<String, List<Integer>> queryAtomIdMapping = null;
    private static HashMap<String, List<Integer>> atomStringIdMapping = null;
    private List<Integer> elements = null;
    private Set<Integer> queryAtoms = null;
    private Set<Integer> extraBonds = null;
    private Set<Integer> atomStrings = null;
    private Set<String> disabledAliases = new HashSet<String>();
    private boolean lpEnabled = true;
    private boolean starEnabled = true;
    private boolean reactionSupported = true;
    private int chiralitySupport = 1;

    private double stickdst;
    private double mergedst;

    private transient int mappingMethod = MAPATOMS_COMPLETE;

    private History history;

    private MolPainter painter;

    private transient CTransform3D transformMatrix;

    private MDocument curfrag; //current fragment
    private MDocument prevCurfrag; // fragment of the previous selection
    private Molecule flyingBondMol;
    public boolean curfragMoved;
    private boolean canRotCurfrag;
    private boolean canMovCurfrag;

    private int atomSelectionMode = NO_SELECTION_MODE;

    //these values are needed in various phases of the rotate operation
    private double curfragR; // pseudo radius of current fragment

    //These are needed for 2D rotation
    private DPoint3 rotO = new DPoint3();
    private DPoint3 rotAxisPoint;
    private boolean isAxisSet;
    private double rotateZPhi;
    private double rotatePhi = 0;

    //These are needed for free 3D rotation
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private double rotate3dx;
    private double rotate3dy;
    private int rotate3direction;


    private Molecule atomBranchPiece;
    private Molecule piece;
    private Molecule pieceOriginalObject;
    private Molecule showMolecule;

    public boolean bondDrawMode;
    boolean newSelection;
    public int lastBondFlags;
    public String lastQueryBondString;
    private MolAtom jointAtom;
    private MolJoin curfragJoin;
    private boolean bondDraggedAlong;
    private boolean historizeEnabled;
    private boolean documentEdited;

    private transient boolean deserializing;

    private boolean isDataSgroupLabelPointed;
    private DataSgroup dataSgroupObject;
    private boolean hadSelection;

    private int[] scrollBarVals;

    private MDocument lastSelectionDoc;
    private Point lastSelectionCorner;
    private double lastSelectionScale;
    private boolean selectionHistorized;
    private boolean historizeUnSelection;
    private boolean deleteRemovesTerminalAtoms;
    private int rotation3DMode;
    private boolean newKeyboardMotion;
    private DPoint3[] selectionHPoints;
    private transient EditorInput inputState;
    private transient EditorListener listener;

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
        // Starts as MOV_ROT3D_NONE.
        rotation3DMode = -1;
        newKeyboardMotion = true;
        selectionHPoints = new DPoint3[4];
        // The input state and history are created before the painter and molecule are set.
        inputState = new EditorInput();
        history = new History();
        setPainter(p);
        initTransient();
        Molecule mol = new RgMolecule();
        new MDocument(mol);
        // The editor starts with an empty RgMolecule and an empty selection fragment, so curfrag
        // is never null after construction.
        setMol(mol);
        curfrag = new MSelectionDocument(new SelectionMolecule());
        // The context is created last and receives this editor after all fields above are set.
        context = new EditorContext(this);
    }

    /**
     * Each setter below keeps the editor's field as the stored value and mirrors it to the current
     * tool when there is one.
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

    /**
     * Throws if the pointed list was set to null.
     */
    public int getPointedSgroupsVectorSize() {
        return getPointedSgroups().size();
    }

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
     * The tool gets its own copy of the center, so changes made on the tool side do not move rotO.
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
     * Once an axis point is held, later calls copy into that same instance rather than replacing
     * it. The object first passed in keeps being updated, and the tool holds that same reference.
     * Passing null drops it.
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
     * Built once on first use and shared by all editors through a static field. Later calls return
     * immediately.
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
        // The plain and "_single" hashed keys map to the same id, and any string containing
        // "hashed_single" also contains "hashed".
        extraBondIdMapping.put("hashed", Arrays.asList(new Integer[] {-2147483647}));
        extraBondIdMapping.put("hashed_single", Arrays.asList(new Integer[] {-2147483647}));
        extraBondIdMapping.put("hashed_double", Arrays.asList(new Integer[] {-2147483646}));
        extraBondIdMapping.put("hashed_aromatic", Arrays.asList(new Integer[] {-2147483644}));
    }

    /**
     * Built once and shared statically, like the bond mapping.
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
     * Built once and shared statically. The values are the full set used when no atom-string list
     * is given.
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
     * Parses a list such as "H,C-O" into atomic numbers 1, 6, 7, 8. A range adds prevAtomNum+1 up
     * to the upper bound, because the lower bound was already added as a single token. Only the
     * first non-null call has any effect.
     */
    public void initAllowedElements(String elementsStr) {
        if (elementsStr != null && elements == null) {
            elements = new ArrayList();
            // With returnDelims set to true, "," and "-" come back as tokens, so the loop can tell
            // a range from a plain list.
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
                        // A leading "-" starts from prevAtomNum 0, so "-C" adds 1 to 6.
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
     * Keys are matched by substring, not by token, so one word can enable several keys. For
     * example, "aromany" contains "arom", "any" and "aromany", giving {4, 0, 6, 7}, and "notlist"
     * also matches "list", giving {129, 128}. str must not be null.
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

    public void initAllowedExtraBonds(String extraBondStr) {
        if (extraBondStr != null && extraBonds == null) {
            initExtraBondIdMapping();
            extraBonds = initSettingsListBasedOnStringAndMapping(extraBondStr, extraBondIdMapping);
       }
    }

    public void disableSpecialNode() {
        lpEnabled = false;
        starEnabled = false;
        // Filling atomStrings with every mapped id here means a later initAllowedAtomStrings call
        // returns early and cannot narrow the set.
        if (atomStrings == null) {
            initAllowedAtomStrings(null);
        }
        // These names are compared in lower case by isAllowed(String), so every entry must be
        // written in lower case.
        Collections.addAll(disabledAliases, new String[] {"pol","pseudo","alkyl","alkenyl","alkynyl","carboaryl","haloalkyl","heterocyclyl","heteromonoaryl","heteromonoalicyclyl","heterosubstitutedalkyl","hydroxyalkyl","carboalicyclyl","fusedhetero","halogen","protecting","unknowngroup","actinide","lanthanide","othermetal","metal","transitionmetal","alkalimetal","carbontree","cyclyl","ringsegment","anygroup","xx","anyatom"});
    }

    public void initAllowedQueryAtoms(String queryAtomStr, boolean appendAnyAndHetero) {
        if (queryAtomStr != null && queryAtoms == null) {
            initQueryAtomIdMapping();
            if (appendAnyAndHetero) {
                // Prefixing "any,hetero," makes sure ids 131 and 132 are always allowed, whatever
                // the caller lists.
                queryAtoms = initSettingsListBasedOnStringAndMapping("any,hetero," + queryAtomStr, queryAtomIdMapping);
            } else {
                queryAtoms = initSettingsListBasedOnStringAndMapping(queryAtomStr, queryAtomIdMapping);
            }
        }
    }

    public void initAllowedAtomStrings(String atomStringsStr) {
        if (atomStrings != null) {
            return;
        }
        initAtomStringIdMapping();
        if (atomStringsStr == null) {
            // A null list means every mapped atom string is allowed, not none.
            atomStrings = getAllAtomStrings();
        } else {
            atomStrings = initSettingsListBasedOnStringAndMapping(atomStringsStr, atomStringIdMapping);
        }
    }

    private Set<Integer> getAllAtomStrings() {

        Set<Integer> strings = new HashSet();
        for (List<Integer> list : atomStringIdMapping.values()) {
            strings.addAll(list);
        }
        return strings;
    }

    /**
     * Only single atoms and single bonds are actually checked. Sgroups, chains, null and any other
     * shape are always allowed. Because the Sgroup test comes first, a one-atom Sgroup is never
     * checked as an atom.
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
     * Same rules as isAllowed(Molecule), except that the Sgroup test also accepts a selection that
     * covers exactly one whole Sgroup.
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

    public final boolean isAllowed(String alias) {
        // The alias is lower-cased first, so the check ignores case.
        return !disabledAliases.contains(StringUtil.toLowerCase(alias));
    }

    /**
     * True for a single SgroupAtom. It is also true when every selected atom has the same non-null
     * attach parent Sgroup and the selection holds all of that Sgroup's atoms. An empty selection
     * gives false.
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

    private final boolean isAllowedBond(MolBond bond) {

        int f = bond.getFlags();
        if (SgroupBondUtil.isBondRegisteredAsSgroupBond(bond))
            return false;
        // Sgroup-registered bonds are rejected before any flag test. Otherwise a bond passes if
        // its low four flag bits are 1 to 3, if any 0xf000 bit or the 0x200 bit is set, or if no
        // extra-bond restriction was configured. Failing those, the whole flag word must equal one
        // of the configured ids exactly, so an extra bit makes the match fail.
        return 1 <= (f & 0xf) && (f & 0xf) <= 3
                || (f & 0xf000) != 0 || (f & 0x200) != 0
                || extraBonds == null || extraBonds.contains(new Integer(f));
    }


}
