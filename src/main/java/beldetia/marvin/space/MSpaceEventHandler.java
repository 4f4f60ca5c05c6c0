/*
 * Turns mouse, wheel, key and drag-and-drop input on the 3D scene into queued Event objects, then
 * drains that queue in processNextEvent to rotate, zoom, shift, select, measure and set draw
 * properties on the GraphicScene. The same handler loads molecules, macromolecules, property
 * grids, surfaces and shape volumes into the scene, and mirrors what it adds in an optional
 * selection tree. Click and drag handling share one mutable interaction state: the int state plus
 * the pick flags that setPreConditions fills in. Press, click, drag and release must therefore be
 * processed in queue order. A nested log handler can write processed events to a text file and
 * replay such a file on a background thread by feeding the same queue.
 */
package beldetia.marvin.space;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.NodeColor;
import beldetia.marvin.alignment.Pharmacophore3D;
import beldetia.marvin.alignment.Visualizable;
import beldetia.marvin.alignment.VolumeOverlapGrid;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.io.image.exporter.JpegExport;
import beldetia.marvin.io.image.exporter.MsbmpExport;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.gui.AlignmentForMSpace;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.ErrorDialog;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceProgressMonitor;
import beldetia.marvin.space.gui.JMSpaceToolBarIface;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.AngleMonitor;
import beldetia.marvin.space.monitor.Control;
import beldetia.marvin.space.monitor.DihedralMonitor;
import beldetia.marvin.space.monitor.DistanceMonitor;
import beldetia.marvin.space.monitor.GlobalLocationControl;
import beldetia.marvin.space.monitor.GlobalOrientationControl;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.LocalLocationControl;
import beldetia.marvin.space.monitor.LocalOrientationControl;
import beldetia.marvin.space.monitor.MeasurementMonitor;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.monitor.PositionMonitor;
import beldetia.marvin.space.monitor.ResizeControl;
import beldetia.marvin.space.util.CharmmGridImport;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;
import com.jogamp.opengl.util.TGAWriter;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One object serves as mouse, wheel, key, drop-target and drag-source listener. The input
 * callbacks only wrap AWT events and append them to the queue. All effects on the scene happen
 * later, when processNextEvent takes them off the queue, so listeners registered elsewhere see no
 * change until then.
 */
