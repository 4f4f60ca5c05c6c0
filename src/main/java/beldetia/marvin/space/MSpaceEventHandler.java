package beldetia.marvin.space;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.ErrorDialog;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceProgressMonitor;
import beldetia.marvin.space.gui.JMSpaceToolBarIface;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.util.CharmmGridImport;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

public class MSpaceEventHandler
        implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, DropTargetListener, DragGestureListener, DragSourceListener {

    public interface RotationInterface {

        boolean isInitialized();

        void setSceneSize(int width, int height, int dx, int dy);

        boolean isRotationPressEvent(MouseEvent e);

        boolean isRotationDragEvent(MouseEvent e);

        void setMousePressEvent(MouseEvent e);

        void setRotationEvent(int mods);

        double[] rotate(MouseEvent e);
    }

    /**
     * Key under which volumetric data is looked up in a document's main molecule properties.
     */
    public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";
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
    private StringWriter errorString = new StringWriter();
    private PrintWriter errorStringWriter = null;
    private ErrorDialog errorDialog;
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
     * States take consecutive values from 1. Each is chained off the previous one, so inserting a
     * state shifts all later values.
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
    private boolean activeCellIndicator = false;
    private boolean activeElementIndicator = false;
    private boolean pickCell = true;
    private boolean pickActive = false;
    private boolean pickPositionMonitor = false;
    private boolean labelsOnSelection = false;
    private int state = STATE_NORMAL;
    /**
     * Upper bound on molecules loaded through readPDB and readMol together, counted by molCount.
     */
    private int maxMolCount = 1000;
    private int molCount = 0;
    private boolean multiCell = false;
    private boolean singleCell = false;
    private int imageWidth;
    private int imageHeight;
    private String imageFormat;
    private boolean screenShot = true;
    float rotationAngle = 1f;
    private boolean possiblePressInInactive = false;
    private Monitor monitor = null;
    private String labelText = null;
    private CoordinateComponent coordinateSystem = null;
    private UOID id;
    private int cellIdx;
    private int prevMouseX, prevMouseY;
    private RotationInterface rotationModel = new RotationModel();
    private ZoomModel zoomModel = new ZoomModel();
    private TranslationModel translationModel = new TranslationModel();
    private int clipValue = -60;
    private int popupTrigger = 2;
    private boolean weakeningRotation = false;
    private boolean antialiasDisable = true;
    private boolean rotated = false;
    private MSpaceLogHandler logHandler = new MSpaceLogHandler();
    private boolean log = false;
    private boolean logProcessing = false;
    /**
     * A set, so registering the same callback twice keeps one entry.
     */
    private Set<CallbackIface> processEventCallbacks = new HashSet<CallbackIface>();

    public MSpaceEventHandler(GraphicScene gs) {
        graphicScene = gs;
        // With exactly one cell, the active-cell indicator starts on.
        if (graphicScene.getCellCount() == 1) {
            activeCellIndicator = true;
        }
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

    public void setToolBar(JMSpaceToolBarIface tb) {
        toolbar = tb;
        // The toolbar must not be null; the palette chooser and iso spinner are taken from it
        // once, here.
        paletteChooser = toolbar.getPaletteChooser();
        isoSpinner = toolbar.getJSpinner();
    }

    public void setSelectionBar(JMSpaceTree mb) {
        selectionBar = mb;
        selectionBar.setDropTarget(this);
        int DEFAULT_DRAG_ACTION = DnDConstants.ACTION_COPY;
        dragSource = new DragSource();
        // Drags start from the tree's drag component as copy actions, and the gesture is reported
        // back to this handler.
        dragSource.createDefaultDragGestureRecognizer(selectionBar.getDragComponent(),
                DEFAULT_DRAG_ACTION, this);
    }

    public void setOptionsdialog(JMSpaceOptionsDialog mb) {
        // Only the options object is kept, not the dialog.
        options = mb.getOptions();
    }

    public void setProgressBar(JMSpaceProgressBar pb) {
        progressBar = pb;
        graphicScene.setProgressBar(pb);
    }

    public void handleMyErrors(OutOfMemoryError ome) {
        handleMyErrors(ome, MEMORY_ERROR);
    }

    public void handleMyErrors(Throwable t, String shortDescription) {
        // A null description falls back to the throwable's own message, which may itself be null.
        if (shortDescription == null) {
            shortDescription = t.getMessage();
        }
        final String msg = shortDescription;
        // The running operation is finished first, so progress stops even though the dialog
        // appears later.
        finishOperation();
        // Stack traces are appended to errorString, so the detail text grows with each error this
        // handler reports.
        recordErrorMessage(t);
        t.printStackTrace();
        // The dialog is built or updated on the event dispatch thread. An existing dialog is
        // reused and shown again if hidden.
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

    public void handleMyErrors(final String message, final String title, final int type) {
        finishOperation();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(graphicScene, message, title, type);
            }
        });
    }

    private void recordErrorMessage(Throwable e) {
        // The writer over errorString is created lazily, on the first recorded error.
        if (errorStringWriter == null) {
            errorStringWriter = new PrintWriter(errorString);
        }
        e.printStackTrace(errorStringWriter);
    }

    private void recordErrorMessage(String s) {
        if (errorStringWriter == null) {
            errorStringWriter = new PrintWriter(errorString);
        }
        errorStringWriter.println(s);
    }

    public void setRotationModel(RotationInterface rm) {
        rotationModel = rm;
    }

    public boolean isReady() {
        // Ready means no events are still waiting in the queue.
        return eventQueue.isEmpty();
    }

    public void setWeakeningRotation(boolean enable) {
        graphicScene.rotate(0.0, 0.0, 0.0);
        weakeningRotation = enable;
    }

    public void setAntialiasDisable(boolean b) {
        antialiasDisable = b;
    }

    public void setMaxMolCount(int count) {
        maxMolCount = count;
    }

    public void setSingleCellMode(boolean b) {
        singleCell = b;
    }

    public void setMultiCellMode(boolean b) {
        multiCell = b;
    }

    public ArrayList readPDB(MolInputStream ms) throws Exception {
        try {
            startOperation("Reading macromolecule...");
            ArrayList components = new ArrayList();
            // At the limit nothing is read, and an empty list is still returned after the
            // operation finishes.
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

    public ArrayList readMol(MolInputStream ms) throws Exception {
        try {
            startOperation("Reading molecule...");
            ArrayList components = new ArrayList();
            MolImporter mi = null;
            // Cube and gzip streams are opened with importer options "V"; other formats use the
            // importer defaults.
            if (ms.getFormat().equals("cube") || ms.getFormat().equals("gzip")) {
                mi = new MolImporter(ms, "V");
            } else {
                mi = new MolImporter(ms);
            }
            Molecule mol;
            int i = 0;
            boolean multicell = false;
            while ((mol = mi.read()) != null) {
                // molCount is shared by all reads, so the limit covers every molecule loaded, not
                // just this file.
                if (molCount < maxMolCount) {
                    molCount++;
                    if (!singleCell && !multiCell) {
                        // The question is asked once, at the second molecule, and only when
                        // neither single- nor multi-cell mode is forced.
                        if (i == 1) {
                            // The progress operation is finished before the modal question and
                            // restarted after it.
                            finishOperation();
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
                            // Options are {"No", "Yes"}, so only index 0 means No. Closing the
                            // dialog returns a negative value, which also turns multi-cell loading
                            // on.
                            if (n != 0) {
                                multicell = true;
                            }
                        }
                    }
                    // Forced multi-cell mode opens a new cell for every molecule, including the
                    // first. A "Yes" answer opens one from the second molecule on.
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

    private ArrayList loadRobot(String path) {
        try {
            FileInputStream fs = new FileInputStream(path);
            // The whole file is read into memory in one call before parsing.
            byte[] buf = new byte[fs.available()];
            fs.read(buf);
            ByteBuffer bb = ByteBuffer.wrap(buf);
            bb.rewind();
            bb.order(ByteOrder.LITTLE_ENDIAN);
            SurfaceComponent sc = new SurfaceComponent(buf.length / 4);
            sc.coloring(true);
            long byteLen = bb.getLong();
            // Each section is a little-endian long byte count followed by its data. A vertex is
            // three 4-byte floats, so a count of 120 gives 120 / 4 / 3 = 10 vertices.
            for (long i = 0; i < byteLen / 4 / 3; i++) {
                sc.putVertex(bb.getFloat(), bb.getFloat(), bb.getFloat());
            }
            byteLen = bb.getLong();
            for (long i = 0; i < byteLen / 4 / 3; i++) {
                sc.putNormal(bb.getFloat(), bb.getFloat(), bb.getFloat());
            }
            byteLen = bb.getLong();
            byte[] rgb = new byte[3];
            // A colour entry is three single bytes, so the count divides by 3 only.
            for (long i = 0; i < byteLen / 3; i++) {
                bb.get(rgb);
                // Each colour byte is masked to 0..255 before the shift because Java bytes are
                // signed. The shift halves the channel, so 200 becomes 100. Without the mask, 200
                // is read as -56 and shifts to -28.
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
        // The ".pdb." test also matches names with a further suffix, such as "x.pdb.gz". Matching
        // is done on the lower-cased name.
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
            // An extension that matches neither branch also leaves mapped false and ends in this
            // warning.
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

    public boolean readCharmmProperty(InputStream is) throws Exception {
        GraphicCell cell = graphicScene.getActiveCell();
        MolecularSurfaceComponent msc = null;
        MoleculeIterators.MoleculeInterface mif = null;
        GraphicComponent parent = null;
        // Only a visible molecular surface is taken as the mapping target, and the first one found
        // wins.
        for (int ci = 0; ci < cell.getComponentCount(); ci++) {
            GraphicComponent gci = cell.getComponent(ci);
            if (gci.isVisible()) {
                if (gci instanceof MolecularSurfaceComponent) {
                    msc = (MolecularSurfaceComponent) cell.getComponent(ci);
                    break;
                }
            }
        }
        // With no surface, the first component must be a macromolecule whose first visualizer is a
        // MoleculeInterface; otherwise nothing is mapped.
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
            // The iso value is forced to "1" before it is read back below, so the new surfaces sit
            // at +1 and -1.
            graphicScene.setDrawProperty("Surface.IsoValue", "1");
        }
        CharmmGridImport cgi = new CharmmGridImport(is);
        cgi.setProgressBar(progressBar);
        VolumetricData vd = new VolumetricData();
        cgi.readVolumetricData(vd);
        Grid grid = new Grid(vd);
        // Without an existing surface, two isosurfaces are built at +v (blue) and -v (red). With
        // one, the grid is mapped onto it as colour.
        if (msc == null) {
            float v = Float.parseFloat(graphicScene.getDrawProperty("Surface.IsoValue"));
            msc = new MolecularSurfaceComponent(mif, vd, v);
            msc.setName("Imported isosurface (+)");
            msc.setDrawProperty("Surface.Color", "#0000ff");
            addComponent(msc, true, parent, true);
            MolecularSurfaceComponent msc2 = new MolecularSurfaceComponent(mif, vd, -v);
            msc2.setName("Imported isosurface (-)");
            msc2.setDrawProperty("Surface.Color", "#ff0000");
            addComponent(msc2, true, parent, true);
            updateIsoSpinner();
        } else {
            startOperation(SURFACE_COLOR_PROGRESS);
            msc.mapPropertyToSurface(grid);
        }
        // The grid component is tied to the existing surface or to the new positive one, and it
        // starts hidden.
        GridComponent gc = new GridComponent(msc, grid);
        gc.setName("Property Grid");
        gc.associate(msc);
        addComponent(gc, true, msc, false);
        gc.setVisible(false);
        return true;
    }

    public boolean readGaussianProperty(MolInputStream ms) throws Exception {
        MRecordImporter cimport = new MRecordImporter(ms, null);
        cimport.setProgressMonitor(new JMSpaceProgressMonitor(progressBar));

        MDocument doc;
        GraphicCell cell = graphicScene.getActiveCell();
        MolecularSurfaceComponent msc = null;
        doc = null;
        // Documents are read until the first one holding volumetric data. Later documents are
        // ignored.
        while ((doc = cimport.readDoc()) != null) {
            VolumetricData vd = (VolumetricData) doc.getMainMoleculeGraph().properties().get(VDATA_PROPKEY);
            if (vd != null) {
                if (graphicScene.isVerbose()) {
                    System.out.println("Volumetric Data found.");
                }
                // The data is mapped onto every molecular surface in the active cell, whether
                // visible or not. The result is true only if at least one exists.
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

    public void createLabels(String type) {
        log("createLabels " + type);
        GraphicCell cell = graphicScene.getActiveCell();
        // A null active cell means labels are created in every cell.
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
}
