package beldetia.marvin.sketch;

import beldetia.formats.MolExporter;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MTextBox;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;

public class MolEditor implements Serializable, StereoConstants
{
    private EditorTool currentTool;

    private transient PointedObject pntObject; // the current pointed object

    private int moveMode = 0;

    private MDocument document;

    private History history;

    private MDocument curfrag;

    private MDocument prevCurfrag;

    private Molecule flyingBondMol;

    private boolean canRotCurfrag;

    private boolean canMovCurfrag;

    private double curfragR;

    private DPoint3 rotO = new DPoint3();

    private DPoint3 rotAxisPoint;

    private double rotateZPhi;

    private double rotate3dPhiX;

    private double rotate3dPhiY;

    private double rotate3dPhi;

    private int rotate3direction;

    private MolAtom jointAtom = null;

    private boolean bondDraggedAlong = true;

    private boolean historizeEnabled = true;

    private boolean documentEdited = false;

    private transient boolean deserializing = false;

    private int[] scrollBarVals = new int[4];

    // used to store zoom/move/selection we want to historize
    private MDocument lastSelectionDoc = null;
    private Point lastSelectionCorner = null;
    private double lastSelectionScale = 0.0;
    private boolean selectionHistorized = false;

    // selection is only historized to be able to prev/next it
    // (as if it was partly molecule change we generelly do not want to historize unselection)
    private boolean historizeUnSelection = false;

    private transient EditorInput inputState = new EditorInput();

    private transient EditorListener listener;

    /**
     * Lookups a pointed object for popup menu invocation.
     * For an empty selection the focused text box (if any) is returned.
     * Returns NULL if there is no object for popup.
     */
    public PointedObject getObjectForMenu()
    {
        // For a single molecule, atom comes first, then bond, then S-group.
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
                // Returns the first of the two objects that is not a chemical structure.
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
        PointedObject po = getObjectForMenu();
        if (po != null) {
            return po;
        }
        // The pointed object is offered only when nothing is selected.
        return getSelectionDoc().isEmpty() ? getPointedObject() : null;
    }

    public int getMolDim()
    {
        Molecule mol = getMol();
        // A missing molecule or a dimension below 2 is reported as 2.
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

    public void setUndo(int i)
    {
        // The current state is stored after the capacity change.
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
        // Returns false and leaves the history untouched when there is nothing to undo.
        if (history.isUndoable()) {
            history.back();
            return true;
        }
        return false;
    }

    public synchronized boolean undo()
    {
        // An unfinished keyboard motion is stored first and a new one started, so that undo steps
        // back over the motion as a whole.
        if (!isNewKeyboardMotion()) {
            historize(false);
            setNewKeyboardMotion(true);
        }

        // historize pending edits of a focused text box
        MObject focusedo = document.getFocus();
        if (focusedo != null && focusedo instanceof MTextBox && !focusedo.isEmpty()) {
            historize(false);
        }
        // Corner and scale are read before back(), so the zoom change between the two entries can
        // be detected.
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

            // If the restored entry has a selection, a later unselection must be historized too.
            setHistorizeUnSelection(!getSelectionDoc().isEmpty());

            scrollBarVals = history.getScrollBarHist();

            getPainter().setRTransform(history.getRotationMatrix());

            // The corner shift is measured in model units. For example, corners 10 pixels apart at
            // scale 20 give 0.5, which is over 0.1, so the view is re-fitted. Smaller shifts at an
            // unchanged scale leave the restored transform as it is.
            double dist = oldCorner.distance(newCorner) / newScale;
            if (dist > 0.1 || oldScale != newScale) {
                setPreviousTransfMatrForUndo();
            }

            updateSelectionHPoints();
            return true;
        }
        return false;
    }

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
            // Exactly one graph is expected. With more than one, a trace is printed and only the
            // first graph is fitted.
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
            // No zoom target is stored on this entry, so step back through earlier entries until
            // one has a target or nothing is left to undo. Each step replaces the document, and
            // countBack records how many steps to return.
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
            // No earlier entry had a zoom target, so the view falls back to the identity
            // transform.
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
        // Ignored while historizing is disabled.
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

    public MolAtom getPreviousAtom(int i, int delta)
    {
        // The index refers to the union graph of the document delta entries back.
        MoleculeGraph m = history.getPreviousDocument(delta).getMainMoleculeGraph();
        m = m.getGraphUnion();
        return m.getAtom(i);
    }

