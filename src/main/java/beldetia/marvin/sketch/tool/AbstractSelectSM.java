/*
 * Implements the shared mouse handling for selection tools in the molecule editor. A press
 * (buttonDown) looks at what is under the pointer and then does one of three things: it toggles
 * the selection directly, it stages the hit item in the editor's current fragment for dragging, or
 * it starts an area selection through the SelectUtil helper. Drags (pointerDrag) then move a text
 * cursor, a data group label, an arrow end, or the staged fragment, or they grow the area
 * selection, in that order of priority. A release (buttonUp) merges a moved fragment back or
 * toggles the staged items into the selection document, and then decides what history to record.
 * The fields selectingText, dataSgroupLabelMoving, polyline and draggedObject carry state from
 * press to release.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.util.geometry.Distance2D;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for selection tools; subclasses supply only how an area selection begins and whether
 * one is running.
 */
public abstract class AbstractSelectSM extends SketchMode {

    private static final long serialVersionUID = -3234421161340066358L;

    /**
     * Arrow whose end is being dragged. buttonDownOnObject sets it when a highlighted MRArrow is
     * found, and buttonUp sets it back to null on every path except the early text-cursor return.
     */
    protected transient MPolyline polyline = null;
    /**
     * Point or arrow under the pointer during an arrow-end drag. pointerDrag captures it lazily,
     * and buttonUp clears it in its branch that returns 2. writeObject never writes it, so a
     * deserialized tool starts with null here.
     */
    protected MObject draggedObject = null;

    /**
     * Area-selection helper. It is the only state writeObject stores, and reset, painting and end
     * of selection all delegate to it.
     */
    protected SelectUtil selectUtil;

    /**
     * True from a press on a detached data group label until the next release; while it is set,
     * pointerDrag tries to move that label before anything else.
     */
    private boolean dataSgroupLabelMoving = false;
    /**
     * Set when a press lands inside the focused text box; drags then extend the text selection,
     * and the matching release clears the flag.
     */
    protected boolean selectingText;

    /**
     * The selection helper is bound to the same editor as the tool.
     */
    public AbstractSelectSM(MolEditor e, ToolOwner owner) {
        super(e, owner);
        selectUtil = new SelectUtil(e);
    }

