/*
 * Hosts a grid of GraphicCell viewports on one JOGL drawable inside a Swing panel and routes
 * input, draw settings and camera moves to the right cell. Callers queue events on
 * MSpaceEventHandler and mark work through needsRefresh and needsReset. JOGL then calls init,
 * reshape, display and dispose on the drawable. display drains the event queue, applies pending
 * view resets, and draws either one pending cell or every cell. The gl and glu handles are shared
 * with every cell, VisibleMolecule and ViewPort. Draw properties start from built-in defaults, are
 * overridden by persisted user settings at construction, and on dispose only the values that
 * differ from the defaults are written back.
 */
package beldetia.marvin.space;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.gl.def.GLDefaultDrawableFactory;
import beldetia.marvin.space.gl.shader.RenderTargets;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.util.GLText;
import beldetia.marvin.space.util.ImageUtils;
import beldetia.marvin.util.CallbackIface;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.media.opengl.awt.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.swing.JPanel;

/**
 * The panel is the GLEventListener for its own canvas, so JOGL calls init/reshape/display/dispose
 * here. It is also registered with its event handler as a CallbackIface in the constructor.
 */
public class GraphicScene extends JPanel implements GLEventListener, CallbackIface {

    /**
     * Created in the constructor with this scene. It receives mouse, wheel and key input straight
     * from the canvas. Its queue is only drained inside display.
     */
    private MSpaceEventHandler eventHandler;

    /**
     * Prints the three system properties set in the static initializer. setVerbose calls it
     * whenever the resulting level is non-zero.
     */
    public static void printProperties() {
        System.out.println("sun.java2d.noddraw: " + System.getProperty("sun.java2d.noddraw"));
        System.out.println("jogl.GLContext.noopt: " + System.getProperty("jogl.GLContext.noopt"));
        System.out.println("sun.awt.noerasebackground: " + System.getProperty("sun.awt.noerasebackground"));
    }
    // progress
    private JMSpaceProgressBar progressBar = null;
    // settings
    private int rowCount = 1;
    /**
     * rowCount and columnCount define a row-major grid. cellCount is kept equal to their product,
     * and cells.length equals cellCount once initCells has run.
     */
    private int columnCount = 1;
    /**
     * -1 means no cell is active. Most cell-specific methods then return early, or return null,
     * false or the whole-scene bounds.
     */
    private int activeCell = -1;
    private GraphicCell[] cells;
    private int cellCount = rowCount * columnCount;

    // needsRefresh and needsReset store the row-major index of
    // cells. Value could range from 0 to rowCount*columnCount-1
    // or cellCount which indicates that all cells need refresh.
    // -1 Indicate no need for refresh or reset.
    private int needsRefresh = -1;
    /**
     * Starts at cellCount, which display reads as "reset every cell", so the first frame resets
     * all views.
     */
    private int needsReset = cellCount;
    private boolean initialized = false;
    private boolean antialias = false;
    /**
     * When true, rotate, zoom, shift and the transformation center are applied to every cell, and
     * display draws all cells instead of only the single pending one.
     */
    private boolean synchronousMode = false;
    private int verboseLevel = 0;
    /**
     * Compared in setMotionMode so an unchanged mode is not pushed to every cell again.
     */
    private int motionmode = MODE_STANDING;
    private int width = 0,  height = 0;
    /**
     * RGB components in the 0..1 range. This same array is passed to the cells and returned by
     * getBackgroundColorF; setBackgroundColor(float[]) replaces the reference.
     */
    private float backgroundColor[] = {0f, 0f, 0f};
    private boolean backgroundColorChanged = false;
    /**
     * Used directly as the alpha argument of glClearColor: 0 when a transparent background is
     * requested, 1 otherwise.
     */
    private int transparentBackground = 0; //alpha for background color
    private boolean smoothBackground = false;
    /**
     * The last rotation increments passed to rotate. rotateWeakening reads them to continue a spin
     * that slows down.
     */
    private double rx,  ry,  rz;
    private GL2 gl;
    private GLU glu;
    private GLAutoDrawable glAutoDrawable;
    private java.awt.Component canvas;
    /**
     * Chosen once per class load. If mspace.glcanvas is "false", the constructor builds a GLJPanel
     * instead of a heavyweight GLCanvas.
     */
    private static boolean createCanvas = true;
    private GLText gltext = null;
    /**
     * Display-list ids queued by addListToDelete. deletePendingGLResources deletes them at the
     * start of display and reshape, where a current context exists. init and displayChanged only
     * clear them.
     */
    private ArrayList<Integer> _glListsToDelete = new ArrayList<Integer>();

    /**
     * Relative path handed to UserSettings. It is read in the constructor and saved to in dispose.
     */
    public static final String MSPACE_CONFIG_DEFAULT_PATH = "mspace.properties";

    /**
     * Holds the current scene-wide values. Every setDrawProperty(name, value) call stores here
     * first, even for keys that are then routed to dedicated setters.
     */
    private Properties globalDrawProperties = new Properties();
    /**
     * Snapshot of the built-in defaults, taken at the end of initDrawProperties. dispose compares
     * against it so only user changes are persisted.
     */
    private Map<Object, Object> defaultDrawProperties = new HashMap<Object, Object>();

    private UserSettings userSettings;

    /**
     * Stays null unless RenderTargets.IsSupported(). When set, display renders into it and then
     * copies it to the screen.
     */
    private RenderTargets renderTargets;

