/*
 * Implements the eraser sketch mode. A button press removes whatever the editor reports as pointed
 * (a bond, atom, S-group, graphical object or no-structure object), or starts a rubber-band
 * selection when nothing is pointed. For atom, bond and S-group removals, the neighbouring atoms
 * are pruned and valence checked, the reaction is fixed and the touched reaction component is
 * split. Pointer moves and drags grow the selection, and button release deletes its contents
 * through a DeleteSelectionCommand. The fields cursor, previousCursor and cursorOwner are shared
 * by the cursor helpers: setRubberCursor installs a lazily created custom cursor and release puts
 * the saved one back.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondContainer;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.RemoveMObjectCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.graphical.arrow.RemoveArrowCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.NoStructurePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Sketch mode of the eraser tool. Removes the pointed atom, bond, S-group,
 * graphical object or no-structure object, or deletes the objects inside a
 * selection drawn with the mouse.
 */
public class RubberSM extends SketchMode {

    /**
     * Holds the rubber-band selection state: buttonDown starts it with begRS, pointerMove and
     * pointerDrag grow it with doS, and buttonUp finishes it with endS. It is also the only field
     * written by writeObject.
     */
    private SelectUtil selectUtil;

    private static final long serialVersionUID = -7010050364100540729L;

    /**
     * Cached eraser cursor, created on first use in getCursor. Being transient, it is null after
     * deserialization and is rebuilt on demand.
     */
    private transient Cursor cursor = null;
    /**
     * Cursor that release restores. savePreviousCursorIfNeeded overwrites it whenever the owner
     * shows something other than the eraser cursor.
     */
    private transient Cursor previousCursor = null;
    private transient Component cursorOwner = null;


    /**
     * Creates a RubberSM instance.
     *
     * @param e the {@link MolEditor}
     * @param owner the {@link ToolOwner}
     */
    public RubberSM(MolEditor e, ToolOwner owner, Component cursorOwner) {
        // cursorOwner must be non-null here, because getCursor is called on it before anything
        // else changes the owner's cursor.
        super(e, owner);
        selectUtil = new SelectUtil(e);
        this.previousCursor = cursorOwner.getCursor();
        this.cursorOwner = cursorOwner;
    }