    /**
     * Lets this tool hit charges, atoms, bonds, groups, no-structure items, points and other
     * objects; the collectors that need label geometry get the painter's atom labeller and font
     * settings.
     */
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        MolPainter painter = getEditor().getPainter();
        return new TargetCollector[] {
            Collectors.chargeCollector(painter.getAtomLabeller(), painter.getFontSettings()),
            Collectors.atomCollector(),
            Collectors.bondCollector(),
            Collectors.sgroupCollector(painter.getFontSettings()),
            Collectors.noStructureCollector(painter.getFontSettings()),
            Collectors.mPointCollector(),
            Collectors.mObjectCollector()
        };
    }

    /**
     * Called by buttonDown when the press hits nothing and atom selection mode is off; subclasses
     * start their own kind of area selection here.
     */
    protected abstract void beginSelection();

    /**
     * True routes drags to selectUtil.doS and a release (with an empty current fragment and no
     * persistent move mode) to endSelection.
     */
    protected abstract boolean isSelecting();

    @Override
    public boolean isSelector() {
        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MolEditor med = getEditor();
        if (selectingText) {
            MTextBox t = med.getFocusedMTextBox();
            if (t != null) {
                DPoint3 ptr = med.getPointerPos();
                // A negative position means the pointer is outside the text, so the drag falls
                // through to the later cases instead of moving the cursor.
                int i = t.determinePosition(ptr, true);
                if (i >= 0) {
                    t.setCursorPos(i, true);
                    return true;
                }
            }
        }

        if (dataSgroupLabelMoving) {
            // If the label could not be moved, the drag continues to the other cases.
            if (med.moveDataSgroupLabel()) {
                return true;
            }
        }

        // moving the end points of polylines, snapping the direction step-by-step
        // unless shift is held

        if (polyline != null) {
            // The dragged object is taken from the pointed object on the first drag step only, and
            // stays fixed for the rest of the drag.
            if (draggedObject == null) {
                PointedObject po = med.getPointedObject();
                if (po != null && po instanceof MObjectPO) {
                    draggedObject = ((MObjectPO) po).getMObject();
                }
            }
            // Arrow midpoints are skipped here and fall through to the fragment move below.
            if (draggedObject != null  && !(draggedObject instanceof MMidPoint)) {
                CTransform3D t = med.getPainter().getTransformations().getViewTransform();
                MPoint aps[] = polyline.getPoints();
                DPoint3 o = null;
                int i = -1;
                // Only the two ends of the arrow get index handling: i is the dragged end and o is
                // the opposite end in view coordinates; any other dragged object leaves i at -1
                // and o at null.
                if (draggedObject.equals(aps[1])) {
                    o = aps[0].getLocation(t);
                    i = 1;
                } else if (draggedObject.equals(aps[0])) {
                    o = aps[1].getLocation(t);
                    i = 0;
                }
                // Snapping keeps the distance to the fixed end and rounds the direction to
                // multiples of pi/60 (3 degrees). Example: dx=10, dy=1 gives f=0.0997 rad;
                // f/df=1.904 rounds to 2, so phi=0.1047 rad (6 degrees); r=10.05, and the end is
                // placed at o minus (9.995, 1.050).
                if (o != null && !isShiftDown(modifiers) && i != -1) {
                    DPoint3 pa = med.getPointerPos();
                    double dx = o.x - pa.x;
                    double dy = o.y - pa.y;
                    // When the pointer sits exactly on the fixed end, the angle is taken as 0; r
                    // is 0 then too, so the end lands on o.
                    final double f =
                        (dx == 0.0 && dy == 0.0) ?
                        0.0 : Math.atan2(dy, dx);
                    final double df = Math.PI / 60.0;
                    double phi = Math.round(f / df) * df;
                    double r = Math.hypot(dx, dy);
                    DPoint3 pm = new DPoint3(o.x - r * Math.cos(phi), o.y - r * Math.sin(phi), o.z);
                    aps[i].setLocation(pm, t);
                    ((MPoint) draggedObject).setLocation(pm, t);
                } else {
                    // With shift held, or when no end was matched, the object follows the pointer
                    // delta. The polyline point is then synced from the moved point, or, for a
                    // whole arrow, both ends are copied from its first two points.
                    DPoint3 dpos = med.getPointerPosDiff();
                    CTransform3D T = new CTransform3D();
                    T.setTranslation(dpos);
                    draggedObject.transform(T, 1, t);
                    if (i > -1) {
                        aps[i].setLocation(((MPoint) draggedObject).getLocation(), t);
                    } else if (draggedObject instanceof MRArrow) {
                        DPoint3 startPoint = draggedObject.getPoint(0).getLocation();
                        DPoint3 endPoint = draggedObject.getPoint(1).getLocation();
                        aps[0].setLocation(startPoint, t);
                        aps[1].setLocation(endPoint, t);
                    }
                }
                // The edited point array is handed back to the polyline before the drag reports a
                // change.
                polyline.setPoints(aps);
                return true;
            }
        }

        // Moving or rotating the fragment staged at press time takes precedence over area
        // selection.
        if (med.moveOrRotateCurfrag(modifiers, true)) {
            return true;
        }

        if (isSelecting()) {
            boolean dirty = false;
            // While shift is up and something is selected, edit(14) is applied on this drag step,
            // and the step then counts as a change.
            if (!isShiftDown(modifiers) && !getEditor().getSelectionDoc().isEmpty()) {
                getEditor().edit(14);
                dirty = true;
            }
            // The non-short-circuit | makes doS run even when dirty is already true.
            return dirty | selectUtil.doS();
        }
        return false;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public boolean canPointToMObject() {
        return true;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDoc();
        // Unless a persistent move mode is active, a press inside the focused text box only
        // positions the cursor and starts text selection, skipping all structure handling.
        if (!med.isMoveModePersistent()) {
            MTextBox t = med.getFocusedMTextBox();
            if (t != null) {
                DPoint3 ptr = med.getPointerPos();
                int i = t.determinePosition(ptr, false);
                if (i >= 0) {
                    t.setCursorPos(i, false);
                    selectingText = true;
                    return 1;
                }
            }
        }

        Molecule mol = med.getMol();
        SelectionMolecule selmol = med.
                getSelectionDoc().getMainMoleculeGraph();

        // The hit classification and every selection or fragment change below run while holding
        // the molecule lock.
        synchronized (mol.getLock()) {
            PointedObject po = getPointedObject();

            // Since && binds tighter than ||, this branch runs when no persistent move mode is set
            // and either neither fragment rotation nor translation is enabled, or the press hit an
            // internally selectable object; otherwise the current selection is staged as the
            // fragment to move.
            if (!med.isMoveModePersistent()
                    && ((!isCurrentFragmentRotationEnabled()
                    && !isCurrentFragmentTranslationEnabled())
                    || (po != null && po instanceof MObjectPO)
                    && ((MObjectPO) po).getMObject().isInternalSelectable())) {
                if (po != null) {
                    if (po instanceof AtomPO) {
                        buttonDownOnAtom(((AtomPO) po).getAtom(), modifiers);
                    } else if (po instanceof BondPO) {
                        buttonDownOnBond(((BondPO) po).getBond(), modifiers);
                    } else if (po instanceof SgroupPO) {
                        buttonDownOnSgroup(((SgroupPO) po).getContainedObject(), modifiers,
                                           ((SgroupPO) po).isDataLabelPointed,
                                           dblClick && !getEditor().isInAtomSelectionMode());
                    } else if (po instanceof MObjectPO && isDraggableMObjectPO(po, mol)) {
                        buttonDownOnObject(((MObjectPO) po).getMObject(), modifiers);
                    } else if (po instanceof NoStructurePO) {
                        buttonDownOnNoStructure(((NoStructurePO) po).getContainedObject(), modifiers);
                    }
                } else if (!med.isInAtomSelectionMode()) {
                    beginSelection();
                    med.setRotationAxisPoint(null);
                }
            } else {
                // CURFRAG
                if (!med.isMoveModePersistent()) {
                    // Move mode becomes 2 when rotation is enabled, 1 when only translation is
                    // enabled, and 0 otherwise.
                    med.setMoveMode(isCurrentFragmentRotationEnabled()
                            ? 2
                            : (isCurrentFragmentTranslationEnabled()
                                    ? 1
                                    : 0),
                            false);
                }
                // join & copy current selection to curfrag
                selmol.regenBonds();
                // The staged fragment is rebuilt from scratch: a fresh selection document gets the
                // selected atoms through clonelesscopy, then every selected object except
                // MChemicalStruct entries, then the selected no-structure items.
                med.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(med.getDocument()));
                MDocument cf = med.getCurfrag();
                selmol.clonelesscopy(cf.getMainMoleculeGraph());

                // copy other selected objects to curfrag
                for (int i = 0; i < seldoc.getObjectCount(); i++) {
                    MObject o = seldoc.getObject(i);
                    if (!(o instanceof MChemicalStruct)) {
                        cf.addObject(o);
                    }
                }
                NoStructure.addToSelection(cf, seldoc);
            }
            if (dblClick) {
                handleDoubleClick();
            }
        }
        return 0;
    }

    /**
     * False only for a reaction sign while automatic reaction is enabled and the molecule is a
     * reaction; every other object counts as draggable.
     */
    private boolean isDraggableMObjectPO(PointedObject po, Molecule mol) {
        return !((po.getContainedObject() instanceof MReactionSign)
                    && getEditor().getContext().getPainterCommon().isAutomaticReactionEnabled()
                    && mol.isReaction());
    }

    /**
     * Double click selects the fragment under the pointer, except in atom selection mode;
     * subclasses may override it.
     */
    protected void handleDoubleClick() {
        if (getEditor().isInAtomSelectionMode()) {
            return;
        }
        selectFragment();
    }

    /**
     * Toggles selection of a whole connected fragment, or adds a single object, at the pointer.
     * The seed is found in this order: nearest atom, the first atom of a pointed group, the first
     * atom of the nearest bond, and finally any object at the raw pointer position.
     */
    protected final void selectFragment() {
        MolEditor med = getEditor();
        MSelectionDocument seldoc = med.getSelectionDoc();

        Molecule mol = med.getMol();
        synchronized (mol.getLock()) {
            SelectionMolecule selmol = med.
                    getSelectionDoc().getMainMoleculeGraph();
            DPoint3 ptr = med.getPointerPos();
            double sr = med.getStickdst();
            MolAtom potatoms[] = mol.getAtomArray();
            CTransform3D trot = med.getPainter().getTransformations().getViewTransform();

            // Atom and bond searches use the pointer moved into the view frame with radius
            // getStickdst, while findObjectAt gets the untransformed pointer coordinates.
            DPoint3 p = ptr.clone();
            trot.transform(p);

            MolAtom atom = Distance2D.findNearAtom(potatoms, p.x, p.y, sr, true, trot);
            MObject pobj = null;

            boolean selectedPointingAtABond = false;
            MolBond pointedBond = null;

            if (atom == null && med.getPointedObject() instanceof SgroupPO) {
                Sgroup sgroup = (Sgroup) med.getPointedObject().getContainedObject();
                if (sgroup.getAtomCount() > 0) {
                    atom = sgroup.getAtom(0);
                }
            }
            if (atom == null) {
                MolBond potbonds[] = mol.getBondArray();
                if ((pointedBond = Distance2D.findNearBond(potbonds, p.x, p.y, sr, trot)) != null) {
                    atom = pointedBond.getAtom1();
                    // Pointing at a bond seeds from its first atom; this flag makes the toggle
                    // test ignore the bond's own two atoms.
                    selectedPointingAtABond = atom != null;
                }
            }

            if (atom == null) {
                double dist[] = new double[1];
                pobj = findObjectAt(ptr.x, ptr.y, dist);
            }
            // If nothing was found, the double click leaves the editor untouched.
            if (atom != null || pobj != null) {
                // Move modes, the staged fragment, the object selection and both area-selection
                // shapes are all dropped before the new fragment selection is made.
                med.setCurrfragRotateEnabled(false);
                med.setCurrfragTranslateEnabled(false);
                med.setMoveMode(MolEditor.MOV_NONE, false);
                med.clearCurfrag();
                seldoc.selectAllObjects(false);
                selectUtil.selPoly = null;
                selectUtil.selRect = null;
                if (atom != null) {
                    MoleculeGraph frag = MoleculeRelatedUtilities.createSelectionMol(mol);
                    MoleculeGraph pmol = atom.getParent();
                    // The fragment is searched in the atom's own parent graph, using the atom's
                    // index there rather than in mol.
                    pmol.findFrag(pmol.indexOf(atom), 1, frag);
                    boolean hasSelected = false;
                    // Example: chain A-B-C, pointed bond A-B, only A and B selected. No other atom
                    // counts, so hasSelected stays false and the whole chain is fused into the
                    // selection. If C were selected as well, the whole chain would be unselected
                    // instead.
                    if (selectedPointingAtABond
                            && pointedBond != null) {
                        int selAtom1 = selmol.indexOf(pointedBond.getAtom1());
                        int selAtom2 = selmol.indexOf(pointedBond.getAtom2());
                        int idx;
                        for (int i = 0;
                                i < frag.getAtomCount() && !hasSelected;
                                i++) {
                            idx = selmol.indexOf(frag.getAtom(i));

                            hasSelected = idx >= 0
                                    && idx != selAtom1
                                    && idx != selAtom2;
                        }
                    } else {
                        for (int i = 0;
                                i < frag.getAtomCount() && !hasSelected;
                                i++) {
                            hasSelected = selmol.indexOf(frag.getAtom(i)) >= 0;
                        }
                    }
                    boolean isPointedAtomSelected = selmol.indexOf(atom) >= 0;
                    if (hasSelected && isPointedAtomSelected) {
                        for (int i = 0; i < frag.getAtomCount(); i++) {
                            med.unselectAtom(frag.getAtom(i));
                        }
                    } else {
                        selmol.fuse(frag);
                    }
                    // When the fragment lies in a group with brackets, those brackets are selected
                    // too.
                    Sgroup sg = SgroupUtilShadow.findContainingSgroup(frag.getAtomArray(), mol);
                    if (sg != null && sg.getBracketCount() != 0) {
                        ArrayList<MBracket> brackets = sg.getBrackets();
                        for (int k = 0; k < brackets.size(); k++) {
                            seldoc.addObject(brackets.get(k));
                            brackets.get(k).setSelected(true);
                        }
                    }
                } else if (pobj != null) {
                    if (!seldoc.contains(pobj)) {
                        seldoc.addObject(pobj);
                    }
                }
                med.select();
            }
        }
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MolEditor med = getEditor();
        MDocument doc = med.getDocument();

        med.updateMolecule();

        // History recording is disabled for the body, and the previous flag is restored on both
        // exits.
        boolean histEnabled = med.setHistorizeEnabled(false);
        doc.setDraggedObject(null);

        MTextBox t = med.getFocusedMTextBox();
        // Ends text selection; the cursor is set only if the release is still inside the text,
        // otherwise the release continues as a normal one.
        if (!med.isMoveModePersistent() && t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr, false);
            selectingText = false;
            if (i >= 0) {
                t.setCursorPos(i, true);
                med.setHistorizeEnabled(histEnabled);
                return 1;
            }
        }

        int ret = 0;

        Object molLock = med.getMol().getLock();
        MoleculeGraph selmol = med.getSelectionDoc().getMainMoleculeGraph();

        // A label drag simply ends here, with no selection change.
        if (dataSgroupLabelMoving) {
            dataSgroupLabelMoving = false;
            med.setDataSgroupObject(null);
            ret = 0;
        } else if (!med.isMoveModePersistent() && med.getCurfrag().isEmpty() && isSelecting()) {
            ret = endSelection(modifiers);
        } else if (!med.isInAtomSelectionMode()) {
            if (med.curfragMoved) {
                synchronized (molLock) {
                    // The moved fragment is merged back through join; a null result leaves nothing
                    // staged. The reaction is then restored or rebuilt from the edited molecule.
                    MDocument scf = med.join(med.getCurfragJoin(), med.getCurfrag(), 3);
                    if (scf != null) {
                        med.setCurfrag(scf);
                    } else {
                        med.clearCurfrag();
                    }
                    RxnActions.restoreNonReactionIfPossible(med.getContext());
                    RxnActions.rebuildReaction(med.getContext().getContainedMolecule());

                    MDocument cf = med.getCurfrag();
                    MoleculeGraph mcf = cf.getMainMoleculeGraph();

                    // If the merged fragment is inside the selection, pointer state is cleared,
                    // and a 3D rotation either falls back to translation or sets its axis.
                    // Otherwise a single-atom fragment becomes the pointed atom and a single-bond
                    // fragment the pointed bond.
                    if (selmol.contains(mcf)) {
                        med.setPointedObject(null);
                        med.setPntbond(null);
                        if (getMoveMode() == MolEditor.MOV_ROT3D) {
                            if (!med.can3DRotateStructure()) {
                                med.setMoveMode(MolEditor.MOV_TRANSLATE, false);
                            } else {
                                med.setRotationAxisPoint();
                                med.setActualRotate3dPhiX_Y(false);
                            }
                        }
                    } else {
                        if (MoleculeDrawingUtil.isAtom(mcf)) {
                            MolAtom atom = mcf.getAtom(0);
                            med.setPointedObject(new AtomPO(atom));
                        } else {
                            med.setPointedObject(null);
                        }
                        med.setPntbond(MoleculeDrawingUtil.isBond(mcf) ? mcf.getBond(0) : null);
                    }
                    med.setDragged(false);

                    ret = 2;
                }
            } else if (med.isMoveModePersistent()) {
                if (!med.isDragged()) {
                    med.setMoveMode(MolEditor.MOV_NONE, false);
                    handleButtonRelease(modifiers);
                }
            } else if (draggedObject != null) {
                ret = 2;
                draggedObject = null;
            } else {
                handleButtonRelease(modifiers);
            }

            if (!med.isMoveModePersistent()) {
                med.clearCurfrag();
            }
        }

        if (med.isInAtomSelectionMode() && med.canEndAtomSelectionMode()) {
            med.endAtomSelectionMode();
            ret = 2;
        }

        if (!med.isMoveModePersistent()) {
            med.setCurrfragRotateEnabled(false);
            med.setCurrfragTranslateEnabled(false);
            med.setMoveMode(MolEditor.MOV_NONE, false);
        }
        med.setDragged(false);

        polyline = null;
        med.invokeSelectionChangedEvent();
        med.setHistorizeEnabled(histEnabled);

        EditorContext context = med.getContext();
        // Return 2 records history at once. Any other value except 1 only prepares selection
        // history. A 1 records history only when an unselection is pending, and then clears that
        // pending state.
        if (doHist && ret == 2) {
            context.histrorizeWithNoMolPropertyChange(false);
        } else if (doHist && ret != 1) {
            med.setLastSelectionToPrepareHistorizing();
        } else if (doHist && med.getHistorizeUnSelection()) {
            context.histrorizeWithNoMolPropertyChange(false);
            med.setHistorizeUnSelection(false);
        }

        // The reaction step runs on every release that gets past the text-cursor return, whatever
        // was recorded.
        ReactionEditUtils.fixReaction(context.getContainedMolecule(),
                context.getPainterCommon().isAutomaticReactionEnabled());
        return ret;
    }

    /**
     * Toggles each staged item against the selection. A staged structure is removed when it is
     * already fully selected and shift is up; otherwise its atoms are added. Other objects and
     * no-structure items flip their membership.
     */
    protected void handleButtonRelease(int modifiers) {
        MolEditor editor = getEditor();
        MDocument selectionDocument = editor.getSelectionDoc();
        MoleculeGraph selectedMolecule = selectionDocument.getMainMoleculeGraph();

        synchronized (editor.getMol().getLock()) {
            MDocument cf = editor.getCurfrag();
            for (int i = 0; i < cf.getObjectCount(); i++) {
                MObject o = cf.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mm = (MChemicalStruct) o;
                    MoleculeGraph m = mm.getMoleculeGraph();
                    int na = m.getAtomCount();
                    // Shift forces adding, so a shift-click never removes a staged structure; an
                    // empty structure is skipped on the adding side.
                    if (selectedMolecule.contains(m) && !isShiftDown(modifiers)) {
                        for (int j = 0; j < na; j++) {
                            MolAtom atom = m.getAtom(j);
                            selectedMolecule.removeAtom(atom);
                        }
                    } else if (na != 0) {
                        for (int j = 0; j < na; j++) {
                            MoleculeRelatedUtilities.selectAtom(m.getAtom(j), selectedMolecule);
                        }
                        unselectSubSelection();
                    }
                } else if (!selectionDocument.contains(o)) {
                    selectionDocument.addObject(o);
                } else {
                    selectionDocument.removeObject(o);
                    o.setSelected(false);
                }
            }

            List<NoStructure> noStructuresInSelection = NoStructure.getAllFromDocument(selectionDocument);
            for (NoStructure struct : NoStructure.getAllFromDocument(cf)) {
                if (noStructuresInSelection.contains(struct)) {
                    struct.setSelected(false);
                    NoStructure.removeFromDocument(struct, selectionDocument);
                } else {
                    struct.setSelected(true);
                    NoStructure.storeInDocument(struct, selectionDocument);
                }
            }

            editor.select();
        }
    }

    /**
     * Finishes the area selection. A click with no drag, no shift and no atom selection mode then
     * applies edit(14) and returns 1, which buttonUp treats as a release with no history entry.
     */
    protected int endSelection(int modifiers) {
        selectUtil.endS();

        MolEditor med = getEditor();
        if (!med.isDragged()
                && !isShiftDown(modifiers)
                && !med.isInAtomSelectionMode()) {
            med.edit(14);
            return 1;
        }
        return 0;
    }

    /**
     * Bit value 1 of the mask is the shift test used throughout; the masks 17 and 18 in the press
     * handlers are 16 with bit 1 or bit 2 added.
     */
    private boolean isShiftDown(int modifiers) {
        return (modifiers & 1) != 0;
    }

    @Override
    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o.getClass() == this.getClass();
    }

    @Override
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        return false;
    }

    @Override
    public void reset() {
        selectUtil.reset();
    }

    @Override
    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    @Override
    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    @Override
    public boolean isSelectUtilIsSelecting() {
        return selectUtil.isSelecting();
    }

    @Override
    public int modkeyChange(int mod) {
        MolEditor med = getEditor();
        int oldmod = med.getModifiers();
        if ((mod & 1) == 0
                && (oldmod & 1) != 0
                && (mod & 0x10) != 0) {
            med.rotateCurrentMoleculeTo3DegreesLine();
            return 1;
        } else if ((mod & 1) != 0
                && (oldmod & 1) == 0
                && getMoveMode() == MolEditor.MOV_ROT3D) {
            med.setActualRotate3dPhiX_Y(true);
            return 1;
        } else if ((mod & 1) == 0
                && (oldmod & 1) != 0
                && getMoveMode() == MolEditor.MOV_ROT3D) {
            med.setActualRotate3dPhiX_Y(false);
            return 1;
        }
        return 0;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only a version byte and the helper are written; since defaultWriteObject is not called,
        // the other non-transient fields are not stored.
        oos.writeByte(0); //version
        oos.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // Any version above 0 is rejected, so older readers refuse newer streams.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        selectUtil = (SelectUtil) ois.readObject();
    }

    /**
     * Presses with any mask other than 16 or 17 do nothing outside atom selection mode. 17 toggles
     * the atom directly, and 16 replaces the selection and stages the atom for dragging.
     */
    protected void buttonDownOnAtom(MolAtom atom, int modifiers) {
        MolEditor med = getEditor();
        boolean wasSelected = atom.isSelected();

        if (med.isInAtomSelectionMode()) {
            med.addToAtomSelection(atom);
        } else if (modifiers == 17) {
            if (wasSelected) {
                med.unselectAtom(atom);
            } else {
                MoleculeRelatedUtilities.selectAtom(atom, med.getSelectionDoc().getMainMoleculeGraph());
                unselectSubSelection();
            }
            med.clearCurfrag();
        } else if (modifiers == 16) { // atom selected

            // forget other selected objects
            med.unselect();
            med.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(med.getDocument()));

            // add atom to curfrag
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            MoleculeRelatedUtilities.selectAtom(atom, mcf);
            unselectSubSelection();
        }
    }

    protected void buttonDownOnBond(MolBond bond, int modifiers) {
        MolEditor med = getEditor();
        MolAtom a1 = bond.getAtom1(),
                a2 = bond.getAtom2();
        // The bond counts as selected only when both of its atoms are, so a half-selected bond is
        // completed by a toggle rather than cleared.
        boolean wasSelected = a1.isSelected() && a2.isSelected();

        if (med.isInAtomSelectionMode()) {
            med.addToAtomSelection(a1, a2);
        } else if (modifiers == 17) {
            if (wasSelected) {
                med.unselectAtom(a1);
                med.unselectAtom(a2);
            } else {
                MoleculeRelatedUtilities.selectAtom(a1, med.getSelectionDoc().getMainMoleculeGraph());
                MoleculeRelatedUtilities.selectAtom(a2, med.getSelectionDoc().getMainMoleculeGraph());
                unselectSubSelection();
            }
            med.clearCurfrag();
        } else if (modifiers == 16) { // bond selected

            // forget other selected objects
            med.unselect();
            med.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(med.getDocument()));

            // add bond to curfrag
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            MoleculeRelatedUtilities.selectAtom(a1, mcf);
            MoleculeRelatedUtilities.selectAtom(a2, mcf);
            unselectSubSelection();
        }
    }

    protected void buttonDownOnSgroup(Sgroup sg, int modifiers,
                                      boolean isDataLabelPointed, boolean dblClick) {
        MolEditor med = getEditor();
        boolean wasSelected = true;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            wasSelected &= sg.getAtom(i).isSelected();
        }

        // toggle selected/deselected
        if (modifiers == 17) {
            if (wasSelected) {
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    MolAtom atom = sg.getAtom(i);
                    med.unselectAtom(atom);
                }
            } else {
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    MolAtom atom = sg.getAtom(i);
                    MoleculeRelatedUtilities.selectAtom(atom, med.getSelectionDoc().getMainMoleculeGraph());
                    unselectSubSelection();
                }
            }
            med.clearCurfrag();
        } else if (isDataLabelPointed
                && (modifiers == 18
                || dblClick)) {
            DataSgroup dsg = (DataSgroup) sg;
            if (dsg.getFieldType() == DataSgroup.FT_URL) {
                NetUtil.openURL(dsg.getData());
            }
        } else if (modifiers == 16) {
            if (isDataLabelPointed) {
                DataSgroup dsg = (DataSgroup) sg;
                // Dragging a detached data label moves only the label: the group is not staged,
                // and pointerDrag moves the label until buttonUp clears the flag.
                if (dsg.isDataDetached()) {
                    // if the Data label is pointed: it isn't add to the curfrag only the
                    // data label is set to move

                    // forget other selected objects
                    med.unselect();

                    dataSgroupLabelMoving = true;
                    med.setDataSgroupObject(dsg);

                    return;
                }
            }
            // forget other selected objects
            med.unselect();
            med.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(med.getDocument()));

            // add sgroup to curfrag
            MoleculeGraph mcf = med.getCurfrag().getMainMoleculeGraph();
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom atom = sg.getAtom(i);
                MoleculeRelatedUtilities.selectAtom(atom, mcf);
                unselectSubSelection();
            }

            // Bonds are regenerated after the group's atoms are staged, so the staged fragment
            // carries the bonds between them.
            mcf.regenBonds();
        }
    }

    /**
     * Mask 17 toggles the object in the selection and, for a point, may start an arrow-end drag;
     * mask 16 stages the object for dragging and remembers a highlighted arrow in polyline.
     */
    protected void buttonDownOnObject(MObject o, int modifiers) {
        MolEditor med = getEditor();
        boolean wasSelected = o.isSelected();
        MDocument seldoc = med.getSelectionDoc();

        if (modifiers == 17) {
            if (wasSelected) {
                seldoc.removeObject(o);
                o.setSelected(false);
            } else {
                boolean contains = false;
                // The loop runs backward so removal by index does not skip the next entry.
                // Selected descendants of o are dropped, and o is not added when it, or one of its
                // ancestors, is already selected.
                for (int i = seldoc.getObjectCount() - 1; i >= 0; i--) {
                    MObject oo = seldoc.getObject(i);
                    if (oo.isChildOf(o)) {
                        // object is parent of other, descendant objects deselect by default
                        seldoc.removeObject(i);
                    } else if (o == oo || o.isChildOf(oo)) {
                        contains = true;
                    }
                }
                if (!contains) {
                    seldoc.addObject(o);
                    unselectSubSelection();
                }
            }
            med.updateFocus();
            med.clearCurfrag();
            // For a point other than an arrow midpoint, each highlighted arrow becomes polyline
            // and gets the point staged; when several arrows are highlighted, the last one wins.
            if (o instanceof MPoint) {
                if (med.isReactionArrowMidPoint(o)) {
                    return;
                }
                MDocument doc = med.getDocument();
                List<MObject> objs = doc.getAllObjects();
                List<MObject> hobjs = new ArrayList<>();
                int n = objs.size();
                for (int i = 0; i < n; i++) {
                    if (doc.isHighlighted(objs.get(i))) {
                        hobjs.add(objs.get(i));
                    }
                }
                n = hobjs.size();
                for (int i = 0; i < n; i++) {
                    if (hobjs.get(i) instanceof MRArrow) {
                        polyline = (MRArrow) hobjs.get(i);
                        med.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(med.getDocument()));
                        med.getCurfrag().addObject(o);
                        doc.setDraggedObject(o);
                    }
                }
            }
        } else if (modifiers == 16) { // object selected
            PointedObject po = med.getPointedObject();
            MObject mo = med.getTheSelectedMObject();
            // The existing selection is kept only when the pointed object is a child of the single
            // selected object, so pressing on a part of a selected object does not drop the whole.
            if (po == null || mo == null || !(po instanceof MObjectPO)
                    || !((MObjectPO) po).getMObject().isChildOf(mo)) {// forget other selected objects
                med.unselect();
            }

            if (med.isReactionArrowMidPoint(o)) {
                return;
            }

            med.setCurfrag(MoleculeRelatedUtilities.createSelectionDoc(med.getDocument()));
            med.getCurfrag().addObject(o);

            MDocument doc = med.getDocument();
            doc.setDraggedObject(o);

            List<MObject> objs = doc.getAllObjects();
            List<MObject> hobjs = new ArrayList<>();
            int n = objs.size();
            for (int i = 0; i < n; i++) {
                if (doc.isHighlighted(objs.get(i))) {
                    hobjs.add(objs.get(i));
                }
            }
            n = hobjs.size();
            // Only the last highlighted arrow is kept as polyline.
            for (int i = 0; i < n; i++) {
                MObject ho = hobjs.get(i);
                if (ho instanceof MRArrow) {
                    polyline = (MRArrow) ho;
                }
            }
        }
    }

    /**
     * Mask 17 toggles the item in the selection, also removing it from the staged fragment when
     * unselecting; mask 16 clears the selection and stages the item for the release toggle.
     */
    private void buttonDownOnNoStructure(NoStructure structure, int modifiers) {
        boolean wasSelected = structure.isSelected();

        if (modifiers == 17) {
            if (wasSelected) {
                NoStructure.removeFromDocument(structure, getEditor().getSelectionDoc());
                NoStructure.removeFromDocument(structure, getEditor().getCurfrag());
                structure.setSelected(false);
            } else {
                NoStructure.storeInDocument(structure, getEditor().getSelectionDoc());
                structure.setSelected(true);
                unselectSubSelection();
            }
        } else if (modifiers == 16) {
            getEditor().unselect();
            NoStructure.storeInDocument(structure, getEditor().getCurfrag());
            unselectSubSelection();
        }
    }

    /**
     * Clears the container-of-selection marker in both the document and the selection document
     * whenever a direct pick replaces a selection inside an object.
     */
    private void unselectSubSelection() {
        getEditor().getDocument().setObjectContainingSelection(null);
        getEditor().getSelectionDoc().setObjectContainingSelection(null);
    }
}