    static {
        // Runs once, before any constructor creates a canvas, so these properties are in place
        // when AWT and JOGL first read them.
        System.setProperty("sun.java2d.noddraw", "true");
        System.setProperty("jogl.GLContext.noopt", "true");
        System.setProperty("sun.awt.noerasebackground", "true");
        String jver = System.getProperty("java.version");
        // The screen-menu-bar property name depends on whether java.version starts with "1.3".
        // Either way it is set to "true".
        System.setProperty(jver.startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar", "true");

        // Only a value equal to "false", after trimming and ignoring case, selects GLJPanel. A
        // missing or any other value keeps GLCanvas.
        String glCanvasName = System.getProperty("mspace.glcanvas");
        if (glCanvasName != null && glCanvasName.trim().equalsIgnoreCase("false")) {
            createCanvas = false;
        }
    }

    /**
     * Filled in by init from getGLInfo(false), so it is empty until the first GL initialization.
     */
    public static String GLInfo = "";
    public static final int MODE_STANDING = 1;
    public static final int MODE_MOVING = 2;
    public static final int VERBOSE_LEVEL_NONE = 0;
    public static final int VERBOSE_LEVEL_BASIC = 1;
    public static final int VERBOSE_LEVEL_DEVEL = 2;
    // ranges for setDrawProperty
    public static final int SCENE_RANGE = 1;
    /**
     * The SCENE, CELL and COMPONENT constants select how far setDrawProperty(name, value, range)
     * applies. CELL_RANGE also tags cell events in processCellEvent.
     */
    public static final int CELL_RANGE = 2;
    public static final int COMPONENT_RANGE = 3;

    /**
     * Builds a single-cell 1x1 scene.
     */
    public GraphicScene() throws Exception {
        this(1, 1);
    }

    /**
     * Expects positive row and column counts; they are not checked here. The steps run in order:
     * create the canvas and wire listeners, fill the default draw properties, build the cells from
     * those defaults, activate cell 0, and apply persisted overrides through setDrawProperty.
     * Going through setDrawProperty lets keys such as Background.Color reach their dedicated
     * setters.
     */
    public GraphicScene(int rowCount, int columnCount) throws Exception {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        cellCount = rowCount * columnCount;

        // The first attempt uses JOGL's default capabilities. If it throws, a second attempt asks
        // for hardware acceleration, double buffering and 8 alpha bits. An exception from that
        // retry propagates out of the constructor.
        try {
            canvas = createCanvas ? new GLCanvas() : new GLJPanel();
        } catch (Exception ex) {
            System.out.println("Fallback to legacy JOGL initialization...\n" + ex.getMessage());
            GLProfile glp = GLProfile.getDefault();
            GLCapabilities capabilities = new GLCapabilities(glp);
            capabilities.setHardwareAccelerated(true);
            capabilities.setDoubleBuffered(true);
            capabilities.setAlphaBits(8);
            canvas = createCanvas ? new GLCanvas(capabilities) : new GLJPanel(capabilities);
        }

        // The cast matches the type chosen from createCanvas just above.
        if (createCanvas) {
            ((GLCanvas) canvas).addGLEventListener(this);
        } else {
            ((GLJPanel) canvas).addGLEventListener(this);
        }

        // BorderLayout with a single component lets the canvas fill the panel. setBounds and
        // setSize then trim it to a whole number of cells.
        this.setLayout(new BorderLayout());
        this.add(canvas);

        // Input listeners go on the canvas rather than the panel, because the canvas covers the
        // panel and receives the events.
        eventHandler = new MSpaceEventHandler(this);

        // init the eventhandler
        canvas.addMouseListener(eventHandler);
        canvas.addMouseMotionListener(eventHandler);
        canvas.addMouseWheelListener(eventHandler);
        canvas.addKeyListener(eventHandler);

        // Must come before initCells, since new cells copy globalDrawProperties when they are
        // created.
        this.initDrawProperties();

        this.initCells();
        this.setActiveCell(0);

        userSettings = new UserSettings(MSPACE_CONFIG_DEFAULT_PATH); // default path
        // Only entries from the "persistent" section are applied. dispose writes exactly the
        // values that differ from the defaults, so a restart reproduces the user's changes on top
        // of the defaults.
        for (Map.Entry<String, String> entry : userSettings.getPropertyMap("persistent").entrySet()) {
            this.setDrawProperty(entry.getKey(), entry.getValue());
        }
        this.eventHandler.registerEventCallback(this);

        // Forces the first display to reset and draw every cell, whatever the earlier calls left
        // in these markers.
        this.needsRefresh = this.cellCount;
        this.needsReset = this.cellCount;
    }

    /**
     * Used by setProgress during init and display, stopped in init's finally block, and handed to
     * components added through addComponent(component).
     */
    public void setProgressBar(JMSpaceProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public boolean isVerbose() {
        return (verboseLevel != 0);
    }

    public int getVerboseLevel() {
        return verboseLevel;
    }

    /**
     * true maps to VERBOSE_LEVEL_BASIC. The flag is also forwarded to every cell.
     */
    public void setVerbose(boolean flag) {
        verboseLevel = (flag) ? VERBOSE_LEVEL_BASIC : VERBOSE_LEVEL_NONE;

        for (int i = 0; i < cells.length; i++) {
            cells[i].setVerbose(flag);
        }
        if (this.isVerbose()) {
            printProperties();
        }
    }

    /**
     * Any non-zero level counts as verbose for isVerbose. VERBOSE_LEVEL_DEVEL also adds the
     * extension list to getGLInfo.
     */
    public void setVerbose(int level) {

        verboseLevel = level;
        for (int i = 0; i < cells.length; i++) {
            cells[i].setVerbose(level);
        }
        if (this.isVerbose()) {
            printProperties();
        }
    }

    // DnD
    public void setDropTarget(DropTargetListener dl) {
        // The drop target is attached to the canvas because the canvas, not the panel, receives
        // pointer events.
        canvas.setDropTarget(new DropTarget(canvas, dl));
    }

    /**
     * Give the events to the eventhandler if the event has been
     * performed in one of the cells.
     */
    public void processAwtEvent(AWTEvent evt, String evtID, String evtValue) {
        // The event is only queued here and is handled at the start of the next display. Every
        // cell is marked because the event may affect any of them.
        eventHandler.putEventToQueue(new Event(evt, evtID, evtValue));
        needsRefresh(cellCount);
    }

    // EventHandler
    /**
     * This method should be used to send non-AWT events to the eventhandler
     */
    public void processEvent(final String evtID, final String evtValue) {
        // Queues a scene-wide non-AWT event and marks every cell for redrawing.
        eventHandler.putEventToQueue(new Event(evtID, evtValue));
        needsRefresh(cellCount);
    }

    /**
     * This method should be used to send non-AWT events that belongs to
     * the activeCell to the eventhandler
     */
    public void processCellEvent(String evtID, String evtValue) {
        // Marks only the active cell. When activeCell is -1 the mark is ignored, because
        // needsRefresh skips -1.
        eventHandler.putEventToQueue(new Event(evtID, evtValue, CELL_RANGE));
        needsRefresh(activeCell);
    }

    /**
     * Queues an event tied to a specific component and marks the active cell.
     */
    public void processComponentEvent(Object component, String evtID, String evtValue) {
        eventHandler.putEventToQueue(new Event(component, evtID, evtValue));
        needsRefresh(activeCell);
    }

    public MSpaceEventHandler getEventHandler() {
        return eventHandler;
    }

    // Motion Mode
    public void setMotionMode(int mode) {
        // An unchanged mode returns at once. Otherwise the new mode is stored and pushed to every
        // cell.
        if (motionmode == mode) {
            return;
        }
        motionmode = mode;
        for (int i = 0; i < cellCount; i++) {
            cells[i].setMotionMode(mode);
        }
    }

    public void setSynchronousMode(boolean state) {
        this.synchronousMode = state;
    }

    public void measureFrameRate() {
    }

    // SET method for scene size

    public int getViewportWidth() {
        return width;
    }

    public int getViewportHeight() {
        return height;
    }

    /**
     * Zero or negative counts are ignored. The active cell is cleared first, so its index cannot
     * point past the resized array. initCells keeps overlapping cells, setContexts gives each cell
     * its new row, column and origin, and setSize recomputes the geometry. Only a 1x1 result gets
     * an active cell again; other sizes leave activeCell at -1.
     */
    public void setSceneSize(int rowCount, int columnCount) throws Exception {
        if (rowCount <= 0 || columnCount <= 0) {
            return; // error
        }

        // The old dimensions are needed by initCells to address the old array, which uses the old
        // column count as its row stride.
        int oldrc = this.rowCount;
        int oldcc = this.columnCount;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.cellCount = rowCount * columnCount;

        deactivateActiveCell();
        initCells(oldrc, oldcc);
        setContexts();

        setSize(super.getWidth(), super.getHeight());
        if (cellCount == 1) {
            setActiveCell(0);
        }

        needsRefresh(cellCount);
    }

    /**
     * Reuses the first cell that has no components. If none exists, the smaller dimension grows:
     * 1x1 becomes 1x2, 1x2 becomes 2x2, and 2x2 becomes 2x3. The second loop then activates the
     * first empty cell, and the cells created by the resize start empty.
     */
    public void createNewCell() throws Exception {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getComponentCount() == 0) {
                setActiveCell(i);
                return;
            }
        }
        // there is no empty cell
        if (rowCount < columnCount) {
            setSceneSize(rowCount + 1, columnCount);
        } else {
            setSceneSize(rowCount, columnCount + 1);
        }

        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getComponentCount() == 0) {
                setActiveCell(i);
                return;
            }
        }
    }

    // GETTER and SETTER methods
    public void setBounds(int x, int y, int width, int height) {
        // Zero or negative sizes are ignored. The scene width and height are rounded down to whole
        // cells; for example, 803 pixels over 4 columns gives cellWidth 200 and a scene width of
        // 800.
        if (width <= 0 || height <= 0) {
            return; // error
        }
        super.setBounds(x, y, width, height);
        // Returns after the panel itself has been resized if the canvas has not been assigned yet,
        // because the cell layout below needs it.
        if (canvas == null) {
            return;
        }

        int cellWidth = width / columnCount;
        int cellHeight = height / rowCount;
        this.width = cellWidth * columnCount;
        this.height = cellHeight * rowCount;
        canvas.setSize(this.width, this.height);
        for (int i = 0; i < cellCount; i++) {
            // GL viewports have their origin at the bottom left, so row 0 is placed highest. With
            // 2 rows and a height of 600, row 0 starts at y=300 and row 1 at y=0.
            cells[i].setOrigin((getCellColumn(i) * width / columnCount),
                    ((rowCount - 1 - getCellRow(i)) * height / rowCount));
            cells[i].setSize(cellWidth, cellHeight);
        }
        // The event handler is told that the geometry changed, and all cells are marked because
        // every viewport moved.
        eventHandler.sceneSizeChanged();
        needsRefresh(cellCount);
    }

    /**
     * Uses the same whole-cell rounding and bottom-up origins as setBounds, but computes origins
     * from the rounded size. Unlike setBounds, it does not mark any cell for refresh.
     */
    public void setSize(int sizex, int sizey) {
        if (sizex <= 0 || sizey <= 0) {
            return; // error
        }
        int cellWidth = sizex / columnCount;
        int cellHeight = sizey / rowCount;

        this.width = cellWidth * columnCount;
        this.height = cellHeight * rowCount;

        super.setSize(sizex, sizey);
        canvas.setSize(width, height);
        for (int i = 0; i < cellCount; i++) {
            cells[i].setOrigin((getCellColumn(i) * width / columnCount),
                    ((rowCount - 1 - getCellRow(i)) * height / rowCount));
            cells[i].setSize(cellWidth, cellHeight);
        }

        eventHandler.sceneSizeChanged();
    }

    /**
     * Forwards the edge tolerance to every cell, which uses it for its locationNearEdge checks.
     */
    public void setNearEdgeTolerance(int tolerance) {
        for (int i = 0; i < cellCount; i++) {
            cells[i].setNearEdgeTolerance(tolerance);
        }
    }

    public int getCellTop() {
        // With no active cell, the four bounds getters return the whole scene in bottom-left
        // coordinates: top is height, bottom and left are 0, and right is width.
        if (activeCell == -1) {
            return height; // trick
        }

        return cells[activeCell].getTop();
    }

    public int getCellButtom() {
        if (activeCell == -1) {
            return 0; // trick
        }

        return cells[activeCell].getBottom();
    }

    public int getCellLeft() {
        if (activeCell == -1) {
            return 0; // trick
        }

        return cells[activeCell].getLeft();
    }

    public int getCellRight() {
        if (activeCell == -1) {
            return width; // trick
        }

        return cells[activeCell].getRight();
    }

    /**
     * width has already been rounded to whole cells, so this division is exact.
     */
    public int getCellWidth() {
        return width / columnCount;
    }

    public int getCellHeight() {
        return height / rowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getCellCount() {
        return cellCount;
    }

    /**
     * Row-major index with an explicit stride, so initCells can address the old layout. Row 1,
     * column 2 with 3 columns gives index 5.
     */
    private int getCellIndex(int rowIndex, int columnIndex, int columnCount) {
        return rowIndex * columnCount + columnIndex;
    }

    /**
     * Inverse of getCellIndex for the current columnCount. Index 5 with 3 columns gives row 1;
     * getCellColumn gives column 2.
     */
    private int getCellRow(int cellIndex) {
        return cellIndex / columnCount;
    }

    private int getCellColumn(int cellIndex) {
        return cellIndex % columnCount;
    }

    private int getCellIndex(int rowIndex, int columnIndex) {
        return rowIndex * columnCount + columnIndex;
    }

    // component operations
    public int getGraphicComponentCount() {
        // Sums the component counts of all cells.
        int cc = 0;
        for (int i = 0; i < cells.length; i++) {
            cc += cells[i].getComponentCount();
        }
        return cc;
    }

    public PharmacophorePoint removePharmacophorePoint(ComponentElement ce) {
        // Compares exact classes rather than using instanceof, so a subclass instance is neither
        // removed nor returned, and the result is null.
        if (PharmacophorePoint.class == ce.getComponent().getClass()) {
            this.removeComponent(ce.getComponent());
            return (PharmacophorePoint) ce.getComponent();
        }
        return null;
    }

    /**
     * Without an active cell, the component goes to cell 0. The cell returns the component's index
     * within it, and setId records the pair that later UOID lookups and removeComponent use. GL
     * handles are passed only once GL is initialized.
     */
    public boolean addComponent(GraphicComponent component) throws Exception {
        int cellIndex = (activeCell != -1) ? activeCell : 0;
        if (!isAbleToAddComponent(component, cellIndex)) {
            return false;
        }

        // An invalid target has already been rejected by isAbleToAddComponent, which logs the
        // problem and makes this method return false.
        int ci = cells[cellIndex].addComponent(component);

        component.setProgressBar(progressBar);

        if (this.isGLInitialized()) {
            component.setGL(gl, glu);
        }
        component.setId(cellIndex, ci);

        needsRefresh(cellIndex);

        return true;
    }

    /**
     * createNewCell may enlarge the grid and always activates an empty cell, so the plain
     * addComponent that follows places the component there.
     */
    public boolean addComponentToEmptyCell(GraphicComponent gc) throws Exception {
        this.createNewCell();
        return this.addComponent(gc);
    }

    /**
     * Skips the checks in isAbleToAddComponent and does not set a progress bar. cellIndex must lie
     * in 0..cellCount-1 or the array access throws.
     */
    public boolean addComponent(GraphicComponent component, int cellIndex) throws Exception {
        int ci = cells[cellIndex].addComponent(component);

        if (isGLInitialized()) {
            component.setGL(gl, glu);
        }

        component.setId(cellIndex, ci);

        needsRefresh(cellIndex);
        return true;
    }

    /**
     * Creates a named CoordinateComponent in the given cell and returns it.
     */
    public CoordinateComponent addCoordinateSystem(int cellIndex) throws Exception {
        CoordinateComponent gc = new CoordinateComponent();
        gc.setName("Coordinate System");
        this.addComponent(gc, cellIndex);
        return gc;
    }

    /**
     * Works only on the active cell. The selection bar is updated afterwards so it no longer lists
     * the removed components.
     */
    public void removeSelectedComponents() {
        if (activeCell == -1) {
            return; // error
        }
        cells[activeCell].removeSelectedComponents();
        eventHandler.updateSelectionBar();
        needsRefresh(activeCell);
    }

    public void removeUnselectedComponents() {
        if (activeCell == -1) {
            return; // error
        }
        cells[activeCell].removeUnselectedComponents();
        eventHandler.updateSelectionBar();
        needsRefresh(activeCell);
    }

    /**
     * Unlike the other remove methods, this one covers every cell rather than only the active one.
     */
    public void removeUnselectedMonitors() {
        for (int j = 0; j < cellCount; j++) {
            cells[j].removeUnselectedMonitors();
        }
        eventHandler.updateSelectionBar();
        needsRefresh(cellCount);
    }

    /**
     * The selection bar is cleared before the components go. Afterwards the palette chooser and
     * iso spinner are re-checked against the now empty scene.
     */
    public void removeAllComponents() {
        eventHandler.clearSelectionBar();
        for (int j = 0; j < cellCount; j++) {
            cells[j].removeAllComponents();
        }
        eventHandler.checkPaletteChooser();
        eventHandler.updateIsoSpinner();
        needsRefresh(cellCount);
    }

    /**
     * Removes the components of class c, but only from the active cell.
     */
    public void removeAllComponents(Class c) {
        if (activeCell == -1) {
            return; // error
        }
        cells[activeCell].removeComponent(c);
        needsRefresh(activeCell);
    }

    /**
     * The cell is found through the cell index stored by setId when the component was added.
     */
    public void removeComponent(GraphicComponent component) {
        cells[component.getId().getCellIndex()].removeComponent(component);
        needsRefresh(component.getId().getCellIndex());
        eventHandler.checkPaletteChooser();
        eventHandler.updateIsoSpinner();
    }

    /**
     * The UOID supplies both the cell and the component index within that cell.
     */
    public void removeComponent(UOID componentId) {
        cells[componentId.getCellIndex()].removeComponent(componentId.getComponentIndex());
        needsRefresh(componentId.getCellIndex());
    }

    /**
     * Searches every cell, not only the active one.
     */
    public boolean containsComponent(GraphicComponent gc) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].containsComponent(gc)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each failed check logs to standard error and returns false; none of them throws.
     */
    private boolean isAbleToAddComponent(GraphicComponent component, int cellIndex) {
        if (cells == null) {
            System.err.println("cells have not been initialized");
            return false;
        }

        if (component == null) {
            System.err.println("component have not been initialized");
            return false;
        }

        if (cellIndex >= cellCount || cellIndex < 0) {
            System.err.println("cellIndex is out of range");
            return false;
        }

        if (cells[cellIndex] == null) {
            System.err.println("cells[" + cellIndex + "] have not been initialized");
            return false;
        }
        return true;
    }

    // cell operations
    public void setActiveCell(int i) {
        // Deactivates the previous cell before switching. i is not range-checked, so it must be a
        // valid index.
        if (this.activeCell >= 0) {
            cells[activeCell].setInactive();
        }
        this.activeCell = i;
        cells[this.activeCell].setActive();
        needsRefresh(activeCell);
    }

    /**
     * Leaves the refresh markers untouched; the cell's new inactive state is drawn whenever that
     * cell is next redrawn.
     */
    public void deactivateActiveCell() {
        if (this.activeCell >= 0) {
            cells[activeCell].setInactive();
            this.activeCell = -1;
        }
    }

    public GraphicCell getCell(int cellIndex) {
        return this.cells[cellIndex];
    }

    public int getActiveCellIndex() {
        return this.activeCell;
    }

    /**
     * Returns null rather than throwing when no cell is active.
     */
    public GraphicCell getActiveCell() {
        return this.activeCell == -1 ? null : cells[this.activeCell];
    }

    /**
     * With a single cell every index counts as active. Otherwise only the activeCell index does,
     * so index 2 is active only when activeCell == 2.
     */
    public boolean isActiveCell(int cellIndex) {
        return (cellCount != 1 && cellIndex != activeCell) ? false : true;
    }

    // SelectionEvent
    public boolean hasSelectedComponent() {
        // This and the following getters answer for the active cell and return false or null when
        // there is none.
        if (activeCell == -1) {
            return false;
        } else {
            return cells[activeCell].hasSelectedComponent();
        }
    }

    public boolean hasSelectedComponentElement() {
        if (activeCell == -1) {
            return false;
        } else {
            return cells[activeCell].hasSelectedComponentElement();
        }
    }

    public GraphicComponent getGraphicComponent(int componentIndex) {
        if (activeCell == -1) {
            return null;
        } else {
            return cells[activeCell].getComponent(componentIndex);
        }
    }

    public GraphicComponent getGraphicComponent(int cellIndex, int componentIndex) {
        // The cell index is bounds-checked here. The component index is left to the cell.
        if (cellIndex >= 0 && cells.length > cellIndex) {
            return cells[cellIndex].getComponent(componentIndex);
        } else {
            return null;
        }
    }

    /**
     * No bounds check: the UOID's cell index must be valid.
     */
    public GraphicComponent getGraphicComponent(UOID id) {
        return cells[id.getCellIndex()].getComponent(id.getComponentIndex());
    }

    // SelectionEvent end
    // SceneVisibility
    public void hideSelectedComponents() {
        // This and each visibility method below apply to the active cell only. They mark that cell
        // and call refresh, so the change is drawn synchronously instead of waiting for the next
        // repaint.
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].hideSelectedComponents();
        needsRefresh(activeCell);
        refresh();
    }

    public void hideUnselectedComponents() {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].hideUnselectedComponents();
        needsRefresh(activeCell);
        refresh();
    }

    public void fadeSelectedComponents() {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].fadeSelectedComponents();
        needsRefresh(activeCell);
        refresh();
    }

    public void fadeUnselectedComponents() {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].fadeUnselectedComponents();
        needsRefresh(activeCell);
        refresh();
    }

    public void showAllComponents() {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].showAllComponents();
        needsRefresh(activeCell);
        refresh();
    }

    public void showFaded() {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].showFaded();
        needsRefresh(activeCell);
        refresh();
    }

    public void hideAllMonitors() {
        if (activeCell == -1) {
            return;
        }
        cells[activeCell].hideAllMonitors();
        needsRefresh(activeCell);
        refresh();
    }

    public void showAllMonitors() {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].showAllMonitors();
        needsRefresh(activeCell);
        refresh();
    }

    public void showAllComponents(Class c) {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].showAllComponents(c);
        needsRefresh(activeCell);
        refresh();
    }

    public void hideAllComponents(Class c) {
        if (activeCell == -1) {
            return;
        }

        cells[activeCell].hideAllComponents(c);
        needsRefresh(activeCell);
        refresh();
    }

    /**
     * Matches exact classes, so subclasses of c are not listed. Returns null with no active cell
     * and an empty list when nothing matches.
     */
    public ArrayList getAllComponents(Class c) {
        if (activeCell == -1) {
            return null;
        }

        ArrayList list = new ArrayList();
        GraphicCell cell = cells[activeCell];
        for (int i = 0; i < cell.getComponentCount(); i++) {
            if (cell.getComponent(i).getClass().equals(c)) {
                list.add(cell.getComponent(i));
            }
        }
        return list;
    }

    /**
     * Returns null for a name that has never been set, since the Properties lookup finds nothing.
     */
    public String getDrawProperty(String name) {
        return (String) globalDrawProperties.get(name);
    }

    /**
     * Returns the empty string when no cell is active.
     */
    public String getCellDrawProperty(String name) {
        if (activeCell == -1) {
            return "";
        }
        return cells[activeCell].getCellDrawProperty(name);
    }

    public String getCellDrawProperty(int cellIdx, String name) {
        return cells[cellIdx].getCellDrawProperty(name);
    }

    /**
     * Sets the property on one cell only, so globalDrawProperties and the other cells keep their
     * values.
     */
    public void setCellDrawProperty(int cellIndex, String propertyName, String propertyValue) throws Exception {
        cells[cellIndex].setDrawProperty(propertyName, propertyValue);
        needsRefresh(cellIndex);
    }

    /**
     * Each key goes through setDrawProperty(String, String), so special keys reach their setters
     * here too.
     */
    public void setDrawProperty(Properties properties) throws Exception {
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            String v = properties.getProperty(k);
            this.setDrawProperty(k, v);
        }
    }

    public void setDrawProperty(String propertyName, String propertyValue) throws Exception {
        // Stored before dispatch, so every key is saved by dispose if it differs from its default.
        // The four background and sync keys are matched ignoring case. Any other key is forwarded
        // to every cell and all cells are redrawn.
        globalDrawProperties.setProperty(propertyName, propertyValue);
        if (propertyName.equalsIgnoreCase("SynchronousMode")) {
            setSynchronousMode(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("Background.Color")) {
            setBackgroundColor(DefaultSettingsProvider.decodeColor(propertyValue));
        } else if (propertyName.equalsIgnoreCase("Background.Transparent")) {
            setTransparentBackground(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equalsIgnoreCase("Background.Smooth")) {
            setSmoothBackground(Boolean.valueOf(propertyValue).booleanValue());
        } else {
            for (int j = 0; j < cellCount; j++) {
                cells[j].setDrawProperty(propertyName, propertyValue);
            }
            needsRefresh(cellCount);
        }
    }

    public void setDrawProperty(String propertyName, String propertyValue, int range) throws Exception {
        // SCENE_RANGE behaves like the two-argument form. CELL_RANGE changes only the active cell,
        // does not touch globalDrawProperties and marks nothing for refresh. COMPONENT_RANGE does
        // nothing.
        switch (range) {
            case SCENE_RANGE:
                setDrawProperty(propertyName, propertyValue);
                break;
            case CELL_RANGE:
                if (activeCell != -1) {
                    cells[this.activeCell].setDrawProperty(propertyName, propertyValue);
                }
                break;
            case COMPONENT_RANGE:
                break;
        }
    }

    public void resetSettings() throws Exception {
        // Rewrites the built-in default keys; keys that are not defaults are left in
        // globalDrawProperties. The three secondary-structure colors are queued as events and take
        // effect in the next display, while the cells receive the property set at once.
        this.initDrawProperties();
        this.processEvent("Colors.HelixColor", "#ff0000");
        this.processEvent("Colors.SheetColor", "#00ff00");
        this.processEvent("Colors.CoilColor", "#ffffff");
        for (int i = 0; i < cellCount; i++) {
            cells[i].setCellDrawProperties(globalDrawProperties);
        }
        resetView();
    }

    private void initDrawProperties() {
        // These are the built-in defaults for each component type. The snapshot into
        // defaultDrawProperties at the end is what dispose compares against.
        globalDrawProperties.setProperty("Ligand.DrawType", "BallAndStick");
        globalDrawProperties.setProperty("Ligand.Hydrogens", "false");
        globalDrawProperties.setProperty("Ligand.LonePairs", "false");
        globalDrawProperties.setProperty("Ligand.ColorType", "CPK");
        globalDrawProperties.setProperty("Ligand.StickRadius", "0.3");

        globalDrawProperties.setProperty("MacroMolecule.DrawType", "Wire");
        globalDrawProperties.setProperty("MacroMolecule.LonePairs", "false");
        globalDrawProperties.setProperty("MacroMolecule.ColorType", "CPK");
        globalDrawProperties.setProperty("MacroMolecule.Hydrogens", "false");

        globalDrawProperties.setProperty("Water.DrawType", "Wire");
        globalDrawProperties.setProperty("Water.ColorType", "CPK");
        globalDrawProperties.setProperty("Water.Hydrogens", "true");
        globalDrawProperties.setProperty("Water.BallRadius", "0.4");

        globalDrawProperties.setProperty("Ion.DrawType", "Spacefill");
        globalDrawProperties.setProperty("Ion.ColorType", "CPK");

        globalDrawProperties.setProperty("PharmacophorePoint.DrawType", "Transparent");
        globalDrawProperties.setProperty("PharmacophoreArrow.DrawType", "Solid");

        globalDrawProperties.setProperty("Surface.DrawType", "Solid");
        globalDrawProperties.setProperty("Surface.ColorType", "Constant");
        globalDrawProperties.setProperty("Surface.ProbeRadius", "1.4");
        globalDrawProperties.setProperty("Surface.Simplification", "false");
        globalDrawProperties.setProperty("Surface.AutoResolution", "true");
        globalDrawProperties.setProperty("Surface.Resolution", "0.55");
        globalDrawProperties.setProperty("Surface.IsoValue", "0.018");

        globalDrawProperties.setProperty("SecondaryStructure.DrawType", "Cartoon");
        globalDrawProperties.setProperty("SecondaryStructure.ColorType", "SecondaryStructure");

        globalDrawProperties.setProperty("Quality", "Medium");

        globalDrawProperties.setProperty("Label.OnlyOnHeavyAtoms", Boolean.FALSE.toString());

        defaultDrawProperties.putAll(globalDrawProperties);
    }

    /**
     * Only records the request. display performs the reset and then redraws the cell. With no
     * active cell nothing is recorded.
     */
    public void resetView() {
        // the reset itself is performed on the next display()
        needsReset(activeCell);
    }

    /**
     * Assigns directly instead of calling needsReset, so any single-cell request is widened to all
     * cells.
     */
    public void resetAll() {
        needsReset = cellCount;
    }

    /**
     * An unchanged value returns without touching the cells.
     */
    public void setAntialias(boolean state) {
        if (antialias == state) {
            return;
        }

        antialias = state;
        for (int i = 0; i < cellCount; i++) {
            cells[i].setAntialias(state);
        }
        needsRefresh(cellCount);
    }

    public boolean isAntialiasEnabled() {
        return antialias;
    }

    /**
     * Builds a new AWT Color from the float components each time it is called.
     */
    public Color getBackgroundColor() {
        return new Color(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
    }

    public float[] getBackgroundColorF() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color newColor) {
        setBackgroundColor(Utils.fromColor(newColor));
    }

    public void setBackgroundColor(float[] newColor) {
        // The array reference itself is stored and handed to the cells. backgroundColorChanged
        // makes display reapply the clear and fog colors.
        backgroundColor = newColor;
        backgroundColorChanged = true;
        for (int i = 0; i < cells.length; i++) {
            cells[i].setBackgroundColor(backgroundColor);
        }
        needsRefresh(cellCount);
    }

    /**
     * Transparency is on when the stored alpha is 0.
     */
    public boolean isTransparentBackgroundEnabled() {
        return transparentBackground == 0 ? true : false;
    }

    public void setTransparentBackground(boolean b) {
        // true stores alpha 0 and false stores alpha 1. display uses the value in glClearColor.
        this.transparentBackground = b ? 0 : 1;
        this.backgroundColorChanged = true;
        needsRefresh(cellCount); // always refresh, if it is possible
    }

    public boolean isSmoothBackgroundEnabled() {
        return smoothBackground;
    }

    /**
     * Forwards the flag to every cell and redraws all of them.
     */
    public void setSmoothBackground(boolean b) {
        this.smoothBackground = b;
        for (int i = 0; i < cells.length; i++) {
            cells[i].setSmoothBackgroud(b);
        }
        needsRefresh(cellCount);
    }

    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
        // JOGL passes the drawable with a current context, so gl is refetched and queued lists are
        // deleted here while that context is current.
        this.gl = glAutoDrawable.getGL().getGL2();
        this.glu = new GLU();
        deletePendingGLResources();

        // These static handles are shared with every VisibleMolecule and with ViewPort, so they
        // must follow the current context.
        VisibleMolecule.gl = gl;
        VisibleMolecule.glu = glu;
        ViewPort.setGL(gl);
        ViewPort.setGLU(glu);

        // Uses the same whole-cell rounding as setSize. Only cell sizes change here, not origins.
        int cellWidth = width / columnCount;
        int cellHeight = height / rowCount;
        this.width = cellWidth * columnCount;
        this.height = cellHeight * rowCount;
        for (int i = 0; i < cellCount; i++) {
            cells[i].setSize(cellWidth, cellHeight);
        }

        needsRefresh(cellCount);

        // The render targets are rebuilt at the new viewport size. A failure is logged, and the
        // frame then draws without them if renderTargets is still null.
        try {
            initRenderTargets();
        } catch (Exception ex) {
            Logger.getLogger(GraphicScene.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void displayChanged(GLAutoDrawable glAutoDrawable, boolean b, boolean b1) throws Exception {
        // Queued ids are cleared without being deleted, and GL handles and render targets are
        // refreshed as in reshape.
        _glListsToDelete.clear();
        this.gl = glAutoDrawable.getGL().getGL2();
        this.glu = new GLU();

        VisibleMolecule.gl = gl;
        VisibleMolecule.glu = glu;
        ViewPort.setGL(gl);
        ViewPort.setGLU(glu);
        
        try {
            initRenderTargets();
        } catch (Exception ex) {
            Logger.getLogger(GraphicScene.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * reshape and displayChanged set gl, but glAutoDrawable is assigned only in init, so this
     * stays false until init has run.
     */
    public boolean isGLInitialized() {
        return this.gl != null && this.glAutoDrawable != null;
    }

    public GL2 getGL() {
        return gl;
    }

    public GLAutoDrawable getGLAutoDrawable() {
        return glAutoDrawable;
    }

    public Component getGLCanvas() {
        return canvas;
    }

    /**
     * Queries the current context, so it needs gl to be set. Extensions are added when requested
     * or at VERBOSE_LEVEL_DEVEL.
     */
    public String getGLInfo(boolean extended) {
        String capab = "OpenGL2 Renderer = " + gl.glGetString(GL.GL_RENDERER) + "\n"
                + "OpenGL2 Version = " + gl.glGetString(GL.GL_VERSION) + "\n"
                + "OpenGL2 Vendor = " + gl.glGetString(GL.GL_VENDOR);
        if (extended || verboseLevel == VERBOSE_LEVEL_DEVEL) {
            capab += "\n"
                    + "OpenGL2 Extensions  = " + gl.glGetString(GL.GL_EXTENSIONS);
        }
        return capab;
    }

    /**
     * Ids queued here are deleted later, on the GL thread, by deletePendingGLResources.
     */
    public void addListToDelete(int list) {
        _glListsToDelete.add(list);
    }

    /**
     * Sets up the context in order: GL handles and the shared statics, cell contexts, lights, the
     * global drawable factory, fixed GL state, and the clear and fog settings. Progress is
     * reported between the steps. Any Throwable goes to the event handler, and the progress bar is
     * stopped in every case.
     */
    public void init(GLAutoDrawable glAutoDrawable) {
        try{
            if (initialized) {
            }

            if (progressBar != null) {
            }
            gl = glAutoDrawable.getGL().getGL2();
            setProgress(2);
            glu = new GLU();

            VisibleMolecule.gl = gl;
            VisibleMolecule.glu = glu;

            setProgress(4);
            this.glAutoDrawable = glAutoDrawable;
            setProgress(6);
            ViewPort.setGL(gl);
            ViewPort.setGLU(glu);
            // The cells receive their row, column, origin and the new gl/glu here, after the
            // handles exist.
            setContexts();
            setProgress(8);
            initLights();
            setProgress(10);

            // Installs the factory that creates GL-backed drawables for the current gl and glu. It
            // is replaced on every init.
            DrawableFactory.Set(new GLDefaultDrawableFactory(gl, glu));

            //enable and disable features
            gl.glShadeModel(GL2.GL_SMOOTH);
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
            gl.glDepthFunc(GL.GL_LEQUAL);
            gl.glClearAccum(0.0f, 0f, 0f, 0.0f);
            // Standard alpha blending, combined with smooth lines and points enabled below.
            gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
            setProgress(15);
            gl.glLineWidth(1);

            gl.glPointSize(1);
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glEnable(GL2.GL_LINE_SMOOTH);
            gl.glEnable(GL2.GL_POINT_SMOOTH);
            gl.glEnable(GL2.GL_NORMALIZE);
            gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
            // Scissoring stays enabled so each cell's drawing can be limited to its own rectangle.
            gl.glEnable(GL2.GL_SCISSOR_TEST);
            gl.glEnable(GL2.GL_COLOR_MATERIAL);
            setProgress(25);

            // FOG
            float[] bgc = new float[4];
            // The alpha is the transparentBackground value, 0 or 1.
            gl.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], transparentBackground);
            setProgress(30);

            // Fog is linear. display sets its color from the background whenever
            // backgroundColorChanged is set.
            gl.glFogi(GL2.GL_FOG_MODE, GL2.GL_LINEAR);
            gl.glFogfv(GL2.GL_FOG_COLOR, bgc, 0);
            gl.glFogf(GL2.GL_FOG_DENSITY, 0.5f);

            setProgress(40);

            GLInfo = getGLInfo(false);
            if (verboseLevel != VERBOSE_LEVEL_NONE) {
                System.out.println(GLInfo);
            }

            // On a repeated init, queued list ids are dropped without deletion. Each known
            // component type then gets the new gl/glu and rebuilds its GL resources. For
            // MacroMoleculeComponent, each of its visualizers is rebuilt.
            if (initialized) {
                _glListsToDelete.clear();

                for (GraphicCell gcell : cells) {
                    for (int i = 0; i < gcell.getComponentCount(); i++) {
                        GraphicComponent gc = gcell.getComponent(i);
                        if (gc instanceof MoleculeComponent) {
                            MoleculeComponent mc = (MoleculeComponent) gc;
                            mc.setGL(gl, glu);
                            mc.reCreate();
                        } else if (gc instanceof SecondaryStructureComponent) {
                            SecondaryStructureComponent ssc = (SecondaryStructureComponent) gc;
                            ssc.setGL(gl, glu);
                            ssc.reCreate();
                        } else if (gc instanceof MacroMoleculeComponent) {
                            MacroMoleculeComponent mcc = (MacroMoleculeComponent) gc;
                            mcc.setGL(gl, glu);
                            for (MacroMoleculeComponent.MoleculeVisualizer mv : mcc.getComponents()) {
                                mv.reCreate();
                            }
                        } // End of MacroMoleculeComponent
                        else if (gc instanceof PharmacophorePoint) {
                            ((PharmacophorePoint) gc).initDraw();
                        } else if (gc instanceof PharmacophoreArrow) {
                            ((PharmacophoreArrow) gc).initDraw();
                        }
                    } // End of For each GraphicComponent
                }// End of For each GraphicCell


            }// End of initialized == true

            // Marks the scene initialized, so the next init takes the rebuild path above, and
            // queues a view reset for the active cell.
            initialized = true;
            resetView();

     setProgress(100);
        }catch(OutOfMemoryError ome){
            eventHandler.handleMyErrors(ome);

        }catch(Throwable t){
            eventHandler.handleMyErrors(t,"Initialization Error");
        }finally{
            if (progressBar != null) {
                progressBar.stop();
            }
        }

        // Runs outside the main try block, so render targets are attempted even after an
        // initialization error; a failure is only logged.
        try {
            initRenderTargets();
        } catch (Exception ex) {
            Logger.getLogger(GraphicScene.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void initRenderTargets() throws Exception{
        // When render targets are not supported, renderTargets stays as it was and display draws
        // directly.
        if(RenderTargets.IsSupported()){
            this.renderTargets = new RenderTargets(this.gl, this.glu, this.getViewportWidth(), this.getViewportHeight());
        }
    }

    /**
     * Silently skipped when no progress bar has been set.
     */
    private void setProgress(int i) {
        if (progressBar != null) {
            progressBar.setProgress(i);
        }
    }

    // create Cells

    private void initCells() throws Exception {
        // Used by the constructor. When cells already exist, the first min(old length, cellCount)
        // entries are kept at the same flat index and the rest are filled with new cells.
        if (cells == null) {
            cells = new GraphicCell[cellCount];
            for (int i = 0; i < cellCount; i++) {
                cells[i] = new GraphicCell();
                cells[i].setCellDrawProperties(globalDrawProperties);
                cells[i].setBackgroundColor(backgroundColor);
            }
        } else {
            // cellCount is from 1 to int_max
            int stay = (cells.length < cellCount) ? cells.length : cellCount;
            // For example, going from 2 to 4 cells keeps cells 0 and 1 and creates cells 2 and 3
            // with the current global properties and background.
            GraphicCell[] newcells = new GraphicCell[cellCount];
            int i = 0;
            for (; i < stay; i++) {
                newcells[i] = cells[i];
            }

            for (; i < cellCount; i++) {
                newcells[i] = new GraphicCell();
                newcells[i].setCellDrawProperties(globalDrawProperties);
                newcells[i].setBackgroundColor(backgroundColor);
            }
            cells = newcells;
        }
    }

    /**
     * Keeps the first rc*cc flat entries, where rc and cc are the smaller of the old and new row
     * and column counts, and creates every remaining cell. When the new grid has fewer cells, the
     * components of the dropped cells are removed while cells still refers to the old array.
     * removeComponent looks up each component's old cell index in that array, so cells must be
     * replaced only after the removal loops.
     */
    private void initCells(int oldRowCount, int oldColumnCount) throws Exception {
        if (cells == null) {
            cells = new GraphicCell[cellCount];
            for (int i = 0; i < cellCount; i++) {
                cells[i] = new GraphicCell();
                cells[i].setCellDrawProperties(globalDrawProperties);
                cells[i].setBackgroundColor(backgroundColor);
                cells[i].setSmoothBackgroud(smoothBackground);
            }
        } else {
            GraphicCell[] newcells = new GraphicCell[cellCount];
            // For example, going from 3x3 to 2x2 gives rc=2 and cc=2, so flat entries 0..3 are
            // carried over.
            int rc = (rowCount < oldRowCount) ? rowCount : oldRowCount;
            int cc = (columnCount < oldColumnCount) ? columnCount : oldColumnCount;
            int i = 0;
            for (; i < rc * cc; i++) {
                newcells[i] = cells[i];
            }
            // Fills every slot that was not carried over with a new cell, using the current
            // properties, background color and smoothing.
            for (i = 0; i < cellCount; i++) {
                if (newcells[i] == null) {
                    newcells[i] = new GraphicCell();
                    newcells[i].setCellDrawProperties(globalDrawProperties);
                    newcells[i].setBackgroundColor(backgroundColor);
                    newcells[i].setSmoothBackgroud(smoothBackground);
                }
            }
            if (cells.length > newcells.length) {
                // When columns shrink, every old cell from flat index rc * cc onward is emptied,
                // since only the first rc * cc are kept. Otherwise, rows from rc onward within the
                // kept columns are emptied. Old indices use oldColumnCount as the row stride.
                if (columnCount < oldColumnCount) {
                    // For 3x3 to 2x2, old flat indices 0..3 are kept and the components of old
                    // indices 4..8 are removed.
                    for (i = 0; i < oldRowCount; i++) {
                        for (int j = 0; j < oldColumnCount; j++) {
                            if (this.getCellIndex(i, j, oldColumnCount) < rc * cc) {
                                continue;
                            }
                            GraphicCell cell = cells[this.getCellIndex(i, j, oldColumnCount)];
                            Iterator ci = cell.getComponentIterator();
                            while (ci.hasNext()) {
                                GraphicComponent gc = (GraphicComponent) ci.next();
                                ci.remove();
                                this.removeComponent(gc);
                                eventHandler.updateSelectionBar(gc);
                            }
                        }
                    }
                } else {
                    // For 3x2 to 2x2, rc=2 and cc=2, so row 2 of the old layout, at old indices 4
                    // and 5, is emptied.
                    for (i = rc; i < oldRowCount; i++) {
                        for (int j = 0; j < cc; j++) {
                            GraphicCell cell = cells[this.getCellIndex(i, j, oldColumnCount)];
                            Iterator ci = cell.getComponentIterator();
                            while (ci.hasNext()) {
                                GraphicComponent gc = (GraphicComponent) ci.next();
                                ci.remove();
                                this.removeComponent(gc);
                                eventHandler.updateSelectionBar(gc);
                            }
                        }
                    }
                }
            }
            cells = newcells;
        }
    }

    private void initLights() {
        // The w component is 0, which in OpenGL makes LIGHT0 a directional light along +z.
        float[] pos = { 0.0f, 0.0f, 1.0f, 0.0f};
        // Two-sided lighting lights back faces as well.
        gl.glLightModelf(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1.0f);
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, pos, 0);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_LIGHT0);

        // All material colors are gray, and the shininess of 100 lies within OpenGL's 0..128
        // range.
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, Colors.grayF, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, Colors.grayF, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, Colors.grayF, 0);
        gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 100f);
    }

    /**
     * Gives each cell its row, column, flat index, bottom-up origin and the GL handles. From
     * setSceneSize before init, gl and glu are still null.
     */
    private void setContexts() {
        for (int j = 0; j < cellCount; j++) {
            cells[j].setContexts(
                    getCellRow(j),
                    getCellColumn(j),
                    j,
                    getCellColumn(j) * width / columnCount,
                    (rowCount - 1 - getCellRow(j)) * height / rowCount,
                    gl,
                    glu);
        }
    }
    /**
     * These two flags are static, so they are shared by every GraphicScene instance. They stop
     * display and refresh from re-entering themselves.
     */
    static boolean inRefresh = false;
    static boolean inDisplay = false;

    public void display(GLAutoDrawable glAutoDrawable) {
        // A nested display call returns immediately without drawing.
        if (inDisplay) {
            return;
        }
        inDisplay = true;

        try{
        // Queued display lists are deleted first, while this drawable's context is current.
        deletePendingGLResources();
        int evc = eventHandler.getEventCount();
        int evi = 0;
        // Events queued by the process methods are handled here, before drawing. With 50 queued
        // events the reported progress rises by 5 for each processed event.
        while (!eventHandler.isReady()) {
            eventHandler.processNextEvent();
            setProgress(evi++ * evc / 10 );
        }

        // When render targets exist, drawing goes offscreen; the result is copied to the screen at
        // the end of the frame.
        if(renderTargets != null){
            renderTargets.bind();
        }

        // Reapplies the clear color and fog color from the current background.
        if (backgroundColorChanged) {
            gl.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], transparentBackground);
            gl.glFogfv(GL2.GL_FOG_COLOR, backgroundColor, 0);
        }

        // cellCount means reset every cell; a single index resets only that cell. Each reset also
        // marks the affected cells, so they are redrawn in this same frame.
        if (needsReset == cellCount) {
            for (int i = 0; i < cellCount; i++) {
                cells[i].resetView();
            }
            needsRefresh(cellCount);
            needsReset = -1;
        } else if (needsReset > -1) {
            cells[needsReset].resetView();
            needsRefresh(needsReset);
            needsReset = -1;
        }

        // Only one cell is drawn when synchronous mode is off and exactly one cell index is
        // pending. Otherwise every cell is drawn; that includes a pending value of cellCount and
        // also -1. So with 4 cells, a pending 2 draws cell 2, while a pending 4 or -1 draws all
        // four.
        if (!synchronousMode && needsRefresh != cellCount && needsRefresh != -1) {
            cells[needsRefresh].draw();
            refreshed();
        } else {
            for (int i = 0; i < cellCount; i++) {
                cells[i].draw();
            }
            // After drawing, the pending marker falls back to the active cell rather than -1.
            refreshed();
        }

        // Borders separate the cells and are drawn only when there is more than one.
        if (cellCount > 1) {
            drawBorders();
        }

        if(renderTargets != null){
            // Unbinds the offscreen framebuffer so that renderToScreen draws into the default
            // framebuffer.
            gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
            int errorCode = gl.glGetError();
            if(errorCode != GL.GL_NO_ERROR){
                String errorString = glu.gluErrorString(errorCode);
                int i = 0;
            }
            renderTargets.renderToScreen(getViewportWidth(), getViewportHeight());
        }

        }catch(OutOfMemoryError ome){
            eventHandler.handleMyErrors(ome);
        }catch(Throwable t){
            eventHandler.handleMyErrors(t,"Rendering Error");
        }finally{
            // Always reset, even after an error, so later frames are not blocked.
            inDisplay = false;
        }
    }

    /**
     * Draws synchronously through the drawable. It needs init to have set glAutoDrawable; redraw
     * checks for null, this method does not. Nested calls return immediately.
     */
    public void refresh() {
        if (inRefresh) {
            return;
        }
        inRefresh = true;
        try {
            glAutoDrawable.display();
        } finally {
            inRefresh = false;
        }
    }

    /**
     * Marks every cell and draws at once if the drawable exists; otherwise it only leaves the mark
     * for the first frame.
     */
    public void redraw() {
        this.needsRefresh(cellCount);

        if (glAutoDrawable != null) {
            glAutoDrawable.display();
        }
    }

    private void drawBorders() {
        for (int i = 0; i < cellCount; i++) {
            cells[i].drawBorders();
        }
    }

    /**
     * Delegates to JPanel, which paints its children, including the canvas.
     */
    public void paint(Graphics g) {
        super.paint(g);
    }

    private void drawUnlicensedPainting() {
        if (gl == null) {
            return;
        }

        if (gltext == null) {
            gltext = new GLText(gl, glu);
            gltext.setFont(6);
            gltext.setBackgroundColor(Colors.lightyellow);
            gltext.setBorderColor(Colors.lightyellow);
            gltext.setForegroundColor(Colors.black);
        }

        gl.glScissor(0, 0, width, height);
        gl.glViewport(0, 0, width, height);
        gltext.drawLabel2D(
                10, 10, width, height,
                "No valid license key has been found for MarvinSpace.\nPlease contact sales@vendor.example to obtain a license key.");
    }

    private void needsRefresh(int i) {
        // Merges a new request into the single pending marker. From -1, requesting 2 stores 2.
        // Requesting 3 while 2 is pending widens it to cellCount, meaning all cells. Repeating the
        // pending index, or requesting -1, changes nothing.
        if (i != -1 && needsRefresh != i) {
            if (needsRefresh > -1) {
                needsRefresh = cellCount;
            } else {
                needsRefresh = i;
            }
        }
    }

    /**
     * Uses the same merge rule as needsRefresh, applied to the pending view reset.
     */
    private void needsReset(int i) {
        if (i != -1 && needsReset != i) {
            if (needsReset > -1) {
                needsReset = cellCount;
            } else {
                needsReset = i;
            }
        }
    }

    /**
     * Keeps the active cell pending after each frame. With no active cell this stores -1, which
     * display treats as "draw every cell".
     */
    private void refreshed() {
        needsRefresh = activeCell;
    }

    /**
     * Reads back the pixels of the whole canvas from the current gl.
     */
    public BufferedImage getBufferedImage() {
        return ImageUtils.readPixels(gl, 0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Renders only the active cell into buf, which is filled as unsigned-byte BGR pixels of
     * imageWidth by imageHeight. Returns -1 when there is no valid active cell and 0 after
     * rendering.
     */
    public int createImage(Buffer buf, int imageWidth, int imageHeight) {
        if (activeCell < 0 || activeCell >= cells.length) {
            return -1;
        }

        int[] ib = new int[2];
        gl.glGetIntegerv(GL.GL_MAX_VIEWPORT_DIMS, ib, 0);
        // The image is rendered in 256x256 tiles, so its size is not limited to the on-screen
        // viewport.
        int tileWidth = 256;
        int tileHeight = 256;
        TileRenderer renderer = new TileRenderer();
        renderer.setTileSize(tileWidth, tileHeight, 0);
        renderer.setImageSize(imageWidth, imageHeight);
        renderer.setImageBuffer(GL2.GL_BGR,
                GL.GL_UNSIGNED_BYTE, buf);
        GraphicCell cell = cells[activeCell];
        // The projection uses twice the cell's getFovY value and the image's aspect ratio, so the
        // output is not stretched. For example, 1024x512 gives an aspect of 2.0.
        renderer.trPerspective(cell.getFovY() * 2, (float) imageWidth / imageHeight, cell.getNearClip(), cell.getFarClip());
        // Each pass clears, then draws the cell's components into one tile. The loop repeats while
        // endTile returns true.
        do {
            renderer.beginTile(gl);
            gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT);
            cells[activeCell].drawComponents();
        } while (renderer.endTile(gl));
        return 0;
    }

    /**
     * Compares by identity and activates the first cell holding the component; nothing changes if
     * no cell holds it.
     */
    public void activateContainerCell(GraphicComponent component) {
        for (int i = 0; i < cells.length; i++) {
            Iterator ci = cells[i].getComponentIterator();
            while (ci.hasNext()) {
                GraphicComponent gc = (GraphicComponent) ci.next();
                if (gc == component) {
                    this.setActiveCell(i);
                    return;
                }
            }
        }
    }

    public UOID locateObject(int x, int y) {
        // A click outside the active cell returns that other cell's own id instead of picking an
        // object. Inside the active cell, y is flipped from the screen's top-left origin to GL's
        // bottom-left origin, so y=100 in a 600-high scene becomes 500.
        int whichCell = locateCell(x, y); // x and y are from screen
        if (whichCell != activeCell) {
            return cells[whichCell].getId();
        }

        return cells[activeCell].locateObject(x, height - y);
    }

    public UOID locateObject(int x, int y, Class componentClass) {
        int whichCell = locateCell(x, y); // x and y are from screen
        if (whichCell != activeCell) {
            return cells[whichCell].getId();
        }

        return cells[activeCell].locateObject(x, height - y, componentClass);
    }

    /**
     * Returns the id of the cell under the screen point.
     */
    public UOID locateCellId(int x, int y) {
        int whichCell = locateCell(x, y); // x and y are from screen
        return cells[whichCell].getId();
    }

    public int locateCell(int x, int y) {
        // Points outside the scene map to the last cell. Inside it, column = x / cellWidth and row
        // = y / cellHeight, with row 0 at the top of the screen. With width 800 and 2 columns,
        // x=450 falls in column 1.
        if (x < 0 || y < 0 || x > width - 1 || y > height - 1) {
            // outside the scene: fall back to the last cell
            return cellCount - 1;
        }
        if (x < 0) {
            x = 0;
        }
        if (x > width - 1) {
            x = width - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > height - 1) {
            y = height - 1;
        }

        int column = x / (width / columnCount);
        int row = y / (height / rowCount);
        return getCellIndex(row, column);
    }

    /**
     * Returns null when there is no active cell.
     */
    public GraphicComponent getControllableObject(String type) {
        if (activeCell != -1) {
            return cells[activeCell].getControllableObject(type);
        } else {
            return null;
        }
    }

    /**
     * Flips y to GL's bottom-left origin before asking the active cell.
     */
    public boolean locationNearEdgeX(int x, int y) {
        if (activeCell == -1) {
            return false;
        } else {
            return cells[activeCell].locationNearEdgeX(x, height - y);
        }
    }

    public boolean locationNearEdgeY(int x, int y) {
        if (activeCell == -1) {
            return false;
        } else {
            return cells[activeCell].locationNearEdgeY(x, y);
        }
    }

    /**
     * True when the point is near either a horizontal or a vertical edge of the active cell.
     */
    public boolean locationNearEdge(int x, int y) {
        if (activeCell == -1) {
            return false;
        } else {
            return locationNearEdgeX(x, y) || locationNearEdgeY(x, y);
        }
    }

    // SelectionEvent
    public void clearSelection(int index) {
        // Each selection change marks the affected cell and fires "selection" with two null
        // values. PropertyChangeSupport suppresses only equal non-null values, so listeners still
        // receive it.
        cells[index].clearSelections();
        needsRefresh(index);
        firePropertyChange("selection", null, null);
    }

    public void exclusiveSelection(UOID id) {
        cells[id.getCellIndex()].exclusiveSelection(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
        firePropertyChange("selection", null, null); //for updating
    }

    public void extendSelection(UOID id) {
        cells[id.getCellIndex()].extendSelection(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
        firePropertyChange("selection", null, null); //for updating
    }

    public void invertSelection(UOID id) {
        cells[id.getCellIndex()].invertSelection(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
        firePropertyChange("selection", null, null); //for updating
    }

    /**
     * Returns the cell's own componentBecameSelected flag for the given cell index.
     */
    public boolean componentBecameSelected(int cellIdx) {
        return cells[cellIdx].componentBecameSelected();
    }

    public boolean componentBecameUnselected(int cellIdx) {
        return cells[cellIdx].componentBecameUnselected();
    }

    /**
     * Returns null when there is no active cell.
     */
    public float[] getTransformationCenter() {
        if (activeCell == -1) {
            return null;
        } else {
            return cells[activeCell].getTransformationCenter();
        }
    }

    /**
     * Converts the active cell's shift back to pixels, the inverse of the scaling in shift: a
     * shift of 3.0 with a width of 600 gives 60.
     */
    public double getShiftX(int cellIndex) {
        return getActiveCell().getShiftX() / 30 * width;
    }

    public double getShiftY(int cellIndex) {
        return getActiveCell().getShiftY() / 30 * height;
    }

    /**
     * Does nothing without an active cell, even though the id names its own cell. In synchronous
     * mode the component's coordinates become the center of every cell; otherwise the id goes to
     * its own cell.
     */
    public void setTransformationCenter(UOID id) {
        if (this.activeCell == -1) {
            return;
        } else if (this.synchronousMode) {
            GraphicComponent gc = cells[id.getCellIndex()].getComponent(id.getComponentIndex());
            float[] c = new float[3];
            gc.getCoordinates(c);
            for (int i = 0; i < cellCount; i++) {
                cells[i].setTransformationCenter(c[0], c[1], c[2]);
            }
            needsRefresh(cellCount);
        } else {
            cells[id.getCellIndex()].setTransformationCenter(id);
            needsRefresh(id.getCellIndex());
        }
    }

    /**
     * A null array is ignored. Otherwise the center is applied to every cell in synchronous mode,
     * or only to the active cell.
     */
    public void setTransformationCenter(float[] c) {
        if (activeCell == -1 || c == null) {
            return;
        } else if (this.synchronousMode) {
            for (int i = 0; i < cellCount; i++) {
                cells[i].setTransformationCenter(c[0], c[1], c[2]);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].setTransformationCenter(c[0], c[1], c[2]);
            needsRefresh(activeCell);
        }
    }

    /**
     * Applies the factor to every cell in synchronous mode, or only to the active cell.
     */
    public void zoom(double factor) {
        if (activeCell == -1) {
            return;
        } else if (this.synchronousMode) {
            for (int i = 0; i < this.cellCount; i++) {
                cells[i].zoom(factor);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].zoom(factor);
            needsRefresh(activeCell);
        }
    }

    public void zoomAnimated(double f, int n) {
        // Splits f into n equal parts, so f=2 and n=4 gives 0.5 per step. Each step is drawn at
        // once through refresh.
        f /= n;
        for (int i = 0; i < n; i++) {
            zoom(f);
            refresh();
        }
    }

    /**
     * The increments are remembered before being applied, so rotateWeakening can later slow this
     * same spin down.
     */
    public void rotate(double rx, double ry, double rz) {
        if (activeCell == -1) {
            return;
        }
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;

        if (this.synchronousMode) {
            for (int i = 0; i < cellCount; i++) {
                cells[i].rotate(rx, ry, rz);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].rotate(rx, ry, rz);
            needsRefresh(activeCell);
        }
    }

    /**
     * Applies a complete rotation matrix rather than an increment, to every cell in synchronous
     * mode or only to the active cell.
     */
    public void rotateTo(float[] rm) {
        if (activeCell == -1) {
            return;
        } else if (this.synchronousMode) {
            for (int i = 0; i < cellCount; i++) {
                cells[i].setRotateMatrix(rm);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].setRotateMatrix(rm);
            needsRefresh(activeCell);
        }
    }

    void rotateAnimated(double rx, double ry, double rz) {
        // The signs are split off so the loop can count each axis down to zero and then restore
        // the direction when calling rotate.
        double sx = (rx < 0) ? -1 : 1;
        double sy = (ry < 0) ? -1 : 1;
        double sz = (rz < 0) ? -1 : 1;
        rx *= sx;
        ry *= sy;
        rz *= sz;

        // rotate in steps of the event handler's rotation angle
        while (rx > 0 || ry > 0 || rz > 0) {
            // Each step turns every axis that still has a remainder by a full rotationAngle. With
            // rx=25 and an angle of 10 this takes three steps, turning 30 in total.
            float angle = eventHandler.rotationAngle;
            double x = (rx > 0.0) ? (double) angle : 0.0;
            double y = (ry > 0.0) ? (double) angle : 0.0;
            double z = (rz > 0.0) ? (double) angle : 0.0;
            rx -= x;
            ry -= y;
            rz -= z;

            rotate(sx * x, sy * y, sz * z);
            refresh();
        }
    }

    /**
     * Divides the rotation into n equal steps and draws each one immediately.
     */
    void rotateAnimated(double rx, double ry, double rz, int n) {
        for (int i = 0; i < n; i++) {
            rotate(rx / n, ry / n, rz / n);
            refresh();
        }
    }

    void rotateWeakening() {
        // First clamps the last increments to -10..10. It then runs n = 30 + 2*max(|rx|,|ry|,|rz|)
        // frames, lowering each increment by 1/n of its clamped value after every frame. For rx=10
        // alone, n=50, so the frames turn by 10, 9.8, ... 0.2.
        if (rx > 10) {
            rx = 10;
        }
        if (rx < -10) {
            rx = -10;
        }
        if (ry > 10) {
            ry = 10;
        }
        if (ry < -10) {
            ry = -10;
        }
        if (rz > 10) {
            rz = 10;
        }
        if (rz < -10) {
            rz = -10;
        }
        double r = (Math.abs(rx) > Math.abs(ry)) ? Math.abs(rx) : Math.abs(ry);
        r = (Math.abs(rz) > r) ? Math.abs(rz) : r;
        int n = 30 + (int) (2 * r);
        double nx = rx / n;
        double ny = ry / n;
        double nz = rz / n;

        for (int i = 0; i < n; i++) {
            rotate(rx, ry, rz);
            refresh();
            rx -= nx;
            ry -= ny;
            rz -= nz;
        }
    }

    /**
     * Converts pixel deltas into scene units, where the full width or height equals 30: 60 pixels
     * on a 600-wide scene becomes 3.0. Nothing happens without an active cell.
     */
    public void shift(double shiftx, double shifty) {
        if (activeCell == -1) {
            return;
        }

        shiftx /= width;
        shiftx *= 30.0;
        shifty /= height;
        shifty *= 30.0;
        if (this.synchronousMode) {
            for (int i = 0; i < cellCount; i++) {
                cells[i].shift(shiftx, shifty);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].shift(shiftx, shifty);
            needsRefresh(activeCell);
        }
    }

    /**
     * Splits the shift into n equal pixel steps and draws each one at once.
     */
    public void shiftAnimated(double shiftx, double shifty, int n) {
        shiftx /= n;
        shifty /= n;
        for (int i = 0; i < n; i++) {
            shift(shiftx, shifty);
            refresh();
        }
    }

    /**
     * Must run with this scene's context current. glIsList skips ids that are not display lists,
     * an exception is only logged, and the queue is cleared in every case.
     */
    private void deletePendingGLResources() {
        try {
            for (Integer list : _glListsToDelete) {
                if (gl.glIsList(list)) {
                    gl.glDeleteLists(list, 1);
                }

            }
        } catch (Exception ex) {
            System.out.println(getClass().getName() + ": error calling glDeleteLists: " + ex.getMessage());
        }
        _glListsToDelete.clear();
    }

    public void dispose(GLAutoDrawable glad) {
        // Rewrites the stored settings from scratch. Only keys with no default, or whose value
        // differs from the default, are saved; a value equal to its default is left out.
        userSettings.removeAllProperty();
        for (Map.Entry<Object, Object> entry : globalDrawProperties.entrySet()) {
            Object res = defaultDrawProperties.get(entry.getKey());
            if (res == null) {
                userSettings.setProperty((String) entry.getKey(), (String) entry.getValue());
            } else if (!((String) res).equals((String) entry.getValue())) {
                userSettings.setProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // A failed save is printed rather than thrown, so the render targets below are still
        // released.
        try {
            userSettings.save("MarvinSpace Parameters");
        } catch (IOException ex) {
            System.out.println(GraphicScene.class.getName() + ": Saving user settings: " + ex);
        }

        if(renderTargets != null){
            renderTargets.dispose(glad.getGL().getGL2());
        }
    }

    /**
     * Returns null for every event id, including null.
     */
    public Object callback(String eventID, Object value) {
        if (eventID == null) {
            return null;
        }

        return null;
    }
}
