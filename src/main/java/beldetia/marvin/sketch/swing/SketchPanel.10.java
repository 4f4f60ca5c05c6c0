package beldetia.marvin.sketch.swing;
import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.sketch.swing.modules.MObjectPropertiesDialog;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.ChargeSketchMode;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.sketch.util.join.AtomMerger;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowListener;

import javax.swing.Action;
import javax.swing.event.ChangeListener;

/**
 * <code>SketchPanel</code> class represents a sketching space, contains panels and
 * creates tools associated to it.
 */
@SuppressWarnings("serial")
public class SketchPanel extends MolPanel
        implements AdjustmentListener, ComponentListener, WindowListener,
        ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {
    private SketchCanvas sketchCanvas = null;

    /**
     * Transient, so it is not serialized with the panel.
     */
    private transient KeyboardInput keyboardInput;
    private EditorTool currentTool;
    /**
     * True once a history entry was recorded for the current run of 3D rotations; mouseReleased
     * reads and updates it.
     */
    private boolean isViewRotated = false;

    /**
     * Flag used to ignore certain <b>subsequent</b> mouse events after a popup
     * was triggered. The problem arises from the fact that Unix-like systems
     * throw popup on <b>mouse pressed</b> event while Windows likes on
     * <b>mouse released</b> event.
     */
    private boolean popupTriggeredOnUnixLikeSystems = false;

    private final MolEditor editor;

    /**
    * Returns <code>true</code> if the pointed object should be overwritten, <code>false</code> otherwise.
    */
    private boolean canHandleObjectOverwriteChange(Molecule m, boolean modchanged)
    {
        MDocument mdoc = m.getDocument();

        // False without a pointed object, or when the document holds more than a simple molecule.
        // Also false when m is a single S-group atom, the pointed object is an atom and modchanged
        // is set.
        return getEditor().getPointedObject() != null && (mdoc == null || mdoc.isSimpleMolecule())
                && !(MoleculeDrawingUtil.isAtom(m)
                     && m.getAtom(0) instanceof SgroupAtom
                     && getEditor().getPointedObject() instanceof AtomPO && modchanged);
    }

     /**
    * Overwrites <code>PointedObject</code> with the molecule <code>mol</code>.
    * @param mol up to one bond or one atom can refer into
    */
    private boolean overwritePointedObject(Molecule mol)
    {
        boolean changed = false;
        PointedObject pnto = getEditor().getPointedObject();

        // Atom overwrite is skipped while the structure scale tool is active, even if an atom is
        // pointed.
        if (MoleculeDrawingUtil.isAtom(mol) && pnto instanceof AtomPO && !(currentTool instanceof StructureScaleSM)) {
            changed = overwriteAtom(((AtomPO) pnto).getAtom(), mol.getAtom(0), getEditor());

        } else if(MoleculeDrawingUtil.isBond(mol) && pnto instanceof BondPO) {
            MolBond target = ((BondPO)pnto).getBond();
            int newFlags = mol.getBond(0).getFlags();

            // The command runs only when the flags differ and the target bond is still in the
            // editor context (index not -1). pntAB(false) below runs either way.
            if (target.getFlags() != newFlags && BondUtil.indexOf(target, getEditor().getContext()) >= 0) {
                RunnableSketchCommand cmd = new BondChangeFlagsCommand(target, newFlags, false);
                execute(cmd);
                changed = true;
            }
            getEditor().pntAB(false);
        }

        return changed;
    }

    /**
     * Atom overwriting method in SketchPanel.
     * Ignoring refreshing atom box and scrollbar positioning stuff.
     *
     * @see #overwritePointedObject(beldetia.struc.Molecule)
     */
    public boolean overwriteAtom(MolAtom pointedAtom, MolAtom source, MolEditor molEditor) {
        // The whole merge runs while holding the editor's lock.
        synchronized (molEditor) {
            if (!isChange(source, pointedAtom)) {
                return false;
            }

            // Source takes the pointed atom's location before the merge, so the merged atom stays
            // where the old one was.
            source.setLocation(pointedAtom.getLocation());
            MoleculeGraph pointedAtomParent = pointedAtom.getParent();

            // The atom is removed from its attach S-group before merging. This only happens when
            // the parent is a Molecule.
            if (pointedAtom.getAttachParentSgroup() != null && pointedAtomParent instanceof Molecule) {
                ((Molecule) pointedAtomParent).ungroupSgroup(pointedAtom.getAttachParentSgroup());
            }

            //recoordinate bonds and other stuff
            AtomMerger atomMerger = new AtomMerger(pointedAtom, source, pointedAtomParent, new Molecule(null, source), new SelectionMolecule());
            atomMerger.merge();
            // Both the merged atom and the source are valence checked, since the merge changes
            // bonding on the merged side.
            atomMerger.getMergedAtom().valenceCheck();
            source.valenceCheck();

            molEditor.pntAB(false);
            return true;
        }
    }

    /**
     * Returns false only when both atoms have atomic number 134 and the same symbol and R-group
     * index. Any other pair counts as a change, including two identical ordinary atoms.
     */
    private boolean isChange(MolAtom source, MolAtom pointedAtom) {
        // same R-group atom with the same R-group index is no change
        if (source.getAtno() == pointedAtom.getAtno()
                && source.getSymbol().equals(pointedAtom.getSymbol())
                && ((source.getAtno() == 134) && (source.getRgroup() == pointedAtom.getRgroup()))) {
            return false;
        }
        return true;
    }

    /**
     * Sets a new tool for this sketcher.
     * 
     * @see #setTool(EditorTool, boolean, boolean) 
     */
    @Override
    public void setTool(EditorTool mode) {
        setTool(mode, true, false);
    }

    /**
     * Gets the active tool.
     */
    @Override
    public EditorTool getTool() {
        return currentTool;
    }

    /**
     * The six bounds values are read as two corners, min xyz then max xyz, and the extent is
     * divided by the painter scale. For x from 10 to 110 at scale 25, the width is 4.
     */
    public double[] getBoundRectSize() {
        double[] borders = getEditor().getPainter().preCalcBounds(getEditor().
                getDocument().getPrimaryMolecule());
        DPoint3 point1 = new DPoint3(borders[0], borders[1], borders[2]);
        DPoint3 point2 = new DPoint3(borders[3], borders[4], borders[5]);
        MolPainter painter = getEditor().getPainter();
        double scale = painter.getScale();
        double[] size = new double[2];
        size[0] = (point2.x - point1.x) / scale;
        size[1] = (point2.y - point1.y) / scale;

        return size;
    }

    public boolean setScreenPointerPos(int x, int y) {
        DPoint3 p = getEditor().getPainter().calcMolP(x, y);
        return getEditor().setPointerPos(p);
    }

    public DPoint3 getPointerPos() {
        return getEditor().getPointerPos();
    }

    /**
     * Internally selectable objects are replaced by their container in the document, so dialogs
     * and reordering act on the whole object.
     */
    private MObject extractObject(MObject object){
        MObject result = object;
        if(result.isInternalSelectable()){
            result = result.getContainerMObject(getEditor().getContext().getDocument());
        }
        return result;
    }

    public void showObjectPropertiesDialog(MObject object) {
        showObjectPropertiesDialog(new MObject[] {extractObject(object)});
    }

    public void showObjectPropertiesDialog(MObject[] objects) {
        MObjectPropertiesDialog mopDialog = new MObjectPropertiesDialog(this, objects);

        mopDialog.show();
        getCanvas().repaint();
    }

    public void moveObjectToFront(MObject object) {
        // edit type 0 reorders the object to the given index
        getEditor().edit(0, extractObject(object), getEditor().
                getDocument().getObjectCount() - 1);
        getCanvas().repaint();
    }

    public void moveObjectToBack(MObject object) {
        getEditor().edit(0, extractObject(object), 0);
        getCanvas().repaint();
    }

    private class SketchMouseListener extends MouseAdapter {
        private SketchPanel panel;

        public SketchMouseListener(SketchPanel panel) {
            this.panel = panel;
        }

        /**
         * Mouse wheel event.
         *
         * @param e the mouse wheel event.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (!currentTool.isEnabled()) {
                return;
            }

            // The masked value must equal the shortcut mask, so the menu shortcut key (Ctrl, or
            // Command on macOS) must be held. Negative rotation, wheel away from the user, zooms
            // in.
            if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) ==
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) {
                ZoomModel model =
                    new ZoomModel(panel, MolPainterCommon.DEFAULT_PAINT_SCALE);
                if (e.getWheelRotation() < 0) {
                    model.zoomIn(e.getX(), e.getY());
                } else {
                    model.zoomOut(e.getX(), e.getY());
                }
            } else if (e.isShiftDown()) {
                // Shift scrolls horizontally at 20 px per wheel notch, so a rotation of 3 moves 60
                // px.
                scrollCanvas(getHScrollBarPos() + e.getWheelRotation() * 20,
                             getVScrollBarPos(), false, false);
            } else {
                scrollCanvas(getHScrollBarPos(),
                             getVScrollBarPos() + e.getWheelRotation() * 20,
                             false, false);
            }

            e.consume();
            repaint();
        }

        /**
         * Mouse entered event to a component.
         *
         * @param ev the mouse pointer event of the mouse's position.
         */
        @Override
        public void mouseEntered(MouseEvent ev) {
            if (!getCanvas().isEnabled()) {
                return;
            }

            // Pointer enter and exit are ignored while a popup is open, so the editor's pointer
            // state is not disturbed by the menu.
            if (getCanvas().popupVisible()) {
                return;
            }

            if (!currentTool.isEnabled()) {
                return;
            }

            setScreenPointerPos(ev.getX(), ev.getY());
            getEditor().pointerEnterExit(true);
            getCanvas().repaint();
        }

        /**
         * Mouse exited event from the component.
         *
         * @param ev the mouse pointer event of the mouse's position.
         */
        @Override
        public void mouseExited(MouseEvent ev) {
            if (!getCanvas().isEnabled()) {
                return;
            }

            if (getCanvas().popupVisible()) {
                return;
            }

            if (!currentTool.isEnabled()) {
                return;
            }

            setScreenPointerPos(ev.getX(), ev.getY());
            getEditor().pointerEnterExit(false);
            getCanvas().repaint();
        }

        /**
         * Mouse button clicked action.
         *
         * @param ev the mouse pointer event of the mouse's position.
         */
        @Override
        public void mouseClicked(MouseEvent ev) {
            if (!getCanvas().isEnabled()) {
                return;
            }

            if (!currentTool.isEnabled()) {
                return;
            }

            int mod = ev.getModifiers();

            // plain left click while navigating resets the current tool
            if (getCanvas().getNavMode() != 0 &&
                (mod & InputEvent.BUTTON1_MASK) != 0 &&
                (mod & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)) == 0 &&
                !ev.isPopupTrigger()) {
                setTool(currentTool, false, false);
            }
        }

        /**
         * Mouse button pressed action.
         *
         * @param ev the mouse pointer event of the mouse's position.
         */
        @Override
        public void mousePressed(MouseEvent ev) {
            if (!getCanvas().isEnabled()) {
                return;
            }

            if (!currentTool.isEnabled()) {
                return;
            }

            // Focus is taken so keyboard input goes to this panel after a click.
            requestFocusInWindow();
            setScreenPointerPos(ev.getX(), ev.getY());

            // determine popup trigger on Unix-like systems
            if (ev.isPopupTrigger()) {
                popupTriggeredOnUnixLikeSystems = true;
            }
            // This runs before the button check, so a press with any button closes an open popup.
            if (sketchCanvas.popupVisible()) {
                sketchCanvas.popupHidden();
            }

            // Only the left button reaches tool handling and drag setup.
            if (ev.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            if (getCanvas().getNavMode() == 0) {
                getEditor().curfragMoved = false;

                int ret = currentTool.buttonDown(ev.getClickCount() > 1,
                                                 ev.getModifiers(), ev);

                // A positive result means the molecule changed, so scrollbars are recomputed.
                if (ret > 0) {
                    setScrollbars(); // changes in the molecule
                }

                repaint();
            }

            // This runs outside the nav-mode check and after buttonDown, so the charge check sees
            // the object the tool just pointed. The charge tool receives the current tool as its
            // previous one.
            setSketchModeIfChargeHit();
            getCanvas().initDrag(ev);
        }

        private void setSketchModeIfChargeHit() {
            PointedObject o = currentTool.getPointedObject();
            if(!(o instanceof ChargePO)) return;
            setTool(new ChargeSketchMode(
                        editor, SketchPanel.this, currentTool,
                        ((ChargePO)o).getContainedObject()));
        }

        /**
         * Mouse button released action.
         *
         * @param ev the mouse pointer event of the mouse's position.
         */
        @Override
        public void mouseReleased(MouseEvent ev) {
            if (!getCanvas().isEnabled()) {
                return;
            }

            if (!currentTool.isEnabled()) {
                return;
            }

            setScreenPointerPos(ev.getX(), ev.getY());

            // Unix-like systems report the popup trigger on press and Windows on release, so the
            // flag set in mousePressed or the event itself opens the menu here. The flag is
            // cleared only when the popup is shown.
            if ((popupTriggeredOnUnixLikeSystems || ev.isPopupTrigger()) && arePopupMenusEnabled()) {
                popupTriggeredOnUnixLikeSystems = false;
                sketchCanvas.popupShown(showPopup(ev));
                return;
            }
            
            // Leaving rotation mode (nav mode 24) clears the flag, so the next rotation run starts
            // a new history entry rather than replacing the last one.
            if (getCanvas().getNavMode() != 24) {
                isViewRotated = false;
            }

            if (ev.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            if (getCanvas().getNavMode() == 0) {
                currentTool.buttonUp(ev.getModifiers(), true, ev);

                // After a selection gesture, the analysis box action is re-evaluated for the new
                // selection.
                if ((currentTool instanceof AbstractSelectSM) || (currentTool instanceof RubberSM)) {
                    setEnableInsertAnalysisBoxActionOnSelection();
                }
                
                // arrows may change the layout of analysis boxes
                if (currentTool instanceof ArrowSM) {
                    execute(createUpdateAnalysisBoxCommand());
                }

                getEditor().getInputState().setDragged(false);
                setScrollbars(true);
                updateControls();
                repaint();
            } else {
                if (getCanvas().getNavMode() == 24) {
                	getEditor().setActualRotate3dPhiX_Y(false);
                		if (!isViewRotated) {
                			getEditor().historize(false);
                			isViewRotated = true;
                		} else {
                			// Undoes the previous rotation entry and records the current view, so
                			// a run of 3D rotations stays one undo step instead of one per mouse
                			// release.
                			getEditor().backInHistory();
                			getEditor().historize(false);
                		}
                }

                setScrollbars(true);
                setScale(getCanvas().getPainter().getScale());
            }
        }

        private void setEnableInsertAnalysisBoxActionOnSelection() {
            MDocument d = getEditor().getDocument();
            if(MoleculeRelatedUtilities.hasSelection(d)
                    && !MoleculeRelatedUtilities.hasAnalysisBox(d)){
                boolean multipleSelection = MoleculeRelatedUtilities.hasMultipleSelection(d);
                boolean partialSelection = MoleculeRelatedUtilities.hasPartialSelection(d);
                boolean noStructureSelection = MoleculeRelatedUtilities.hasNoStructureSelection(d);
                boolean pseudo = MoleculeRelatedUtilities.hasPseudoAtomSelection(d);
                boolean alias = MoleculeRelatedUtilities.hasAliasAtomSelection(d);
                // Enabled only for a single, whole structure selection without pseudo or alias
                // atoms, and only while the document has no analysis box.
                boolean enable = !multipleSelection 
                    && !partialSelection 
                    && !noStructureSelection 
                    && !pseudo 
                    && !alias;
                getInsertAnalysisBoxAction().setEnabled(enable);
            } else {
                boolean enable = canEnableInsertAnalysisBoxAction();
                getInsertAnalysisBoxAction().setEnabled(enable);
            }
        }

        /**
         * Mouse dragged action.
         *
         * @param e the mouse pointer event of the mouse's position.
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            if (!getCanvas().isEnabled()) {
                return;
            }
            if (sketchCanvas.popupVisible()) {
                return;
            }
            if (!currentTool.isEnabled()) {
                return;
            }

            int x = e.getX();
            int y = e.getY();
            int nav = getCanvas().getNavMode();

            if (nav != 0) {
                MolPainter p = getCanvas().getPainter();
                DPoint3 roto = getCanvas().calcTransformCenter(nav, 
                		getEditor().getDocument().
                		calcCenter(getEditor().getPainter().getTransformations().getViewTransform()));
        				 
                CTransform3D u = new CTransform3D();
                u.setIdentity();

                // Vertical drag zooms. The step is the drag distance over the canvas height,
                // clamped to ±0.1 per event. With a height of 500, a 100 px drag gives 0.2,
                // clamped to 0.1, so scale × 1.1. Dragging upward shrinks.
                if (nav == 8) {
                    Dimension d = getCanvas().getSize();
                    double dy = e.getY() - getCanvas().getDraggedPointerY();
                    double c = (dy / d.height);

                    if (c > .1) {
                        c = .1;
                    }

                    if (c < -.1) {
                        c = -.1;
                    }

                    p.setScale(p.getScale() * (1.0 + c));
                } else if (nav == 24) {
                    getCanvas().rot3D(e, u);
                    u.setRotationCenter(roto);
                    p.transform(u, false);
                }

                // Clears the pointed object while the view is being navigated.
                getEditor().setPointedObject(null);
                // Storing the current point makes the next drag event measure from here, so each
                // zoom step uses only the latest movement.
                getCanvas().setDraggedPointerX(x);
                getCanvas().setDraggedPointerY(y);
                getCanvas().repaint();
            } else {
            	doDragging(x, y);
                boolean dirty1 = setScreenPointerPos(x, y);
                int mod = e.getModifiers();               

                // Ctrl on other systems and Alt (Option) on macOS start the ctrl/opt drag.
                if (!BasicEnvironment.isMacOs()?
                      (mod & InputEvent.CTRL_MASK) != 0
                      : (mod & InputEvent.ALT_MASK) != 0
                     ) {
                    ctrlOptDrag(x, y);
                }

                boolean dirty2 = currentTool.pointerDrag(e.getModifiers(), e);
                getEditor().getInputState().setDragged(true);

                int dim = getEditor().getMolDim();

                // Mirrors the editor's current molecule dimension after each drag step.
                setCleanDim(dim);

                if (dirty2) {
                    setScrollbars(); // changes in the molecule
                }

                if (dirty1 || dirty2) {
                    getCanvas().repaint();
                }
            }
        }

        /**
         * Mouse moved action.
         *
         * @param e the mouse pointer event of the mouse's position.
         */
        @Override
        public void mouseMoved(MouseEvent e) {
            if (!getCanvas().isEnabled()) {
                return;
            }
            if (!currentTool.isEnabled()) {
                return;
            }
            if (sketchCanvas.popupVisible()) {
                return;
            }

            Object pntObjOld = getEditor().getObjectAtPointer();
            boolean dirty = setScreenPointerPos(e.getX(), e.getY());

            // Tool pointer handling runs under the main molecule graph lock.
            synchronized (getEditor().getDocument().getMainMoleculeGraph().getLock()) {
                dirty |= currentTool.pointerMove(e.getModifiers(), e);
            }

            // Hovering a selection handle swaps in the scale tool. This needs a non-empty
            // selection, no drag in progress, an unrotated view and a tool that is not already a
            // scale tool. findSelectionHPointsAt returns -1 when no handle is hit.
            if (!getEditor().getSelectionDoc().isEmpty()
                    && !getEditor().getInputState().isDragged()
                    && !getCanvas().getPainter().isViewRotated()
                    && getEditor().findSelectionHPointsAt(getEditor().
                                                          getScreenPointerPos()) !=
                    -1 && !(currentTool instanceof StructureScaleSM)) {
                StructureScaleSM scaleSM = 
                    new StructureScaleSM(currentTool, getEditor(),
                                         getEditor().getSelectionDoc());

                setTool(scaleSM, false, false);

                dirty = true;
            }

            if (dirty) {
                getCanvas().repaint();
            }

            Object pntObjNew = getEditor().getObjectAtPointer();

            // Compared by identity. When the pointer reaches a different object, listeners are
            // notified and pending keyboard input is cleared.
            if (pntObjOld != pntObjNew) {
                changeListeners.firePropertyChange("objectAtPointer",
                                                   pntObjOld, pntObjNew);
                keyboardInput.clear();
            }
        }
    }

    private Action getInsertAnalysisBoxAction() {
        return getGUIModule().getActions().getAction("addAnalysisBox");
    }
}