public class MSpaceEventHandler
        implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, DropTargetListener, DragGestureListener, DragSourceListener {

    /**
     * Strategy for turning mouse drags into rotation angles. On a press the handler may call
     * setSceneSize, then calls setMousePressEvent. On each later drag it calls rotate and passes
     * the three returned values straight to GraphicScene.rotate as x, y and z angles.
     */
    public interface RotationInterface {

        boolean isInitialized();

        /**
         * sceneSizeChanged and processMouseEvent pass the cell's left edge, its offset from the
         * viewport top, its width and its height, in that order. RotationModel stores them as x0,
         * y0, w and h.
         */
        void setSceneSize(int width, int height, int dx, int dy);

        boolean isRotationPressEvent(MouseEvent e);

        boolean isRotationDragEvent(MouseEvent e);

        void setMousePressEvent(MouseEvent e);

        /**
         * mods is an extended modifier mask. RotationModel treats a press or drag as rotation when
         * any of its bits is set in the event's extended modifiers.
         */
        void setRotationEvent(int mods);

        /**
         * Returns angles about the x, y and z axes, in the order GraphicScene.rotate takes them.
         */
        double[] rotate(MouseEvent e);
    }

    /**
     * Property key under which imported molecules carry volumetric grid data. readGaussianProperty
     * reads it from each document's main molecule, and setMoleculeTInner reads the same literal
     * key from the molecule's properties.
     */
    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";
    /**
     * FIFO of pending events. Listener callbacks, putEventToQueue, log replay and the animation
     * thread all append here. processNextEvent takes from the front, so events are handled
     * strictly in arrival order.
     */
    private EventQueue eventQueue = new EventQueue();
    private GraphicScene graphicScene;
    private JPopupMenu popup = null;
    private JMSpaceToolBarIface toolbar = null;
    private ColorMapperTool paletteChooser = null;
    private JSpinner isoSpinner = null;
    private JMSpaceMenuBar menubar = null;
    private JMSpaceTree selectionBar = null;
    private JMSpaceOptionsDialog.MSpaceOptions options = null;
    private DefaultMutableTreeNode lastSelectedNode = null;
    private DragSource dragSource = null;
    /**
     * Collects the stack traces and messages of every reported error for the handler's lifetime.
     * The error dialog shows the whole collected text as its details, so earlier errors stay
     * visible below later ones.
     */
    private StringWriter errorString = new StringWriter();
    /**
     * Created on first use by either recordErrorMessage overload, and then reused so that all
     * output goes into errorString.
     */
    private PrintWriter errorStringWriter = null;
    private ErrorDialog errorDialog;
    /**
     * Progress texts shown while long operations run. startOperation compares its argument with
     * SURFACE_PROGRESS and SURFACE_COLOR_PROGRESS using equals to decide on an immediate repaint
     * of the surrounding controls.
     */
    private static String CLEAN_PROGRESS = "Computing geometry...";
    private static String SURFACE_PROGRESS = "Computing surface...";
    private static String SURFACE_COLOR_PROGRESS = "Coloring surface...";
    private static String PROPERTY_PROGRESS = "Setting draw properties...";
    private static String PROGRESS = "Computing...";
    private static final String SURFACE_ERROR = "Error creating surface.";
    private static final String LABEL_ERROR = "Error creating label.";
    private static final String MEMORY_ERROR = "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.";
    private static final String LOG_ERROR = "An error has occured during log processing. \nLog processing has been stopped.";
    private static final String COPY_CONDITION_ERROR = "No molecules are selected, please select a molecule before copying to clipboard.";
    private static final String CUT_CONDITION_ERROR = "No molecules are selected, please select a molecule before cutting.";
    private static final String PROPERTY_MAPPING_CONDITION_ERROR = "No surface found to map property file on";
    private static final String PROPERTY_MAPPING_IO_ERROR = "Error reading property file";
    private static final String PROPERTY_MAPPING_ERROR = "Error mapping property to surface";
    private static final String CLEAN_ERROR = "Error cleaning the molecule";
    private JMSpaceProgressBar progressBar = null;
    /**
     * Interaction states are consecutive integers starting at 1: 1 normal, 2 distance, 3 angle, 4
     * dihedral, 5 pharmacophore point, 6 pharmacophore arrow, 7 tooltip description, 8 label
     * moving, 9 label editing. processLeftClick, processDrag, processMouseEvent and keyPressed
     * compare state with these literal numbers instead of the constants, so the numbering must not
     * change.
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_MONITOR_DISTANCE = 1 + STATE_NORMAL;
    private static final int STATE_MONITOR_ANGLE = 1 + STATE_MONITOR_DISTANCE;
    private static final int STATE_MONITOR_DIHEDRAL = 1 + STATE_MONITOR_ANGLE;
    private static final int STATE_PHARMACOPHORE_POINT = 1 + STATE_MONITOR_DIHEDRAL;
    private static final int STATE_PHARMACOPHORE_ARROW = 1 + STATE_PHARMACOPHORE_POINT;
    public static final int STATE_TOOLTIP_DESCRIPTION = 1 + STATE_PHARMACOPHORE_ARROW;
    public static final int STATE_LABEL = 1 + STATE_TOOLTIP_DESCRIPTION;
    public static final int STATE_EDIT_LABEL = 1 + STATE_LABEL;
    /**
     * True once a cell has been activated by the user, or from the start when the scene has a
     * single cell. Clicks in measuring and pharmacophore states 2 to 6 act only while it is set.
     */
    private boolean activeCellIndicator = false;
    /**
     * Records whether the active cell holds a selected element. It decides whether a background
     * click in the active cell clears the selection or deactivates the cell.
     */
    private boolean activeElementIndicator = false;
    /**
     * Results of the last setPreConditions call. pickCell is true when the click hit background,
     * pickActive when that background lies in the active cell, and pickPositionMonitor when the
     * click hit a position monitor's picked indicator.
     */
    private boolean pickCell = true;
    private boolean pickActive = false;
    private boolean pickPositionMonitor = false;
    private boolean labelsOnSelection = false;
    /**
     * Handler reacts differently, depending on its state.
     * 1: not in measure state; 2: measure of distances is
     * performed; 3: measure of angles is performed.
     * 4: measure of dihedral angles is performed.
     * 8: label moving mode.
     */
    private int state = STATE_NORMAL;
    /**
     * molCount counts molecules loaded through readMol and readPDB and is never lowered in this
     * class. Once it reaches maxMolCount, further molecules are skipped with a console note in
     * verbose mode.
     */
    private int maxMolCount = 1000;
    private int molCount = 0;
    /**
     * Forced modes for files with several molecules. multiCell creates a new cell before every
     * molecule, including the first. singleCell suppresses the question and keeps all molecules in
     * the current cell. With neither set, readMol asks the user.
     */
    private boolean multiCell = false;
    private boolean singleCell = false;
    /**
     * Export parameters stored by exportImage and read later by saveImage, when the queued
     * ExportImage event is processed. screenShot selects reading back the displayed frame instead
     * of rendering off-screen at imageWidth by imageHeight.
     */
    private int imageWidth;
    private int imageHeight;
    private String imageFormat;
    private boolean screenShot = true;
    /**
     * Amount passed as the y rotation on each Animate event. The control options can change it
     * through setOptions.
     */
    float rotationAngle = 1f;
    /**
     * Set by a mouse press and cleared on release or by the first drag. That first drag activates
     * the cell under the cursor, so dragging in an inactive cell both selects and moves it.
     */
    private boolean possiblePressInInactive = false;
    /**
     * The monitor being built or controlled. It may be a measurement monitor being filled click by
     * click, a PositionMonitor control widget, a DihedralMonitor chosen by selection, or the Label
     * being edited in state 9.
     */
    private Monitor monitor = null;
    private String labelText = null;
    private CoordinateComponent coordinateSystem = null;
    /**
     * UOID of the object found under the cursor by the last press or click. Later steps, such as
     * label moving in processDrag and state checks on release, read it instead of locating the
     * object again.
     */
    private UOID id;
    private int cellIdx;
    /**
     * Last cursor position. processDrag computes per-drag deltas from it and updates it at the end
     * of every drag path. It is set on each press.
     */
    private int prevMouseX, prevMouseY;
    private RotationInterface rotationModel = new RotationModel();
    private ZoomModel zoomModel = new ZoomModel();
    private TranslationModel translationModel = new TranslationModel();
    /**
     * Near clipping value, used only when no toolbar is attached. For example, one wheel notch
     * away from the user without the control key gives 5 notches, so -60 becomes -55.
     */
    private int clipValue = -60;
    /**
     * The value 2 means a right-button click opens the popup. Any other value, as set from the
     * control options, means a left double click opens it (see isPopupTrigger).
     */
    private int popupTrigger = 2;
    // control options
    private boolean weakeningRotation = false;
    /**
     * When set, a mouse press switches scene antialiasing off if it is on, and the menu checkbox
     * is unticked to match.
     */
    private boolean antialiasDisable = true;
    /**
     * Set by a rotation drag and cleared on release. Weakening rotation therefore follows only a
     * drag that actually rotated, not a plain click.
     */
    private boolean rotated = false;
    // log
    private MSpaceLogHandler logHandler = new MSpaceLogHandler();
    /**
     * True while a log file is open for writing. Both log overloads and logMonitor do nothing when
     * it is false.
     */
    private boolean log = false;
    /**
     * Set when a replay starts and cleared by the replay thread at its normal end.
     * isLogProcessingFinished returns its negation.
     */
    private boolean logProcessing = false;
    /**
     * Callbacks that receive the ID and value of each global event reaching the callback step of
     * processNextEvent. The set ignores a duplicate registration of the same callback.
     */
    private Set<CallbackIface> processEventCallbacks = new HashSet<CallbackIface>();

    /**
     * With a single cell there is nothing to choose between, so the cell counts as active from the
     * start. The handler registers itself as the scene's drop target here. Mouse and key listeners
     * are not registered by this constructor.
     */
    public MSpaceEventHandler(GraphicScene gs) {
        graphicScene = gs;
        if (graphicScene.getCellCount() == 1) {
            activeCellIndicator = true;
        }
        // Initial rotation sizing uses the cell's left, bottom, right and top edges.
        // sceneSizeChanged and later presses in multi-cell scenes replace these with left, top
        // offset, width and height.
        rotationModel.setSceneSize(graphicScene.getCellLeft(),
                graphicScene.getCellButtom(),
                graphicScene.getCellRight(),
                graphicScene.getCellTop());
        graphicScene.setDropTarget(this);
    }

    public void setPopupMenu(JPopupMenu pm) {
        popup = pm;
    }

    public void setMenuBar(JMSpaceMenuBar mb) {
        menubar = mb;
    }

    /**
     * Caches the toolbar's palette chooser and iso spinner. computeShape and computeShapeOverlap
     * call the spinner directly, so a toolbar must be set before shape volumes are computed.
     */
    public void setToolBar(JMSpaceToolBarIface tb) {
        toolbar = tb;
        paletteChooser = toolbar.getPaletteChooser();
        isoSpinner = toolbar.getJSpinner();
    }

    /**
     * Makes the tree both a drop target and a drag source, with copy as the default action. Drag
     * gestures on its drag component come back to dragGestureRecognized, which lets the tree start
     * the drag.
     */
    public void setSelectionBar(JMSpaceTree mb) {
        selectionBar = mb;
        selectionBar.setDropTarget(this);
        int DEFAULT_DRAG_ACTION = DnDConstants.ACTION_COPY;
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(selectionBar.getDragComponent(),
                DEFAULT_DRAG_ACTION, this);
    }

    /**
     * Only the options object is kept. setOptions later reads each option group from it, so
     * setOptions needs this call first.
     */
    public void setOptionsdialog(JMSpaceOptionsDialog mb) {
        options = mb.getOptions();
    }

    /**
     * The same bar is shared with the scene, so operations started here and progress reported by
     * the scene appear in one place.
     */
    public void setProgressBar(JMSpaceProgressBar pb) {
        progressBar = pb;
        graphicScene.setProgressBar(pb);
    }

    /**
     * Out-of-memory errors get the standard advice text as the short message.
     */
    public void handleMyErrors(OutOfMemoryError ome) {
        handleMyErrors(ome, MEMORY_ERROR);
    }

    /**
     * Uses the throwable's own message when no description is given. The cursor and progress bar
     * are reset first, the trace is appended to the collected details and printed to the console,
     * and the dialog is updated on the event dispatch thread. One ErrorDialog is created on first
     * use, then reused with new text and shown again if hidden.
     */
    public void handleMyErrors(Throwable t, String shortDescription) {
        if (shortDescription == null) {
            shortDescription = t.getMessage();
        }
        final String msg = shortDescription;
        finishOperation();
        recordErrorMessage(t);
        t.printStackTrace();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (errorDialog == null) {
                    errorDialog = new ErrorDialog(graphicScene, "Error", msg, errorString.toString(), false);
                } else {
                    errorDialog.setErrorMessage(msg);
                    errorDialog.setDetailedErrorMessage(errorString.toString());
                    if (!errorDialog.isVisible()) {
                        errorDialog.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Shows a plain JOptionPane message of the given type, for example 2 (WARNING_MESSAGE) as copy
     * and cut pass. The operation is finished first so the wait cursor does not stay on behind the
     * dialog.
     */
    public void handleMyErrors(final String message, final String title, final int type) {
        finishOperation();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(graphicScene, message, title, type);
            }
        });
    }

    /**
     * Appends the full stack trace to errorString, which the error dialog shows as details.
     */
    private void recordErrorMessage(Throwable e) {
        if (errorStringWriter == null) {
            errorStringWriter = new PrintWriter(errorString);
        }
        e.printStackTrace(errorStringWriter);
    }

    /**
     * Appends a single line instead of a trace.
     */
    private void recordErrorMessage(String s) {
        if (errorStringWriter == null) {
            errorStringWriter = new PrintWriter(errorString);
        }
        errorStringWriter.println(s);
    }

    public void setRotationModel(RotationInterface rm) {
        rotationModel = rm;
    }

    /**
     * True once processNextEvent has taken every queued event.
     */
    public boolean isReady() {
        return eventQueue.isEmpty();
    }

    /**
     * A zero rotation is sent to the scene before the flag changes.
     */
    public void setWeakeningRotation(boolean enable) {
        graphicScene.rotate(0.0, 0.0, 0.0);
        weakeningRotation = enable;
    }

    public void setAntialiasDisable(boolean b) {
        antialiasDisable = b;
    }

    /**
     * Compared with the running molCount, which only grows. A limit below the number already
     * loaded makes every later read skip.
     */
    public void setMaxMolCount(int count) {
        maxMolCount = count;
    }

    public void setSingleCellMode(boolean b) {
        singleCell = b;
    }

    public void setMultiCellMode(boolean b) {
        multiCell = b;
    }

    /**
     * Loads one macromolecule per call, counted against maxMolCount. At the limit it returns an
     * empty list instead of failing. Progress is reported at fixed points 0, 5, 30 and 99 around
     * the reader call. Errors are shown to the user and then rethrown, so callers see them as
     * well.
     */
    public ArrayList readPDB(MolInputStream ms) throws Exception {
        try {
            startOperation("Reading macromolecule...");
            ArrayList components = new ArrayList();
            if (molCount >= maxMolCount) {
                if (graphicScene.isVerbose()) {
                    System.out.println("Too many input molecules, the limit is rowCount * columnCount");
                }
            } else {
                setProgress(0);
                molCount++;
                PDBReader pr = new PDBReader();
                pr.setInput(ms);
                pr.setFixBondTypes(true);
                pr.setHydrogenize(39);
                setProgress(5);
                MacroMolecule m = pr.read();
                setProgress(30);
                components.add(setMacroMolecule(m));
                setProgress(99);
                refresh();
            }
            finishOperation();
            graphicScene.measureFrameRate();
            return components;
        } catch (Exception e) {
            handleMyErrors(e, "Error reading macromolecule.");
            throw e;
        } catch (OutOfMemoryError ome) {
            handleMyErrors(ome);
            throw ome;
        }
    }

    /**
     * Reads every molecule of the stream, counting each against maxMolCount and stopping at the
     * limit. Each molecule goes through setMolecule, so it gets explicit hydrogens and 3D
     * coordinates. The returned list holds one component per molecule, with null entries where
     * setMolecule failed.
     */
    public ArrayList readMol(MolInputStream ms) throws Exception {
        try {
            startOperation("Reading molecule...");
            ArrayList components = new ArrayList();
            MolImporter mi = null;
            // Cube and gzip inputs are opened with an extra importer option string. All other
            // formats use the default importer.
            if (ms.getFormat().equals("cube") || ms.getFormat().equals("gzip")) {
                mi = new MolImporter(ms, "V");
            } else {
                mi = new MolImporter(ms);
            }
            Molecule mol;
            int i = 0;
            boolean multicell = false;
            while ((mol = mi.read()) != null) {
                if (molCount < maxMolCount) {
                    molCount++;
                    if (!singleCell && !multiCell) {
                        // The question comes up on the second molecule, once it is known that the
                        // file holds more than one. The progress display is stopped while the
                        // modal dialog is open and restarted afterwards.
                        if (i == 1) {
                            finishOperation();
                            // Labels are ordered No, Yes, so the returned index is 0 for No and 1
                            // for Yes, with Yes preselected. Only 0 is tested, so closing the
                            // dialog (-1) counts as Yes.
                            Object[] options = {"No", "Yes"};
                            int n = JOptionPane.showOptionDialog(graphicScene,
                                    "The file contains more than 1 molecule. "
                                    + "Do you wish to load them to different cells?",
                                    "Load multiple molecules",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    options,
                                    options[1]);
                            startOperation("Reading molecule...");
                            if (n != 0) {
                                multicell = true;
                            }
                        }
                    }
                    // multicell is the user's answer and applies from the second molecule on; the
                    // first stays in the current cell. The multiCell field instead forces a new
                    // cell before every molecule.
                    if (multiCell || (i > 0 && multicell)) {
                        graphicScene.createNewCell();
                    }
                    MoleculeComponent mc = setMolecule(mol);
                    components.add(mc);
                    i++;
                } else {
                    if (graphicScene.isVerbose()) {
                        System.out.println("Too many input molecules, the limit is rowCount * columnCount");
                    }
                    break;
                }
            }
            finishOperation();
            graphicScene.measureFrameRate();
            return components;
        } catch (Exception e) {
            handleMyErrors(e, "Error reading molecule");
            throw e;
        }
    }

    /**
     * Reads a little-endian binary mesh in three sections, each preceded by an 8-byte length in
     * bytes: vertex floats, normal floats and RGB bytes. For example, a vertex section length of
     * 36 gives 36 / 4 / 3 = 3 vertices. The surface capacity is the file length divided by four.
     * On any failure the exception is logged and null is returned.
     */
    private ArrayList loadRobot(String path) {
        try {
            FileInputStream fs = new FileInputStream(path);
            byte[] buf = new byte[fs.available()];
            fs.read(buf);
            ByteBuffer bb = ByteBuffer.wrap(buf);
            bb.rewind();
            bb.order(ByteOrder.LITTLE_ENDIAN);
            SurfaceComponent sc = new SurfaceComponent(buf.length / 4);
            sc.coloring(true);
            long byteLen = bb.getLong();
            for (long i = 0; i < byteLen / 4 / 3; i++) {
                sc.putVertex(bb.getFloat(), bb.getFloat(), bb.getFloat());
            }
            byteLen = bb.getLong();
            for (long i = 0; i < byteLen / 4 / 3; i++) {
                sc.putNormal(bb.getFloat(), bb.getFloat(), bb.getFloat());
            }
            byteLen = bb.getLong();
            byte[] rgb = new byte[3];
            for (long i = 0; i < byteLen / 3; i++) {
                bb.get(rgb);
                // Each colour byte is read as unsigned and halved, mapping 0..255 onto 0..127; for
                // example, 200 becomes 100. setColor(byte[], Color) halves channels the same way,
                // so both fill the same range.
                rgb[0] = (byte) (((int) rgb[0] & 0xff) >> 1);
                rgb[1] = (byte) (((int) rgb[1] & 0xff) >> 1);
                rgb[2] = (byte) (((int) rgb[2] & 0xff) >> 1);

                sc.putColor(rgb);
            }
            fs.close();
            sc.setName("Bot");
            ArrayList components = new ArrayList();
            components.add(sc);
            addComponent(sc, true, sc, true);
            return components;
        } catch (Exception ex) {
            Logger.getLogger(MSpaceEventHandler.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
        return null;
    }

    /**
     * Reads a molecule file into the MolecularSpaceView, handles macromolecules and small molecules.
     * @param fileName
     */
    public ArrayList readMoleculeFile(String fileName) throws Exception {
        String f = fileName.toLowerCase();
        if (f.endsWith(".pdb") || f.indexOf(".pdb.") > 0) {
            return readPDB(MSpaceEasy.getMolInputStream(fileName));
        } else if (f.endsWith(".robo")) {
            return loadRobot(fileName);
        } else {
            return readMol(MSpaceEasy.getMolInputStream(fileName));
        }
    }

    /**
     * Maps property file to surface.
     * Supported formats:<br>
     *       .phi80 CHARMm<br>
     *       .cube Gaussian Cube<br>
     *       .cube.gz Gaussian Cube archive<br>
     *       .cub Gaussian Cube<br>
     *       .cub.gz Gaussian Cube archive<br>
     */
    public void readPropertyFile(String propertyFileName) {
        startOperation("Reading property file...");
        String s = propertyFileName.toLowerCase();
        boolean mapped = false;
        try {
            if (s.endsWith(".cub") || s.endsWith(".cube")
                    || s.endsWith(".cub.gz") || s.endsWith(".cube.gz")) {
                mapped = readGaussianProperty(MSpaceEasy.getMolInputStream(propertyFileName));
            } else if (s.endsWith(".phi80")) {
                mapped = readCharmmProperty(MSpaceEasy.getInputStream(propertyFileName));
            }
            if (!mapped) {
                handleMyErrors(PROPERTY_MAPPING_CONDITION_ERROR,
                        "Warning", JOptionPane.WARNING_MESSAGE);
            }
        } catch (IOException e) {
            handleMyErrors(e, PROPERTY_MAPPING_IO_ERROR);
        } catch (OutOfMemoryError ome) {
            handleMyErrors(ome, MEMORY_ERROR);
        } catch (Throwable t) {
            handleMyErrors(t, PROPERTY_MAPPING_ERROR);
        }
        checkPaletteChooser();
        finishOperation();
    }

    /**
     * Colours the first visible surface of the active cell with the CHARMm grid. Without such a
     * surface, it builds isosurfaces from the grid itself. That path needs the cell's first
     * component to be a macromolecule whose first part is a MoleculeInterface; otherwise it
     * returns false. In both paths a hidden GridComponent holding the grid is added under the
     * surface.
     */
    public boolean readCharmmProperty(InputStream is) throws Exception {
        GraphicCell cell = graphicScene.getActiveCell();
        MolecularSurfaceComponent msc = null;
        MoleculeIterators.MoleculeInterface mif = null;
        GraphicComponent parent = null;
        for (int ci = 0; ci < cell.getComponentCount(); ci++) {
            GraphicComponent gci = cell.getComponent(ci);
            if (gci.isVisible()) {
                if (gci instanceof MolecularSurfaceComponent) {
                    msc = (MolecularSurfaceComponent) cell.getComponent(ci);
                    break;
                }
            }
        }
        if (msc == null) {
            if (cell.getComponentCount() == 0) {
                return false;
            } else {
                GraphicComponent gci = cell.getComponent(0);
                if (gci instanceof MacroMoleculeComponent) {
                    mif = null;
                    parent = gci;
                    MacroMoleculeComponent.MoleculeVisualizer mv =
                            ((MacroMoleculeComponent) gci).getComponent(0);
                    if (mv instanceof MoleculeIterators.MoleculeInterface) {
                        mif = (MoleculeIterators.MoleculeInterface) mv;
                    }
                }
                if (mif == null) {
                    return false;
                }
            }
            // The iso value is set to 1 before building new surfaces, so the positive and negative
            // surfaces below sit at +1 and -1.
            graphicScene.setDrawProperty("Surface.IsoValue", "1");
        }
        CharmmGridImport cgi = new CharmmGridImport(is);
        cgi.setProgressBar(progressBar);
        VolumetricData vd = new VolumetricData();
        cgi.readVolumetricData(vd);
        Grid grid = new Grid(vd);
        if (msc == null) {
            // The iso value is read back as a float and used with both signs, giving one surface
            // at +v and one at -v from the same grid, each with its own colour and name.
            float v = Float.parseFloat(graphicScene.getDrawProperty("Surface.IsoValue"));
            msc = new MolecularSurfaceComponent(mif, vd, v);
            msc.setName("Imported isosurface (+)");
            msc.setDrawProperty("Surface.Color", "#0000ff");
            addComponent(msc, true, parent, true);
            MolecularSurfaceComponent msc2 = new MolecularSurfaceComponent(mif, vd, -v);
            msc2.setName("Imported isosurface (-)");
            msc2.setDrawProperty("Surface.Color", "#ff0000");
            addComponent(msc2, true, parent, true);
            // The spinner is enabled here because iso surfaces now exist.
            updateIsoSpinner();
        } else {
            // Only the colouring path shows the colouring message. New surfaces keep the
            // file-reading message.
            startOperation(SURFACE_COLOR_PROGRESS);
            msc.mapPropertyToSurface(grid);
        }
        // The grid is kept in the scene as its own component under the surface, added as not
        // visible and then hidden explicitly.
        GridComponent gc = new GridComponent(msc, grid);
        gc.setName("Property Grid");
        gc.associate(msc);
        addComponent(gc, true, msc, false);
        gc.setVisible(false);
        return true;
    }

    /**
     * Reads documents until one carries volumetric data under VDATA_PROPKEY. It then maps that
     * data onto every surface component of the active cell and stops reading. Returns true only
     * when at least one surface was found. A stream without volumetric data, or a cell without
     * surfaces, gives false.
     */
    public boolean readGaussianProperty(MolInputStream ms) throws Exception {
        MRecordImporter cimport = new MRecordImporter(ms, null);
        cimport.setProgressMonitor(new JMSpaceProgressMonitor(progressBar));

        MDocument doc;
        GraphicCell cell = graphicScene.getActiveCell();
        MolecularSurfaceComponent msc = null;
        doc = null;
        while ((doc = cimport.readDoc()) != null) {
            VolumetricData vd = (VolumetricData) doc.getMainMoleculeGraph().properties().get(VDATA_PROPKEY);
            if (vd != null) {
                if (graphicScene.isVerbose()) {
                    System.out.println("Volumetric Data found.");
                }
                for (int ci = 0; ci < cell.getComponentCount(); ci++) {
                    if (cell.getComponent(ci) instanceof MolecularSurfaceComponent) {
                        msc = (MolecularSurfaceComponent) cell.getComponent(ci);
                        msc.mapPropertyToSurface(vd);
                    }
                }
                break;
            }
        }
        return msc != null;
    }

    /**
     * A null active cell means no cell is active, and then labels go on every component of every
     * cell. Each call is logged as a --createLabels line, which processOtherEvent replays by
     * calling this method with the same type.
     */
    public void createLabels(String type) {
        log("createLabels " + type);
        GraphicCell cell = graphicScene.getActiveCell();
        if (cell == null) { // create label to all molecules in all cells
            for (int i = 0; i < graphicScene.getCellCount(); i++) {
                cell = graphicScene.getCell(i);
                for (int ci = 0; ci < cell.getComponentCount(); ci++) {
                    createLabel(cell.getComponent(ci), type);
                }
            }
        } else { // create label to all molecules in a cell
            for (int ci = 0; ci < cell.getComponentCount(); ci++) {
                createLabel(cell.getComponent(ci), type);
            }
        }
    }

    
    /**
     * Asks the component for one ComponentElement per label of the given type, honouring the
     * heavy-atoms-only draw property, and adds one Label per element to the scene. A null element
     * array means the component has nothing to label. Elements that have a colour get black text
     * on that colour. Errors are reported to the user, not thrown.
     */
    public void createLabel(GraphicComponent gc, String type)
    {
        try
        {
            // Boolean.parseBoolean returns false for null and for anything other than true
            // (ignoring case). Labels therefore go on all atoms unless the property is set to
            // true.
            boolean labelOnHeavyAtoms = Boolean.parseBoolean(graphicScene.getDrawProperty("Label.OnlyOnHeavyAtoms"));
            ComponentElement[] ce = gc.getLabelInformation(type, labelOnHeavyAtoms);
            if(ce == null)
                return;
            
            for(int i = 0; i < ce.length; i++)
            {
                Label label = new Label();
                label.selectItem(ce[i]);
                label.setText(ce[i].getDescription());
                label.setBorderColorMode(3);
                
                if(ce[i].getColor() != null)
                {
                    label.setBackgroundColor(ce[i].getColor());
                    label.setForegroundColor(Color.black);
                }
                
                gc.associate(label);
                
                // Labels are positioned relative to the cell's left and bottom edges, which the
                // scene reports at creation time.
                label.setRelativeXCoordinate(graphicScene.getCellLeft());
                label.setRelativeYCoordinate(graphicScene.getCellButtom());
                
                graphicScene.addComponent(label);
            }
        }
        catch(Exception e)
        {
            handleMyErrors(e, "Error creating label.");
        }
    }
    
    public void createExtraAtomLabels(MoleculeComponent mc)
    {
        createLabel(mc, "extraatomlabel");
    }
    
    /**
     * Creates one label per atom from the matching entry of l, stopping at the smaller of atom
     * count and list size. Array slots stay null for hydrogens skipped by the heavy-atom property
     * and for atoms past the end of the list. With precision -1 the entry's toString is used.
     * Otherwise DecimalFormat limits fraction digits; for example, precision 2 turns 1.23456 into
     * 1.23. These labels are drawn in 3D, not 2D.
     */
    public Label[] createAtomLabels(MoleculeComponent mc,  ArrayList l, int precision)
    {
        try
        {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(precision);

            Molecule mol = mc.getMolecule();
            Label[] ret = new Label[mol.getAtomCount()];
            
            boolean labelOnHeavyAtoms = Boolean.parseBoolean(graphicScene.getDrawProperty("Label.OnlyOnHeavyAtoms"));
            
            // The i==l.size() test ends the loop when the value list is shorter than the atom
            // list, keeping l.get(i) in range.
            for(int i = 0; i < mol.getAtomCount() && !(i==l.size()) ; i++)
            {
                MolAtom atom = mol.getAtom(i);
                // Atomic number 1 is hydrogen. With the heavy-atom property set, only atoms with a
                // larger number are labeled.
                if(atom.getAtno() > 1 ||!labelOnHeavyAtoms)
                {
                    Label label = new Label();
                    label.selectItem(new ComponentElement(mc, 2, i));
                    if(precision != -1)
                        label.setText(df.format(l.get(i)));
                    else
                        label.setText(l.get(i).toString());

                    mc.associate(label);
                    
                    label.setRelativeXCoordinate(graphicScene.getCellLeft());
                    label.setRelativeYCoordinate(graphicScene.getCellButtom());

                    label.setDrawProperty("Label.Draw2D", "false");
                    
                    graphicScene.addComponent(label);
                    
                    ret[i] = label;
                }
            }
            return ret;
        }
        catch(Exception e)
        {
            handleMyErrors(e, "Error creating label.");
            return null;
        }
    }
    
    /**
     * Unformatted variant: precision -1 makes each label show its value's toString.
     */
    public Label[] createAtomLabels(MoleculeComponent mc, ArrayList l)
    {
        return createAtomLabels(mc,l,-1);
    }
    
    /**
     * A 2-element position sets a 2D position and a 3-element one a 3D position. Any other length
     * leaves the label's default position. The label is not associated with any component, so it
     * does not follow one.
     */
    public Label createLabel(String text, float[] position)
    {
        try
        {
            Label label = new Label();
            
            if(position.length == 2)
                label.setPosition(position[0], position[1]);

            else if(position.length == 3)
                label.setPosition(position[0], position[1], position[2]);
            
            label.setText(text);
            
            label.setRelativeXCoordinate(graphicScene.getCellLeft());
            label.setRelativeYCoordinate(graphicScene.getCellButtom());
            graphicScene.addComponent(label);
            
            return label;
        }
        catch(Exception e)
        {
            handleMyErrors(e, "Error creating label.");
            return null;
        }
    }
    
    /**
     * Prepares a molecule for display. Implicit hydrogens become explicit, and molecules whose
     * dimension is not 3 get 3D coordinates from Cleaner.clean; then setMoleculeT adds the result.
     * On failure the error is reported, the cursor restored, and null returned.
     */
    public MoleculeComponent setMolecule(Molecule mol)
    {
        try
        {
            startOperation(CLEAN_PROGRESS);

            Hydrogenize.convertImplicitHToExplicit(mol, null, 0);
            if (mol.getDim() != 3)
                Cleaner.clean(mol, 3, "");
            finishOperation();
            // reset true becomes the component's modifiesOrigin flag.
            return setMoleculeT(mol, true);
        }
        catch(Exception e)
        {
            handleMyErrors(e, "Error cleaning the molecule");
        }
        catch (OutOfMemoryError ome)
        {
            handleMyErrors(ome,
                "Not enough memory to complete operation. \n"+
                "Either close unnecessary components, or restart \n" +
                "the program and increse the memory available to the JVM.");
        }
        
        // Reached only after an error, since the success path returns above. The refresh shows
        // whatever was added before the failure.
        finishOperation();
        refresh();
        return null;
    }
    
    /**
     * Adds the molecule exactly as given, with no hydrogen conversion or cleaning. reset is passed
     * through as the component's modifiesOrigin flag.
     */
    public MoleculeComponent setMoleculeWithoutChange(Molecule mol, boolean reset)
    {
        try
        {
            startOperation(PROGRESS);
            MoleculeComponent mc = setMoleculeT(mol, reset);
            finishOperation();
            refresh();
            return mc;
        }
        catch(Exception e)
        {
            handleMyErrors(e, "Error setting molecule");
        }
        catch (OutOfMemoryError ome)
        {
            handleMyErrors(ome,
                "Not enough memory to complete operation. \n"+
                "Either close unnecessary components, or restart \n" +
                "the program and increse the memory available to the JVM.");
        }
        return null;
    }

    /**
     * Adds the component to the scene first. Then, when asked and a tree exists, it adds a node
     * under the given tree node. Returns the new node, or null without a tree, so callers can nest
     * later components under it.
     */
    private DefaultMutableTreeNode addComponent(GraphicComponent gc, boolean addToSelectionBar,
            DefaultMutableTreeNode parent, boolean shouldBeVisible) throws Exception
    {
        graphicScene.addComponent(gc);
        if(addToSelectionBar && selectionBar != null)
        {
            return selectionBar.addObject(parent, gc, shouldBeVisible);
        }
        return null;
    }

    /**
     * Resolves the tree parent: null means the root node, otherwise the node holding parent.
     * Without a tree the lookup is skipped, and the component is still added to the scene.
     */
    public DefaultMutableTreeNode addComponent(GraphicComponent gc, boolean addToSelectionBar,
                GraphicComponent parent, boolean shouldBeVisible) throws Exception
    {
        DefaultMutableTreeNode p = null;
        if(addToSelectionBar && selectionBar != null)
        {
            if(parent == null)
                p = selectionBar.getRootNode();
            else
                p = selectionBar.getNode(parent);
        }
        return addComponent(gc, addToSelectionBar, p, shouldBeVisible);
    }
    
    /**
     * The axes and their X, Y and Z labels are created once, in the cell active at the first call,
     * with each label 20 units along its axis. Later calls only change the axes component's
     * visibility.
     */
    public void showCoordinateSystem(boolean b)
    {
        try
        {
            if(coordinateSystem == null)
            {
                coordinateSystem = graphicScene.addCoordinateSystem(graphicScene.getActiveCellIndex());
                
                graphicScene.addComponent(createCoordinateLabel("X", 20, 0, 0, coordinateSystem));
                graphicScene.addComponent(createCoordinateLabel("Y", 0, 20, 0, coordinateSystem));
                graphicScene.addComponent(createCoordinateLabel("Z", 0, 0, 20, coordinateSystem));
            }
            coordinateSystem.setVisible(b);
        }
        catch(Exception e)
        {
            handleMyErrors(e, "Error Showing Coordinate System");
        }
    }
    
    /**
     * White-on-black label attached to the axes component. It ignores draw properties, so global
     * label settings do not restyle it.
     */
    private Label createCoordinateLabel(String text, float x, float y, float z, GraphicComponent cs)
    {
        Label label = new Label();
        label.selectItem(cs);
        label.setPosition(x, y, z);
        label.setText(text);
        label.setBorderColorMode(0);
        label.setBackgroundColor(Color.black);
        label.setForegroundColor(Color.white);
        label.ignoreDrawProperties(true);
        
        return label;
    }
    
    /**
     * Wraps the molecule in a MoleculeComponent at the tree root. If the molecule carries
     * volumetric data, a surface from it is added under the molecule's node. A second surface at
     * the negated threshold is added when any grid value is negative, and the iso spinner state is
     * updated. A null molecule returns null without touching the scene.
     */
    private MoleculeComponent setMoleculeTInner(Molecule mol, boolean reset) throws Exception
    {
        if (mol==null)
        {
            return null;
        }
    
        MoleculeComponent mc = new MoleculeComponent(mol);
        
        mc.modifiesOrigin = reset;
        
        if(graphicScene.isVerbose())
            System.out.println("The Molecule has " + mol.getAtomCount() + " nodes.");
        
        DefaultMutableTreeNode node = addComponent(mc, true, (GraphicComponent)null, true);
        
        // If the molecule has volumetric data, a surface component
        // is put into the scene as well:
        VolumetricData vd = (VolumetricData)mol.properties().get("VOLUMETRIC_DATA");
        if(vd != null)
        {
            MolecularSurfaceComponent msc = new MolecularSurfaceComponent(mc,vd);
            msc.setName("Imported Gaussian cube surface");
            addComponent(msc, true, node, true);
            boolean containsNegative = false;
            // Scans the grid for a negative sample. For example, a grid containing -0.02 gets both
            // a positive and a mirrored negative surface, while a grid with no negative values
            // gets one surface.
            for(int i = 0; i < vd.grid.length; i++)
            {
                for(int j = 0; j < vd.grid[i].length; j++)
                {
                    for(int k = 0; k < vd.grid[i][j].length; k++)
                    {
                        if(vd.grid[i][j][k] < 0)
                        {
                            containsNegative = true;
                            break;
                        }
                    }
                }
            }
            if(containsNegative)
            {
                // The threshold is mirrored, so a surface at 0.05 gets a partner at -0.05.
                MolecularSurfaceComponent msc2 = new MolecularSurfaceComponent(mc, vd, -1 * msc.getSurfaceThreshold());
                msc2.setName("Imported Gaussian cube surface (-)");
                addComponent(msc2, true, node, true);
            }

            updateIsoSpinner();
        }
        return mc;
    }
    
    /**
     * Carries the arguments in, and the result or checked exception out, across invokeAndWait.
     * Runnable.run can neither return a value nor throw checked exceptions.
     */
    private class RunnableImpl implements Runnable
    {
        public MoleculeComponent result;
        public Exception ex;
        Molecule mol;
        boolean reset;
        public RunnableImpl(Molecule mol, boolean reset)
        {
            this.mol = mol;
            this.reset = reset;
        }
        public void run()
        {
            try
            {
                result = setMoleculeTInner(mol, reset);
            } catch (Exception ex)
            {
                this.ex = ex;
            }
        }

    }
    
    // Adds the molecule on the event dispatch thread, waiting for it when called from another thread.
    private MoleculeComponent setMoleculeT(Molecule mol, boolean reset) throws Exception
    {
        if(!SwingUtilities.isEventDispatchThread())
        {
            RunnableImpl runnable = new RunnableImpl(mol, reset);
            SwingUtilities.invokeAndWait(runnable);
            // An exception caught on the dispatch thread is rethrown here, so callers on other
            // threads see the same failure as on the direct path.
            if(runnable.ex != null)
                throw (runnable.ex);
            return runnable.result;
        }
        else
        {
            return setMoleculeTInner(mol, reset);
        }
    }
    
    /**
     * Unlike a small molecule, the macromolecule gets a tree subtree built by putMMCNode, with one
     * child per usable part. A plain node from addComponent would not show the parts.
     */
    private MacroMoleculeComponent setMacroMolecule(MacroMolecule m) throws Exception
    {
        MacroMoleculeComponent mmc = new MacroMoleculeComponent(m);
        
        graphicScene.addComponent(mmc);
        
        if(m != null && graphicScene.isVerbose())
            System.out.println("The MacroMolecule has " + m.getAtomCount() + " nodes.");
        
        if(selectionBar != null)
            putMMCNode(mmc);
        
        return mmc;
    }
    
    /**
     * An IOException from the clipboard is swallowed and yields null. paste then inserts nothing,
     * but it still resets the view.
     */
    private Object getMClipboardMol() throws SecurityException
    {
        Object dropMol = null;
        try {
            dropMol = ClipboardHandler.getObjectFromClipboard( null);
        } catch(IOException e) {
        }
        return dropMol;
    }
    
    private void putMolToClipboard(Molecule m) throws Throwable
    {
        ClipboardHandler.putMoleculeToClipboard(m, null);
    }
    
    /**
     * Fuses clones of all selected molecules into one new Molecule, so the clipboard holds a
     * single structure while the scene's molecules stay unchanged. For example, two selected
     * ligands become one molecule with two disconnected parts.
     */
    private void putMolToClipboard(ArrayList mols) throws Throwable
    {
        Molecule mol = new Molecule();
        for (int i = 0; i < mols.size(); i++)
        {
            mol.fuse(((Molecule)mols.get(i)).cloneMolecule());
        }
        ClipboardHandler.putMoleculeToClipboard( mol, new Properties());
    }

    
    /**
     * Molecules go through setMolecule, which adds hydrogens and does 3D cleaning. Macromolecules
     * go through setMacroMolecule. Any other object is ignored, but the view is reset and redrawn
     * in every case.
     */
    public void paste(Object o)
    {		
        try
        {
            if(o instanceof Molecule)
                this.setMolecule((Molecule)o);
            else if(o instanceof MacroMolecule)
                this.setMacroMolecule((MacroMolecule)o);

            graphicScene.resetView();
            this.refresh();
        }
        catch (Exception ex)
        {
            this.handleMyErrors(ex,"Error pasting object");
        }
        catch (OutOfMemoryError ome)
        {
            handleMyErrors(ome,
                "Not enough memory to complete operation. \n"+
                "Either close unnecessary components, or restart \n" +
                "the program and increse the memory available to the JVM.");
        }
    }
    
    public void paste()
    {
        paste(getMClipboardMol());
    }
    
    /**
     * Copies the selected molecules of the active cell, or of all cells when none is active, as
     * one fused molecule. With nothing selected, a warning dialog is shown instead.
     */
    public void copy()
    {
        try
        {
            ArrayList molecules = getSelectedMolecules();

            if(molecules.size() > 0)
                putMolToClipboard(molecules);
            else
                handleMyErrors("No molecules are selected, please select a molecule before copying to clipboard.", "Warning", 2);
        }
        catch (Throwable t)
        {
            handleMyErrors(t,"Error copying object");
        }
    }
    
    /**
     * Collects the owner of each selected molecule, copies the molecules, then removes each owner.
     * A part of a macromolecule is removed from its macromolecule, any other graphic component
     * from the scene, and each owner's tree node is dropped. Nothing is removed when copying to
     * the clipboard throws.
     */
    public void cut()
    {
        try
        {
            ArrayList gcToRemove = new ArrayList();
            ArrayList molecules = getSelectedMolecules(gcToRemove);

            if(molecules.size() > 0)
            {
                putMolToClipboard(molecules);

                Iterator i = gcToRemove.iterator();
                while(i.hasNext())
                {
                    Object o = i.next();
                    // A visualizer inside a macromolecule is taken out of that macromolecule. One
                    // without a parent macromolecule is removed from the scene, provided it is
                    // itself a GraphicComponent.
                    if(o instanceof MoleculeVisualizer)
                    {
                        MoleculeVisualizer mv = (MoleculeVisualizer)o;
                        MacroMoleculeComponent mmc = mv.getMacroMoleculeComponent();
                        if(mmc != null)
                        {
                            mmc.removeGraphicComponent(mv);
                            updateSelectionBar(mv);
                        }
                        else if(o instanceof GraphicComponent)
                        {
                            GraphicComponent gc = (GraphicComponent)o;
                            graphicScene.removeComponent(gc);
                            updateSelectionBar(gc);
                        }
                    }
                    else if(o instanceof GraphicComponent)
                    {
                        GraphicComponent gc = (GraphicComponent)o;
                        graphicScene.removeComponent(gc);
                        updateSelectionBar(gc);
                    }
                }
                
                this.refresh();
            }
            else
                handleMyErrors("No molecules are selected, please select a molecule before cutting.", "Warning", 2);
        }
        catch (Throwable t)
        {
            handleMyErrors(t,"Error cutting object");
        }
    }
    
    public ArrayList getSelectedMolecules()
    {
        return getSelectedMolecules(null);
    }
    
    /**
     * When gcToRemove is non-null, it receives the component or part each returned molecule came
     * from, in the same order as the returned list.
     */
    public ArrayList getSelectedMolecules(ArrayList gcToRemove)
    {
        ArrayList molecules = new ArrayList();
        if(graphicScene.getActiveCell() == null)
        {
            for(int i = 0; i < graphicScene.getCellCount(); i++)
            {
                molecules.addAll(getSelectedMolecules(graphicScene.getCell(i), gcToRemove));
            }
        }
        else
        {
            molecules.addAll(getSelectedMolecules(graphicScene.getActiveCell(), gcToRemove));
        }
        return molecules;
    }
    
    /**
     * A selected whole macromolecule contributes one molecule, and its parts are then not
     * inspected. Otherwise each selected part that has a molecule contributes one. Selected
     * components of other types are ignored.
     */
    private ArrayList getSelectedMolecules(GraphicCell cell, ArrayList gcToRemove)
    {
        ArrayList retMols = new ArrayList();
        Iterator i = cell.getComponentIterator();
        while(i.hasNext())
        {
            GraphicComponent gc = (GraphicComponent)i.next();
            if((gc instanceof MoleculeComponent) && gc.isSelected())
            {
                retMols.add(((MoleculeComponent)gc).getMolecule());
                if(gcToRemove != null)
                {
                    gcToRemove.add(gc);
                }
            }
            else if(gc instanceof MacroMoleculeComponent)
            {
                if(gc.isSelected())
                {
                    retMols.add(((MacroMoleculeComponent)gc).getMolecule());
                    if(gcToRemove != null)
                    {
                        gcToRemove.add(gc);
                    }
                }
                else
                {
                    Iterator mi = ((MacroMoleculeComponent)gc).getComponentIterator();
                    while(mi.hasNext())
                    {
                        MoleculeVisualizer mv = (MoleculeVisualizer)mi.next();

                        if(mv.isSelected() && mv.getMolecule() != null)
                        {
                            retMols.add(mv.getMolecule());
                            if(gcToRemove != null)
                            {
                                gcToRemove.add(mv);
                            }
                        }
                    }
                }
            }
        }
        return retMols;
    }
    
    /**
     * Returns a molecule only for a selected molecule or macromolecule component, and null for
     * anything else or for an unselected component.
     */
    public Molecule getSelectedMolecule(GraphicComponent gc)
    {
        if((gc instanceof MoleculeComponent) && gc.isSelected())
            return ((MoleculeComponent)gc).getMolecule();
        else if(gc instanceof MacroMoleculeComponent && gc.isSelected())
            return ((MacroMoleculeComponent)gc).getMolecule();
        else
            return null;
    }
    
    /**
     * Switches to the wait cursor. A null message, as processNextEvent passes, changes only the
     * cursor. For the two surface messages, the toolbar, tree and menu bar are painted at once
     * instead of waiting for the normal repaint.
     */
    public void startOperation(String s)
    {
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if(s != null)
        {
            if(progressBar != null)
            {
                progressBar.setMessage(s);
                progressBar.start();
            }
            
            // force an immediate repaint of the surrounding controls:
            if(s.equals(SURFACE_PROGRESS) || s.equals(SURFACE_COLOR_PROGRESS))
            {
                if(toolbar != null)
                    toolbar.paintImmediately(toolbar.getBounds());
                if(selectionBar != null)
                    selectionBar.paintImmediately(selectionBar.getBounds());
                if(menubar != null)
                    menubar.paintImmediately(menubar.getBounds());
            }
        }
    }
    
    private void setProgress(int p)
    {
        if(progressBar != null)
            progressBar.setProgress(p);
    }

    /**
     * Undoes startOperation. It may run more than once per operation; both handleMyErrors variants
     * call it, so an error also restores the cursor.
     */
    public void finishOperation()
    {
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if(progressBar != null)
        {
            progressBar.stop();
        }
    }
    
    /**
     * Skips the redraw until the scene's GL context is initialized, so it can be called during
     * setup.
     */
    public void refresh()
    {
        if(graphicScene.isGLInitialized())
            graphicScene.refresh();
    }
    
    /**
     * Logged as a Reset View event, which replay turns back into the same queued event.
     */
    public void resetView()
    {
        log(new Event("Reset", "View"));
        graphicScene.resetView();
        this.refresh();
    }
    
    /**
     * For each small-molecule part inside the macromolecules of the active cell, selects the scene
     * elements within that part's bounding box grown by extend(2). zoomToPocket(cell) then widens
     * polymer selections to whole residues and hides the rest. Nothing happens when no cell is
     * active.
     */
    public void zoomToPocket()
    {
        GraphicCell cell = graphicScene.getActiveCell();
        if(cell == null)
            return;
            
        log("ZoomToPocket");
        
        Iterator ci = cell.getComponentIterator();
        while(ci.hasNext())
        {
            GraphicComponent gc = (GraphicComponent)ci.next();
            if(!(gc instanceof MacroMoleculeComponent))
                continue;
            
            Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
            while(mvi.hasNext())
            {
                MoleculeVisualizer mv = (MoleculeVisualizer)mvi.next();
                if(!(mv instanceof MoleculeComponent))
                    continue;
                
                BoundingBox bb = new BoundingBox();
                bb.setWithCondition(mv.getBoundingBox());
                bb.extend(2);
                cell.selectComponentElementsInside(bb);
            }
        }

        zoomToPocket(cell);
    }
    
    /**
     * Same, for one given molecule component. The log line records its cell, component and part
     * indices, which processOtherEvent reads back through getUsableObject to find it again.
     */
    public void zoomToPocket(MoleculeComponent mc)
    {
        GraphicCell cell = graphicScene.getActiveCell();
        if(cell == null)
            return;

        UOID uoid = mc.getId();

        log("ZoomToPocket " + uoid.getCellIndex() + " " + uoid.getComponentIndex() + " " + uoid.getComponentPartIndex());

        BoundingBox bb = new BoundingBox();
        bb.setWithCondition(mc.getBoundingBox());
        bb.extend(2);
        cell.selectComponentElementsInside(bb);

        zoomToPocket(cell);
    }
    
    /**
     * Only the first macromolecule of the cell has its polymer selections widened to whole
     * residues, since the loop breaks after it. Unselected components are then hidden, the view
     * reset, and the selection cleared, so the pocket remains shown but unhighlighted.
     */
    private void zoomToPocket(GraphicCell cell)
    {
        Iterator ci = cell.getComponentIterator();
        while(ci.hasNext())
        {
            GraphicComponent gc = (GraphicComponent)ci.next();
            if(!(gc instanceof MacroMoleculeComponent))
                continue;
                
            Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
            while(mvi.hasNext())
            {
                MoleculeVisualizer mv = (MoleculeVisualizer)mvi.next();
                if(mv instanceof PolymerVisualizer)
                    ((PolymerVisualizer)mv).extendSelectionToResidues();
            }

            break;
        }
        
        graphicScene.hideUnselectedComponents();

        graphicScene.resetView();
        graphicScene.clearSelection(cell.getIndex());
        graphicScene.refresh();
    }

    /**
     * Finds, by reflection on a fresh instance, the name of the first public Pharmacophore3D field
     * whose int value the pharmacophore NodeColor treats as the same type. Returns null when
     * nothing matches or reflection throws.
     */
    private static String pharmaTypeToLabel(int type)
    {
        try
        {
            NodeColor nc = NodeColor.create(AlignmentProperties.ColoringScheme.PHARMACOPHORE);
            Field[] fields = Pharmacophore3D.class.getFields();
            Pharmacophore3D p = new Pharmacophore3D();
            for(int i = 0; i < fields.length; i++)
            {
                Field field = fields[i];
                if(nc.isSameType(type, field.getInt(p)))
                {
                    return field.getName();
                }
            }
            return null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }    

    /**
     * IDs are one-based. colorID up to 62 maps to the Dreiding label at colorID - 1; for example,
     * 5 gives label 4. The values 1024 and 512 are the two ring-center markers, and any other
     * value gives an empty string.
     */
    private static String dreidingTypeToString(int colorID) {
        String ret = "";
        if (colorID-1 <= 61) {
            ret = Dreiding.getDreidingAtomTypeLabel(colorID-1);
        } else if (colorID == 1024) {
            ret = "ALIPHATIC_RINGCENTER"; 
        } else	if (colorID == 512) {
            ret = "AROMATIC_RINGCENTER"; 
        }
        return ret;
    }
    
    /**
    * @param scheme the coloring scheme of the volume
    * @param colorID dreiding type, element number of 
    * the atom, or the id of the overlapping molecule, used 
    * to determine the color of the volume
    */
    private float[] getVolumeColor(AlignmentProperties.ColoringScheme scheme, int colorID) {
        if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES){
            return Colors.dreidingTypeToColor(colorID);
        } else if (scheme == AlignmentProperties.ColoringScheme.PHARMACOPHORE){
            return Colors.pharmaTypeToColor(colorID);		
        } else if (scheme == AlignmentProperties.ColoringScheme.ATOM_TYPES){
            return Colors.getCPKColor(colorID);
        } else {
            return Colors.fallbackColoring(colorID);
        }
    } 
    
    /**
     * Label text for a volume. It follows the same scheme dispatch as getVolumeColor, and SAME
     * gets a fixed text.
     */
    private String getVolumeLabel(AlignmentProperties.ColoringScheme scheme, int colorID) {
        if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES){
            return dreidingTypeToString(colorID);
        } else if (scheme == AlignmentProperties.ColoringScheme.PHARMACOPHORE){
            return pharmaTypeToLabel(colorID);
        } else if (scheme == AlignmentProperties.ColoringScheme.ATOM_TYPES){
            return PeriodicSystem.getName(colorID);
        } else if (scheme == AlignmentProperties.ColoringScheme.SAME){
            return "Shape only";
        } else {
            return Integer.toString(colorID);
        }
    } 
    
    /**
     * A molecule that belongs to a macromolecule has the surface associated with, and nested
     * under, the macromolecule. A standalone molecule takes the surface itself.
     */
    private void addSurfaceComponent(MoleculeComponent mc, MolecularSurfaceComponent msc) throws Exception{
        if (mc.getMacroMoleculeComponent() != null){
            mc.getMacroMoleculeComponent().associate(msc);
        } else if (mc instanceof GraphicComponent) {
            mc.associate(msc);
        }
        if (mc.getMacroMoleculeComponent() != null){
            addComponent(msc, true, mc.getMacroMoleculeComponent(), true);
        } else {	
            addComponent(msc, true, mc, true);
        }
    }
    
    /**
     * Builds an alignment molecule with fast simple Gaussian volume nodes, coloured by the scheme,
     * then delegates to the overload that creates the surfaces.
     */
    private void computeShape(MoleculeComponent mc, AlignmentProperties.ColoringScheme cScheme, float bin, float scale, float margin, float iso) throws AlignmentException, Exception{
        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
        amf.setNodeType(AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST);
        amf.setColor(cScheme);
        Molecule molecule = mc.getMolecule();
        AlignmentMolecule am = amf.generate(0, molecule, false, false);	
        computeShape(mc, am, cScheme, bin, scale, margin, iso);
    }
    
    /**
     * Creates one surface per distinct node type of the molecule's volume, skipping aliphatic and
     * aromatic ring-center types. Each surface is named by type and coloured by scheme and type,
     * or by molecule ID under SAME. Nothing happens when the alignment molecule has no
     * visualizable. The iso spinner is set to iso, so a toolbar must be present.
     */
    void computeShape (MoleculeComponent mc, AlignmentMolecule am, AlignmentProperties.ColoringScheme cScheme, float bin, float scale, float margin, float iso) throws AlignmentException, Exception{
        Visualizable visualizer = am.getVisualizable(); 
        if (visualizer == null) return;
        
        visualizer.setBin(bin);
        visualizer.setScaleVis(scale);
        visualizer.setMargin(margin);
    
        int[] types = visualizer.getDifferentTypes();
        isoSpinner.setValue(iso);
        for (int i=0; i<types.length; i++) {
            if (NodeColor.isAliphaticRingCenter(types[i])) {
                continue;
            } else if (NodeColor.isAromaticRingCenter(types[i])) {		
                continue;
            }
            VolumetricData volumetric = visualizer.volData(types[i]);
            MolecularSurfaceComponent msc = new MolecularSurfaceComponent(mc, volumetric);
            String label = getVolumeLabel(cScheme, types[i]);
            int colorID = types[i];
            if (cScheme == AlignmentProperties.ColoringScheme.SAME) colorID = am.getMolID();
            float[] color = getVolumeColor(cScheme, colorID);
            msc.setColor(color[0], color[1], color[2]);
            msc.setName(label);		
            addSurfaceComponent(mc, msc);		
        }
    
    }
    
    /**
     * More than two molecules are rejected with a dialog, and the overlap grid uses molArray[0]
     * and molArray[1]. Each molecule first gets its own component, added to the tree as not
     * visible, with per-type volumes. Then one surface per overlapping type pair is added to the
     * alignment component. Pairs with a ring-center type on either side are skipped.
     */
    public void computeShapeOverlap(AlignmentForMSpace.AlignmentResultMoleculeComponent mc, float bin, float scale, float margin, float iso) throws AlignmentException, Exception{
        Collection<AlignmentMolecule> molecules = mc.getMolecules();
        if (molecules.size() > 2) {
            graphicScene.getEventHandler().handleMyErrors("Cannot handle more than two molecule.", "Volume creation error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        AlignmentMolecule[] molArray = new AlignmentMolecule[molecules.size()];
        molecules.toArray(molArray);
        AlignmentProperties.ColoringScheme cScheme = mc.getColoringScheme();
    
        for (int i=0; i<molArray.length; i++){
            MoleculeComponent mc1 = new MoleculeComponent(molArray[i].getMoleculeOrig());
            addComponent(mc1, true, mc, false);
            computeShape(mc1, molArray[i], cScheme, bin, scale, margin, iso);
        }
            
        VolumeOverlapGrid overlapGrid = new VolumeOverlapGrid(molArray[0], molArray[1]);
    
        isoSpinner.setValue(iso);
        overlapGrid.setBin(bin);
        overlapGrid.setScaleVis(scale);
        overlapGrid.setMargin(margin);
        overlapGrid.update();
        VolumeOverlapGrid.TypePairIterator it = overlapGrid.getIterator();
        it.reset();
        while (it.hasNext()){
            int[] pair = it.next();
            if (NodeColor.isAliphaticRingCenter(pair[0])) {
                continue;
            } else if (NodeColor.isAromaticRingCenter(pair[0])) {
                continue;
            } else if (NodeColor.isAliphaticRingCenter(pair[1])) {
                continue;
            } else if (NodeColor.isAromaticRingCenter(pair[1])) {
                continue;
            }
        
            VolumetricData vol = overlapGrid.volData(pair[0], pair[1]);
            MolecularSurfaceComponent msc = new MolecularSurfaceComponent(mc, vol);
            String label = getVolumeLabel(cScheme, pair[0]);
            int colorID = pair[0];
            // Under SAME the overlap colour uses the molecule count, 2, as its ID instead of a
            // type.
            if (cScheme == AlignmentProperties.ColoringScheme.SAME) colorID = molArray.length;
            float[] color = getVolumeColor(cScheme, colorID);
            msc.setColor(color[0], color[1], color[2]);
            msc.setName(label);
            addSurfaceComponent(mc, msc);		
        }	
        
    }
    
    /**
    * Create a GaussVolume for the molecule specified by mv, and add it to
    * the MSpace graphics scene.
    */
    public void computeShape(final MacroMoleculeComponent.MoleculeVisualizer mv, final String type) throws AlignmentException, Exception{
        startOperation(SURFACE_PROGRESS);
        isoSpinner.setEnabled(true);
        
        float bin = DrawableFactory.GetSettingsProvider().GetVolDataBin();
        float scale = DrawableFactory.GetSettingsProvider().GetVolDataScale();
        float margin = DrawableFactory.GetSettingsProvider().GetVolDataMargin();
        float iso = DrawableFactory.GetSettingsProvider().GetIsoPropForVolData();
        
        AlignmentProperties.ColoringScheme cScheme;
        
        if (type.equals(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES.toString())) {
            cScheme = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
        } else if (type.equals(AlignmentProperties.ColoringScheme.ATOM_TYPES.toString())) {
            cScheme = AlignmentProperties.ColoringScheme.ATOM_TYPES;
        } else if (type.equals(AlignmentProperties.ColoringScheme.SAME.toString())) {
            cScheme = AlignmentProperties.ColoringScheme.SAME;
        } else if (type.equals(AlignmentProperties.ColoringScheme.PHARMACOPHORE.toString())) {
            cScheme = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
        } else {
            cScheme = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
        }
    
        if (mv instanceof AlignmentForMSpace.AlignmentResultMoleculeComponent) {
            AlignmentForMSpace.AlignmentResultMoleculeComponent mc = (AlignmentForMSpace.AlignmentResultMoleculeComponent) mv;
            computeShapeOverlap(mc, bin, scale, margin, iso);
        } else {
            computeShape((MoleculeComponent)mv, cScheme, bin, scale, margin, iso);
        }
        finishOperation();
    }
    
    
        
    /**
     * Surface for the active cell, with progress display and a palette check around it. Returns
     * null when nothing could be surfaced.
     */
    public MolecularSurfaceComponent computeSurface(final String surfaceType) {
        startOperation(SURFACE_PROGRESS);
        MolecularSurfaceComponent object = computeSurfaceT(surfaceType);
        checkPaletteChooser();				
        finishOperation();
        return object;
    }
    
    /**
     * Surface for one given part, with the same progress and palette handling.
     */
    public MolecularSurfaceComponent computeSurface(final MacroMoleculeComponent.MoleculeVisualizer mv, final String surfaceType) {
        startOperation(SURFACE_PROGRESS);
        MolecularSurfaceComponent object =  computeSurfaceT(mv, surfaceType);
        checkPaletteChooser();				
        finishOperation();
        return object;
    }
    
    /**
     * Counts surfaceable items in the active cell: each MoleculeComponent, each visible
     * small-molecule part of a macromolecule, plus one for a macromolecule with a visible polymer
     * (which also clears mc). For example, a macromolecule with hidden chains and one visible
     * ligand gives molcount 1, and only the ligand is surfaced. Otherwise the first macromolecule
     * with visible polymers gets one surface over all of them, and without one the result is null.
     */
    private MolecularSurfaceComponent computeSurfaceT(final String surfaceType) {
        try {
            GraphicCell cell = graphicScene.getActiveCell();
            if (cell == null) {
                finishOperation();
                return null;
            }
            ArrayList polymers = new ArrayList();
            MolecularSurfaceComponent msc;
            // Collects polymer names for the surface name. For example, chains A and B give "A, B,
            // ", cut to "A, B" below.
            String name = "";
            int molcount = 0;
            MoleculeComponent mc = null;
        // Check for more molecules.
            
            for (int ci = 0; ci < cell.getComponentCount(); ci++){
                if (cell.getComponent(ci) instanceof MoleculeComponent){
                    molcount++;
                    mc = (MoleculeComponent)cell.getComponent(ci);
                } else if (cell.getComponent(ci) instanceof MacroMoleculeComponent){
                    int visiblepolymers = 0;
                    Iterator mmcci = ((MacroMoleculeComponent)cell.getComponent(ci)).getComponentIterator();
                    while (mmcci.hasNext()){
                        MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)mmcci.next();
                        // The break stops at the first visible polymer, so small-molecule parts
                        // after it in the same macromolecule are not counted.
                        if (mv instanceof PolymerVisualizer && mv.isVisible()){
                            visiblepolymers++;
                            break;
                        } else if (mv instanceof MoleculeComponent && mv.isVisible()){
                            mc = (MoleculeComponent) mv;
                            molcount++;
                        }
                    }
                    if (visiblepolymers > 0){
                        mc = null;
                        molcount++;//a macromolecule component will result in having several molecules.
                    }
                }
            }
            if (molcount == 1 && mc != null) {
                return computeSurfaceT(mc, surfaceType);
            }
        
            for (int ci = 0; ci < cell.getComponentCount(); ci++){
                GraphicComponent gc = cell.getComponent(ci);
                if (gc instanceof MacroMoleculeComponent){
                    polymers.clear();
                    int polymerCount = 0;
                    MacroMoleculeComponent mmc = (MacroMoleculeComponent)gc;
                    for (int i=0; i<mmc.getComponents().size(); i++){
                        Object comp = mmc.getComponents().get(i);
                        if (comp instanceof PolymerVisualizer 
                            && ((PolymerVisualizer)comp).isVisible()){
                            polymers.add(comp);
                            name += ((PolymerVisualizer)comp).getName() + ", ";
                            polymerCount++;
                        }			
                    }
                    if (polymerCount != 0){
                        // get rid of last ", "
                        if (name.length() > 2)
                            name = name.substring(0, name.length() - 2);
                    
                        msc = null;
                        msc = new MolecularSurfaceComponent(polymers);
        
                        msc.setProgressBar(this.progressBar);
                        // The new surface takes the scene's current quality, probe radius,
                        // simplification and resolution settings.
                        msc.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
                        msc.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
                        msc.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
                        msc.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
                        msc.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
                        msc.setSurfaceType(surfaceType);
                        msc.setName(surfaceType + " surface of " + name);
                        gc.associate(msc);
                    
                        addComponent(msc, true, gc, true);
                        return msc;					
                    }
                }
            
            }
            return null;
        } catch (Exception e) {
            handleMyErrors(e, "Error creating surface.");
        }
        catch(OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
        }
        return null;
    }
    
    public JMSpaceProgressBar getProgressBar(){
        return this.progressBar;
    }
    
    /**
     * Surface over a single part. It is associated with and nested under the part's macromolecule
     * when there is one. Otherwise it nests under the part itself, which must then be a
     * MoleculeComponent for the cast below.
     */
    private MolecularSurfaceComponent computeSurfaceT(final MacroMoleculeComponent.MoleculeVisualizer mv, final String  surfaceType){
        try {
            ArrayList molArray = new ArrayList();
            molArray.add(mv);
            MolecularSurfaceComponent msc = null;
            msc = new MolecularSurfaceComponent(molArray);
            
            msc.setProgressBar(this.progressBar);
            msc.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
            msc.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
            msc.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
            msc.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
            msc.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
            msc.setSurfaceType(surfaceType);
            if (mv.getMacroMoleculeComponent() != null){
                mv.getMacroMoleculeComponent().associate(msc);
            } else if (mv instanceof GraphicComponent){
                ((GraphicComponent)mv).associate(msc);
            }
            msc.setName(surfaceType + " surface of " + mv.getName());
            if (mv.getMacroMoleculeComponent() != null){
                addComponent(msc, true, mv.getMacroMoleculeComponent(), true);
            } else {
                addComponent(msc, true, (MoleculeComponent)mv, true);
            }
            return msc;
        } catch (Exception e){
            handleMyErrors(e, "Error creating surface.");
        } 
        catch(OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
        }
        return null;
    }
    
    /**
     * Reruns simplification on an existing surface with progress reporting. On error,
     * handleMyErrors finishes the operation.
     */
    public void surfaceSimplification(MolecularSurfaceComponent msc){
        startOperation(SURFACE_PROGRESS);
        try {
            msc.setProgressBar(this.progressBar);
            msc.surfaceSimplification();
            refresh();			
            finishOperation();
        } catch (Exception e) {
            handleMyErrors(e,
              "Error during surface simplification");
        }
        catch(OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
        }
    
    }
    
    /**
     * Applies a Surface.ColorType event to the whole scene within the event's range when uo is
     * null, otherwise to that object only. The palette chooser is then rechecked, since the new
     * colouring may or may not map a property. Returns false after reporting a failure.
     */
    private boolean coloringSurface(UsableObject uo, Event evt) {
        try {
            startOperation(SURFACE_COLOR_PROGRESS);
            if (uo == null) {
                graphicScene.setDrawProperty(evt.getEventID(), evt.getEventValue(), evt.getEventRange());
            } else {
                uo.setDrawProperty(evt.getEventID(), evt.getEventValue());
            }
            checkPaletteChooser();
            finishOperation();		
            refresh();
            return true;
        } catch (Exception e) {
            handleMyErrors(e,
              "Error during surface coloring");
        }
        catch(OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
        }
        
        return false;
    }    
    
    /**
    * Enables or disables the palette chooser depending on whether
    * there is a MolecularSurfaceComponent which is colored by mapping
    */
    void checkPaletteChooser(){
        // Without a toolbar there is no chooser to update. The break below leaves only the current
        // cell's loop, so later cells are still scanned. When enabled, the range is refreshed from
        // the active cell.
        if (this.paletteChooser == null)
            return;
    
        boolean shouldBeEnabled = false;
        for (int i=0; i<graphicScene.getCellCount(); i++){
            Iterator ci = graphicScene.getCell(i).getComponentIterator();
            while (ci.hasNext()){
                Object component = ci.next();
                if (component instanceof MolecularSurfaceComponent){
                    if (((MolecularSurfaceComponent)component).isColorMapperEnabled()){
                        shouldBeEnabled = true;
                        break;
                    }
                }		
            }
        }
        
        if (shouldBeEnabled && !paletteChooser.isEnabled()){
            paletteChooser.setEnabled(true);
        } else if (!shouldBeEnabled && paletteChooser.isEnabled()){
            paletteChooser.setEnabled(false);
        }
        if (shouldBeEnabled){
            updateMappedPropertyValues();
        }
    }

    /**
     * Enables the iso spinner exactly when some cell holds a surface whose type is ISO_SURFACE.
     * setEnabled is called only when the state changes.
     */
    public void updateIsoSpinner() {
        if (this.isoSpinner == null)
            return;
    
        boolean shouldBeEnabled = false;
        for (int i=0; i<graphicScene.getCellCount(); i++){
            Iterator ci = graphicScene.getCell(i).getComponentIterator();
            while (ci.hasNext()){
                Object component = ci.next();
                if (component instanceof MolecularSurfaceComponent){
                    if (((MolecularSurfaceComponent)component).getSurfaceType() == MolecularSurfaceComponent.ISO_SURFACE){
                        shouldBeEnabled = true;
                        break;
                    }
                }		
            }
        }
        
        if (shouldBeEnabled && !this.isoSpinner.isEnabled()){
            isoSpinner.setEnabled(true);
        } else if (!shouldBeEnabled && this.isoSpinner.isEnabled()){
            isoSpinner.setEnabled(false);
        }		
    }
    
    
    /**
     * Applies the palette ID to every surface in every cell. Returns early when the scene has no
     * components.
     */
    public void changePalette(int palette) {
    
        if (graphicScene.getGraphicComponentCount() == 0) return;
        
        for (int i = 0; i<graphicScene.getCellCount();i++){
            GraphicCell cell = graphicScene.getCell(i);
            for (Iterator ci = cell.getComponentIterator(); ci.hasNext();){
                GraphicComponent gc = (GraphicComponent)ci.next();
                if (gc instanceof MolecularSurfaceComponent){
                    ((MolecularSurfaceComponent)gc).setPalette(palette);
                }
            }
        }
        refresh();
    }
    
    /**
     * Spans the union of mapped-value ranges of the active cell's surfaces. For example, ranges
     * -2..1 and -0.5..3 give -2..3. With no surfaces both ends stay 0.
     */
    private void updateMappedPropertyValues(){
        if (paletteChooser == null) return;
    
        double min=0,max=0;
        int i = 0;
        GraphicCell cell = graphicScene.getActiveCell();
        for (Iterator ci = cell.getComponentIterator(); ci.hasNext();){
            GraphicComponent gc = (GraphicComponent)ci.next();
            if (gc instanceof MolecularSurfaceComponent){
                double minValue = ((MolecularSurfaceComponent)gc).getMinimumMappedValue();
                double maxValue = ((MolecularSurfaceComponent)gc).getMaximumMappedValue();
                if (i == 0){					
                    min = minValue;
                    max = maxValue;
                } else {
                    if (min > minValue)	min = minValue;
                    if (max < maxValue) max = maxValue;
                }
                i++;	
            }		
        }	
        paletteChooser.setMinimum(min);
        paletteChooser.setMaximum(max);
    
    }


    /**
     * Each call adds a new secondary structure component under every macromolecule of the active
     * cell, associated with it and placed in the tree under it.
     */
    public void showSecondaryStructure(){
        try{
            GraphicCell cell = graphicScene.getActiveCell();
            if (cell != null){
                SecondaryStructureComponent ssc;
                for (int ci = 0;ci < cell.getComponentCount();ci++){
                    if (cell.getComponent(ci) instanceof MacroMoleculeComponent){
                            ssc = new SecondaryStructureComponent((MacroMoleculeComponent) cell.getComponent(ci));
                            ssc.setName("Secondary structure");
                            cell.getComponent(ci).associate(ssc);
                            addComponent(ssc,true,cell.getComponent(ci),true);
                    }
                }
            }
        }catch(Exception e){
            handleMyErrors(e,"Error showing secondary structure");
        } catch( OutOfMemoryError ome){
            handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                    "Either close unnecessary components, or restart \n"+
                    "the program and increse the memory available to the JVM.");
        }
    }

    /**
     * Same as the overload without arguments. The draw type is set after the component is added to
     * the scene and tree.
     */
    public void showSecondaryStructure(String type){
        try{
            GraphicCell cell = graphicScene.getActiveCell();
            if (cell != null){
                SecondaryStructureComponent ssc;
                for (int ci = 0;ci < cell.getComponentCount();ci++){
                    if (cell.getComponent(ci) instanceof MacroMoleculeComponent){
                            ssc = new SecondaryStructureComponent((MacroMoleculeComponent) cell.getComponent(ci));
                            ssc.setName("Secondary structure");
                            cell.getComponent(ci).associate(ssc);
                            addComponent(ssc,true,cell.getComponent(ci),true);
                            ssc.setDrawProperty("SecondaryStructure.DrawType",type);
                    }
                }
            }
        }catch(Exception e){
            handleMyErrors(e,"Error showing secondary structure");
        } catch( OutOfMemoryError ome){
            handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                    "Either close unnecessary components, or restart \n"+
                    "the program and increse the memory available to the JVM.");
        }

    }


    /**
     * A part index of -1 addresses the whole component. Otherwise the component resolves the part
     * from the id.
     */
    public UsableObject getUsableObject(UOID id){
        GraphicComponent gc = graphicScene.getGraphicComponent(id);
        if (id.getComponentPartIndex() == -1){
            return gc;
        }
        return gc.getUsableObject(id);
    }


    public void clearSelectionBar(){
        if (selectionBar != null){
            selectionBar.clear();
        }
    }


    /**
     * Removes the first tree node whose user object is userObject itself. Only the root's children
     * and grandchildren are searched.
     */
    public void updateSelectionBar(Object userObject){
        if (selectionBar == null){
            return;
        }
        DefaultMutableTreeNode child;
        UsableObject uo;
        for(int i = 0;i<selectionBar.getRootNode().getChildCount();i++){
            child = (DefaultMutableTreeNode) selectionBar.getRootNode().getChildAt(i);
            uo = (UsableObject) child.getUserObject();
            if (uo == userObject){
                selectionBar.removeNode(child);
                return;
            }
            if (child.getChildCount() > 0){
                DefaultMutableTreeNode c;
                UsableObject cuo;
                for(int j = 0;j< child.getChildCount();j++){
                    c = (DefaultMutableTreeNode) child.getChildAt(j);
                    cuo = (UsableObject) c.getUserObject();
                    if (cuo == userObject){
                        selectionBar.removeNode(c);
                        return;
                    }
                }
            }
        }
    }


    /**
     * If the removed component (gc) is placed in the tree it is to be removed from the
     * tree.
     * @param gc
     */
    public void updateSelectionBar(GraphicComponent gc){
        if (selectionBar == null){
            return;
        }
        DefaultMutableTreeNode child;
        UsableObject uo;
        for(int i = 0;i<selectionBar.getRootNode().getChildCount();i++){
            child = (DefaultMutableTreeNode) selectionBar.getRootNode().getChildAt(i);
            uo = (UsableObject) child.getUserObject();
            if (uo.getGraphicComponent() == gc){
                selectionBar.removeNode(child);
                return;
            }
            if (child.getChildCount() > 0){
                DefaultMutableTreeNode c;
                UsableObject cuo;
                for(int j = 0;j< child.getChildCount();j++){
                    c = (DefaultMutableTreeNode) child.getChildAt(j);
                    cuo = (UsableObject) c.getUserObject();
                    if (cuo == gc){
                        selectionBar.removeNode(c);
                        return;
                    }
                }
            }
        }
    }


    /**
     * method to check if a component is removed outside the selectionBar
     */
    public void updateSelectionBar(){
        if (selectionBar == null){
            return;
        }
        DefaultMutableTreeNode child;
        UsableObject uo;
        for(int i = 0;i<selectionBar.getRootNode().getChildCount();i++){
            child = (DefaultMutableTreeNode) selectionBar.getRootNode().getChildAt(i);
            uo = (UsableObject) child.getUserObject();
            if (uo.isGraphicComponent()){
                if (!graphicScene.containsComponent(uo.getGraphicComponent())){
                    selectionBar.removeNode(child);
                    i--;
                }
            }
            if (child.getChildCount() > 0){
                DefaultMutableTreeNode c;
                UsableObject cuo;
                for(int j = 0;j< child.getChildCount();j++){
                    c = (DefaultMutableTreeNode) child.getChildAt(j);
                    cuo = (UsableObject) c.getUserObject();
                    if (cuo.isGraphicComponent()){
                        if (!graphicScene.containsComponent(cuo.getGraphicComponent())){
                            selectionBar.removeNode(c);
                            j--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Activates the cell that contains the chosen node's component, then redraws.
     */
    public void selectionOccured(DefaultMutableTreeNode node){
        UsableObject uo = (UsableObject) node.getUserObject();
        graphicScene.activateContainerCell(uo.getGraphicComponent());
        refresh();
    }


    /**
     * Toggles visibility and logs it as a setVisible line, which processOtherEvent replays with
     * the same cell, component and part indices. Returns the new visibility for the tree icon.
     */
    public boolean iconClicked(DefaultMutableTreeNode node){
        UsableObject uo = (UsableObject) node.getUserObject();
        uo.setVisible( !uo.isVisible());
        registerEvent("setVisible", ""+uo.isVisible(),uo);
        refresh();
        return uo.isVisible();
    }


    /**
     * Sets each node the drag passes over to the given state. The event is logged even when
     * nothing changed. Unlike iconClicked, no redraw is requested here.
     */
    public void iconDragged(DefaultMutableTreeNode node, boolean state){
        UsableObject uo = (UsableObject) node.getUserObject();
        if (uo.isVisible() != state){
            uo.setVisible(state);
        }
        registerEvent("setVisible", ""+uo.isVisible(),uo);

    }

    public void clearHighLighting(DefaultMutableTreeNode node, boolean needsRefresh){
    }


     /**
      * Builds the whole macromolecule subtree at once: a node for the macromolecule and one child
      * per part that is a UsableObject. Needs a tree; setMacroMolecule checks for one before
      * calling.
      */
     private void putMMCNode(MacroMoleculeComponent mmc){
        DefaultMutableTreeNode subtree = new DefaultMutableTreeNode(mmc);
        MacroMoleculeComponent.MoleculeVisualizer mmv;

        Iterator ci = mmc.getComponentIterator();

        while (ci.hasNext()){
            mmv = (MacroMoleculeComponent.MoleculeVisualizer) ci.next();

            if (mmv instanceof UsableObject){
                subtree.add(new DefaultMutableTreeNode(mmv));
            }
        }
        selectionBar.addSubTreeToParent(subtree);
    }

    private void refreshSelectionBar(){
        if (selectionBar == null){
            return;
        }

        selectionBar.refreshTree();
    }


    /**
     * Rotation uses the cell's left edge and its top turned into a distance from the viewport top;
     * for example, a viewport 600 high with cell top 500 gives 100. Translation needs only width
     * and height.
     */
    public void sceneSizeChanged(){
        rotationModel.setSceneSize( graphicScene.getCellLeft(),
            graphicScene.getViewportHeight() - graphicScene.getCellTop(),
            graphicScene.getCellWidth() ,
            graphicScene.getCellHeight() );
        translationModel.setSceneSize(graphicScene.getCellWidth(),
        graphicScene.getCellHeight());
    }


    /**
     * IDs that change how much is drawn: hide, show, close, quality and depthcue (any case), plus
     * any ID ending in DrawType. After these the scene measures its frame rate again.
     */
    private boolean requiresFrameRateMeasure(Event evt){
        String id = evt.getEventID();

        if (id.equalsIgnoreCase("hide")){
            return true;
        }
        if (id.equalsIgnoreCase("show")){
            return true;
        }
        if (id.equalsIgnoreCase("close")){
            return true;
        }
        if (id.equalsIgnoreCase("quality")){
            return true;
        }
        if (id.endsWith("DrawType")){
            return true;
        }
        if (id.equalsIgnoreCase("depthcue")){
            return true;
        }
        return false;
    }

    /**
     * Writes only while a log is open. A failing write is reported, but logging stays on.
     */
    private void log(Event evt){
        if (log){
            try{
                logHandler.record(evt);
            }catch(Exception e){
                handleMyErrors(e,"Error during event log");
            }
        }
    }

    private void log(String s){
        if (log){
            try{
                logHandler.record(s);
            }catch(Exception e){
                handleMyErrors(e,"Error during event log");
            }
        }
    }



    /**
     * Logs the given event type with the elements selected by the monitor.
     * @param type
     * @param monitor
     */
    private void logMonitor(String type, Monitor monitor){
        if (!log){return;}
        String s = ""+type;

        ComponentElement ce;
        UOID gcID;
        ComponentElement[] elements = monitor.getSelectedElements();

        s+=" "+elements.length;

        for(int i = 0; i<elements.length;i++){
            ce = elements[i];
            gcID = ce.getComponent().getId();
            s+=" "+gcID.getCellIndex()+" "+gcID.getComponentIndex();
            s+=" "+ce.getComponentPartId()+" "+ce.getElementType()+" "+ce.getElementIndex();
        }


        log(s);

    }


    /**
     * Writes PharmacophorePoint, the number of feature flags, the flag names, then x y z. For
     * example, a donor point gives PharmacophorePoint 1 Donor 1.0 2.0 3.0, the layout
     * addPharmacophorePoint parses.
     */
    private void logPharmacophorePoint(PharmacophorePoint pp){
        if (!log) return;
        String s = "PharmacophorePoint ";
        String types = "";
        int typeCount = 0;
        if (pp.isAcceptor()){
            types+= " Acceptor";
            typeCount++;
        }
        if (pp.isDonor()) {
            types+= " Donor";
            typeCount++;
        }
        if (pp.isAnionic()) {
            types+= " Anionic";
            typeCount++;
        }
        if (pp.isCationic()) {
            types+= " Cationic";
            typeCount++;
        }
        if (pp.isAromatic()) {
            types+= " Aromatic";
            typeCount++;
        }
        if (pp.isExcluded()) {
            types+= " Excluded";
            typeCount++;
        }
        if (pp.isHydrophobic()) {
            types+= " Hydrophobic";
            typeCount++;
        }
        s+= typeCount;
        s+= types;
        float[] c = new float[3];
        pp.getCoordinates(null,c);
        s+=" "+c[0]+" "+c[1]+" "+c[2];
        log(s);
    }


    /**
     * Logs the ID and value followed by the object's cell, component and part indices.
     */
    public void registerEvent(String eventID, String eventValue, UsableObject uo){
        UOID id = uo.getId();
        log(eventID+" "+eventValue+" "+id.getCellIndex()+" "+id.getComponentIndex()+" "+id.getComponentPartIndex());
    }


    /**
     * Takes one event from the queue and acts on it. Returns false when the queue is empty, after
     * a popup click, or when some handlers fail, so a caller can loop until false. Animate events
     * rotate about y by rotationAngle and are not logged. Mouse events go to processMouseEvent,
     * range 3 events target one component, and ExportImage saves an image. Everything else reaches
     * the callbacks, then the reset, layout, surface, colour or draw-property handling.
     */
    public boolean processNextEvent(){
        Event evt = getEventFromQueue();
        if (evt == null){
            return false;
        }
        if (evt.getEventID().equals("Animate")){
            graphicScene.rotate( 0.0, rotationAngle  , 0.0);
            return true;
        }
        log(evt);

        if (evt.getEventID().startsWith("mouse")){
            return processMouseEvent(evt);
        }

        // Wait cursor only, with no progress message. finishOperation at the end, or the handler
        // called below, restores it.
        startOperation(null);

        // component range event
        if (evt.getEventRange() == 3){
            // Range 3 is the component range. The log writes such events with their cell and
            // component indices.
            return processComponentEvent(evt);
        }

        // Export runs from the queue, after every change queued before it has been applied.
        if (evt.getEventID().equals("ExportImage")){
            return saveImage(evt.getEventValue());
        }

        // Callbacks see every global event that reaches this point, before it takes effect,
        // including events that later fail.
        for(CallbackIface callback : processEventCallbacks){
            callback.callback(evt.getEventID(),evt.getEventValue());
        }

        if (evt.getEventID().equalsIgnoreCase("Reset")){
            if (evt.getEventValue().equals("View") || evt.getEventValue().equals("Active")){
                graphicScene.resetView();
            }
            else if (evt.getEventValue().equals("All")){
                graphicScene.resetAll();
            }
        }
        else if (evt.getEventID().equalsIgnoreCase("Layout")){
            try{
                if (evt.getEventValue().equalsIgnoreCase("Add row")){
                    // Each value changes the grid by one row or column. Any value other than the
                    // three named ones deletes a column.
                    graphicScene.setSceneSize(graphicScene.getRowCount()+1,graphicScene.getColumnCount());
                }
                else if (evt.getEventValue().equalsIgnoreCase("Add column")){
                    graphicScene.setSceneSize(graphicScene.getRowCount(),graphicScene.getColumnCount()+1);
                }
                else if (evt.getEventValue().equalsIgnoreCase("Delete row")){
                    graphicScene.setSceneSize(graphicScene.getRowCount()-1,graphicScene.getColumnCount());
                }
                else{//Delete column
                    graphicScene.setSceneSize(graphicScene.getRowCount(),graphicScene.getColumnCount()-1);
                }
            }catch(Exception e){
                handleMyErrors(e, "Error changing layout");
                return false;
            }
        }
        else if (evt.getEventID().equalsIgnoreCase("ShowSurface")){
            computeSurface(evt.getEventValue());
        }
        else if (evt.getEventID().equalsIgnoreCase("ShowSecondaryStructure")){
            showSecondaryStructure(evt.getEventValue());
        }
        else{
            // Palette events only update the chooser here, then still fall through to set the draw
            // property below.
            if ( evt.getEventID().equals("Surface.Palette")){
                if (paletteChooser != null){
                    paletteChooser.setPalette(ColorPaletteUtil.getBuiltInPaletteId(evt.getEventValue()));
                }
            }
            else if (evt.getEventID().equals("Surface.ColorType")){
                // Returns early, because coloringSurface finishes the operation and redraws
                // itself.
                return coloringSurface(null,evt);
            }
            try{
                // Colors.* IDs update the shared colour tables before the same ID is also set as a
                // scene draw property.
                if (evt.getEventID().startsWith("Colors.")){
                    setColors(evt.getEventID(),evt.getEventValue());
                }
                
                graphicScene.setDrawProperty(evt.getEventID(),evt.getEventValue(),evt.getEventRange());
                // Colour-related IDs refresh the selection tree.
                if (evt.getEventID().endsWith(".Color") || evt.getEventID().endsWith(".ColorType")){
                    refreshSelectionBar();
                }
                // changing a depth cueing setting turns depth cueing on
                if (evt.getEventID().startsWith("Depthcue.")) {
                    // An unset Depthcue property counts as off. Any Depthcue.* change while it is
                    // null or false turns it on and ticks the menu item.
                    String dc = graphicScene.getDrawProperty("Depthcue");
                    if (dc == null || dc.equalsIgnoreCase("false")) {
                        graphicScene.setDrawProperty("Depthcue", "true");
                        if (menubar != null) {
                            menubar.setDepthcue(true);
                        }
                    }
                    
                }
            }catch(Exception e){
                handleMyErrors(e, "Error setting draw property: "+evt.getEventID()+", "+evt.getEventValue());
                return false;
                
            }catch(OutOfMemoryError ome){
                handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                        "Either close unnecessary components, or restart \n"+
                        "the program and increse the memory available to the JVM.");
                return false;
            }
                
            if (requiresFrameRateMeasure(evt)){
                graphicScene.measureFrameRate();
            }
        }
        finishOperation();
        return true;
    }

    /**
     * Handles an event aimed at one UsableObject. ShowSurface builds a surface for it, so the
     * object must be a MoleculeVisualizer. Surface.ColorType recolours it, and any other ID
     * becomes a draw property of that object only.
     */
    private boolean processComponentEvent(Event evt){
        try{
            UsableObject uo = (UsableObject) evt.getComponent();
            if (evt.getEventID().equals("ShowSurface")){
                computeSurface((MacroMoleculeComponent.MoleculeVisualizer) uo, evt.getEventValue());
            }
            else{
                if (evt.getEventID().equals("Surface.ColorType")){
                    return coloringSurface(uo, evt);
                }
                uo.setDrawProperty(evt.getEventID(), evt.getEventValue());
            }
            if (evt.getEventID().endsWith(".Color") || evt.getEventID().endsWith(".ColorType")){
                refreshSelectionBar();
            }
            if (requiresFrameRateMeasure(evt)){
                graphicScene.measureFrameRate();
            }
            finishOperation();
            return true;
        }catch(Exception e){
            handleMyErrors(e, "Error caused by setting "+evt.getEventID()+", "+evt.getEventValue());
            return false;
        }catch(OutOfMemoryError ome){
            handleMyErrors(ome, "Not enough memory to complete operation. \n"+
                    "Either close unnecessary components, or restart \n"+
                    "the program and increse the memory available to the JVM.");
            return false;
        }
    }

    /**
     * Replays a queued AWT mouse event against the interaction state, in the order the events
     * arrived.
     */
    private boolean processMouseEvent(Event evt){
        if (evt.getEventID().equalsIgnoreCase("mouseDragged")){
            MouseEvent mevt = (MouseEvent) evt.getEvent();
            processDrag(mevt);
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mousePressed")){
            MouseEvent mevt = (MouseEvent) evt.getEvent();
            // When allowed, a press turns antialiasing off, and the menu is updated to match.
            if (graphicScene.isAntialiasEnabled() && antialiasDisable){
                graphicScene.setAntialias(false);
                if (menubar != null){
                    menubar.setAntialias(false);
                }
            }
            // A press on a label enters state 8 (label moving): the cell's selection is cleared
            // and the label selected. processDrag then shifts it, and release leaves state 8.
            id = graphicScene.locateObject(mevt.getX(), mevt.getY(), Label.class);
            if (id != null && id.getComponentIndex() != -1){
                graphicScene.clearSelection(id.getCellIndex());
                state = 8;
                graphicScene.getGraphicComponent(id).select();
            }
            // Only the first matching model is primed, in the order translation, zoom, rotation. A
            // right drag or shift-left drag therefore never also rotates.
            if (translationModel.isTranslationEvent(mevt)){
                translationModel.setMousePressEvent(mevt);
            }
            else if (zoomModel.isZoomEvent(mevt)){
                zoomModel.setMousePressEvent(mevt);
            }
            else if (rotationModel.isRotationPressEvent(mevt)){
                // With several cells, or before any size is known, the rotation circle is refitted
                // to the current active cell before the press is recorded.
                if (graphicScene.getCellCount() > 1 || !rotationModel.isInitialized()){
                    rotationModel.setSceneSize( graphicScene.getCellLeft(),
                        graphicScene.getViewportHeight() - graphicScene.getCellTop(),
                        graphicScene.getCellWidth() ,
                        graphicScene.getCellHeight() );
                }
                rotationModel.setMousePressEvent(mevt);
            }
            possiblePressInInactive = true;
            // Starting point for the delta of the first drag.
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mouseReleased")){
            // Leaving label-moving mode unselects a label attached to a monitor. Other labels stay
            // selected.
            if (state == 8 && graphicScene.getGraphicComponent(id) instanceof Label){
                if (((Label) graphicScene.getGraphicComponent(id)).getComponent() instanceof Monitor){
                    graphicScene.getGraphicComponent(id).unSelect();
                }
                id = null;
                state = 1;
            }
            // Motion mode 2 is set on each drag and mode 1 is restored on release.
            graphicScene.setMotionMode(1);
            // With weakening rotation on, a release after a rotation drag hands over to the
            // scene's weakening rotation.
            if (weakeningRotation && rotated){
                graphicScene.rotateWeakening();
                rotated = false;
            }
            possiblePressInInactive = false;
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mouseClicked")){
            MouseEvent mevt = (MouseEvent) evt.getEvent();
            // A popup click only opens the menu. It returns false and skips selection handling.
            if (isPopupTrigger(mevt)){
                showPopup(evt);
                return false;
            }
            // Pick flags must be set before the click handlers below read them.
            setPreConditions(mevt);
            // 0x10: first button, 8: second button
            if ((mevt.getModifiers() & 0x10) != 0){
                processLeftClick(mevt);
            }
            else if ((mevt.getModifiers() & 8) != 0){
                processMiddleClick(mevt);
            }
            // The tree is refreshed after every click, since selection or active cell may have
            // changed.
            if (selectionBar != null){
                selectionBar.refreshTree();
            }
            return true;
        }
        if (evt.getEventID().equalsIgnoreCase("mouseWheelMoved")){
            MouseWheelEvent mevt = (MouseWheelEvent) evt.getEvent();
            // Negated so that rotating the wheel away from the user (negative rotation) gives
            // positive notches.
            int notches = -mevt.getWheelRotation();
            // larger steps unless the control key is held down
            if ((mevt.getModifiersEx() & 0x80) == 0){
                notches *= 5;
            }
            // With a toolbar the change goes through its clipping control. Otherwise clipValue is
            // adjusted and sent to the scene as a Clipping.Near event.
            if (toolbar != null){
                toolbar.setNearClipValue(notches);
            }
            else{
                clipValue += notches;
                graphicScene.processEvent("Clipping.Near", ""+clipValue);
                refresh();
            }
            return true;
        }
        if (graphicScene.isVerbose()){
            System.out.println("Unknown mouse event: "+evt.getEventID()+", "+evt.getEventValue());
        }
        return false;
    }

    /** Initiating measurements. **/
    public void measure(String type,boolean flag){
    if(type.equalsIgnoreCase("Off"))state = 1;
    else if(type.equalsIgnoreCase("Distance")){
        if(!flag)state = 1;
        else{
        state = 2;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
        }
    }else if(type.equalsIgnoreCase("Angle")){
        if(!flag)state = 1;
        else{
        state = 3;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
        }
    }else if(type.equalsIgnoreCase("Dihedral")){
        if(!flag)state = 1;
        else{
        state = 4;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
        }
    }
    }

    /** Initiate placing pharmacophore typing points **/
    public void placePharmacophorePoint(boolean isActive){
        if(!isActive){
            state = 1;
            return;
        }
        state = 5;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
    }

    /**
     * State 6 makes object clicks add or remove pharmacophore arrows.
     */
    public void placePharmacophoreArrow(boolean isActive){
        if(!isActive){
            state = 1;
            return;
        }
        state = 6;
        if(toolbar != null)toolbar.controlOff();
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
    }

    /** Initiating motion controlwidge. **/
    public void control(String type,boolean flag){
    if(monitor != null && monitor instanceof PositionMonitor)inactivateMonitor();
    if(!flag)return;
    GraphicComponent gc = graphicScene.getControllableObject(type);
    if(gc == null)return;
    if(type.equalsIgnoreCase("Shift")){
        monitor = new PositionMonitor();
        ((PositionMonitor)monitor).selectItem(gc);
        ((PositionMonitor)monitor).setControl(new GlobalLocationControl(monitor));
        gc.associate(monitor);
    }else if(type.equalsIgnoreCase("Rotate")){
        monitor = new PositionMonitor();
        ((PositionMonitor)monitor).selectItem(gc);
        ((PositionMonitor)monitor).setControl(new GlobalOrientationControl(monitor));
        gc.associate(monitor);
    }else if(type.equalsIgnoreCase("Resize")){
        monitor = new PositionMonitor();
        ((PositionMonitor)monitor).selectItem(gc);
        ((PositionMonitor)monitor).setControl(new ResizeControl(monitor));
        gc.associate(monitor);
    }
    try{
        graphicScene.addComponent(monitor);
    }catch(Exception e){handleMyErrors(e,"Error creating control object");}
    }

    public void setShowLabelsOnSelection(boolean b) { labelsOnSelection = b; }

    /** Shows a popup menu. **/
    private void showPopup(Event e){
        if(popup == null)return;
    MouseEvent mevt = (MouseEvent)e.getEvent();
    cellIdx = graphicScene.locateCell(mevt.getX(),mevt.getY());
    if(!graphicScene.isActiveCell(cellIdx)){
        activeCellIndicator = true;
        graphicScene.setActiveCell(cellIdx);
    }
    popup.show(mevt.getComponent(), mevt.getX(), mevt.getY());
    }

    /** Puts an event into the event queue. **/
    public void putEventToQueue(Event e){
    eventQueue.add(e);
    }

    /**
     * Returns null when the queue is empty, which processNextEvent treats as nothing to do.
     */
    private Event getEventFromQueue(){
    return eventQueue.getFirst();
    }

    public int getEventCount(){
    return eventQueue.size();
    }

    public void mouseEntered(MouseEvent e) {}

    /** Reaction when the mouse exited the View component. **/
    public void mouseExited(MouseEvent e) {}

   
    /**
     * The click is only queued here. Nothing in the scene changes until processNextEvent takes it.
     */
    public void mouseClicked(MouseEvent e) {
        Event msevt = new Event(e,"mouseClicked","");
        eventQueue.add(msevt);
        graphicScene.refresh();

    }

    public void mousePressed(MouseEvent e) {
        Event msevt = new Event(e,"mousePressed","");
        eventQueue.add(msevt);
        graphicScene.refresh();
        
    }

    public void mouseReleased(MouseEvent e) {
        Event msevt = new Event(e,"mouseReleased","");
        eventQueue.add(msevt);
        graphicScene.refresh();
    }

    public void mouseDragged(MouseEvent e) {
        Event msevt = new Event(e,"mouseDragged","");
        eventQueue.add(msevt);
        graphicScene.refresh();
    }

    /**
     * Plain moves are not queued, so hovering never changes the scene.
     */
    public void mouseMoved(MouseEvent e) {}

    public void mouseWheelMoved(MouseWheelEvent e) {
        Event msevt = new Event(e,"mouseWheelMoved","");
        eventQueue.add(msevt);
        graphicScene.refresh();
    }
    
    /** Determines frequent pre-conditions for processing mouse press and mouse move events. **/
    private void setPreConditions(MouseEvent mevt){
    boolean flag = false;
    if(state == 1 && monitor != null && monitor instanceof PositionMonitor){
        // The monitor is hit-tested with y measured from the bottom; for example, y 100 in a
        // 600-high scene becomes 500.
        flag = ((PositionMonitor)monitor).locateObject(mevt.getX(),graphicScene.getHeight()-mevt.getY()) ==
        ((PositionMonitor)monitor).pickedIndicator();
    }
    if(flag && (mevt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0){
        PositionMonitor pmonitor = (PositionMonitor)monitor;
        Control control = pmonitor.getControl();
        if(control instanceof GlobalLocationControl){
        pmonitor.setControl(new LocalLocationControl(monitor));
        }else if(control instanceof LocalLocationControl){
        pmonitor.setControl(new GlobalLocationControl(monitor));
        }else if(control instanceof GlobalOrientationControl){
        pmonitor.setControl(new LocalOrientationControl(monitor));
        }else if(control instanceof LocalOrientationControl){
        pmonitor.setControl(new GlobalOrientationControl(monitor));
        }
        pickCell = false;
        pickPositionMonitor = true;
        return;
    }
    id = graphicScene.locateObject(mevt.getX(),mevt.getY());
    cellIdx = id.getCellIndex();
        //if active cell doesn't contain a ComponentElement (handles
        //background clicking) we should set pickCell to true
    if(id.getComponentIndex() == -1){
            // On background clicks the indicator can only be raised here, from the scene's
            // selection state. processLeftClick lowers it when it clears a selection.
            if(!activeElementIndicator)activeElementIndicator = graphicScene.hasSelectedComponentElement();
        pickCell = true;
        pickActive = graphicScene.isActiveCell(cellIdx);
    }else{
        pickCell = false;
        activeElementIndicator = true;
        }
    }

    /**
     * Chooses the click's meaning from state and the pick flags, tested in order. In normal state,
     * background of an inactive cell activates it. Background of the active cell with no selection
     * deactivates it, but only when there are several cells. Background with a selection clears it
     * unless shift or control is held. An object click selects the object. In states 2 to 6,
     * object clicks build monitors or pharmacophore items.
     */
    private void processLeftClick(MouseEvent mevt){
    if(state == 1 && pickCell  && !pickActive){
        //setting up the new active cell
        activeCellIndicator = true;
        graphicScene.setActiveCell(cellIdx);
    }else if(state == 1 && pickCell  && pickActive && !activeElementIndicator){
        if(graphicScene.getCellCount() > 1){
        //active cell deactivation
        activeCellIndicator = false;
        graphicScene.deactivateActiveCell();
        }
    }else if(state == 1 && pickCell  && pickActive && activeElementIndicator){
        if((mevt.getModifiers() & MouseEvent.SHIFT_MASK) == 0 &&
           (mevt.getModifiers() & MouseEvent.CTRL_MASK) == 0){
        graphicScene.clearSelection(cellIdx);
        activeElementIndicator = false;
        }
        inactivateMonitor();
    }else if(state == 1 && ! pickCell){
        // A click already used for the position monitor toggle ends here.
        if(pickPositionMonitor){
        pickPositionMonitor = false;
        return;
        }
        inactivateMonitor();
        // A double click on a label enters edit state 9 with that label as monitor, and keyPressed
        // then edits its text. Double clicks on other objects do nothing further.
        if(mevt.getClickCount() == 2){
        if(graphicScene.getGraphicComponent(id) instanceof Label){
            state = 9;
            labelText = null;
            monitor = (Label)graphicScene.getGraphicComponent(id);
        }
        return;
        }
        // With labels on selection, each clicked object that is not a label gets a label, unless a
        // position monitor is active.
        if(labelsOnSelection && !(monitor instanceof PositionMonitor) &&
           !(graphicScene.getGraphicComponent(id) instanceof Label)){
        Label label = new Label();
        label.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
        label.setRelativeXCoordinate(graphicScene.getCellLeft());
        label.setRelativeYCoordinate(graphicScene.getCellButtom());
        try{
                    graphicScene.addComponent(label);
        }catch(Exception e){handleMyErrors(e,"Error creating label.");}
        graphicScene.getGraphicComponent(id).associate(label);
        }
        // Shift extends the selection, control toggles the clicked item, and a plain click
        // replaces the selection.
        if((mevt.getModifiers() & MouseEvent.SHIFT_MASK) != 0)graphicScene.extendSelection(id);
        else if((mevt.getModifiers() & MouseEvent.CTRL_MASK) != 0)graphicScene.invertSelection(id);
        else graphicScene.exclusiveSelection(id);
        // A newly selected dihedral monitor becomes the current monitor, so control-drags in
        // processDrag adjust it.
        if(graphicScene.componentBecameSelected(id.getCellIndex()) &&
           graphicScene.getGraphicComponent(id) instanceof DihedralMonitor)
            monitor = (DihedralMonitor)graphicScene.getGraphicComponent(id);
    }else if(state != 1 && pickCell && !pickActive){
        //setting up the new active cell
        graphicScene.clearSelection(cellIdx);
        // In any non-normal state, a click on another cell's background switches cells and drops
        // the partial selection.
        activeCellIndicator = true;
        graphicScene.setActiveCell(cellIdx);
    }else if(state == 2 && ! pickCell){
        // Each object click adds its element to the monitor, starting a new DistanceMonitor when
        // none is pending or the last one is full. When the monitor reports full, it is added with
        // a label, logged, measured, and the handler returns to state 1 with the toolbar button
        // released.
        if(activeCellIndicator){
        if(monitor == null || monitor.isFull())monitor = new DistanceMonitor();
        monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
        graphicScene.getGraphicComponent(id).associate(monitor);
        graphicScene.extendSelection(id);
        if(monitor.isFull()){
            try{
            graphicScene.addComponent(monitor);
            attachLabel();
                        logMonitor("DistanceMonitor",monitor);
            }catch(Exception e){handleMyErrors(e,"Error creating monitor object");}
            graphicScene.clearSelection(cellIdx);
            ((DistanceMonitor)monitor).measurement();
            state = 1;
            if(toolbar != null)toolbar.measureOff();
        }
        }
    }else if(state == 3 && ! pickCell){
        // Same flow as distance, with an AngleMonitor.
        if(activeCellIndicator){
        if(monitor == null || monitor.isFull())monitor = new AngleMonitor();
        monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
        graphicScene.getGraphicComponent(id).associate(monitor);
        graphicScene.extendSelection(id);
        if(monitor.isFull()){
            try{
            graphicScene.addComponent(monitor);
            attachLabel();
                        logMonitor("AngleMonitor",monitor);
            }catch(Exception e){handleMyErrors(e,"Error creating monitor object");}
            graphicScene.clearSelection(cellIdx);
            ((AngleMonitor)monitor).measurement();
            state = 1;
            if(toolbar != null)toolbar.measureOff();
        }
        }
    }else if(state == 4 && ! pickCell){
        // Same flow as distance, with a DihedralMonitor.
        if(activeCellIndicator){
        if(monitor == null || monitor.isFull())monitor = new DihedralMonitor();
        monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
        graphicScene.getGraphicComponent(id).associate(monitor);
        graphicScene.extendSelection(id);
        if(monitor.isFull()){
            try{
            graphicScene.addComponent(monitor);
            attachLabel();
                        logMonitor("DihedralMonitor",monitor);
            }catch(Exception e){handleMyErrors(e,"Error creating monitor object");}
            graphicScene.clearSelection(cellIdx);
            ((DihedralMonitor)monitor).measurement();
            state = 1;
            if(toolbar != null)toolbar.measureOff();
        }
        }
    }else if(state == 5 && ! pickCell){
            // A click on an element that already has a pharmacophore point removes the point.
            // Otherwise a point is created. On a ligand atom, the atom type chooses the feature: 6
            // hydrophobic, 7 donor, 8 acceptor, and no feature for other types. Any polymer atom
            // becomes an excluded point.
            if(activeCellIndicator){
                // select the possible graphic component
                ComponentElement ce = graphicScene.getGraphicComponent(id).getComponentElement();
                PharmacophorePoint ph = graphicScene.removePharmacophorePoint(ce); //remove from scene, if possible
                if(null == ph){
                    //if not, add it
                    MoleculeIterators.AtomPropertyInterface prop = null;
                    boolean ligand = true;
                    if(ce.getComponent() instanceof MoleculeComponent){
                        prop = ((MoleculeComponent)ce.getComponent()).getAtomProperty();
                    }else if(ce.getComponent() instanceof MacroMoleculeComponent){
                        MacroMoleculeComponent.MoleculeVisualizer mmv = ((MacroMoleculeComponent)ce.getComponent()).getComponent(ce.getComponentPartId());
                        if(mmv instanceof MoleculeComponent && ce.getElementType() == 2){
                            prop = ((MoleculeComponent)mmv).getAtomProperty();
                        }else if(mmv instanceof PolymerVisualizer && ce.getElementType() == 2){
                            prop = ((PolymerVisualizer)mmv).getAtomProperty();
                            ligand = false;
                        }
                    }
                    // Elements that are not atoms of a molecule or polymer part give no property,
                    // and the click is ignored while state 5 remains.
                    if(prop == null)
                            return;
                    int atno = prop.getType(ce.getElementIndex());
                    ph = new PharmacophorePoint(ce);
                    if(!ligand){
                        ph.setExcluded(true);
                    }else{
                        if(atno == 6)ph.setHydrophobic(true);
                        else if(atno == 7)ph.setDonor(true);
                        else if(atno == 8)ph.setAcceptor(true);
                    }
                    try{
                        logPharmacophorePoint(ph);
                        graphicScene.addComponent(ph);
                    }catch(Exception e){handleMyErrors(e,"Error creating pharmacophore point");}
                    if(selectionBar != null)selectionBar.addObject(selectionBar.getRootNode(),ph,true);
                }else{
                    //else remove it
                    if(null != ph && selectionBar != null){
                        DefaultMutableTreeNode node = selectionBar.getNode(ph);
                        if(null != node && node != selectionBar.getRootNode()){
                            try { selectionBar.removeNode(node); }
                            catch(Exception ex){
                                int i = 0;
                        }}}
                }
                // The toolbar button is released after each click, while state stays 5.
                if(toolbar != null)toolbar.measureOff();
            }
        }else if(state == 6 && ! pickCell){
            // Clicking an element whose component is exactly a PharmacophoreArrow removes that
            // arrow and its tree node. Clicking any other element adds a new arrow on it.
            if(activeCellIndicator){
                // select the possible graphic component
                ComponentElement ce = graphicScene.getGraphicComponent(id).getComponentElement();
                if(PharmacophoreArrow.class == ce.getComponent().getClass()){
                    //remove if selected again
                    graphicScene.removeComponent(ce.getComponent());
                    if(selectionBar != null){
                        DefaultMutableTreeNode node = selectionBar.getNode(ce.getComponent());
                        if(null != node && node != selectionBar.getRootNode()){
                            try{ selectionBar.removeNode(node); }
                            catch(Exception ex){
                                int i = 0;
                        }}}
                }else{
                   PharmacophoreArrow ph = new PharmacophoreArrow(ce);
                   try{
                       graphicScene.addComponent(ph);
                   }catch(Exception e){handleMyErrors(e,"Error creating pharmacophore arrow");}
                   if(selectionBar != null)selectionBar.addObject(selectionBar.getRootNode(),ph,true);
                   if(toolbar != null)toolbar.measureOff();
                }
            }
        }else if(state == 8){
        // A click in label-moving mode reselects the label found on press.
        graphicScene.getGraphicComponent(id).select();
    }
    }

    /**
     * The monitor is selected only while the label takes it as its item, then unselected again.
     * The label is added and associated with the monitor, and measurement monitors keep a
     * reference to their label.
     */
    private void attachLabel() throws Exception{
    Label label = new Label();
    monitor.select();
    label.selectItem(monitor);
    label.setRelativeXCoordinate(graphicScene.getCellLeft());
    label.setRelativeYCoordinate(graphicScene.getCellButtom());
    monitor.unSelect();
    graphicScene.addComponent(label);
    monitor.associate(label);
    if(monitor instanceof MeasurementMonitor)((MeasurementMonitor)monitor).setLabel(label);
    }

    /** Removes the currently active control object, if there is any. **/
    void inactivateMonitor(){
    if(monitor == null) return;
    if(monitor instanceof PositionMonitor){
        graphicScene.removeComponent(monitor);
        if(toolbar != null)toolbar.controlOff();
        monitor = null;
    }
    }

    /**
     * A middle click on an object makes it the centre of rotation. A local or global orientation
     * widget moves to the new centre.
     */
    private void processMiddleClick(MouseEvent mevt){
    if(!pickCell){
        graphicScene.setTransformationCenter(id);
        if(monitor != null && monitor instanceof PositionMonitor){
        Control c = ((PositionMonitor)monitor).getControl();
        if(c instanceof LocalOrientationControl){
            ((PositionMonitor)monitor).setPosition(graphicScene.getTransformationCenter());
        }else if(c instanceof GlobalOrientationControl){
            ((PositionMonitor)monitor).setPosition(graphicScene.getTransformationCenter());
        }
        }
    }
    }

    /**
     * Moves the scene or a widget by the cursor delta since the previous step. The first drag
     * after a press activates the cell under the cursor and refits the rotation circle. Then, in
     * order: label moving in state 8; control-drags on a position or dihedral monitor; and finally
     * translation, zoom or rotation, with the same precedence as on press.
     */
    private void processDrag(MouseEvent mevt){
    int x = mevt.getX();
    int y = mevt.getY();
    graphicScene.setMotionMode(2);
    if(possiblePressInInactive){
        cellIdx = graphicScene.locateCell(mevt.getX(),mevt.getY());
        if(! graphicScene.isActiveCell(cellIdx)){
        activeCellIndicator = true;
        graphicScene.setActiveCell(cellIdx);
        rotationModel.setSceneSize(graphicScene.getCellLeft(),
            graphicScene.getViewportHeight()-graphicScene.getCellTop(),
            graphicScene.getCellWidth(),
            graphicScene.getCellHeight());
                if(selectionBar != null)selectionBar.refreshTree();
        }
        possiblePressInInactive = false;
    }
    int xChanged = x - prevMouseX;
    int yChanged = y - prevMouseY;
    // Screen y grows downward, so yInvertChanged is the upward movement; for example, moving from
    // y 200 to 180 gives 20.
    int yInvertChanged = prevMouseY - y;
    if(state == 8){
        ((Label)graphicScene.getGraphicComponent(id)).shift(xChanged,yInvertChanged);
        prevMouseX = x;
        prevMouseY = y;
        return;
    }
    if(monitor != null){
        if(monitor instanceof PositionMonitor){
        // Control plus shift sends the vertical delta alone to the position monitor. Control alone
        // sends both deltas, with y counted upward.
        if(((mevt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) &&
           ((mevt.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0)){
            ((PositionMonitor)monitor).control(yChanged);
            prevMouseX = x;
            prevMouseY = y;
            return;
        }else if((mevt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0){
            ((PositionMonitor)monitor).control(xChanged,yInvertChanged);
            prevMouseX = x;
            prevMouseY = y;
            return;
        }
        }else if(monitor instanceof DihedralMonitor){
        // Control-drag turns the current dihedral monitor by the vertical delta.
        if((mevt.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0){
            ((DihedralMonitor)monitor).control(yChanged);
            prevMouseX = x;
            prevMouseY = y;
            return;
        }
        }
    }


    if(translationModel.isTranslationEvent(mevt)){
        double[] s = translationModel.translate(mevt);
        graphicScene.shift(s[0], s[1]);
    }else if(zoomModel.isZoomEvent(mevt)){
        graphicScene.zoom(zoomModel.zoom(mevt));
    } else if(rotationModel.isRotationDragEvent(mevt)){
            double[] r = rotationModel.rotate(mevt);
        graphicScene.rotate(r[0],  r[1], r[2]);
        rotated = true;
    }

    // Every path updates the previous position, so the next delta starts from here.
    prevMouseX = x;
    prevMouseY = y;

    }
    
    public interface ZoomInterface {
        public void setMousePressEvent(MouseEvent mevt);
        public void setZoomEvent(int mouseEvt);
        public boolean isZoomEvent(MouseEvent mevt);        
        public boolean isInvertZoom();
        public void setInvertZoom(boolean b);
        public double zoom(MouseEvent mevt);
    }
    
    public interface TranslationInterface {
        public boolean isInitialized();
        public void setSceneSize(int w, int h);
        public void setMousePressEvent(MouseEvent mevt);
        public void setTranslationEvent(int mouseEvt);
        public void setTranslationEvent(int mouseEvt, boolean kevt, int keyEvt);
        public boolean isTranslationEvent(MouseEvent mevt);
        public double[] translate (MouseEvent mevt);
    }
    
    /**
     * Right-button drags, or left drags with shift, translate the view by the pixel delta, with y
     * counted upward.
     */
    public class TranslationModel implements TranslationInterface {
        private boolean initialized = false;
        private double w, h;
        int translationEvent = MouseEvent.BUTTON3_DOWN_MASK;
        int translationKeyEvent = InputEvent.SHIFT_DOWN_MASK;
        /**
         * Both bits must be set (tested with ==), so left button plus shift translates whatever
         * translation event is configured.
         */
        int shiftDragging = InputEvent.BUTTON1_DOWN_MASK + InputEvent.SHIFT_DOWN_MASK;
        private boolean translationKeyNecessary = false;
        private int prevMouseX, prevMouseY;
        
        public void setMousePressEvent(MouseEvent mevt) {
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
        }
        
        /**
         * Replaces the mouse mask and drops any key requirement.
         */
        public void setTranslationEvent(int mouseEvt) {
            translationEvent = mouseEvt;
            translationKeyNecessary = false;
        }
        
        public void setTranslationEvent(int mouseEvt, boolean kevt, int keyEvt) {
            translationEvent = mouseEvt;
            if(kevt){
                translationKeyNecessary = true;
                translationKeyEvent = keyEvt;
            } else {
                translationKeyNecessary = false;
            }
        }
        
        /**
         * With the defaults, a right drag matches through its button bit, and a left drag matches
         * only while shift is held.
         */
        public boolean isTranslationEvent(MouseEvent mevt) {
            if((mevt.getModifiersEx() & shiftDragging) == shiftDragging)
                return true;
            if(!translationKeyNecessary){
                return (mevt.getModifiersEx() & translationEvent) != 0;
            }else{
                return ((mevt.getModifiersEx() & translationEvent) != 0 &&
                        (mevt.getModifiersEx() & translationKeyEvent) != 0);
            }
        }
        
        /**
         * Returns [dx, dy] since the previous call or press. For example, moving from (100, 100)
         * to (110, 95) gives [10, 5].
         */
        public double[] translate(MouseEvent mevt) {
            double[] s = new double[2];
            s[0] = mevt.getX() - prevMouseX;
            s[1] = prevMouseY - mevt.getY();
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
            return s;
        }
        
        public boolean isInitialized() {
            return initialized;
        }
        
        public void setSceneSize(int w, int h) {
            this.w = w;
            this.h = h;
            
            initialized = true;
        }
    }
    
    /**
     * Two-region virtual trackball. A press inside a circle around the cell centre rotates about x
     * and y by the drag deltas. A press outside rotates about z, with the direction chosen by
     * which side of the cell the cursor is on. It also implements Runnable, driving idle rotation
     * by queuing Animate events.
     */
    public class RotationModel implements RotationInterface, Runnable {
        /**
         * The circle's diameter is this fraction of the cell height; for example, height 500 gives
         * radius 200 and r2 40000.
         */
        private static final double DEFAULT_SPHERE_RAD_RATIO = 0.8;
        
        private int x0 = 0, y0 = 0,
                    w,
            cx, cy, r2,
            prevMouseX, prevMouseY;
        private double[] rotate = new double[3];
    private double sphereRadRatio = DEFAULT_SPHERE_RAD_RATIO;
        private double sphereRadius;
        private boolean initialized = false;
        private boolean intuitive;
        private int rotationEvent = MouseEvent.BUTTON1_DOWN_MASK;
        private long prevTime, currentTime;
        private Thread runnerThread;
        private MSpaceEventHandler handler = null;
        
        RotationModel() {
            runnerThread = null;
        }
        
        /**
         * Same geometry as setSceneSize, but leaves the model uninitialized.
         */
        RotationModel(int x0, int y0, int w, int h) {
            runnerThread = null;
            this.x0 = x0;
            this.y0 = y0;
            this.w = w;
        cx = x0 + w / 2;
            cy = y0 + h / 2;
            sphereRadius = h * sphereRadRatio / 2;
            r2 = (int) (sphereRadius * sphereRadius);
        }
    
        public boolean isInitialized() {
            return initialized;
        }
    
        /**
         * Also re-evaluates the region of the last press point against the refitted circle.
         */
        public void setSceneSize(int x0, int y0, int w, int h) {
            this.x0 = x0;
            this.y0 = y0;
            this.w = w;
            cx = x0 + w / 2;
            cy = y0 + h / 2;
            sphereRadius = h * sphereRadRatio / 2;
            r2 = (int) (sphereRadius * sphereRadius);
            
            initialized = true;
            intuitive = (prevMouseX-cx)*(prevMouseX-cx)+
                        (prevMouseY-cy)*(prevMouseY-cy) < r2;
        }
        
        /**
         * Press and drag use the same mask test.
         */
        public boolean isRotationPressEvent(MouseEvent mevt) {
            return (mevt.getModifiersEx() & rotationEvent) != 0;
        }
    
        public boolean isRotationDragEvent(MouseEvent mevt) {
            return (mevt.getModifiersEx() & rotationEvent) != 0;
        }
        
        /**
         * The region is fixed once per press. For example, with centre (250, 250) and r2 40000, a
         * press at (300, 300) has squared distance 5000 and rotates freely. A press at (450, 250)
         * has exactly 40000, which is not less, so it spins about z.
         */
        public void setMousePressEvent(MouseEvent mevt) {
            prevMouseX = mevt.getX();
            prevMouseY = mevt.getY();
            intuitive = (prevMouseX-cx)*(prevMouseX-cx)+
                        (prevMouseY-cy)*(prevMouseY-cy) < r2;
    }
    
    /**
     * Inside the circle, vertical movement gives x rotation and horizontal movement gives y
     * rotation. Outside, the lines yy = xx and xx + yy = w, measured from (x0, y0), split the cell
     * into four triangles, and each picks one drag component for z at half speed. Integer division
     * applies; for example, a 5-pixel move gives 2. The same array is returned on every call.
     */
    public double[] rotate(MouseEvent mevt) {
    int x = mevt.getX(),
        y = mevt.getY(),
            xChanged = x - prevMouseX,
            xInvertChanged = prevMouseX - x,
            yChanged = y - prevMouseY,
            yInvertChanged = prevMouseY - y,
            xx, yy;
    
        if(intuitive){
            rotate[0] = yChanged;
            rotate[1] = xChanged;
            rotate[2] = 0;
    } else {
        // outside the sphere: rotate around the z axis, direction depends on the scene triangle
        xx = x - x0;
        yy = y - y0;
        if(xx + yy < w){
                if(yy > xx){
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = yChanged/2;
        } else {
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = xInvertChanged/2;
        }
            }else{
                if(yy > xx) {
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = xChanged/2;
        } else {
                    rotate[0] = 0;
                    rotate[1] = 0;
                    rotate[2] = yInvertChanged/2;
        }
        }
        }
        prevMouseX = x;
        prevMouseY = y;
        
        return rotate;
    }
    
    public void setRotationEvent(int evt) {
        rotationEvent = evt;
    }
    
    /**
     * Loops while this thread is still runnerThread. stop() clears that field, so the loop exits
     * at its next check.
     */
    public void run() {
        prevTime = System.currentTimeMillis();
        currentTime = prevTime;
        while(Thread.currentThread() == runnerThread) {
            step();
        }
    }
    
    /**
     * Sleeps 10 ms per step once any time has passed, then queues an Animate event and requests a
     * redraw. Without a handler, nothing is queued.
     */
    public void step() {
        currentTime = System.currentTimeMillis();
        int dt = (int)(currentTime - prevTime);
        if(dt>0) {
            try {
                Thread.sleep(10);
            }catch(InterruptedException e) {}
            currentTime += dt;
        }
        
        if(handler != null) {
            handler.putEventToQueue(new Event("Animate", ""));
            handler.refresh();
        }
    }
    
    /**
     * Starts one animation thread. Further calls while it exists do nothing.
     */
    public void start() {
        if(runnerThread == null) {
            runnerThread = new Thread(this, "MSpace-Animation");
            runnerThread.start();
        }
    }

    public void stop() {
        runnerThread = null;
    }
    
    public void setAnimationHandler(MSpaceEventHandler handler) {
        this.handler = handler;
    }

    }
    
    /**
     * Middle-button drags, or left drags with alt, zoom by the vertical pixel delta. For example,
     * dragging down from y 100 to 130 gives 30, or -30 when inverted.
     */
    public class ZoomModel implements ZoomInterface {
        private int prevMouseY;
        int zoomEvent = MouseEvent.BUTTON2_DOWN_MASK;
        /**
         * Both bits must be set, so alt alone or a plain left drag does not zoom.
         */
        int altDragging = InputEvent.BUTTON1_DOWN_MASK +
                            InputEvent.ALT_DOWN_MASK;
        boolean invertZoom = false;
        
        public boolean isZoomEvent(MouseEvent mevt) {            
            return ((mevt.getModifiersEx() & zoomEvent) != 0 ||
                    (mevt.getModifiersEx() & altDragging) == altDragging);
        }

        public void setZoomEvent(int evt) {
            zoomEvent = evt;
        }
        
        public void setMousePressEvent(MouseEvent mevt) {
            prevMouseY = mevt.getY();
        }
        
        public boolean isInvertZoom() {
            return invertZoom;
        }
            
        public void setInvertZoom(boolean b) {
            invertZoom = b;            
        }
        
        public double zoom(MouseEvent mevt) {
            double z = (invertZoom ? 
                            prevMouseY - mevt.getY() :
                            mevt.getY() - prevMouseY );
            prevMouseY = mevt.getY();
            
            return z;
        }
    }
    
    /**
     * Escape stops a running log replay. In state 9, keys edit the label held in monitor. Escape
     * restores the text from when editing began and leaves the mode, and Enter keeps the text and
     * leaves. Backspace removes the last character, Down appends a line break, and any other key
     * appends its character.
     */
    public void keyPressed (KeyEvent e) {
        if(logHandler != null && logHandler.logProcessorThread != null && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            stopAnimation();
        }

        // label editing mode
        if (state == 9) {
            Label label = (Label)monitor;          
            String text = label.getText();
            
            // A label with no text starts from its item's description.
            if(text == null) {
                label.setText(label.getSelectedItem().getDescription());
                text = label.getText();
            }
            
            // labelText keeps the text as it was at the first key of this edit. processLeftClick
            // set it to null on entering state 9, which is why Escape can restore it.
            if(labelText == null) {
                labelText = ""+text;
            }
                
            if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if(labelText != null) {
                    label.setText(labelText);
                }
                monitor = null;
                state = 1;
                refresh();

                return;
            }
            
            if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    monitor = null;
                    state = 1;                    
                
                return;
            }
            
            if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE && text.length() > 0) {
                label.setText(text.substring(0, text.length() - 1));
            } else if(e.getKeyCode() == KeyEvent.VK_DOWN) {
                label.setText(text + "\n");
            } else {
                label.setText(text + e.getKeyChar());
            }
            
            refresh();
        }
    }

    public void keyReleased (KeyEvent e) {
    }

    public void keyTyped(KeyEvent e){
    }
    
    // CONFIG METHOD
    
    public boolean isPopupTrigger(MouseEvent mevt) {
        // The default 2 uses the right button. Other values set from the control options use a
        // left double click. Both tests use the old-style modifier masks.
        if(popupTrigger == 2) {
            return (mevt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0;
        } else {
            return (mevt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0 && mevt.getClickCount() == 2;
        }
    }
    
    // DRAG AND DROP
            
    public void dragEnter(DropTargetDragEvent dtde){
    }
    
    public void dragOver(DropTargetDragEvent dtde){
    }
    
    public void dropActionChanged(DropTargetDragEvent dtde){
    }
    
    /**
     * Accepts whatever action the source offers, converts the dropped data to a molecule or
     * macromolecule, and pastes it. Data that cannot be read gives an error dialog.
     */
    public void drop (DropTargetDropEvent ev) {
        ev.acceptDrop (ev.getSourceActions ());
        Transferable t = ev.getTransferable ();
        Object dropMol = null;
        try {
            dropMol =  ClipboardHandler.getObjectFromTransferable(t, null);
        } catch (IOException ex) {
        }
        if (dropMol != null) {
            paste(dropMol);
        }
        else {
            handleMyErrors("Cannot import molecule from this object.", "Drop error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public void dragExit(DropTargetEvent dte){
    }
        
    /**
     * The tree starts the drag itself, with this handler as the drag source listener.
     */
    public void dragGestureRecognized(DragGestureEvent dge){
        if(selectionBar != null) {
            selectionBar.drag(dragSource, dge, this);
        }
    }
    
    public void dragEnter(DragSourceDragEvent dsde){
    }
    
    public void dragOver(DragSourceDragEvent dsde){
    }
    
    public void dropActionChanged(DragSourceDragEvent dsde){
    }
    
    public void dragDropEnd(DragSourceDropEvent dsde){
    }
    
    public void dragExit(DragSourceEvent dse){
    }
    
    // animation
    
    public void startAnimation(){
        try {
            logHandler.processTerminateRequired = false;
            graphicScene.removeAllComponents();
            graphicScene.resetSettings();
            graphicScene.resetView();
            processLog(new AnimationDemo().getInputStream(), true);
        } catch (Exception ex) {
            handleMyErrors(ex, "An error has occured during log processing. \nLog processing has been stopped.");
        }
    }
    
    /**
     * Only sets a flag. The replay thread checks it before each log line and between repetitions,
     * so stopping takes effect at the next line.
     */
    public void stopAnimation(){
        System.out.println("TERMINATE LOG PROCESSING");
        System.out.println("Terminate at " + Calendar.getInstance().getTime());
        logHandler.processTerminateRequired = true;
    }
   
    /**
     * Between repetitions this removes surfaces and secondary structures from the active cell,
     * keeping molecules, and prunes the tree. When no cell is active, a console note is printed.
     */
    private void deleteAllButMolecules() {
        try {
            graphicScene.getActiveCell().removeComponent(SecondaryStructureComponent.class);
            graphicScene.getActiveCell().removeComponent(MolecularSurfaceComponent.class);
            updateSelectionBar();
        }
        catch (NullPointerException ex) {
            System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");
        }
    }
    
    /** Starts or stops the idle rotation.
     *
     * @param b    true: starts the idle rotation
     *              false: stops the idle rotation
     *
     */
    public void idleRotation(boolean b) {
        // Casts to RotationModel, so this works only while the default rotation model is
        // installed.
        if(b) {
            ((RotationModel)rotationModel).start();
            ((RotationModel)rotationModel).run();
            ((RotationModel)rotationModel).setAnimationHandler(this);
        } else {
            ((RotationModel)rotationModel).stop();
        }
    }
    
    /**
     * Screen-sized PNG export, queued as an ExportImage event that saveImage handles when
     * processed. The parameters live in fields, so a second export call before processing
     * overrides the first one's size and format.
     */
    public void exportImage(String f) {
        imageWidth = graphicScene.getWidth(); 
        imageHeight = graphicScene.getHeight();
        imageFormat = "png";
        screenShot = true;
        
        putEventToQueue(new Event("ExportImage", f));
        refresh();
    }
    
    /**
     * Same as above, in the given format.
     */
    public void exportImage(String f, String format) {
        imageWidth = graphicScene.getWidth(); 
        imageHeight = graphicScene.getHeight();
        imageFormat = format;
        screenShot = true;
        
        putEventToQueue(new Event("ExportImage", f));
        refresh();
    }
    
    /**
     * An explicit size renders off-screen into a TGA buffer instead of reading back the screen.
     * Only this variant lower-cases the format.
     */
    public void exportImage(String f, int width, int height, String format) {
        imageWidth = width; 
        imageHeight = height;
        imageFormat = format.toLowerCase();
        screenShot = false;
        
        putEventToQueue(new Event("ExportImage", f));
        refresh();
    }
 
    /**
     * Appends the format extension unless the name already ends with it in lower or upper case;
     * for example, shot with jpg becomes shot.jpg. Parent directories are created. Screenshots are
     * written as PNG and converted for other formats. Sized exports render into a TGA file and are
     * converted from its buffer.
     */
    private boolean saveImage(String fileName) {
        startOperation("Exporting image...");
        
        if (!fileName.endsWith("." + imageFormat) && !fileName.endsWith("." + imageFormat.toUpperCase())) {
            fileName = fileName + "." + imageFormat;
        }
        
        try {
            if (graphicScene.isVerbose()) {
                System.out.println("Image size: " + imageWidth + " x " + imageHeight);
                System.out.println("Writing image " + fileName);
            }
            
            // The name must contain a path separator, because the directory part is cut at the
            // last one.
            File file, imageFile = new File(fileName), imagedir = new File(fileName.substring(0, fileName.lastIndexOf(File.separatorChar)));
            imagedir.mkdirs();
            
            if(screenShot) {
                
                if(imageFormat.equals("png")) {
                    file = imageFile;
                } else {
                    file = new File(fileName + ".png");
                }

                BufferedImage screenshot = graphicScene.getBufferedImage();
                // The PNG is written under the target name. For bmp and jpeg, convert then
                // overwrites it in that format.
                ImageIO.write(screenshot, "png", imageFile);
                if(!imageFormat.equals("png")) {
                    convert(screenshot, imageFormat, imageFile);
                    file.delete();
                }
                
            } else {
                
                ByteBuffer buf = null;
                int res;
                TGAWriter tga;
                
                // For other formats the TGA goes to a temporary file that is deleted when the JVM
                // exits.
                if(imageFormat.equals("tga")) {
                    file = imageFile;
                } else {
                    String tmpName = fileName.substring(fileName.lastIndexOf(File.separator));
                    file = File.createTempFile(tmpName, ".tga");
                    file.deleteOnExit();
                }
              
                tga = new TGAWriter();
        
                tga.open(file, imageWidth, imageHeight, false);
                buf = tga.getImageData();

                res = graphicScene.createImage(buf, imageWidth, imageHeight);
                
                // As the messages state, -1 means no cell is selected, 0 means success, and any
                // other result means failure.
                switch (res) {
                    case -1:
                        JOptionPane.showMessageDialog(null, "Please select a cell to export an image from.");
                        break;
                    case 0: 
                        
                        if (tga != null) {
                            tga.close();
                        }
                        
                        if(!imageFormat.equals("tga")) {
                            convert(getBufferedImage(buf, imageWidth, imageHeight), imageFormat, imageFile);
                        }
                        break;
                    default :
                        JOptionPane.showMessageDialog(null, "An error occured during export.");
                        break;
                }
            }
            
            
            finishOperation();
            return true;
        } catch (Exception e) {
            handleMyErrors(e, "Error during image export");
            return false;
        } catch (OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
            return false;
        }
    }

    /**
     * Converts the TGA buffer, stored as bottom-up rows of B, G, R bytes, to a top-down ARGB
     * image. p starts past the last row and steps back one row (w*3 bytes) for each output row.
     * For example, with w = 2 and h = 2, output row 0 reads bytes 6..11 and row 1 reads bytes
     * 0..5.
     */
    private BufferedImage getBufferedImage (ByteBuffer buf, int w, int h) {
        BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] pixelInts = new int[w*h];
        int iR, iG, iB;

        // Convert BGR bytes to ARGB ints, taking the rows bottom-up
        int p = w*h*3; // Points to the first byte of each row.
        int i = 0;
        int w3 = w*3;
        for (int row = 0; row < h; row++) {
            p -= w3;
            int q = p;
            for (int col = 0; col < w; col++) {
                iB = buf.get(q++);
                iG = buf.get(q++);
                iR = buf.get(q++);

                // Masking with 0xFF undoes byte sign extension, so byte -1 becomes 255. Alpha is
                // always opaque.
                pixelInts[i++] =
                        0xFF000000
                        | ((iR & 0x000000FF) << 16)
                        | ((iG & 0x000000FF) << 8)
                        | (iB & 0x000000FF);

            }
        }

        bufferedImage.setRGB(0, 0, w, h, pixelInts, 0, w);
        return bufferedImage;
    }
    
    /**
     * Picks the encoder from the imageFormat field rather than the format parameter. PNG goes
     * through ImageIO, bmp and jpeg/jpg through the exporters (JPEG at quality 100), and any other
     * format writes nothing.
     */
    public void convert(BufferedImage bufferedImage, String format, File outputFile) {
        try {
            if(imageFormat.equals("png")) {
                ImageIO.write(bufferedImage, format, outputFile);
                return;
            }

            MsbmpExport bmpe;
            JpegExport  jpge;
            byte[] bytes = null;
            FileOutputStream fout;

            if(imageFormat.equals("bmp")) {
                bmpe = new MsbmpExport();
                bytes = bmpe.doExportImage(bufferedImage, null);
            } else if(imageFormat.equals("jpeg") || imageFormat.equals("jpg")) {
                jpge = new JpegExport();
                jpge.qualityValue = 100;
                bytes = jpge.doExportImage(bufferedImage, null);
            }
            
            if(bytes == null) return;
            
            fout = new FileOutputStream(outputFile);
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            handleMyErrors(e, "Error during image conversion");
        } catch (OutOfMemoryError ome) {
            handleMyErrors(ome, "Not enough memory to complete operation. \nEither close unnecessary components, or restart \nthe program and increse the memory available to the JVM.");
        }
    }
    
    /**
     * Seeds the options dialog with fixed defaults for ligands, proteins, water and ions, together
     * with the scene's current colours and the handler's control settings.
     */
    public void initOptions(JMSpaceOptionsDialog.MSpaceOptions options) {

        options.ligandOptions.init(0.4, 0.1, 0.3, 2, 100, 50, true, false, false, true);
        options.proteinOptions.init(0.4, 0.1, 0.15, 2, 100, 50, true, false, false, true);
        options.waterOptions.init(0.4f, 0.1, 0.15, 0.5, 100, 50, true, false, false, true);
        options.ionOptions.init(0.4, 0.0, 0.0f, 2, 0, 0, false, false, false, true);

        options.colorOptions.init(graphicScene.getBackgroundColorF(), graphicScene.isTransparentBackgroundEnabled(), graphicScene.isSmoothBackgroundEnabled(), 
                MoleculeComponent.DEFAULT_COLOR, PolymerVisualizer.DEFAULT_COLOR, WaterVisualizer.DEFAULT_COLOR, 
                IonVisualizer.DEFAULT_COLOR, SurfaceComponent.DEFAULT_COLOR, Colors.helixColorF, Colors.sheetColorF, 
                Colors.turnColorF, Colors.coilColorF, true);
        
        options.controlOptions.init(1, zoomModel.invertZoom, false, weakeningRotation, antialiasDisable, rotationAngle);
        options.surfaceOptions.init(true, false, 1.4f, 0.55f);
        options.secondaryOptions.init(1.2f, 0.3f, 2.5f, 3.8f, true, 1.2f, 0.4f, 3.8f, true, 0.3f, 0.3f, true, 6);
    }

    /**
     * Pushes each changed option group into the scene as events, then redraws once.
     * setOptionsdialog must have been called first.
     */
    public void setOptions() {
        setOptions(options.ligandOptions, "Ligand");
        setOptions(options.proteinOptions, "MacroMolecule");
        setOptions(options.waterOptions, "Water");
        setOptions(options.ionOptions, "Ion");
        setOptions(options.colorOptions);
        setOptions(options.controlOptions);
        setOptions(options.surfaceOptions);
        setOptions(options.secondaryOptions);
        refresh();
    }

    /**
     * Each changed surface setting becomes a Surface.* scene event, with the value sent as text.
     */
    private void setOptions(JMSpaceOptionsDialog.SurfaceOptions options) {
        if (options.probeRadiusChanged()) {
            graphicScene.processEvent("Surface.ProbeRadius", options.getProbeRadius() + "");
        }
        if (options.simplificationChanged()) {
            graphicScene.processEvent("Surface.Simplification", options.getSimplificationEnabled() + "");
        }
        if (options.autoResolutionChanged()) {
            graphicScene.processEvent("Surface.AutoResolution", options.getAutoResolutionEnabled() + "");
        }
        if (options.gridSizeChanged()) {
            graphicScene.processEvent("Surface.Resolution", options.getGridSize() + "");
        }
    }

    /**
     * Control settings go straight into the rotation, zoom and translation models and into the
     * handler's fields. Only drawing of the sphere goes through the scene.
     */
    private void setOptions(JMSpaceOptionsDialog.ControlOptions options) {
        if (options.rotationControlChanged()) {
            rotationModel.setRotationEvent(options.getRotationControl());
        }
        if (options.zoomControlChanged()) {
            zoomModel.setZoomEvent(options.getZoomControl());
        }
        if (options.popupControlChanged()) {
            popupTrigger = options.getPopupControl();
        }
        if (options.translationControlChanged()) {
            translationModel.setTranslationEvent(options.getTranslationControl());
        }
        if (options.invertZoomChanged()) {
            zoomModel.setInvertZoom(options.getInvertZoom());
        }
        if (options.drawSphereChanged()) {
            graphicScene.processEvent("DrawSphere", options.getDrawSphere() + "");
        }
        if (options.weakeningRotationChanged()) {
            setWeakeningRotation(options.getWeakeningRotation());
        }
        if (options.antialiasDisableChanged()) {
            setAntialiasDisable(options.getAntialiasDisable());
        }
        if (options.rotationAngleChanged()) {
            rotationAngle = options.getRotationAngle();
        }
    }

    /**
     * Strips the Colors. prefix and updates the shared colour tables. CPK.<element> sets both the
     * byte and float form of that atom colour, Residue* switches Setor residue colours on or off,
     * and the four secondary-structure IDs set their colours. Values are parsed with Color.decode,
     * for example #FF8000 or 0xFF8000.
     */
    private void setColors(String eventID, String eventValue) {
        if (!eventID.startsWith("Colors.")) return;
        // 7 is the length of "Colors." and, below, 4 is the length of "CPK.".
        eventID = eventID.substring(7);
        if (eventID.startsWith("CPK.")) {
            eventID = eventID.substring(4);
            if (eventID.equals("H")) {
                setColor(Colors.hColor, Color.decode(eventValue));
                setColor(Colors.hColorF, Color.decode(eventValue));
            }
            if (eventID.equals("C")) {
                setColor(Colors.cColor, Color.decode(eventValue));
                setColor(Colors.cColorF, Color.decode(eventValue));
            }
            if (eventID.equals("N")) {
                setColor(Colors.nColor, Color.decode(eventValue));
                setColor(Colors.nColorF, Color.decode(eventValue));
            }
            if (eventID.equals("O")) {
                setColor(Colors.oColor, Color.decode(eventValue));
                setColor(Colors.oColorF, Color.decode(eventValue));
            }
            if (eventID.equals("S")) {
                setColor(Colors.sColor, Color.decode(eventValue));
                setColor(Colors.sColorF, Color.decode(eventValue));
            }
            if (eventID.equals("P")) {
                setColor(Colors.pColor, Color.decode(eventValue));
                setColor(Colors.pColorF, Color.decode(eventValue));
            }
            if (eventID.equals("Unk")) {
                setColor(Colors.unknownAtom, Color.decode(eventValue));
                setColor(Colors.unknownAtomF, Color.decode(eventValue));
            }
            if (eventID.equals("Sel")) {
                setColor(Colors.selected, Color.decode(eventValue));
                setColor(Colors.selectedF, Color.decode(eventValue));
            }
        } else if (eventID.startsWith("Residue")) {
            // Values other than Setor and Default leave the residue colouring unchanged.
            if (eventValue.equals("Setor")) {
                Colors.setorColors = true;
            } else if (eventValue.equals("Default")) {
                Colors.setorColors = false;
            }
        } else if (eventID.equals("HelixColor")) {
            setColor(Colors.helixColor, Color.decode(eventValue));
            setColor(Colors.helixColorF, Color.decode(eventValue));
        } else if (eventID.equals("SheetColor")) {
            setColor(Colors.sheetColor, Color.decode(eventValue));
            setColor(Colors.sheetColorF, Color.decode(eventValue));
        } else if (eventID.equals("TurnColor")) {
            setColor(Colors.turnColor, Color.decode(eventValue));
            setColor(Colors.turnColorF, Color.decode(eventValue));
        } else if (eventID.equals("CoilColor")) {
            setColor(Colors.coilColor, Color.decode(eventValue));
            setColor(Colors.coilColorF, Color.decode(eventValue));
        } else {
            System.out.println("Unknown Color setting: " + eventID + ", " + eventValue);
        }
    }

    /**
     * Sends changed colours to the scene as hex strings. The CPK and secondary-structure IDs use
     * the Colors.* names that setColors parses.
     */
    private void setOptions(JMSpaceOptionsDialog.ColorOptions options) {
        if (options.backgroundColorChanged()) {
            graphicScene.processEvent("Background.Color",
                    Colors.toHexString(Utils.toColor(options.getBackgroudColor())));
        }
        if (options.backgroundTransparencyChanged()) {
            graphicScene.processEvent("Background.Transparent", options.getBackgroudTransparency() + "");
        }
        if (options.smoothBackgroundChanged()) {
            graphicScene.processEvent("Background.Smooth", options.getSmoothBackgroud() + "");
        }
        if (options.ligandColorChanged()) {
            graphicScene.processEvent("Ligand.Color", Colors.toHexString(Utils.toColor(options.getLigandColor())));
        }
        if (options.proteinColorChanged()) {
            graphicScene.processEvent("MacroMolecule.Color",
                    Colors.toHexString(Utils.toColor(options.getProteinColor())));
        }
        if (options.waterColorChanged()) {
            graphicScene.processEvent("Water.Color", Colors.toHexString(Utils.toColor(options.getWaterColor())));
        }
        if (options.ionColorChanged()) {
            graphicScene.processEvent("Ion.Color", Colors.toHexString(Utils.toColor(options.getIonColor())));
        }
        if (options.surfaceColorChanged()) {
            graphicScene.processEvent("Surface.Color", Colors.toHexString(Utils.toColor(options.getSurfaceColor())));
        }
        if (options.cpkChanged()) {
            graphicScene.processEvent("Colors.CPK.H", Colors.toHexString(Utils.toColor(options.getHColor())));
            graphicScene.processEvent("Colors.CPK.C", Colors.toHexString(Utils.toColor(options.getCColor())));
            graphicScene.processEvent("Colors.CPK.N", Colors.toHexString(Utils.toColor(options.getNColor())));
            graphicScene.processEvent("Colors.CPK.O", Colors.toHexString(Utils.toColor(options.getOColor())));
            graphicScene.processEvent("Colors.CPK.S", Colors.toHexString(Utils.toColor(options.getSColor())));
            graphicScene.processEvent("Colors.CPK.P", Colors.toHexString(Utils.toColor(options.getPColor())));
        }
        if (options.unknownColorChanged()) {
            graphicScene.processEvent("Colors.CPK.Unk", Colors.toHexString(Utils.toColor(options.getUnknownColor())));
        }
        if (options.selectedColorChanged()) {
            graphicScene.processEvent("Colors.CPK.Sel", Colors.toHexString(Utils.toColor(options.getSelectedColor())));
        }
        if (options.residueColorsChanged()) {
            if (!options.isDefaultResidueColors()) {
                graphicScene.processEvent("Colors.ResidueColor", "Setor");
            } else {
                graphicScene.processEvent("Colors.ResidueColor", "Default");
            }
        }
        if (options.helixColorChanged()) {
            graphicScene.processEvent("Colors.HelixColor", Colors.toHexString(Utils.toColor(options.getHelixColor())));
        }
        if (options.sheetColorChanged()) {
            graphicScene.processEvent("Colors.SheetColor", Colors.toHexString(Utils.toColor(options.getSheetColor())));
        }
        if (options.turnColorChanged()) {
            graphicScene.processEvent("Colors.TurnColor", Colors.toHexString(Utils.toColor(options.getTurnColor())));
        }
        if (options.coilColorChanged()) {
            graphicScene.processEvent("Colors.CoilColor", Colors.toHexString(Utils.toColor(options.getCoilColor())));
        }
    }

    /**
     * Byte tables hold half-intensity channels: 255 becomes 127 and 200 becomes 100, the same
     * halving loadRobot applies.
     */
    private void setColor(byte[] oldColor, Color newColor) {
        oldColor[0] = (byte)(newColor.getRed() / 2);
        oldColor[1] = (byte)(newColor.getGreen() / 2);
        oldColor[2] = (byte)(newColor.getBlue() / 2);
    }

    /**
     * The float table is updated in place, so every holder of the array sees the new colour.
     */
    private void setColor(float[] oldColor, Color newColor) {
        float[] newColorF = Utils.fromColor(newColor);
        oldColor[0] = newColorF[0];
        oldColor[1] = newColorF[1];
        oldColor[2] = newColorF[2];
    }

    /**
     * mv is the event prefix (Ligand, MacroMolecule, Water or Ion), giving IDs such as
     * Ligand.BallRadius.
     */
    private void setOptions(JMSpaceOptionsDialog.MoleculeOptions options, String mv) {
        if (options.ballRadiusChanged()) {
            graphicScene.processEvent(mv + ".BallRadius", options.getBallRadius() + "");
        }
        if (options.bondRadiusChanged()) {
            graphicScene.processEvent(mv + ".BondRadius", options.getBondRadius() + "");
        }
        if (options.stickRadiusChanged()) {
            graphicScene.processEvent(mv + ".StickRadius", options.getStickRadius() + "");
        }
        if (options.lineWidthChanged()) {
            graphicScene.processEvent(mv + ".LineWidth", options.getLineWidth() + "");
        }
        if (options.bondDistanceChanged()) {
            graphicScene.processEvent(mv + ".BondDistance", options.getBondDistance() + "");
        }
        if (options.bondWidthChanged()) {
            graphicScene.processEvent(mv + ".BondWidth", options.getBondWidth() + "");
        }
        if (options.smoothSticksChanged()) {
            graphicScene.processEvent(mv + ".SmoothStickStyle", options.getSmoothSticks() + "");
        }
        if (options.scaledBallsChanged()) {
            graphicScene.processEvent(mv + ".ScaledBalls", options.getScaledBalls() + "");
        }
        if (options.displayBondOrderChanged()) {
            graphicScene.processEvent(mv + ".DisplayBondOrder", options.getDisplayBondOrder() + "");
        }
        if (options.bondFacingChanged()) {
            graphicScene.processEvent(mv + ".BondFacing", options.getBondFacing() + "");
        }
    }

    /**
     * Each changed setting becomes a SecondaryStructure.* scene event.
     */
    private void setOptions(JMSpaceOptionsDialog.SecondaryStructureOptions options) {
        if (options.helixWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixWidth", options.getHelixWidth() + "");
        }
        if (options.helixDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixDepth", options.getHelixDepth() + "");
        }
        if (options.helixShiftChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixShift", options.getHelixShift() + "");
        }
        if (options.helixArrowWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixArrowWidth", options.getHelixArrowWidth() + "");
        }
        if (options.helixArrowChanged()) {
            graphicScene.processEvent("SecondaryStructure.HelixArrow", options.getHelixArrow() + "");
        }
        if (options.sheetWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetWidth", options.getSheetWidth() + "");
        }
        if (options.sheetDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetDepth", options.getSheetDepth() + "");
        }
        if (options.sheetArrowChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetArrow", options.getSheetArrow() + "");
        }
        if (options.sheetArrowWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.SheetArrowWidth", options.getSheetArrowWidth() + "");
        }
        if (options.coilWidthChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilWidth", options.getCoilWidth() + "");
        }
        if (options.coilDepthChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilDepth", options.getCoilDepth() + "");
        }
        if (options.coilUniformChanged()) {
            graphicScene.processEvent("SecondaryStructure.CoilUniform", options.getCoilUniform() + "");
        }
        if (options.threadsChanged()) {
            graphicScene.processEvent("SecondaryStructure.Threads", options.getThreads() + "");
        }
    }

    /**
     * Holds a value handed over from one thread; get() blocks until set() was called.
     */
    public class ReturnObject {
        private Object object = null;
        private boolean available = false;

        public synchronized void set(Object o) {
            available = true;
            object = o;
            notifyAll();
        }

        public synchronized Object get() {
            // Once set, available stays true, so later get calls return at once. Interrupts are
            // ignored and the wait resumes.
            while (!available) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            return object;
        }
    }

    /**
     * Named thread base for background work. getResult blocks until returnObject.set is called,
     * and refreshLater redraws on the event dispatch thread once GL is ready.
     */
    public class MyThread extends Thread {
        public ReturnObject returnObject = new ReturnObject();
        public Object object = null;

        public MyThread() {
            super("MarvinSpace thread");
        }

        public Object getResult() {
            return returnObject.get();
        }

        protected void refreshLater() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (graphicScene.isGLInitialized()) {
                        graphicScene.refresh();
                    }
                }
            });
        }
    }

    /**
     * Writes the text log and replays it. The file starts with the header MarvinSpace Log File and
     * a blank line. Each later line is a global event (ID value), a component event (with range
     * text and cell and component indices), a mouse event (ID modifiers x y clicks), or a -- line
     * for other actions. Replay turns lines back into queued events on a background MyThread.
     */
    public class MSpaceLogHandler {

        private InputStream logIs = null;
        private JFileChooser logCreator;
        private JFileChooser logChooser = null;
        BufferedWriter out = null;
        BufferedReader in = null;
        /**
         * Milliseconds to sleep before each replayed line, set by a --wait line. 0 only refreshes,
         * and a negative value skips the refresh as well.
         */
        int wait = 0;
        private Thread logProcessorThread = null;

        private boolean processTerminateRequired = false;
        private boolean processRepeatedly = false;
        private boolean verbose = false;
        private boolean recordMouseEvents = true;
        private boolean haltOnError = true;

        MSpaceLogHandler() {
        }

        public void setRepeatEnabled(boolean b) {
            processRepeatedly = b;
        }

        public void setHaltOnError(boolean b) {
            haltOnError = b;
        }

        @Override
        protected void finalize() throws Throwable {
            // Closes an open log writer if the handler is collected without closeLog.
            if (out != null) out.close();
        }

        public void setLogInputStream(InputStream is) {
            logIs = is;
        }

        /**
         * Lets the user choose a log file and processes it.
         */
        public void processLog() throws Exception {
            int returnVal;
            if (logChooser == null) logChooser = new JFileChooser();
            returnVal = logChooser.showOpenDialog(graphicScene);
            if (returnVal == JFileChooser.APPROVE_OPTION && logChooser.getSelectedFile() != null) {
                processLog(logChooser.getSelectedFile());
            }
        }

        public void processLog(File f) throws Exception {
            System.out.println("processing " + f.getPath());
            processLog(new FileInputStream(f));
        }

        /**
         * Starts a new replay thread on each call. logProcessorThread refers to the newest one,
         * which keyPressed checks before stopping replay.
         */
        public void processLog(InputStream is) throws Exception {
            logIs = is;
            logProcessorThread = new MyThread() {
                @Override
                public void run() {
                    try {
                        if (verbose) System.out.println("Started at " + Calendar.getInstance().getTime());
                        in = new BufferedReader(new InputStreamReader(logIs));
                        String line;
                        // BufferedReader.mark preserves the mark only for this many characters. A
                        // repeated log must therefore keep its event lines within 4096 characters
                        // for reset to rewind them.
                        int length = 4096;

                        line = in.readLine();
                        if (line == null) return;
                        // Anything but the exact header line ends replay without processing.
                        if (!line.equals("MarvinSpace Log File")) {
                            System.out.println("Unrecognized log file");
                            return;
                        }

                        // Skips the blank line that startLog writes after the header.
                        in.readLine();

                        // remember where the events start so that repeated processing can rewind
                        in.mark(length);
                        line = in.readLine();
                        if (line != null && line.startsWith("load")) {
                            processLoadEvent(line.substring(5));
                            in.mark(length);
                        } else in.reset();

                        // Between repetitions the cell is stripped back to molecules, settings and
                        // view are reset, and every component is shown again.
                        if (processRepeatedly) {
                            while (!processTerminateRequired) {
                                process(in);
                                if (!processTerminateRequired) {
                                    in.reset();
                                    deleteAllButMolecules();
                                    graphicScene.resetSettings();
                                    graphicScene.resetView();
                                    graphicScene.showAllComponents();
                                }
                            }
                        } else {
                            process(in);
                            refreshLater();
                        }
                        logProcessing = false;
                        in.close();
                    } catch (Exception e) {
                        // Without halt-on-error, the failure is only printed and the thread ends
                        // quietly, leaving logProcessing set.
                        if (!haltOnError) {
                            e.printStackTrace();
                            return;
                        }
                        handleMyErrors(e, "An error has occured during log processing. \nLog processing has been stopped.");
                    } catch (OutOfMemoryError ome) {
                        if (!haltOnError) {
                            ome.printStackTrace();
                            return;
                        }
                        handleMyErrors("Out of memory. Restarting application may be necessary.",
                                "Animation has been finished", 2);
                        System.out.println("Stopped at " + Calendar.getInstance().getTime());
                    }
                }
            };

            logProcessorThread.start();
        }

        /**
         * Reads lines until the end or a stop request, pacing by wait. -- lines go to
         * processOtherEvent, and mouse lines other than wheel lines are rebuilt as MouseEvents. An
         * ID with a value becomes a global event, and a third token Component plus two indices
         * targets that component. Any other extra tokens are joined back into the value; for
         * example, Layout Add row gives the value "Add row".
         */
        private void process(BufferedReader in) throws Exception {

            String line;
            StringTokenizer st;
            String eventID;
            String eventValue;
            String range;
            int cellIndex;
            int compIndex;

            while ((line = in.readLine()) != null) {
                if (processTerminateRequired)
                    return;
                if (wait >= 0) {
                    MSpaceEventHandler.this.refresh();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
                if (line.startsWith("--")) {
                    processOtherEvent(line.substring(2));
                    continue;
                }
                st = new StringTokenizer(line);
                eventID = null;
                eventValue = null;
                if (st.hasMoreTokens()) {
                    eventID = st.nextToken();
                    if (eventID.startsWith("mouse") && !eventID.equals("mouseWheelMoved")) {
                        processMouseEvent(eventID, st);
                        continue;
                    }
                }
                if (st.hasMoreTokens()) {
                    eventValue = st.nextToken();
                }
                if (eventID != null && eventValue != null) {
                    if (!st.hasMoreTokens()) {
                        MSpaceLogHandler.this.process(eventID, eventValue);
                        continue;
                    }

                    range = st.nextToken();
                    if (range.equals("Component")) {
                        cellIndex = Integer.parseInt(st.nextToken());
                        compIndex = Integer.parseInt(st.nextToken());
                        MSpaceLogHandler.this.process(eventID, eventValue, cellIndex, compIndex);
                        continue;
                    }
                    eventValue = eventValue + " " + range;
                    while (st.hasMoreTokens()) eventValue = eventValue + " " + st.nextToken();
                    MSpaceLogHandler.this.process(eventID, eventValue);
                }
            }
        }


        /**
         * Asks for a file. Declining to append to an existing file cancels logging. The file is
         * opened in append mode, and the header plus a blank line are written after any earlier
         * content.
         */
        private boolean startLog() throws Exception {


            if (logCreator == null){
                logCreator = new JFileChooser();
            }
            int returnVal = logCreator.showSaveDialog(graphicScene);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                if (logCreator.getSelectedFile() != null){
                    File logFile = new File(logCreator.getSelectedFile().getPath());
                    if (logFile.exists()) {
                        int mode = JOptionPane.showConfirmDialog (graphicScene, "File " + logFile.getName() + " exists. "
                                + "Would you like to append to the existing log file?",
                                "File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        // Only No cancels; closing the dialog continues.
                        if (mode == JOptionPane.NO_OPTION) return false;
                    }
                    
                    int mode = JOptionPane.showConfirmDialog (graphicScene, "Would you like to log mouse events?",
                                "Log setting", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Mouse events are recorded only when the user answers Yes.
                    recordMouseEvents = (mode == JOptionPane.YES_OPTION);

                    System.out.println("creating " + logFile.getPath());
                    out  = new BufferedWriter(new FileWriter(logFile, true));
                    out.write("MarvinSpace Log File");
                    out.newLine();
                    out.newLine();
                    return true;
                }
            }
            return false;

        }

        /**
         * Closes the writer and forgets the replay input stream.
         */
        private void closeLog() throws Exception {
            if (out != null) {
                System.out.println("closing log file");
                out.close();
                out = null;
            }
            logIs  = null;
        }


        /**
         * Mouse events are written only if chosen at start. Range 1 events are written as ID
         * value. Range 3 events add the range text and cell and component indices, and are written
         * only for graphic components. A newline follows in every case that does not return early,
         * so a skipped event leaves an empty line, which replay passes over.
         */
        public void record(Event evt) throws Exception {
            if (evt.getEventID().startsWith("mouse")) {
                if (!recordMouseEvents) return;
                if (verbose) System.out.println("record " + evt.getEventID() + ", " + evt.getEventValue());
                recordMouseEvent(evt);
            }
            
            else {

                if (evt.getEventRange() == 1) {

                    out.write(evt.getEventID() + " " + evt.getEventValue());
                    if (verbose) System.out.println("record " + evt.getEventID() + ", " + evt.getEventValue());
                }
                else if (evt.getEventRange() == 3) {
                    String w = evt.getEventID() + " " + evt.getEventValue() + " " + evt.getRangeAsString();
                    if (!(evt.getComponent() instanceof UsableObject)) return;
                    UsableObject uo = (UsableObject)evt.getComponent();
                    UOID id = uo.getId();
                    w = w + " " + id.getCellIndex() + " " + id.getComponentIndex();
                    if (uo.isGraphicComponent()){
                        out.write(w);
                        if (verbose) System.out.println("record " + w);
                    }
                }
            }
            out.newLine();
           
        }

        /**
         * The -- prefix sends the line to processOtherEvent on replay.
         */
        public void record(String s) throws Exception {
            out.write("--" + s);
            if (verbose) System.out.println("record --" + s);
            out.newLine();
        }

        /**
         * Writes zoomTo, center, shiftTo and rotateTo lines, in that order, so replay restores the
         * active cell's camera distance, rotation centre, shift and 16-value rotation matrix.
         */
        public void recordCurrentView() throws Exception {
            GraphicCell ac = graphicScene.getActiveCell();
            if (ac == null) return;
            record("zoomTo " + ac.getCameraZ());
            float[] c = ac.getTransformationCenter();
            record("center " + c[0] + " " + c[1] + " " + c[2]);
            float[] rm = ac.getRotateMatrix();
            String rs = "rotateTo";
            for (int i = 0; i < 16; i++) rs += (" " + rm[i]);
            double sx = graphicScene.getShiftX(ac.getId().getCellIndex());
            double sy = graphicScene.getShiftY(ac.getId().getCellIndex());
            record("shiftTo " + sx + " " + sy);
            record(rs);
            
        }

        /**
         * Replayed global events go through the same queue as live input.
         */
        private void process(String eventID, String eventValue) {
            if (verbose) System.out.println("processing " + eventID + " " + eventValue);
            
            putEventToQueue(new Event(eventID, eventValue));
        }

        /**
         * The component is looked up by indices at replay time, so the scene must be built in the
         * same order as when recording.
         */
        private void process(String eventID, String eventValue, int cellIndex, int componentIndex) {
            Object c = graphicScene.getGraphicComponent(cellIndex, componentIndex);
            if (verbose) System.out.println("processing " + eventID + " " + eventValue + " " + cellIndex + " " + componentIndex);
            putEventToQueue(new Event(c, eventID, eventValue));
        }

        /**
         * Popup-opening clicks are not recorded, so replay never opens menus. Each line records
         * the ID, old-style modifiers, x, y and click count.
         */
        private void recordMouseEvent(Event evt) throws Exception {

            MouseEvent mevt = (MouseEvent)evt.getEvent();
            if (isPopupTrigger(mevt) && evt.getEventID().equals("mouseClicked")) return;
            String mrec = evt.getEventID() + " " +  mevt.getModifiers() + " " + mevt.getX() + " " + mevt.getY() + " " + mevt.getClickCount();
            if (verbose) System.out.println(mrec);
            out.write(mrec);
            
        }


        /**
         * Rebuilds a MouseEvent on the scene from the recorded modifiers, position and click
         * count, with id 0 and time 0. These recorded fields are what processMouseEvent reads.
         */
        private void processMouseEvent(String eventId, StringTokenizer st){

            int modifiers = Integer.parseInt(st.nextToken());
            int x = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            int clickCount = Integer.parseInt(st.nextToken());
            MouseEvent me = new MouseEvent(graphicScene, 0, 0L, modifiers, x, y, clickCount, false);
            putEventToQueue(new Event(me, eventId, ""));

        }

        /**
         * A four-character argument is taken as a PDB ID and fetched through
         * MSpaceEasy.getRCSBLink; anything else is treated as a file name. With haltOnError the
         * failure propagates and ends replay. Otherwise the error dialog is hidden and replay
         * continues.
         */
        private void processLoadEvent(String line) throws Exception {
            try {
                if (verbose) System.out.println("Load " + line);
                if (line.length() == 4) {
                      if (verbose) System.out.println("downloading from http://rcsb.org");
                      readPDB(MSpaceEasy.getMolInputStream(MSpaceEasy.getRCSBLink(line, true)));
                }
                else{

                    readMoleculeFile(line);
                }
                graphicScene.resetView();
                refresh();
            }
            catch(Exception e){
                System.out.println("========LOAD ERROR==========");
                if (haltOnError)  throw e;
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        errorDialog.setVisible(false);
                    }
                 });
            }
            
        }

        /**
         * Dispatches -- lines by their first word. Object references are the cell, component and
         * part indices read by getUsableObject. An object that does not exist gives
         * IndexOutOfBounds, which is printed and the line skipped. Other parse errors propagate
         * and end replay.
         */
        private void processOtherEvent(String line) throws Exception {
            if (verbose) System.out.println(line);
            try {
                StringTokenizer st = new StringTokenizer(line);
                String eventId = st.nextToken();
                if (eventId.equals("select") || eventId.equals("unSelect")){

                    UsableObject uo = getUsableObject(st);
                    if (eventId.equals("select"))         uo.select();
                    else                                  uo.unSelect();
                }
                else if (eventId.equals("setVisible")){
                    boolean state = Boolean.valueOf(st.nextToken());
                    UsableObject uo = getUsableObject(st);
                    uo.setVisible(state);
                }
                else if (eventId.equals("ZoomToPocket")){
                    // With indices, only that molecule's pocket is shown. Without them, every
                    // small-molecule part in the active cell's macromolecules is used.
                    if (st.hasMoreTokens()){
                        UsableObject uo = getUsableObject(st);
                        if (uo instanceof MoleculeComponent){
                            zoomToPocket((MoleculeComponent)uo);
                        }
                    }
                    else zoomToPocket();
                    
                }
                else if (eventId.equals("DistanceMonitor")){
                    int itemCount = Integer.parseInt(st.nextToken());
                    addMonitor(new DistanceMonitor(), itemCount, st);
                }
                else if (eventId.equals("AngleMonitor")){
                    int itemCount = Integer.parseInt(st.nextToken());
                    addMonitor(new AngleMonitor(), itemCount, st);
                }
                else if (eventId.equals("DihedralMonitor")){
                    int itemCount = Integer.parseInt(st.nextToken());
                    addMonitor(new DihedralMonitor(), itemCount, st);
                }
                else if (eventId.equals("PharmacophorePoint")){
                    
                    // After adding the point, the last clicked cell's selection is cleared.
                    addPharmacophorePoint(st);
                    graphicScene.clearSelection(cellIdx);
                }
                else if (eventId.equals("rotate")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());

                    graphicScene.rotate(x, y, z);
                }
                else if (eventId.equals("rotateTo")){

                    float[] rm = new float[16];
                    for (int i = 0; i < 16; i++){
                        rm[i] = (float)Double.parseDouble(st.nextToken());
                    }
                    graphicScene.rotateTo(rm);
                }
                else if (eventId.equals("rotateAnimated")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    double z = Double.parseDouble(st.nextToken());

                    if (st.hasMoreTokens()) {
                        int n = Integer.parseInt(st.nextToken());
                        graphicScene.rotateAnimated(x, y, z, n);
                    }
                    else graphicScene.rotateAnimated(x, y, z);
                }
                else if (eventId.equals("zoom")){
                   double f = Double.parseDouble(st.nextToken());
                   graphicScene.zoom(f);
                }
                else if (eventId.equals("zoomTo")){
                   // Turns the absolute camera distance into a relative zoom; for example, target
                   // 50 with the camera at 80 zooms by -30.
                   double f = Double.parseDouble(st.nextToken());
                   try {
                        double z = f - graphicScene.getActiveCell().getCameraZ();
                        graphicScene.zoom(z);
                   }
                   catch(NullPointerException ex){
                       System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");
                       
                   }
                   
                }
                else if (eventId.equals("zoomAnimated")){
                   double f = Double.parseDouble(st.nextToken());
                   int n = Integer.parseInt(st.nextToken());
                   graphicScene.zoomAnimated(f, n);
                }
                else if (eventId.equals("zoomAnimatedTo")){
                   // The step count grows with distance as n times |z| over 100 in integer math.
                   // For example, n 10 and z -250 give 2500 / 100 = 25 steps, while z 5 gives 0.
                   double f = Double.parseDouble(st.nextToken());
                   int n = Integer.parseInt(st.nextToken());
                   try {
                        double z = f - graphicScene.getActiveCell().getCameraZ();
                        graphicScene.zoomAnimated(z, n * (int) Math.abs(z)/100);
                   }
                   catch(NullPointerException ex){
                        System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");

                   }
                }
                else if (eventId.equals("shift")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    graphicScene.shift(x, y);
                }
                else if (eventId.equals("shiftTo")){
                   // Absolute shift turned into relative: the active cell's current shift is
                   // subtracted from the target.
                   double x = Double.parseDouble(st.nextToken());
                   double y = Double.parseDouble(st.nextToken());
                   try {
                        double sx = x - graphicScene.getShiftX(graphicScene.getActiveCellIndex());
                        double sy = y - graphicScene.getShiftY(graphicScene.getActiveCellIndex());
                        graphicScene.shift(sx, sy);
                   }
                   catch(NullPointerException ex){
                       System.out.println("The given cell cannot be accessed (" + ex.getMessage() + ")");
                   }
                }
                else if (eventId.equals("shiftAnimated")){
                    double x = Double.parseDouble(st.nextToken());
                    double y = Double.parseDouble(st.nextToken());
                    int n = Integer.parseInt(st.nextToken());
                    graphicScene.shiftAnimated(x, y, n);
                }
               else if (eventId.equals("center")){

                    float c[] = new float[3];
                    c[0] = Float.parseFloat(st.nextToken());
                    c[1] = Float.parseFloat(st.nextToken());
                    c[2] = Float.parseFloat(st.nextToken());
                    graphicScene.setTransformationCenter(c);
                }
               else if (eventId.equals("wait")){
                   // Applies from the next line on, for the rest of the replay.
                   wait = Integer.parseInt(st.nextToken());
               }
               else if (eventId.equals("createLabels")){

                   createLabels(st.nextToken());
               }
               else if (eventId.equals("ShowSurface")){
                    String type = st.nextToken();
                    UsableObject uo = getUsableObject(st);
                    if (uo instanceof MacroMoleculeComponent.MoleculeVisualizer) computeSurface((MacroMoleculeComponent.MoleculeVisualizer)uo, type);
               }
               else if (eventId.equals("exclusiveDrawing")){
                   String state = st.nextToken();
                   UsableObject uo = getUsableObject(st);
                   if (uo instanceof MolecularSurfaceComponent) ((MolecularSurfaceComponent)uo).setExclusiveDrawing(Boolean.valueOf(state));
               }

            }
            catch (IndexOutOfBoundsException ex){
                System.out.println("The component cannot be accessed (" + ex.getMessage() + ")");
            }
            
        }

        /**
         * Fills the monitor with itemCount elements read from the line, makes it current, adds it
         * with a label and measures it, rebuilding what logMonitor recorded.
         */
        private void addMonitor(MeasurementMonitor mm, int itemCount, StringTokenizer st) throws Exception {

            for (int i = 0; i < itemCount; i++){
                mm.selectItem(getComponentElement(st, mm));
            }
            monitor = mm;
            graphicScene.addComponent(monitor);
            attachLabel();
            mm.measurement();

        }

        /**
         * Every listed type name is read, and names that are not recognized set no flag. The point
         * is placed at the recorded coordinates, not on an element.
         */
        private void addPharmacophorePoint(StringTokenizer st) throws Exception{

            PharmacophorePoint ph = new PharmacophorePoint();
            int types = Integer.parseInt(st.nextToken());
            for (int i = 0; i < types; i++){
                String type = st.nextToken();
                if (type.equals("Acceptor")) ph.setAcceptor(true);
                else if (type.equals("Donor")) ph.setDonor(true);
                else if (type.equals("Anionic")) ph.setAnionic(true);
                else if (type.equals("Cationic")) ph.setCationic(true);
                else if (type.equals("Aromatic")) ph.setAromatic(true);
                else if (type.equals("Excluded")) ph.setExcluded(true);
                else if (type.equals("Hydrophobic")) ph.setHydrophobic(true);
            }

            float x = Float.parseFloat(st.nextToken());
            float y = Float.parseFloat(st.nextToken());
            float z = Float.parseFloat(st.nextToken());
            ph.setPosition(x, y, z);

            graphicScene.addComponent(ph);
        }


        /**
         * Reads the five numbers logMonitor writes per element: cell, component, part, element
         * type and element index. The component is associated with the monitor, so the two stay
         * linked like a live measurement.
         */
        private ComponentElement getComponentElement(StringTokenizer st, Monitor monitor){
            int cellIndex = Integer.parseInt(st.nextToken());
            int componentIndex = Integer.parseInt(st.nextToken());
            int cpId = Integer.parseInt(st.nextToken());
            int cpType = Integer.parseInt(st.nextToken());
            int cIndex = Integer.parseInt(st.nextToken());
            GraphicComponent gc = graphicScene.getGraphicComponent(cellIndex, componentIndex);
            ComponentElement ce =  new ComponentElement(gc, cpId, cpType, cIndex);
            gc.associate(monitor);
            graphicScene.clearSelection(cellIdx);
            return ce;
        }

        /**
         * Reads cell, component and part indices, the order registerEvent and zoomToPocket log
         * them in.
         */
        private UsableObject getUsableObject(StringTokenizer st){
            int cellIndex = Integer.parseInt(st.nextToken());
            int componentIndex = Integer.parseInt(st.nextToken());
            int cpId = Integer.parseInt(st.nextToken());
            UOID id = new UOID(cellIndex, componentIndex, cpId);
            return graphicScene.getGraphicComponent(id).getUsableObject(id);
        }
    }

    private static final int INITIAL = 1;

    /**
     * log becomes true only when the user picked a file and confirmed.
     */
    public void startLog(){
        try {
            log = logHandler.startLog();
        }  catch (Exception e) {
            handleMyErrors(e, "Error starting to log");
        }
    }
    
    /**
     * log is turned off only after the file closed without error.
     */
    public void closeLog(){
        
        try {
            logHandler.closeLog();
            log = false;
        }
        catch (Exception e) {
            handleMyErrors(e, "Error closing log file");
        }
    }
    
    
    /**
     * Lets the user choose a log file and replays it once, with the replay settings already in the
     * log handler.
     */
    public void processLog(){
        try {
            logHandler.processLog();
            
        }
        catch (Exception e) {
            handleMyErrors(e, "Error processing log file");
        }
    }
    

    /**
     * Does nothing unless a log is open.
     */
    public void logCurrentView(){
        if (log) {
            try {
                logHandler.recordCurrentView();
            }
            catch (Exception e){
                handleMyErrors(e, "Error recording current view");
            }
        }
    }


    public void processLog(File f) throws FileNotFoundException {
        processLog(f, false);
    }


    public void processLog(File f, boolean repeat) throws FileNotFoundException {
        processLog(new FileInputStream(f),repeat);
    }
    
    public void processLog(File f, boolean repeat, boolean haltOnError) throws FileNotFoundException{
        processLog(new FileInputStream(f),repeat, haltOnError);
    }
    
    public void processLog(InputStream is, boolean repeat) {
        processLog(is, repeat, true);
    }
    
    /**
     * Marks processing as running before the thread starts, so isLogProcessingFinished is false at
     * once. The tree update here runs right after the thread starts, not after replay ends.
     */
    public void processLog(InputStream is, boolean repeat,boolean haltOnError) {
        try {
            logProcessing = true;
            logHandler.setRepeatEnabled(repeat);
            logHandler.setHaltOnError(haltOnError);
            logHandler.processLog(is);
            updateSelectionBar();
        }
        catch (Exception e) {
            logProcessing = false;
            handleMyErrors(e, "Error processing log file");
        }
    }
    
    
    public boolean isLogProcessingFinished(){
        return !logProcessing;
    }

    /**
     * Callbacks receive each global event's ID and value from processNextEvent.
     */
    public void registerEventCallback(CallbackIface f) {
        processEventCallbacks.add(f);
    }
    
    public void unregisterEventCallback(CallbackIface f) {
        processEventCallbacks.remove(f);
    }
}
