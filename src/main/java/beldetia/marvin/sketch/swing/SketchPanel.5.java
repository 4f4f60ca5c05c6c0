package beldetia.marvin.sketch.swing;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeListener;

@SuppressWarnings("deprecation")
public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {
    //Elements of the top-level GUI
    private SketchCanvas sketchCanvas = null;

    //Elements of the GUI created by Sketch Panel itself
    private transient KeyboardInput keyboardInput;
    private MolButton mbutton = null;

    //Helpers inside the Sketch Panel
    private MolPainter mpainter = null;
    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;
    private PeriodicSystemDialog periodicSystemDialog;

    //Scrollbars and helpers
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;
    private double buttonMaxScale = 0.0;
    private EditorTool currentTool;
    private boolean detached;
    private AbbrevGroupStorage abbrevgroupStorage = null;

    /**
     * Inits the user templates
     */
    private void initUserTemplates() {
        if (keyboardInput == null) {
            createKeyBoardInput();
        }

        Thread t = new Thread() {
            public void run() {
                // Loading the template abbreviations runs on its own thread so the caller does not
                // wait; until it finishes, abbrevgroupStorage may still be null.
                setUsrAbbrevGroups(templateHandler.getMoleculesWithAbbreviations());
            }
        };

        t.start();
    }

    /**
     * Creates the keyboard input module
     */
    private void createKeyBoardInput() {
        keyboardInput = new KeyboardInput(this, new KeyboardInput.KeyBufferListener() {
            public void keyBufferCleared() {
                repaint();
            }
        });
    }

    /**
     * select abbrevation with label s
     */
    public void selectAbbrevGroup(String s) {
        if (abbrevgroupStorage == null) {
            return;
        }
        synchronized (abbrevgroupStorage) {
            Molecule m = abbrevgroupStorage.getAbbrevGroup(s);
            if (m == null) {
                ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(),
                        getEditor().getPiece());
                //if the mol is not found, nothing is selected
                return;
            }

            MolEditor medit = getEditor();

            // The group is centred with its s-groups expanded and contracted again, and its first
            // atom is set to the origin before the group is moved to the pointer position.
            m.expandSgroups();
            DPoint3 p = m.calcCenter();
            m.moveTo(p);
            m.setLocation(new DPoint3(0, 0, 0));
            m.contractSgroups();
            m.getAtom(0).setXYZ(0, 0, 0);
            m.moveTo(medit.getPointerPos());

            EditorTool so = SketchModeFactory.create(m, medit, this);
            pressButton(so, false);
            setPeriodicSystemVisible(false);
        }
    }

    /**
     * Returns the Molecule of the abbreviation group with the given label.
     *
     * @param name
     * @return null if AbbrevGroupStorage is not initialized, otherwise the
     *         group found in the storage for label name.
     */
    public Molecule getAbbrevGroup(String name) {
        // Locks the class first and then the storage; returns null while the storage is not loaded
        // yet.
        synchronized (SketchPanel.class) {
            if (abbrevgroupStorage == null) {
                return null;
            }
            synchronized (abbrevgroupStorage) {
                return abbrevgroupStorage.getAbbrevGroup(name);
            }
        }
    }

    void pageDown() {
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();

        // The corner is shifted by one canvas height before the test. The step is half a page
        // unless that would pass ymax, the bottom of the content plus half a canvas; then it
        // scrolls by the remaining distance.
        p.y += d.getHeight();
        Rectangle2D t;
        int ymax;

        MolEditor med = getEditor();

        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        ymax = (int) (t.getY() + d.height / 2 + t.getHeight());

        if (p.y + d.getHeight() / 2 < ymax) {
            scroll(0, (int) (d.getHeight() / 2));
        } else {
            scroll(0, ymax - p.y);
        }
        sketchCanvas.repaint();
    }

    void pageUp() {
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();
        Rectangle2D t;
        int ymin;

        MolEditor med = getEditor();

        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }

        // Half a canvas above the top of the content, the same lower limit that setScrollbars
        // gives the vertical range.
        ymin = (int) (t.getY() - d.height / 2);


        if (p.y - d.getHeight() / 2 > ymin) {
            scroll(0, (int) (-d.getHeight() / 2));
        } else {
            scroll(0, ymin - p.y);
        }

        sketchCanvas.repaint();
    }

    public void centralizeMoleculeDisplay() {
        getEditor().getPainter().setCentralized(true);
        setScrlpos(false);
        setScrollbars(false);
    }

    /**
     * Scrollbar thickness, taken from the horizontal bar when it exists; 0 when neither bar
     * exists.
     */
    public int getScrollbarExt() {
        if (hscrollbar != null) {
            return hscrollbar.getHeight();
        } else if (vscrollbar != null) {
            return vscrollbar.getWidth();
        } else {
            return 0;
        }
    }

    void scrollCanvas(int x, int y, boolean magnifying, boolean addToHist) {
        // Clamps the target into [minimum, maximum - extent - 1] on each axis. For example,
        // minimum 0, maximum 600 and extent 200 allow values 0 to 399.
        int xMin = hscrollbar.getMinimum();
        int xMax = hscrollbar.getMaximum()
                - hscrollbar.getModel().getExtent() - 1;
        int yMin = vscrollbar.getMinimum();
        int yMax = vscrollbar.getMaximum()
                - vscrollbar.getModel().getExtent() - 1;

        setScrollbars(x < xMin ? xMin : x > xMax ? xMax : x,
                y < yMin ? yMin : y > yMax ? yMax : y, magnifying, addToHist);
    }

    private boolean isScrlpos() {
        return scrlpos;
    }

    public void setScrlpos(boolean scrlpos) {
        this.scrlpos = scrlpos;
    }

    public void setScrollbars() {
        setScrollbars(false, false);
    }

    public void setScrollbars(boolean addToHist) {
        setScrollbars(false, addToHist);
    }

    public void adjustScrollbars(int dx, int dy, boolean magnifying,
            boolean addToHist) {
        synchronized (getMolPanelLock()) {
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            // Moves both bars by the given offsets from their current values.
            setScrollbars(hscrollbar.getValue() + dx,
                    vscrollbar.getValue() + dy, magnifying, addToHist);
        }
    }

    public void setScrollbars(boolean magnifying, boolean addToHist) {
        synchronized (getMolPanelLock()) {
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(),
                    magnifying, addToHist);
        }
    }

    /**
     * Rebuilds both scroll ranges from the content's bounding box and sets the editor corner to
     * (x, y). Returns without changes while the canvas has no size.
     */
    void setScrollbars(int x, int y, boolean magnifying, boolean addToHist) {
        synchronized (getMolPanelLock()) {
            Dimension d = sketchCanvas.getSize();
            if (d.width <= 0 || d.height <= 0) {
                return;
            }

            double cx = 1.0, cy = 1.0;

            // When magnifying, the old position is kept as a fraction of the old scroll span, so
            // it keeps its relative place in the new span.
            if (magnifying) {
                int xmin0 = hscrollbar.getMinimum();
                int ymin0 = vscrollbar.getMinimum();
                int xmax0 = hscrollbar.getMaximum() - d.width;
                int ymax0 = vscrollbar.getMaximum() - d.height;
                int xdiff = xmax0 - xmin0;
                int ydiff = ymax0 - ymin0;

                // A zero span would divide by zero, so the plain offset is kept instead of a
                // ratio.
                if (xdiff == 0 || ydiff == 0) {
                    cx = x - xmin0;
                    cy = y - ymin0;
                } else {
                    cx = (double) (x - xmin0) / xdiff;
                    cy = (double) (y - ymin0) / ydiff;
                }
            }

            int xmin;
            int ymin;
            int xmax;
            int ymax;

            MolEditor med = getEditor();

            Rectangle2D t;

            if (med.isMultipageEnabled()) {
                t = med.calcMultipageBoundingRectangle();
            } else {
                t = med.calcMolBoundingRectangle();
            }

            // The range extends half a canvas beyond the content on each side. For example,
            // content at x = 100 with width 400 on a 200 pixel wide canvas gives xmin = 0 and xmax
            // = 400.
            xmin = (int) (t.getX() - d.width / 2);
            ymin = (int) (t.getY() - d.height / 2);

            xmax = (int) (xmin + t.getWidth());
            ymax = (int) (ymin + t.getHeight());

            // With a kept position, a value outside the content range widens the range instead of
            // being clamped, so the view does not jump.
            if (isScrlpos()) {
                if (magnifying) {
                    x = (int) (cx * (xmax - xmin) + xmin + 0.5);
                    y = (int) (cy * (ymax - ymin) + ymin + 0.5);
                }
                if (x < xmin) {
                    xmin = x;
                } else {
                    if (x >= xmax) {
                        xmax = x + 1;
                    }
                }
                if (y < ymin) {
                    ymin = y;
                } else {
                    if (y >= ymax) {
                        ymax = y + 1;
                    }
                }

            } else {
                // The first call after centralizing centres the view and sets scrlpos, so later
                // calls keep the position.
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;

                setScrlpos(true);
            }

            // The listeners are detached so that setValues does not call adjustmentValueChanged
            // back and move the corner a second time.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);

            // The maximum is xmax + width so that, with an extent of one canvas width, the value
            // can reach xmax.
            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);

            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);

            getEditor().setCorner(new Point2D.Double(x, y), addToHist);
            // These four limits are what setScrollbarsAfterUndo later receives as sBVals, in the
            // order xmin, xmax, ymin, ymax.
            med.setScrollBarValuesToHist(xmin, xmax, ymin, ymax);
            med.updateMultipage(sketchCanvas.getSize());

            updateStatusBarConditionally();

            // An empty editor or a disabled canvas disables the bars and returns without a
            // repaint.
            if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
                enableScrollbars(false);
                return;
            } else {
                enableScrollbars(true);
            }
        }
        sketchCanvas.repaint();
    }

    public void enableScrollbars(boolean enable) {
        hscrollbar.setEnabled(enable);
        vscrollbar.setEnabled(enable);
    }

    /**
     * Restores the scroll state from history; sBVals must hold xmin, xmax, ymin, ymax in that
     * order. The listeners are detached for the same reason as in setScrollbars.
     */
    void setScrollbarsAfterUndo(Point corner, int[] sBVals) {
        Dimension d = sketchCanvas.getSize();

        if (d.width <= 0 || d.height <= 0) {
            return;
        }

        hscrollbar.removeAdjustmentListener(this);
        vscrollbar.removeAdjustmentListener(this);

        hscrollbar.setValues(corner.x, d.width, sBVals[0], sBVals[1] + d.width);
        vscrollbar.setValues(corner.y, d.height, sBVals[2], sBVals[3]
                + d.height);

        hscrollbar.addAdjustmentListener(this);
        vscrollbar.addAdjustmentListener(this);

        getEditor().updateMultipage(sketchCanvas.getSize());
        updateStatusBarConditionally();

        if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
            enableScrollbars(false);
        } else {
            enableScrollbars(true);
        }
    }

    void scroll(int dx, int dy) {
        int x = hscrollbar.getValue();
        int y = vscrollbar.getValue();

        // An explicit scroll keeps its position, so the next range rebuild does not recentre the
        // view.
        setScrlpos(true);
        setScrollbars(x + dx, y + dy, false, false);
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent ev) {
        synchronized (getMolPanelLock()) {
            Point corner = getEditor().getCorner();
            Object target = ev.getSource();

            switch (ev.getAdjustmentType()) {
            case AdjustmentEvent.UNIT_INCREMENT:
            case AdjustmentEvent.UNIT_DECREMENT:
            case AdjustmentEvent.BLOCK_INCREMENT:
            case AdjustmentEvent.BLOCK_DECREMENT:
            // Each user scroll moves the corner along one axis only and is recorded in the
            // history.
            case AdjustmentEvent.TRACK:
                if (target == hscrollbar) {
                    getEditor().setCorner(
                            new Point2D.Double(ev.getValue(), corner.y), true);
                } else if (target == vscrollbar) {
                    getEditor().setCorner(
                            new Point2D.Double(corner.x, ev.getValue()), true);
                }

                MolEditor med = getEditor();
                med.updateMultipage(sketchCanvas.getSize());
                updateStatusBarConditionally();

                sketchCanvas.repaint();

                break;
            default:
            }
        }
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isPeriodicSystemVisible() {
        return periodicSystemDialog != null && periodicSystemDialog.isVisible();
    }

    public boolean isPeriodicSystemEnabled() {
        return periodicSystemEnabled;
    }

    /**
     * Hides the dialog before disabling it and notifies "moreEnabled" listeners with the old and
     * new value.
     */
    private void setPeriodicSystemEnabled(boolean enabled) {
        if (!enabled) {
            setPeriodicSystemVisible(false);
        }

        boolean oldValue = isPeriodicSystemEnabled();

        periodicSystemEnabled = enabled;
        firePropertyChange("moreEnabled", oldValue, isPeriodicSystemEnabled());
    }

    public void setPeriodicSystemVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            // Calls that do not change visibility do nothing.
            if (isPeriodicSystemVisible() == v) {
                return;
            }

            openPeriodicSystem(v);
        }
    }

    private void openPeriodicSystem(boolean visible) {
        // The dialog is created only on first show and again after it has been dropped. A
        // SecurityException is reported and leaves it null, so nothing is shown.
        if (periodicSystemDialog == null && visible) {
            beginHourglass();

            try {
                DialogFactory<PeriodicSystemDialog> factory = new PeriodicSystemDialogFactoryImpl();

                factory.setSketchPanel(this);
                periodicSystemDialog = factory.createDialog();

                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());

                periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        // Closes and drops the dialog once the sketch panel is no longer showing.
                        if (e.getID() == HierarchyEvent.SHOWING_CHANGED
                                && !isShowing()) {
                            periodicSystemDialog.close();
                            periodicSystemDialog = null;
                        }
                    }
                });
                periodicSystemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // Dropping the reference after a close makes the next show build a new
                        // dialog.
                        periodicSystemDialog = null;
                    }
                });
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
        }

        if (periodicSystemDialog != null) {
            if (visible) {
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());
            } else {
                periodicSystemDialog.close();
            }
        }
    }

    private void resetMoveMode() {
        int opts0 = getDispopts();

        // clears the move mode bits of the display options
        opts0 &= ~0x38;
        setDispopts(opts0, false, true);
    }

    public void pressButton() {
        pressButton(getLastSelectSM(), false);
    }

    /**
     * Tools whose molecule the editor does not allow are ignored. With nomore set, the periodic
     * system dialog's molecule is left unchanged.
     */
    public void pressButton(EditorTool sm, boolean nomore) {
        synchronized (getMolPanelLock()) {
            Molecule mol = sm.getMol();

            if (!getEditor().isAllowed(mol)) {
                return;
            }

            if (!nomore && periodicSystemDialog != null) {
                periodicSystemDialog.setMolecule(mol);
            }

            EditorTool prev = currentTool;

            setTool(sm);

            // Changing from a selector to a rubber tool while something is selected switches back
            // to the previous selector tool.
            if (currentTool != prev && sm.isRubber()
                    && getEditor().hasSelection() && prev.isSelector()) {
                setSketchMode(prev, false, false, false, false);
            }
        }
    }

    void mbuttonfit() {
        synchronized (getMolPanelLock()) {
            if (mbutton != null) {
                Molecule m = getEditor().getMol();
                Container p = mbutton.getParent();
                if (p != null) {
                    mpainter.setBoundsFor(m, false);
                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    // A buttonMaxScale of 0 or less means the fitted scale has no upper limit.
                    if (buttonMaxScale > 0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }
                // The button molecule turns by PI/12, which is 15 degrees.
                mbutton.setRotDiff(Math.PI / 12d);
                mbutton.setMol(m);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }

            updateStatusBarConditionally();
        }
    }

    public void doDragging(int x, int y) {
        Dimension size = getSize();
        // Autoscroll zones are the outer 1/32 of the panel on each side. For example, a width of
        // 640 gives xscroll1 = 20 and xscroll2 = 620.
        double c = 1 / 32d;
        int xscroll1 = (int) (c * size.width + 0.5);
        int xscroll2 = (int) ((1 - c) * size.width + 0.5);
        int yscroll1 = (int) (c * size.height + 0.5);
        int yscroll2 = (int) ((1 - c) * size.height + 0.5);

        int xp = getCanvas().getDraggedPointerX();
        int scrolldx = 0;

        boolean left = x >= 0 && x < xscroll1 || xp >= 0 && xp < xscroll1;
        boolean right = x >= xscroll2 && x < size.width || xp >= xscroll2
                && xp < size.width;
        if (left || right) {
            // The scroll is five times the pointer movement since the last call, and only when the
            // movement points toward that edge; moving inward inside the zone scrolls nothing.
            scrolldx = 5 * (x - xp);
            if (left && scrolldx > 0 || right && scrolldx < 0) {
                scrolldx = 0;
            }
        }
        int yp = getCanvas().getDraggedPointerY();
        int scrolldy = 0;

        boolean top = y >= 0 && y < yscroll1 || yp >= 0 && yp < yscroll1;
        boolean bottom = y >= yscroll2 && y < size.height || yp >= yscroll2
                && yp < size.height;
        if (top || bottom) {
            scrolldy = 5 * (y - yp);
            if (top && scrolldy > 0 || bottom && scrolldy < 0) {
                scrolldy = 0;
            }
        }

        if (scrolldx != 0 || scrolldy != 0) {
            scroll(scrolldx, scrolldy);
        }
        // The pointer position is stored after the scroll so that the next call measures movement
        // from here.
        getCanvas().setDraggedPointerX(x);
        getCanvas().setDraggedPointerY(y);
    }

    /**
     *
     * allows cloning of hovered objects with modifierkeys
     *
     */
    private void ctrlOptDrag(int x, int y) {
        PointedObject po = getEditor().getPointedObject();

        Molecule mol = null;
        MDocument doc = null;
        EditorTool sm = null;

        if ((getEditor().hasSelection() && maybeDnDDrag())
                || (po != null && po instanceof AtomPO)
                || (po != null && po instanceof BondPO)
                || (po != null && po instanceof MObjectPO)) {
            if (getEditor().hasSelection() && maybeDnDDrag()) {
                mol = getEditor().getMolSelection();
                sm = SketchModeFactory.create(mol, getEditor(), SketchPanel.this);
            } else if ((po != null && po instanceof AtomPO)) {
                MolAtom a = ((AtomPO) po).getAtom();
                MolAtom ma = a.clone();

                // Disabling local aromatic valence checking
                if (ma.getParent() != null
                        && ma.getParent().isValenceCheckEnabled()) {
                    ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();

                    builder.setLocalAromaticChecking(false);
                    ma.getParent().setValenceCheckOptions(
                            builder.build());
                    ma.valenceCheck();
                }
                mol = new Molecule(null, ma);

                sm = new MoleculeSM(getEditor(), SketchPanel.this, mol, null);
            } else if ((po != null && po instanceof BondPO)) {
                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();

                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);

                sm = new MoleculeSM(getEditor(), SketchPanel.this, mol, null);
            } else if ((po != null && po instanceof MObjectPO)) {
                MObject object = ((MObjectPO) po).getMObject();

                // A handle point is replaced by the object it belongs to, and a free point by the
                // first document object it is a child of; a point with no owner is not cloned.
                if (object instanceof MRectanglePoint) {
                    object = ((MRectanglePoint) object).getParentRect();
                } else if (object instanceof MMidPoint) {
                    object = ((MMidPoint) object).getParentLine();
                } else if (object instanceof MPoint) {
                    MObject parentObject = null;
                    List<MObject> list = getEditor().getDocument().getAllObjects();
                    for (int i = 0; i < list.size() && parentObject == null; i++) {
                        parentObject = object.isChildOf(list.get(i)) ? list.get(i) : null;
                    }
                    if (parentObject == null) {
                        return;
                    } else {
                        object = parentObject;
                    }
                }

                // Extra objects are not cloned. For any other object, highlight, drag and focus
                // are cleared first.
                if (getEditor().getDocument().isExtraObject(object)) {
                    return;
                } else {
                    getEditor().getDocument().unhighlightAll();
                    getEditor().getDocument().setDraggedObject(null);
                    getEditor().getDocument().setFocus(null);
                }

                MObject mo = object.clone();

                mol = new Molecule();

                MDocument mdoc = new MDocument(mol);

                mdoc.addObject(mo);

                sm = new MoleculeSM(getEditor(), SketchPanel.this, mol, null);
            }

            doc = mol != null ? mol.getDocument() : null;

            if (mol != null) {
                CTransform3D t = new CTransform3D();

                t.setIdentity();

                DPoint3 p;

                // Graphic objects are placed at the pointer position; molecule parts stay at their
                // own centre.
                if (po instanceof MObjectPO) {
                    p = getEditor().getPainter().calcMolP(x, y);
                } else {
                    p = doc != null ? doc.calcCenter() : mol.calcCenter();
                }

                mol.setLocation(p);
            }

            getEditor().setPointedObject(null);

            setTool(sm);

            pressButton(sm, false);
        }
    }

    void changeDim() {
        // A clean dimension of 2 toggles to 3D; any other value toggles to 2D.
        if (getCleanDim() == 2) {
            changeDimTo3D();
        } else {
            changeDimTo2D();
        }
    }

    private void changeDimTo2D() {
        Molecule m = getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();
        boolean isTrue3d = false;
        // Any atom with a nonzero z coordinate counts as 3D. An empty molecule is cleaned without
        // asking.
        for (int i = 0; i < umol.getAtomCount() && !isTrue3d; i++) {
            MolAtom a = umol.getAtom(i);
            isTrue3d = a.getZ() != 0.0;
        }
        if (isTrue3d) {
            int r = JOptionPane
                    .showConfirmDialog(
                            this,
                            "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?",
                            "Clean in 2D?", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
            if (r == JOptionPane.YES_OPTION) {
                doClean(2);
            } else {
                // When the user refuses, the molecule is marked 2D without cleaning, so its z
                // coordinates stay as they are.
                m.setDim(2);
                setCleanDim(2);
            }
        } else {
            doClean(2);
        }
    }
}