    /**
     * Supplies one hit collector for each kind of object the eraser can point at. The S-group and
     * no-structure collectors need the painter's font settings to measure their labels.
     */
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {
                Collectors.atomCollector(),
                Collectors.bondCollector(),
                Collectors.sgroupCollector(getEditor().getPainter().getFontSettings()),
                Collectors.noStructureCollector(getEditor().getPainter().getFontSettings()),
                Collectors.mPointCollector(),
                Collectors.mObjectCollector()
        };
    }


    public void setCursorOwner(Component cursorOwner) {
        this.cursorOwner = cursorOwner;
    }

    /**
     * Installs the eraser cursor as soon as the mode is notified, rather than waiting for the
     * first mouse event.
     */
    public void setNotifiy() {
        super.setNotifiy();
        setRubberCursor();
    }

    /**
     * Restores the saved cursor but keeps the cached eraser cursor, so a later setRubberCursor
     * reuses it.
     */
    public void release() {
        if (cursorOwner != null) {
            cursorOwner.setCursor(previousCursor);
        }
    }

    public boolean isRubber() {
        return true;
    }


    /**
     * Equality is by type only, so any two RubberSM instances count as the same tool.
     */
    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o instanceof RubberSM;
    }


    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }


    /**
     * Removes the object under the mouse pointer, or starts a selection if
     * nothing is pointed.
     */
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        // dblClick and the event are ignored, so a double click erases exactly like a single
        // click.
        return buttonDown(modifiers);
    }

    /**
     * Returns 2 when a bond, atom, S-group or removable graphical object was erased, and 0
     * otherwise. The no-structure branch leaves changed false, so that removal returns 0 and
     * writes no history entry.
     */
    public int buttonDown(int modifiers) {

        setRubberCursor();

        // In persistent move mode, nothing is edited and no selection is started.
        if (getEditor().isMoveModePersistent()) {
            return 0;
        }

        Molecule mol = getEditor().getMol();

        // Local aromatic checking is switched off before the edit, so the valence checks run by
        // handleAtoms use these options.
        if (mol.isValenceCheckEnabled()) {
            ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
            builder.setLocalAromaticChecking(false);
            mol.setValenceCheckOptions(builder.build());
        }

        SelectionMolecule selection = getEditor().getSelectionDoc().getMainMoleculeGraph();
        int ret = 0;
        boolean changed = false;

        getEditor().setMoveMode(MolEditor.MOV_NONE, false);
        // History is suspended while the removal runs as several steps. The saved flag is restored
        // after the lock is released, and a single historize call then records the whole erase.
        boolean historize = getEditor().setHistorizeEnabled(false);

        // rxn is null when the molecule is not a reaction. rxncomp remembers the component that
        // held the erased object, so it can be split after the lock is released.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        Molecule rxncomp = null;

        synchronized (mol.getLock()) {
            PointedObject po = getEditor().getPointedObject();

            // An empty hit starts a selection here; buttonUp later deletes everything inside it.
            if (po == null) {
                selectUtil.begRS();
            } else {
                if (po instanceof BondPO) {
                    MolBond b = ((BondPO)po).getBond();
                    // The endpoints are captured before removal, because afterwards the bond no
                    // longer leads to them for the cleanup in handleAtoms.
                    List<MolAtom> atoms = new ArrayList<MolAtom>();
                    atoms.add(b.getAtom1());
                    atoms.add(b.getAtom2());
                    long id = -1;
                    if (rxn != null) {
                        // A component ID of -1 means the bond belongs to no reaction component,
                        // and rxncomp stays null.
                        if ((id = rxn.getComponentID(b)) != -1) {
                            rxncomp = rxn.getComponent(id);
                        }
                    }

                    // A bond registered as an S-group bond is first dropped from the container
                    // built from the bond's parent graph.
                    if (SgroupBondUtil.isBondRegisteredAsSgroupBond(b)) {
                        SgroupBondContainer bondContainer = SgroupBondUtil.initBondContainerFromMoleculeGraph(b.getParent());
                        bondContainer.removeBond(b);
                    }

                    handleRGroupAttachments(atoms);
                    selection.removeBond(b);
                    // Ungrouping is skipped when an end is an SgroupAtom or when both ends may
                    // freely attach. For example, a bond between two inner atoms of one superatom
                    // S-group, neither of which is an attach atom, causes the S-group to be
                    // ungrouped.
                    if (!isBondConnectedToAttachmentPoint(b)) {
                        SgroupUtilShadow.ungroupSgroupOf(b, getEditor().getContext());
                    }
                    mol.removeBond(b);
                    getEditor().updateMolecule();
                    // The pointed bond is cleared because it now refers to a removed bond.
                    getEditor().setPntbond(null);
                    handleAtoms(modifiers, atoms);
                    changed = true;
                    ret = 2;
                } else if (po instanceof AtomPO) {
                    MDocument doc = getEditor().getDocument();
                    MolAtom a = ((AtomPO)po).getAtom();
                    long id = -1;
                    if (rxn != null) {
                        if ((id = rxn.getComponentID(a)) != -1) {
                            rxncomp = rxn.getComponent(id);
                        }
                    }

                    // The neighbours are gathered while the atom still has its bonds. After
                    // removeAtom they would be unreachable, so they could not be pruned or valence
                    // checked.
                    Vector<MolAtom> v = new Vector<MolAtom>();
                    MolAtom lig;

                    for (int i = 0; i < a.getBondCount(); i++) {
                        lig = a.getLigand(i);
                        if (lig != null) {
                            v.addElement(lig);
                        }
                    }

                    selection.removeAtom(a);
                    SgroupUtilShadow.removeBrokenSgroup(a);
                    AtomActions.updateAttachmentPointOrder(a);
                    handleRGroupAttachments(v);
                    // The removable S-groups are computed before AtomActions.removeAtom, while the
                    // atom is still their member, and they are ungrouped only after the atom is
                    // gone.
                    Set<Sgroup> removableSgroups = SgroupUtilShadow.getRemovableSgroupOf(a, true, getEditor().getContext());
                    AtomActions.removeAtom(doc, a);
                    SgroupUtilShadow.ungroupSgroups(removableSgroups, getEditor().getContext());
                    getEditor().setPointedObject(null);
                    handleAtoms(modifiers, v);
                    changed = true;
                    ret = 2;
                } else if (po instanceof SgroupPO) {
                    MDocument doc = getEditor().getDocument();
                    Sgroup sg = ((SgroupPO)po).getSgroup();
                    Molecule sgparent = sg.getParentMolecule();
                    long id = -1;
                    if (rxn != null) {
                        if ((id = rxn.getComponentID(sgparent)) != -1) {
                            rxncomp = rxn.getComponent(id);
                        }
                    }
                    Vector<MolAtom> v = new Vector<MolAtom>();
                    // A pointed data S-group takes precedence: it is only ungrouped and its atoms
                    // stay. v then stays empty, so handleAtoms only runs the reaction restore.
                    DataSgroup sgroup = getEditor().getPointedDataSgroup();

                    if (sgroup != null) {
                        sgroup.getParentMolecule().ungroupSgroup(sgroup);
                    } else {
                        // Always takes atom 0, so the loop ends only because each
                        // AtomActions.removeAtom drops that atom from sg. Neighbours are
                        // deduplicated with contains, because several members can share one
                        // neighbour.
                        while (sg.getAtomCount() > 0) {
                            MolAtom sgnode = sg.getAtom(0);

                            for (int j = 0; j < sgnode.getBondCount(); j++) {
                                MolAtom node = sgnode.getLigand(j);
                                if (node != null && !v.contains(node)) {
                                    v.addElement(node);
                                }
                            }

                            selection.removeAtom(sgnode);
                            AtomActions.removeAtom(doc, sgnode);
                        }
                    }

                    getEditor().setPointedObject(null);
                    // The pointed S-group list is emptied, since those S-groups may no longer
                    // exist.
                    getEditor().setPointedSgroups(new ArrayList<>());
                    handleAtoms(modifiers, v);

                    changed = true;
                    ret = 2;
                } else if (po instanceof MObjectPO) {
                    MObject mo = ((MObjectPO)po).getMObject();
                    // Electron containers are never erased. Pointing at one leaves ret at 0 and
                    // records no history.
                    if (isRemovableMObject(mo)) {
                        // Arrows, meaning MPolylines whose isArrow is true, are removed with
                        // RemoveArrowCommand; every other removable object uses
                        // RemoveMObjectCommand.
                        RunnableSketchCommand cmd = isArrowPointed(mo)
                            ? new RemoveArrowCommand(mo)
                            : new RemoveMObjectCommand(mo);
                        cmd.execute(getEditor().getContext());
                        getOwner().getTool().reset();
                        changed = true;
                        ret = 2;
                    }
                } else if (po instanceof NoStructurePO) {
                    NoStructure.removeFromDocument(((NoStructurePO)po).getContainedObject(), getEditor().getSelectionDoc());
                    NoStructure.removeFromDocument(((NoStructurePO)po).getContainedObject(), getEditor().getDocument());
                }

                if (po != null) {
                    // Runs for every pointed-object case, even when nothing was removed, using the
                    // painter's automatic-reaction flag.
                    ReactionEditUtils.fixReaction(getEditor().getContext().getContainedMolecule(),
                        getEditor().getContext().getPainterCommon().isAutomaticReactionEnabled());
                }
            }
        }

        // Runs outside the lock. The component ID is queried again because the earlier edits may
        // have changed it, and -1 means the component is no longer part of the reaction.
        if (rxncomp != null && rxn != null) {
            long id = rxn.getComponentID(rxncomp);
            if (id != -1) {
                rxn.splitDisconnectedComponent(id);
            }
        }

        getEditor().setHistorizeEnabled(historize);

        if (changed) {
            // Once the editor is empty, the view transform is reset to identity before the history
            // entry is written.
            if (getEditor().isEmpty()) {
                getEditor().setIdentityTransform();
            }
            getEditor().historize(changed);
        }

        return ret;
    }


    private boolean isArrowPointed(MObject mo) {
        return (mo instanceof MPolyline) && ((MPolyline)mo).isArrow();
    }


    /**
     * Deletes the objects of a finished selection, and calls the valenceCheck()
     * method of the molecule.
     */
    public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        // Returns 0 in every case. A selection is deleted only if a polygon or rectangle was
        // actually started.
        MolEditor medit = getEditor();

        if (selectUtil.selPoly != null || selectUtil.selRect != null) {
            selectUtil.endS();
            // The owner is cast to SketchPanel so that the delete command runs under the panel's
            // molecule lock.
            SketchPanel panel = (SketchPanel) getOwner();
            Object lockObject = panel.getMolPanelLock();
            CallableSketchCommand cmd = new DeleteSelectionCommand(lockObject);
            panel.execute(cmd);
        }

        medit.setDragged(false);

        // The whole molecule is valence checked on every release, even when no selection was
        // deleted.
        setValenceCheckOptionsIfNeeded();
        medit.getMol().valenceCheck();
        setRubberCursor();
        return 0;
    }

    /**
     * Differs from the options set in buttonDown in that it also allows traditional nitrogen. It
     * does nothing when valence checking is disabled.
     */
    private void setValenceCheckOptionsIfNeeded() {
        Molecule molecule = getEditor().getMol();
        if (!molecule.isValenceCheckEnabled()) {
            return;
        }

        ValenceCheckOptions opts = new ValenceCheckOptions.Builder()
            .setLocalAromaticChecking(false)
            .setTraditionalNitrogenAllowed(true)
            .build();
        molecule.setValenceCheckOptions(opts);
    }


    /**
     * Updates a polygon selection in progress.
     */
    public boolean pointerMove(int modifiers, MouseEvent ev) {
        MolEditor medit = getEditor();
        boolean dirty = false;

        // Only a polygon selection grows on plain moves. While the current selection is non-empty,
        // edit(14) is issued and the view is reported dirty, OR-ed with the result of doS.
        if (selectUtil.selPoly != null) {
            if (!medit.getSelectionDoc().getMainMoleculeGraph().isEmpty()) {
                medit.edit(14);
                dirty = true;
            }

            dirty |= selectUtil.doS();
        }

        setRubberCursor();
        return dirty;
    }


    /**
     * Updates a rectangle selection in progress if no fragment is being
     * dragged.
     */
    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        MolEditor medit = getEditor();
        boolean dirty = false;

        // A rectangle selection grows only while no fragment is being dragged, which is why
        // getCurfrag must be empty.
        if (medit.getCurfrag().isEmpty() && selectUtil.selRect != null) {
            if (!medit.getSelectionDoc().getMainMoleculeGraph().isEmpty()) {
                medit.edit(14);
                dirty = true;
            }

            dirty |= selectUtil.doS();
        }

        setRubberCursor();
        return dirty;
    }

    public void reset() {
        selectUtil.reset();
    }

    /**
     * Handles the paint function of the selection.
     */
    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    public boolean isSelectUtilIsSelecting() {
        return selectUtil.isSelecting();
    }

    /**
     * The serialized form is one version byte of 0 followed by selectUtil. The cursor fields are
     * not written.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeByte(0);       // version
            oos.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream ois)
                    throws ClassNotFoundException, IOException {
            // Any version above 0 is rejected. The transient cursor fields are left null, so the
            // cursor stays unset until setCursorOwner provides an owner.
            int version = ois.readByte();
            if (version > 0) {
                    throw new IOException("Cannot deserialize sketcher object "
                                          +"with future version ("+version+")");
            }
            selectUtil = (SelectUtil)ois.readObject();
    }

    /**
     * Saves the owner's current cursor first, so that release can bring it back. Does nothing
     * visible when cursorOwner is null.
     */
    public void setRubberCursor() {
        savePreviousCursorIfNeeded();
        Cursor c = getCursor();
        if (cursorOwner != null) {
            cursorOwner.setCursor(c);
        }
    }

    /**
     * Compares cursors by reference with the eraser cursor, which may be created here. A null
     * owner sets previousCursor to null.
     */
    private void savePreviousCursorIfNeeded() {
        Cursor cursor = null;
        if (cursorOwner != null)
            cursor = cursorOwner.getCursor();
        if (cursor != getCursor())
            previousCursor = cursor;
    }

    /**
     * Loads the image resource through the owner's toolkit when there is one, otherwise through
     * the default toolkit, with the hotspot at (0, 0). If creation fails, the error is logged and
     * previousCursor is cached and used in place of the eraser cursor.
     */
    private Cursor getCursor() {
        if (cursor != null)
            return cursor;

        URL u = getClass().getResource("/com/beldetia/icons/common/rubber_cursor.png");
        Toolkit tk = Toolkit.getDefaultToolkit();
        if (cursorOwner != null)
            tk = cursorOwner.getToolkit();

        Image im = tk.getImage(u);
        try {
            cursor = tk.createCustomCursor(im, new Point(0, 0), "delete");
        } catch (Exception ex) {
            MarvinLogger.getMarvinLogger().throwing("RubberSM", "getCursor", ex);
            cursor = previousCursor;
        }
        return cursor;
    }


    /**
     * Returns true when either end is an SgroupAtom, or when both ends may freely attach according
     * to isFreelyAttachabeAtom.
     */
    private boolean isBondConnectedToAttachmentPoint(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        if (a1 instanceof SgroupAtom || a2 instanceof SgroupAtom) {
            return true;
        }

        if (isFreelyAttachabeAtom(a1) && isFreelyAttachabeAtom(a2)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * An atom may freely attach when it belongs to no superatom S-group, or when it is one of that
     * S-group's attach atoms. A null attach-atom array counts as having none.
     */
    private boolean isFreelyAttachabeAtom(MolAtom a) {
        SuperatomSgroup sasg = findSuperatomSgroupOf(a);
        if (sasg == null) {
            return true;
        } else {
            MolAtom[] attachAtoms = sasg.getAllAttachAtoms();
            for (int i = 0; attachAtoms != null && i < attachAtoms.length; ++i) {
                if (attachAtoms[i] == a) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Only the first S-group that contains the atom is examined. If that S-group is not a
     * superatom, this returns null even when a later S-group is one.
     */
    private SuperatomSgroup findSuperatomSgroupOf(MolAtom a) {
        if (a.getParent() instanceof Molecule) {
            Molecule m = (Molecule)a.getParent();
            Sgroup sg = findSgroupOfAtom(a, m);
            if (sg instanceof SuperatomSgroup) {
                return (SuperatomSgroup)sg;
            }
        }
        return null;
    }


    private Sgroup findSgroupOfAtom(MolAtom a1, Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg.contains(a1)) {
                return sg;
            }
        }
        return null;
    }

    private boolean isRemovableMObject(MObject o) {
        return !(o instanceof MElectronContainer);
    }

    /**
     * Only atoms whose atomic number is 138 have their attachment point order updated.
     */
    private void handleRGroupAttachments(Collection<MolAtom> v) {
        Iterator<MolAtom> it = v.iterator();
        while (it.hasNext()) {
            MolAtom a = it.next();
            if (a.getAtno() == 138) {
                AtomActions.updateAttachmentPointOrder(a);
            }
        }
    }


    /**
     * Prunes the atoms first, so that only the survivors are valence checked.
     */
    private void handleAtoms(int modifiers, Collection<MolAtom> atoms) {
        Collection<MolAtom> v = atoms;
        v = removeLonelyAtoms(v, modifiers);
        valanceCheckAtoms(v);
    }


    private Collection<MolAtom> removeLonelyAtoms(Collection<MolAtom> v, int modifiers) {
        MDocument doc = getEditor().getDocument();
        MoleculeGraph sel = getEditor().getSelectionDoc().getMainMoleculeGraph();
        // Modifier bit 8 inverts the editor setting. For example, with the setting true and the
        // bit set, 1 XOR 1 gives false, so bondless atoms are kept.
        boolean removeTerminals = ((modifiers & 8) != 0) ^ getEditor().isDeleteRemovesTerminalAtoms();

        Iterator<MolAtom> it = v.iterator();
        while (it.hasNext()) {
            MolAtom a = it.next();
            // An atom is removed when it has no bonds, its atomic number is not 137 and
            // removeTerminals is on. An atom with atomic number 138 is removed regardless of the
            // other conditions.
            if (((a.getBondCount() == 0 && a.getAtno() != 137) && removeTerminals) ||
                a.getAtno() == 138) {
                sel.removeAtom(a);
                SgroupUtilShadow.removeBrokenSgroup(a);
                AtomActions.removeAtom(doc, a);
                // Removing through the iterator shrinks the caller's own collection, and the same
                // object is returned.
                it.remove();
            }
        }

        return v;
    }

    private void valanceCheckAtoms(Collection<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            Molecule mol = getEditor().getMol();
            // Atoms already removed from the molecule are skipped.
            if (mol.contains(a)) {
                a.valenceCheck();
                if (a.getStereoGroupType() != 0) {
                    int c;
                    try {
                        // Chirality is read on the expanded molecule, and the finally block
                        // contracts the molecule again even if getChirality throws.
                        GUIContracter.setExpanded(mol);
                        int i = mol.indexOf(a);
                        // An atom not found by indexOf gives chirality 0, so its stereo group is
                        // cleared as well.
                        c = i >= 0 ? mol.getChirality(i) : 0;
                    } finally {
                        GUIContracter.setContracted(mol);
                    }
                    // atoms that are no longer chiral lose their stereo group
                    if (c == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }

        // Called once after the loop, even when the collection is empty.
        RxnActions.restoreNonReactionIfPossible(getEditor().getContext());
    }

}
