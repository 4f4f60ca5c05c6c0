package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RgMoleculeUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A {@link JComponent} for quick displaying of a {@link Molecule} with
 * zoom, pan, and rotate capabilities.
 * <p>
 * It can listen for the following mouse operations (each is off by default):
 * <ul>
 * <li>Double clicking calls {@link #centerize()} for the whole molecule</li>
 * <li>Mouse dragging without Shift and the menu shortcut key rotates the molecule in the z-plane
 * (looking from top).</li>
 * <li>Menu shortcut key + mouse dragging translates the molecule.</li>
 * <li>Shift + mouse dragging rotates the molecule around the x and y axes.</li>
 * <li>Menu shortcut key + mouse wheel zooms the molecule.</li>
 * </ul>
 * 
 */
public class MoleculeViewComponent extends JComponent {

    private static final long serialVersionUID = -1911964249431296350L;
    /*
     * COMPONENTS ********************************************************************
     */
    /** The {@link Molecule} painter */
    private MolPainter painter;
    /** The {@link Molecule} to be painted */
    private Molecule molecule = null;
    /** The {@link MDocument} containing the molecule */
    private MDocument document;
    /*
     * TRANSFORMATION-RELATED ********************************************************************
     */
    /** The center of the molecule's coordinates. */
    private DPoint3 molcenter;
    /**
     * The center of this component in molecule coordinates, stored after each
     * transformation. Needed for scaling on resize.
     */
    private DPoint3 componentCenterInMolCoords;
    /* GRAPHICAL OPTIONS */
    /** The scale relative to the maximal allowed scale factor (0..1). */
    private double relativeScaleFactor = 0.6;
    /** Tells if the initial scale was already set on the first resize. */
    private boolean initialized = false;
    /** The size of this {@link Component} before a resize event */
    private Dimension storedSize;
    /** If TRUE, component atoms will fit in the visible area when you resize it. */
    private boolean autofit = true;
    /*
     * BEHAVIOUR OPTIONS ********************************************************************
     */
    /** Tells if visible {@link Molecule} should be contracted. */
    private boolean contractVisibleMolecule = true;
    /** Set TRUE if mouse wheel should zoom the component. */
    private boolean ctrlMouseWheelZoomEnabled = false;
    /**
     * Set TRUE if mouse dragging on the component domain should rotate the molecule
     * in the z-plane.
     */
    private boolean mouseDragRotateEnabled = false;
    /**
     * Set TRUE if mouse dragging with ctrl pushed on the component domain should translate
     * the molecule.
     */
    private boolean ctrlMouseDragTranslateEnabled = false;
    /**
     * Set TRUE if mouse dragging with shift pushed on the component domain should
     * rotate the molecule.
     */
    private boolean shiftMouseDragRotate3DEnabled = false;
    /** Set TRUE if the molecule should be centralized on double clicking within the component. */
    private boolean resizeOnDoubleClick = false;
    /**
     * The back-up coordinates of the mouse pointer before a rotation or pan step.
     * It is needed for rotation which is based on relative angle measure in order to
     * calculate the in plane rotation angle.
     */
    private Point mousePos;
    /*
     * LISTENERS ********************************************************************
     */
    private transient MouseAdapter resizeAdapter;
    private transient MouseMotionAdapter translateAdapter;
    private transient MouseMotionAdapter rotate3DAdapter;
    private transient MouseMotionAdapter rotateAdapter;
    private transient MouseWheelListener zoomListener;

    // PROPERTIES ********************************************************************
    /**
     * Property change key for loading.
     */
    public static final String PROPERTY_KEY_LOADING = "loading";

    // CONSTRUCTORS ********************************************************************
    public MoleculeViewComponent() {
        // The painter is not centralized itself; placement is driven by this component's
        // transforms.
        setPainter(new MolPainter(new MolPainterCommon()));
        getPainter().setCentralized(false);
        init();
    }

    public MoleculeViewComponent(MolPainterCommon common) {
        // A null common object is replaced by a fresh default one.
        setPainter(new MolPainter(common == null ? new MolPainterCommon()
                : common));
        getPainter().setCentralized(false);
        init();
    }

    /**
     * Gets the molecule that is being displayed in this component.
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Sets the display options of {@link Molecule} painting.
     */
    public void setDisplayOptions(Integer dispOpts, Integer dispOptsExt) {
        if (dispOpts != null) {
            getPainter().getCommon().setDispopts(dispOpts);
        }
        if (dispOptsExt != null) {
            getPainter().getCommon().setDispoptsExt(dispOptsExt);
        }
        repaint();
    }

    /**
     * Controls the painter of this {@link Component}.
     * 
     * @return the {@link MolPainter} of this component.
     */
    MolPainter getPainter() {
        return painter;
    }

    private void setPainter(MolPainter painter) {
        this.painter = painter;
    }

    /**
     * Sets the scale factor which will be applied when the molecule is
     * centralized, relative to the maximal zoom factor (exclusive range 0..1).
     * Values outside this range are ignored.
     */
    public void setRelativeScaleFactor(double value) {
        // Both ends are excluded, so 0 and 1 are ignored and the current factor is kept.
        if (value < 1.0 && value > 0.) {
            relativeScaleFactor = value;
            centerize();
        }
    }

    /**
     * Sets the molecule to be displayed in this {@code JComponent}.
     * 
     * @param molecule
     *            that represents the content to be painted in this component.
     */
    public void setMolecule(Molecule molecule) {
        // Abbreviations are fixed and the molecule contracted before it is stored, so the painter
        // never sees the raw form; a null molecule skips both and only clears the view.
        if (molecule != null) {
            ImportUtil.fixAbbreviation(molecule);
        }
        if (isContractVisibleMolecule() && molecule != null) {
            GUIContracter.setContracted(molecule);
        }
        this.molecule = molecule;
        getPainter().resetMolPainter();
        if (molecule == null) {
            repaint();
            return;
        }
        // Painter bounds must be set for the document before zooming, and the rotation center is
        // taken from the molecule before the fit uses it.
        getPainter().setBoundsFor(getDocument());
        setMoleculeCenter(getMolecule().calcCenter());
        MolTransformUtil.zoomToFragment(
                new MoleculeGraph[] { getDocument().getMainMoleculeGraph() },
                getMoleculeCenter(), getSize(), getPainter());
        // The stored size and center here are what the resize listener later scales from.
        updateCenter();
        storedSize = getSize();
        repaint();
    }

    /**
     * Returns the {@link MDocument} of the displayed molecule, created from
     * {@link #getMolecule()} if the molecule has no document.
     * 
     * @return the document to be painted
     */
    protected MDocument getDocument() {
        // The document is looked up again on each call, so it follows the current molecule;
        // callers must only call this with a molecule set, or it fails on null.
        document = getMolecule().getDocument();
        if (document == null) {
            document = new MDocument(getMolecule());
        }
        return document;
    }

    // PAINTING ********************************************************************
    /**
     * {@inheritDoc}
     * <p>
     * Overridden for painting molecules.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // cloning the graphics not to damage the original
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground());
        // Only the clip area is filled with the background, so a partial repaint does not clear
        // the rest.
        final Rectangle rect = g2.getClipBounds();
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        if (getMolecule() != null) {
            getPainter().paintDocument(g2, getDocument(), null);
        }
        g2.dispose();
    }

    // INITIALIZATION ********************************************************************
    private void init() {
        addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                //adding this adapter is a bit tricky, because this listener is only useful
                // when molecule is set properly, but the first initialization is done by setMolecule()
                if (getMolecule() == null || getMoleculeCenter() == null) {
                    return;
                }
                // A zero width or height would give the painter an empty screen; 1x1 is used
                // instead, and that same 1x1 later marks a stored size that must not be used as a
                // scale base.
                Dimension size = getHeight() * getWidth() > 0 ? getSize()
                        : new Dimension(1, 1);
                getPainter().setScreen(size);
                // The first resize with a molecule set fixes the scale from the relative factor,
                // e.g. 0.6 times the maximal scale for the new size, then moves the molecule
                // center to the panel center; later resizes take the branch below.
                if (!initialized) {
                    getPainter()
                            .setScale(
                                    relativeScaleFactor
                                            * getPainter().maxScale(size));
                    initialized = true;
                    Point centerInPixels = getPainter()
                            .getGraphicalPointCalculator().calcGP(
                                    getMoleculeCenter().x,
                                    getMoleculeCenter().y,
                                    getMoleculeCenter().z);
                    Point panelCenter = new Point(getWidth() / 2,
                            getHeight() / 2);
                    MolTransformUtil.translate(centerInPixels.x
                            - panelCenter.x, centerInPixels.y - panelCenter.y,
                            getPainter());
                } else {

                    // Without autofit the view keeps its look: it scales by the ratio of the new
                    // to the old smaller side, e.g. 400 over 200 gives 2.0, and then pans the
                    // stored component center back to the middle. A stored size of 1x1 has no
                    // useful ratio, so that case recenters instead.
                    if (!autofit
                            && !storedSize.equals(new Dimension(1, 1))) {
                        //scale and translate molecule to remain the atoms in the
                        //visible area when resizing
                        Point centerInPixels = getPainter()
                                .getGraphicalPointCalculator().calcGP(
                                        componentCenterInMolCoords.x,
                                        componentCenterInMolCoords.y,
                                        componentCenterInMolCoords.z);
                        Point panelCenter = new Point(getWidth() / 2,
                                getHeight() / 2);
                        // Both sides of the ratio are floored at 1 so a collapsed component never
                        // divides by zero or scales to zero.
                        MolTransformUtil
                                .scale(
                                        Math.max(
                                                1.,
                                                Math.min(
                                                        getWidth(),
                                                        getHeight()))
                                                / Math
                                                        .max(
                                                                1.,
                                                                Math
                                                                        .min(
                                                                                storedSize
                                                                                        .getWidth(),
                                                                                storedSize
                                                                                        .getHeight())),

                                        panelCenter, getPainter());
                        // The stored center was converted to pixels before scaling, so this
                        // translate undoes the shift the scale caused around the panel center.
                        MolTransformUtil.translate(centerInPixels.x
                                - panelCenter.x, centerInPixels.y
                                - panelCenter.y, getPainter());
                    } else {
                        //component will be centralized
                        centerize();
                    }
                }
                // The center in molecule coordinates and the stored size are refreshed after every
                // resize, because the next resize measures against them.
                repaint();
                updateCenter();
                storedSize = size;
            }
        });

        // Every drag adapter measures movement from this point, so it must be set on press, before
        // the first drag event.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                mousePos = e.getPoint();
            }
        });
        setBackground(getPainter().getBackground());
    }

    // CENTERIZATION ********************************************************************
    /**
     * Gets the back-up coordinates of the mouse pointer before a rotation or pan
     * step. It is needed for rotation which is based on relative angle measure in
     * order to calculate the in plane rotation angle.
     * 
     * @return mouse coordinates in the last processed event.
     */
    public Point getMousePos() {
        return mousePos;
    }

    /**
     * Sets the back-up coordinates of the mouse pointer before a rotation or pan
     * step. It is needed for rotation which is based on relative angle measure in
     * order to calculate the in plane rotation angle.
     * 
     * @param mousePos
     *            with mouse coordinates in the last processed event.
     */
    public void setMousePos(Point mousePos) {
        this.mousePos = mousePos;
    }

    /**
     * Kept in molecule coordinates so it stays valid when the painter scale changes on resize.
     */
    private void updateCenter() {
        componentCenterInMolCoords = getPainter().calcMolP(
                getWidth() / 2, getHeight() / 2);
    }

    /**
     * Centralizes the molecule based on display area of this component. Scale
     * is determined by the relative scale factor applied to the maximal scale,
     * thus molecules of different sizes are put out relatively equal.
     */
    public void centerize() {
        // Uses the current size, so calling this before layout fits the molecule into a zero-size
        // area.
        centerize(getSize());
        repaint();
    }

    private void centerize(Dimension size) {
        if (getMolecule() == null) {
            return;
        }
        MolTransformUtil.zoomToFragment(new MoleculeGraph[] { getDocument()
                .getMainMoleculeGraph() }, getMoleculeCenter(), size,
                getPainter(), relativeScaleFactor);
    }

    // TRANSFORMATIONS ********************************************************************
    /**
     * Rotates the molecule around its center.
     * 
     * @param xAngle
     *            rotation angle around x axis in radians
     * @param yAngle
     *            rotation angle around y axis in radians
     * @param zAngle
     *            in-plane rotation angle around z axis in radians
     */
    public void rotate(double xAngle, double yAngle, double zAngle) {
        if (getMolecule() == null) {
            return;
        }
        // Rotation is about the molecule center stored in setMolecule, not the component center.
        MolTransformUtil.rotate(getMoleculeCenter(), xAngle, yAngle, zAngle,
                getPainter());
        repaint();
        updateCenter();
    }

    /**
     * Translates the molecule in the specified direction.
     * 
     * @param dX
     *            x distance in screen pixels
     * @param dY
     *            y distance in screen pixels
     */
    public void translate(int dX, int dY) {
        if (getMolecule() == null) {
            return;
        }
        MolTransformUtil.translate(dX, dY, getPainter());
        repaint();
        updateCenter();
    }

    /**
     * Scales the molecule around a point in pixels.
     * 
     * @param scale
     *            factor
     * @param fixpoint
     *            in pixels around which zooming should be carried out
     */
    public void scale(double scale, Point fixpoint) {
        if (getMolecule() == null) {
            return;
        }
        MolTransformUtil.scale(scale, fixpoint, getPainter());
        repaint();
        updateCenter();
    }

    // FRAGMENT TRANSFORMATIONS ********************************************************************
    /**
     * Transforms molecule so the scaffold of an R-group molecule fits the
     * visible area.
     */
    public void zoomToScaffold() {
        if (!isRGMolecule()) {
            return;
        }
        zoomTo(new MoleculeGraph[] { ((RgMoleculeGraphIface) getDocument()
                .getMainMoleculeGraph()).getRootG() }, -1);
    }

    /**
     * Transforms molecule so the given r-group fits the visible area.
     */
    public void zoomToRGroup(int rGroupNumber) {
        if (!isRGMolecule()) {
            return;
        }
        // The cast holds because isRGMolecule checked the main graph type first.
        MoleculeGraph[] moleculeGraphs = RgMoleculeUtil.getRGroupGraphArray(
                rGroupNumber, (RgMolecule) getMolecule());
        // A null graph array leaves the view unchanged.
        if (moleculeGraphs != null) {
            zoomTo(moleculeGraphs, rGroupNumber);
        }
    }

    /**
     * Transforms molecule so the given r-groups fit the visible area. The number
     * -1 stands for the scaffold.
     */
    public void zoomToRGroups(Set<Integer> rGroupNumbers) {
        if (!isRGMolecule()) {
            return;
        }
        List<MoleculeGraph> fusedGraph = new ArrayList<MoleculeGraph>();
        for (Integer rGroupNumber : rGroupNumbers) {
            // The number -1 adds the scaffold root graph instead of an R-group.
            if (rGroupNumber == -1) {
                fusedGraph.add(
                        ((RgMoleculeGraphIface) getDocument()
                                .getMainMoleculeGraph()).getRootG());
                
            } else {
                MoleculeGraph[] moleculeGraphs = RgMoleculeUtil.getRGroupGraphArray(
                        rGroupNumber, (RgMolecule) getMolecule());
                if (moleculeGraphs != null) {
                    for (MoleculeGraph graph : moleculeGraphs) {
                        fusedGraph.add(graph);
                    }
                }
                
            }
            // This zoom runs inside the loop, once for each number, each time on the graphs
            // collected so far; an empty set never zooms.
            if (!fusedGraph.isEmpty()) {
                zoomTo(fusedGraph.toArray(new MoleculeGraph[fusedGraph.size()]), 0);
            }
        }
    }
    
    public void zoomTo(MoleculeGraph[] fragment) {
        zoomTo(fragment, -1);
    }
    
    /**
     * Transforms molecule so the specified fragment fits the visible area.
     * 
     * @param fragment
     *            the {@link MoleculeGraph Molecule Graphs} to be fitted in the
     *            visible area
     */
    private void zoomTo(MoleculeGraph[] fragment, int rGroupNumber) {
        
        if (getMolecule() == null) {
            return;
        }
        // The fit is done without the stored molecule center, using the R-group number given.
        MolTransformUtil.zoomToFragment(fragment,
                getSize(), getPainter(), rGroupNumber);
        repaint();
        updateCenter();
    }

    private boolean isRGMolecule() {
        // Needs a molecule; getDocument fails when none is set.
        return getDocument().getMainMoleculeGraph() instanceof RgMoleculeGraphIface;
    }

    // TRANSFORMATIONS - MOUSE EVENTS ****************************************************************
    /**
     * Returns those (x, y) screen pixels that corresponds to the molecule's (x,
     * y, z) coordinates.
     */
    public Point getMoleculePointInPixels(DPoint3 p3) {
        return getPainter().getGraphicalPointCalculator().calcGP(p3.x, p3.y,
                p3.z);
    }

    /**
     * The center of the element which is the point around which the molecule will
     * be rotated when using mouse.
     */
    private DPoint3 getMoleculeCenter() {
        return molcenter;
    }

    private void setMoleculeCenter(DPoint3 center) {
        this.molcenter = center;
    }

    /**
     * Sets the value to TRUE if resizing a component should also fit the
     * component, making all molecule visible.
     * 
     * @param fit
     */
    public void setFitOnResize(boolean fit) {
        autofit = fit;
    }

    /**
     * Returns TRUE if fit on resize state is on.
     * 
     * @see #setFitOnResize(boolean)
     */
    public boolean getFitonResize() {
        return autofit;
    }

    // MOUSE WHEEL ZOOM ****************************************************************
    /**
     * Returns the current state of zoom event handling.
     * 
     * @see #setZoomEnabled(boolean)
     */
    public boolean isZoomEnabled() {
        return ctrlMouseWheelZoomEnabled;
    }

    /**
     * Sets if this component will handle mouse wheel events. A mouse wheel event
     * with the menu shortcut key held will zoom in or out the molecule at the
     * position of the mouse cursor; other mouse wheel events are passed to the
     * parent container. In some layouts, this setting might be in conflict with
     * the scrolling feature of a {@link MoleculeViewPanel}, for instance, if the
     * {@code MoleculeView} filled up the whole viewport. If that's the case, it
     * might be suggested to turn this setting off. Default value is false.
     * 
     * @param mouseWheelZoomEnabled
     *            if true, mouse wheel events of this component will be utilized,
     *            otherwise, they are handled as without this component's listener
     */
    public void setZoomEnabled(boolean mouseWheelZoomEnabled) {
        // A listener is only added or removed when the state changes, so repeated calls never
        // register it twice.
        if (mouseWheelZoomEnabled != isZoomEnabled()) {
            if (mouseWheelZoomEnabled) {
                addMouseWheelListener(getZoomListener());
            } else {
                removeMouseWheelListener(getZoomListener());
            }
        }
        this.ctrlMouseWheelZoomEnabled = mouseWheelZoomEnabled;
    }

    /**
     * Returns the current state of mouse drag rotation.
     * 
     * @see #setRotateEnabled(boolean)
     */
    public boolean isRotateEnabled() {
        return mouseDragRotateEnabled;
    }

    /**
     * Sets the value to true if mouse dragging on the component domain should
     * rotate the molecule in the z-plane. Its default value is false.
     * 
     * The rotation angle is the angle between the previous and the current
     * cursor position seen from the molecule's center point.
     * 
     * @param mouseDragRotateEnabled
     *            if true, mouse events over the molecule will rotate the molecule in
     *            z-axis
     */
    public void setRotateEnabled(boolean mouseDragRotateEnabled) {
        // Same guard as for zoom: the adapter is attached at most once.
        if (mouseDragRotateEnabled != isRotateEnabled()) {
            if (mouseDragRotateEnabled) {
                addMouseMotionListener(getRotateAdapter());
            } else {
                removeMouseMotionListener(getRotateAdapter());
            }
        }
        this.mouseDragRotateEnabled = mouseDragRotateEnabled;
    }

    /**
     * Returns the current state of mouse drag translate.
     * 
     * @see #setTranslateEnabled(boolean)
     */
    public boolean isTranslateEnabled() {
        return ctrlMouseDragTranslateEnabled;
    }

    /**
     * Sets the value to true if mouse dragging with the menu shortcut key pushed
     * on the component domain should translate the molecule. Its default value is
     * false.
     * 
     * When the mouse is moved, the molecule is translated by the movement of the
     * pointer in pixels.
     * 
     * @param ctrlMouseDragTranslateEnabled
     *            if true, mouse events over the molecule will translate the molecule
     *            in plane
     */
    public void setTranslateEnabled(boolean ctrlMouseDragTranslateEnabled) {
        // Same guard: the adapter is attached at most once.
        if (ctrlMouseDragTranslateEnabled != isTranslateEnabled()) {
            if (ctrlMouseDragTranslateEnabled) {
                addMouseMotionListener(getTranslateAdapter());
            } else {
                removeMouseMotionListener(getTranslateAdapter());
            }
        }
        this.ctrlMouseDragTranslateEnabled = ctrlMouseDragTranslateEnabled;
    }

    /**
     * Returns the current state of shift-drag-3D-rotation.
     * 
     * @see #setRotate3DEnabled(boolean)
     */
    public boolean isRotate3DEnabled() {
        return shiftMouseDragRotate3DEnabled;
    }

    /**
     * Sets the value to true if mouse dragging with shift pushed on the
     * component domain should rotate the molecule. Its default value is false.
     * 
     * Vertical movement of the mouse rotates the molecule around the x axis,
     * horizontal movement around the y axis, one degree per pixel.
     * 
     * @param shiftMouseDragRotate3DEnabled
     *            if true, mouse events over the molecule will rotate it in 3D
     */
    public void setRotate3DEnabled(boolean shiftMouseDragRotate3DEnabled) {
        // Same guard: the adapter is attached at most once.
        if (shiftMouseDragRotate3DEnabled != isRotate3DEnabled()) {
            if (shiftMouseDragRotate3DEnabled) {
                addMouseMotionListener(getRotate3DAdapter());
            } else {
                removeMouseMotionListener(getRotate3DAdapter());
            }
        }
        this.shiftMouseDragRotate3DEnabled = shiftMouseDragRotate3DEnabled;
    }

    /**
     * Returns TRUE if resize on double click is enabled.
     * 
     * @see #setResizeOnDoubleClick(boolean)
     */
    public boolean isResizeOnDoubleClick() {
        return resizeOnDoubleClick;
    }

    /**
     * Sets the value to true if double clicking on the component should call
     * {@link #centerize()}.
     * 
     * @see #isResizeOnDoubleClick()
     */
    public void setResizeOnDoubleClick(boolean resizeOnDoubleClick) {
        // Same guard: the adapter is attached at most once.
        if (resizeOnDoubleClick != isResizeOnDoubleClick()) {
            if (resizeOnDoubleClick) {
                addMouseListener(getResizeAdapter());
            } else {
                removeMouseListener(getResizeAdapter());
            }
        }
        this.resizeOnDoubleClick = resizeOnDoubleClick;
    }

    // MOUSE LISTENERS ****************************************************************
    private MouseAdapter getResizeAdapter() {
        if (resizeAdapter == null) {
            resizeAdapter = new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        centerize();
                    }
                }
            };
        }
        return resizeAdapter;
    }

    private MouseMotionAdapter getTranslateAdapter() {
        if (translateAdapter == null) {
            translateAdapter = new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    // All bits of the menu shortcut mask must be held; the move is old position
                    // minus new in pixels.
                    if ((e.getModifiers() & Toolkit.getDefaultToolkit()
                            .getMenuShortcutKeyMask()) == Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask()) {
                        translate(getMousePos().x - e.getX(), getMousePos().y
                                - e.getY());
                        // The position moves on after each step so the next drag is relative to
                        // this one.
                        setMousePos(e.getPoint());
                    }
                }
            };
        }
        return translateAdapter;
    }

    private MouseMotionAdapter getRotate3DAdapter() {
        if (rotate3DAdapter == null) {
            rotate3DAdapter = new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    if (e.isShiftDown()) {
                        // One pixel of drag equals one degree; vertical movement turns around x,
                        // horizontal around y.
                        rotate(
                                Math.toRadians(getMousePos().y - e.getY()),
                                Math.toRadians(getMousePos().x - e.getX()), 0.0);
                        setMousePos(e.getPoint());
                    }
                }
            };
        }
        return rotate3DAdapter;
    }

    private MouseMotionAdapter getRotateAdapter() {
        if (rotateAdapter == null) {
            rotateAdapter = new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    // Runs only when neither Shift nor the menu shortcut key is held, so it never
                    // overlaps the translate and 3D rotate drags.
                    if (!e.isShiftDown()
                            && ((e.getModifiers() & Toolkit.getDefaultToolkit()
                                    .getMenuShortcutKeyMask()) != Toolkit
                                    .getDefaultToolkit().getMenuShortcutKeyMask())) {
                        // The angle is between the previous and current cursor positions, seen
                        // from the molecule center in pixels.
                        double angle = MolTransformUtil.calcAngle(
                                getMousePos(),
                                getMoleculePointInPixels(getMoleculeCenter()), e
                                        .getPoint());
                        rotate(0, 0, angle);
                        setMousePos(e.getPoint());
                    }
                }
            };
        }
        return rotateAdapter;
    }

    private MouseWheelListener getZoomListener() {
        if (zoomListener == null) {
            zoomListener = new MouseWheelListener() {
                public void mouseWheelMoved(MouseWheelEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    if ((e.getModifiers() & Toolkit.getDefaultToolkit()
                            .getMenuShortcutKeyMask()) == Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask()) {
                        // Each wheel notch scales by 0.9 around the cursor, so one notch toward
                        // the user (rotation +1) gives 0.9 and one away gives about 1.11.
                        scale(Math.pow(0.9, e.getWheelRotation()), e.getPoint());
                    } else {
                        // Without the shortcut key the event is converted and passed to the
                        // parent, so scrolling in an enclosing panel still works.
                        getParent().dispatchEvent(
                                SwingUtilities.convertMouseEvent(
                                        MoleculeViewComponent.this, e,
                                        getParent()));
                    }
                }
            };
        }
        return zoomListener;
    }

    // MISC ********************************************************************
    /**
     * Returns true if molecule should be displayed in contracted state.
     * 
     * @see #setContractVisibleMolecule(boolean)
     * @see #getMolecule()
     */
    public boolean isContractVisibleMolecule() {
        return contractVisibleMolecule;
    }

    /**
     * Sets whether the molecule should be displayed in contracted or expanded state.
     * 
     * @see #isContractVisibleMolecule()
     */
    public void setContractVisibleMolecule(boolean contractVisibleMolecule) {
        // The molecule is only changed when its contracted state differs from the request; the
        // flag is stored either way and is used by setMolecule.
        if (getMolecule() != null
                && contractVisibleMolecule != GUIContracter
                        .checkContracted(getMolecule())) {
            if (contractVisibleMolecule) {
                GUIContracter.setContracted(getMolecule());
            } else {
                GUIContracter.setExpanded(getMolecule());
            }
        }
        this.contractVisibleMolecule = contractVisibleMolecule;
    }

    /**
     * {@inheritDoc}
     */
    public void setBackground(Color backgroundColor) {
        // The painter gets the color first, since it paints the molecule background, then the
        // component keeps it for the clip fill.
        getPainter().setBackground(backgroundColor);
        super.setBackground(backgroundColor);
    }
}