    public synchronized boolean redo()
    {
        if (history.isRedoable()) {
            Point oldCorner = history.getCorner();
            double oldScale = history.getScale();
            Molecule[] propChangeArgs = new Molecule[2];
            propChangeArgs[0] = history.getMolecule();
            // Corner and scale are read before forward(), to be compared with the entry moved to.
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

            // The zoom target belongs to the entry redo moved to.
            MoleculeGraph[] molgToZoom = history.getMolGraphToZoom();
            boolean selectionToZoom = history.getSelectionToZoom();
            getPainter().setRTransform(history.getRotationMatrix());
            // Unlike undo, any change of corner or scale re-fits the view, and when no zoom target
            // is stored nothing earlier is searched.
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

    public void updateName(Molecule mol)
    {
        MDocument doc = mol.getDocument();
        // Every name text box in the document gets the graph invariant and a generated name. If
        // export fails, the exception message is shown as the text.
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
        // Without a listener the change is dropped. o[0] is the old molecule and o[1] the new one.
        if (listener != null) {
            listener.moleculeChanged(o[0], o[1]);
        }
    }

    public boolean setHistorizeEnabled(boolean enabled)
    {
        // The previous value is returned so callers can restore it.
        boolean old = historizeEnabled;
        historizeEnabled = enabled;
        return old;
    }

    /**
     * The zoom target is attached to the entry just stored. Undo and redo read it to re-fit the
     * view.
     */
    public void historizeAfterZoom(boolean isSel, MoleculeGraph[] molg)
    {
        if (!historizeEnabled) {
            return;
        }
        historize(false);
        // Set after historize(false), because historize resets both values to none.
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

    public void setLastSelectionToPrepareHistorizing()
    {
        if (!historizeEnabled) {
            return;
        }

        // Snapshot of document, corner and scale, taken before a selection change. A later
        // historize stores it while a selection exists.
        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = getPainter().getCorner();
        lastSelectionScale = getPainter().getScale();
        // A null clone leaves nothing to store.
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

    public void historize(boolean isChemicalChange)
    {
        if (!historizeEnabled) {
            return;
        }

        // The molecule from the last stored entry and the current one become the old and new
        // values sent to the listener.
        Molecule[] propChangeArgs = new Molecule[2];
        propChangeArgs[0] = history.getMolecule();

        propChangeArgs[1] = getMol();

        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();

        double scale = getPainter().getScale();

        // A selection snapshot taken before the selection changed is stored as its own entry,
        // ahead of the current state. This lets undo step back to the view before the selection.
        // Such a step pushes two entries.
        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner,
                    0, lastSelectionScale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
            setHistorizeUnSelection(true);
        }
        // The snapshot is used at most once, whether or not it was stored.
        clearLastSelectionToPrepareHistorizing();

        // The main graph's lock is held while the history stores the document, so the graph cannot
        // change during storing.
        synchronized (mol.getLock()) {
            history.historize(doc, getPainter().getCorner(),
                    0, scale, getPainterViewTransform());
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);
        }
        // While deserializing, no listener is notified and the selection points are not updated.
        if (!deserializing) {
            fireMolPropertyChange(propChangeArgs);
            updateSelectionHPoints();
        }

        updateName(propChangeArgs[1]);
        // Edited means at least one undo or redo step exists, so this can turn back to false.
        documentEdited = history.isUndoable() || history.isRedoable();

        // The molecule name is cleared only after the entry is stored and the name boxes are
        // updated.
        if (isChemicalChange)
            handleChemicalChange();
    }

    private void handleChemicalChange()
    {
        // Only a Molecule main graph has its name cleared.
        if (document.getMainMoleculeGraph() instanceof Molecule)
            ((Molecule)document.getMainMoleculeGraph()).setName("");
    }


    /**
     * Same as historize, but listeners are never notified and selection points are never updated,
     * even outside deserialization.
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

    private CallbackIface loadModule(String name, HourglassHandler hourglass)
    {
        String modname = "sketch." + name;
        CallbackIface callback = (CallbackIface)MarvinModule.load(modname, hourglass);
        if (callback != null) {
            callback.callback("init", this);
        }
        return callback;
    }

    private Object callMethod(String modmethod, Object arg)
    {
        // The module and method are split at the last dot. For example, "a.b.c" loads module
        // "sketch.a.b" and calls "c". The module is loaded and sent "init" on every call.
        int i = modmethod.lastIndexOf('.');
        String modname = modmethod.substring(0, i);
        CallbackIface mod = loadModule(modname, null);
        if (mod != null) {
            String method = modmethod.substring(i + 1);
            return mod.callback(method, arg);
        }
        return null;
    }

    public boolean callBoolean(String modmethod, Object arg)
    {
        // A missing module or a null result gives false.
        Boolean r = (Boolean)callMethod(modmethod, arg);
        return r != null ? r.booleanValue() : false;
    }

    public int callInteger(String modmethod, Object arg)
    {
        // A missing module or a null result gives 0.
        Integer r = (Integer)callMethod(modmethod, arg);
        return r != null ? r.intValue() : 0;
    }

    // ================================================================================

    public void setTool(EditorTool mode)
    {
        // The new tool receives all current editing state. Only the paint-only-sprouted flag comes
        // from the old tool, and it is false when there was none.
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

    // this should be implemented only in (and should go to) atombranchtool
    private Molecule atomBranchPiece;

    private Molecule piece;

    private Molecule pieceOriginalObject; //is sometimes different of piece.

    private Molecule showMolecule;

    /**
     * The piece is mapped from view to model coordinates by the inverse view transform. This
     * applies to the whole document when it has one, otherwise to the molecule alone. A null piece
     * is stored as is.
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


    public void setPntbond(MolBond bond)
    {
        PointedObject po = getPointedObject();
        BondPO bpo = (po instanceof BondPO) ? (BondPO) po : null;
        // A null bond clears the pointed object only when it is a bond. Pointing at the same bond
        // again keeps the existing object.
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
        // Removes structures and NoStructure objects and drops the flying bond molecule.
        curfrag.clear();
        NoStructure.removeAllFromDocument(curfrag);
        setFlyingBondMol(null);
    }
}
