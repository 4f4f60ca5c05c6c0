package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.EditorListener;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.events.CanvasMouseEventMapper;
import beldetia.marvin.sketch.swing.modules.DockDropTarget;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener,
        ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

    private static final String HELP_URL = "https://docs.example/sketch-help";

    private static final long serialVersionUID = 4141149488082011428L;

    public static final int TRANSFORMSEL_NONE = -1;

    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    public static final int TRANSFORMSEL_ROT3D_NONE = -1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;

    /** Default scale for sketch window. */
    @Deprecated
    public static final double DEFAULT_SCALE = MolPainterCommon.DEFAULT_PAINT_SCALE;

    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    public static final ResourceBundle RESOURCES = ResourceBundle.getBundle("beldetia.marvin.sketch.swing.resources.SketchGUI"); // NOI18N

    private static long total = 0L;
    private static long live = 0L;

    private SketchCanvas sketchCanvas = null;
    public JPanel mainPanel = null;
    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;

    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;
    private JMenuBar currentSketcherMenuBar = null;
    private JMenuBar viewButtonMenuBar = null;
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;
    private PeriodicSystemDialog periodicSystemDialog;

    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;
    private double sketchScale = 0.0;
    private double maxScale = 0.0;
    private double buttonMaxScale = 0.0;

    private JRootPane rootPane;
    private transient DnD sketchDnD = null;
    private RlogicDialog rlogicDialog = null;
    private List<String> disabledGroupTypes;
    private String molLoaderFinishedJs = null;
    private transient long lastExitDialogTime = -1000L;
    private transient int lastExitDialogAnswer = 2;
    private boolean confirmExit = true;

    private static int PASTE = 0;
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;
    private static int CUT = 3;
    private static int COPY_OLE = 4;

    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    private SketchChangeEvent changeEvent;

    private boolean toolbarVisible = true;
    private EditorTool lastSelectSM;
    private EditorTool currentTool;

    private boolean personalizationEnabled = true;
    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;

    private boolean detached;

    private String customizationDirectory;

    private MoleculeProvider moleculeProvider;
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;

    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;

    private static ScheduledLoader preloader = null;

    private Timer configurationSaveTimer;
    private boolean menuChanged;
    private String serializedConfigurationURL = null;
    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;
    private boolean useComponentActions = false;
    private AbbrevGroupStorage abbrevgroupStorage = null;
    private Print marvinPrint;
    private String loadFormat = null;
    private boolean isViewRotated = false;
    private MouseAdapter mouselistener;

    private List<CanvasMouseEventMapper> canvasEventHandlers = new ArrayList<CanvasMouseEventMapper>();
    private boolean popupTriggeredOnUnixLikeSystems = false;
    private final MolEditor editor;

    public SketchPanel(Component parent, int dim, JRootPane rootPane, UserSettings settings) {
        super(parent, settings);
        LicenseHandler.getInstance().checkLicense("Marvin Beans");

        this.userSettings.setProperty("isSketcher", "true", false);
        increaseNumberOfRunningSketches();

        // clear the color scheme bits of the display options
        painterCommon.setDispopts((painterCommon.getDispopts() & ~0x38) | 0);

        // One-shot 15 s timer whose action goes to this panel; it fires once per start and does
        // not repeat.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);

        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        MolPainter painter = new MolPainter(painterCommon);
        painter.setScale(getScale());
        this.editor = new MolEditor(painter);

        this.editor.setEditorListener(new EditorListener() {
            @Override
            public void selectionChanged(String selectionState, boolean hasSelection) {
                firePropertyChange("selectionChanged", null, selectionState);
                firePropertyChange("hasSelection", null, hasSelection);
                firePropertyChange("selectionEmpty", null, !hasSelection);
            }

            @Override
            public void moleculeChanged(Molecule oldValue, Molecule newValue) {
                firePropertyChange("mol", oldValue, newValue);
            }
        });
        // Must run before the canvas is built, because the canvas receives the keyboardInput field
        // and would otherwise get null.
        createKeyBoardInput();

        // The canvas shares the editor's context, so the editor has to exist first.
        this.sketchCanvas = new SketchCanvas(painter, keyboardInput, editor.getContext());
        templateHandler = new TemplateHandler(this);

        setCleanDim(dim);

        setToolbarVisible(true);

        this.rootPane = rootPane;

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.;
        gbc.weighty = 1.;

        this.mainPanel = new JPanel();
        // Grid cell (0,0) with full weights lets the main panel take all extra space. The status
        // bar, when shown, is appended in the row below.
        gbl.setConstraints(add(this.mainPanel), gbc);

        this.mainPanel.setLayout(new BorderLayout());
        this.dockPane = new DockPane(1, 0, 0, 0);
        this.sketchCanvas.setFocusable(true);

        this.vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        this.vscrollbar.addAdjustmentListener(this);
        // Scrollbars never take focus, which keeps keyboard input on the canvas.
        this.vscrollbar.setFocusable(false);

        this.hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        this.hscrollbar.addAdjustmentListener(this);
        this.hscrollbar.setFocusable(false);

        JPanel canvpan = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();

        initDnD(dockPane, canvpan);

        canvpan.setLayout(cgbl);
        GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();

        cgbc.fill = GridBagConstraints.BOTH;
        cgbc.gridwidth = 1;
        cgbc.gridheight = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 1.0;

        // The canvas takes the growing cell (0,0). The vertical bar sits in column 1 with no
        // horizontal weight, and the horizontal bar in row 1 with no vertical weight, so only the
        // canvas resizes.
        canvpan.add(this.sketchCanvas);
        cgbl.setConstraints(this.sketchCanvas, cgbc);

        cgbc.fill = GridBagConstraints.VERTICAL;
        cgbc.gridx = 1;
        cgbc.weightx = 0.0;
        canvpan.add(this.vscrollbar);
        cgbl.setConstraints(this.vscrollbar, cgbc);

        cgbc.fill = GridBagConstraints.HORIZONTAL;
        cgbc.gridheight = GridBagConstraints.REMAINDER;
        cgbc.gridx = 0;
        cgbc.gridy = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 0.0;

        canvpan.add(this.hscrollbar);
        cgbl.setConstraints(this.hscrollbar, cgbc);

        this.dockPane.setContent(canvpan);
        this.mainPanel.add(this.dockPane, BorderLayout.CENTER);

        this.mainPanel.add(new JLabel(), BorderLayout.WEST);
        this.mainPanel.add(new JLabel(), BorderLayout.EAST);

        // The panel starts in bond drawing mode.
        this.initBondSM();

        this.addPropertyChangeListener(this);

        this.sketchDnD = null;
        this.getDnD();

        // mouse listeners
        this.mouselistener = new SketchMouseListener(this);
        this.sketchCanvas.addMouseListener(this.mouselistener);
        this.sketchCanvas.addMouseWheelListener(this.mouselistener);
        this.sketchCanvas.addMouseMotionListener(this.mouselistener);
        this.sketchCanvas.addComponentListener(this);

        // Both URLs are still null from their initializers here, so personalization always starts
        // enabled.
        this.setPersonalizationEnbaled(this.shortcutURL == null && this.configurationURL == null);

        // Focus given to the panel is passed on to the canvas.
        this.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                changeFocus2Canvas();
            }

            @Override
            public void focusLost(FocusEvent e) {
                //do nothing
            }
            
        });

        MouseAdapter mlistener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        // Clicking a scrollbar also returns focus to the canvas.
        hscrollbar.addMouseListener(mlistener);
        vscrollbar.addMouseListener(mlistener);
    }

    /**
     * Every constructed panel increments both counters, including the ones built for substituent
     * dialogs.
     */
    private static void increaseNumberOfRunningSketches() {
        total++;
        live++;
    }

    private void initDnD(DockPane pane, JPanel canvpan) {
        // With no display there is no drop target. Returning before beginHourglass() keeps begin
        // and end paired.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }

        beginHourglass();

        // The finally block ends the hourglass even when the SecurityException branch returns
        // early.
        try {
            new DockDropTarget(this, pane, canvpan);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void initBondSM() {
        BondSM sm = new BondSM(getEditor(), this, BondSM.createBond(1));
        setSketchMode(sm, false, false, false, false);
    }

    private SketchStatusBar getStatusBar() {
        if (this.theStatusBar == null) {
            // Created lazily on first use. The GUI module must be a SketchGUIModule or the cast
            // fails.
            this.theStatusBar = new SketchStatusBar(this, (SketchGUIModule) this.getGUIModule());
        }
        return this.theStatusBar;
    }

    @Override
    public void addCanvasEventListener(CanvasEventListener listener) {
        CanvasMouseEventMapper mapper = new CanvasMouseEventMapper(listener);
        canvasEventHandlers.add(mapper);
        sketchCanvas.addMouseListener(mapper);
        sketchCanvas.addMouseMotionListener(mapper);
    }

    @Override
    public void removeCanvasEventListener(CanvasEventListener listener) {
        CanvasMouseEventMapper mapper = new CanvasMouseEventMapper(listener);
        int idx = canvasEventHandlers.indexOf(mapper);
        if (idx >= 0) {
            sketchCanvas.removeMouseListener(canvasEventHandlers.get(idx));
            sketchCanvas.removeMouseMotionListener(canvasEventHandlers.get(idx));
            canvasEventHandlers.remove(idx);
        }
    }

    public MoleculeProvider getMoleculeProvider() {
        return moleculeProvider;
    }

    /**
     * The property change fires before the molecule is loaded. A null provider hides the transfer
     * button and clears the molecule.
     */
    public void setMoleculeProvider(MoleculeProvider p) {
        MoleculeProvider old = this.moleculeProvider;
        this.moleculeProvider = p;
        firePropertyChange("moleculeProvider", old, this.moleculeProvider);
        if (this.moleculeProvider != null) {
            setTransferButtonVisible(true);
            setMol(this.moleculeProvider.getMolecule());
        } else {
            setTransferButtonVisible(false);
            setMol(null);
        }
        // History is cleared after setMol(), so the loaded molecule cannot be undone back to the
        // previous one.
        this.clearHistory();
        getEditor().historize(true);
        this.updateControls();
        this.setScrollbars();

    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (guiModule != null) {
            guiModule.updateUI();
        }
    }

    public synchronized void addSketchChangeListener(SketchChangeListener listener) {
        listenerList.add(SketchChangeListener.class, listener);
    }

    public synchronized void removeSketchChangeListener(SketchChangeListener listener) {
        listenerList.remove(SketchChangeListener.class, listener);
    }

    protected void fireChangeEvent(SketchChangeEvent e) {
        // getListeners() returns an array copy, so listeners added or removed during firing are
        // not seen until the next event.
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (SketchChangeListener listener : listeners) {
            listener.stateChanged(e);
        }
    }

    protected void fireChangeEvent() {
        // A single lazily created event instance is reused for every notification from this panel.
        if (changeEvent == null) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    public void doSetStatusBarVisible(boolean val) {
        setStatusBarVisible(val);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    public void setStatusBarVisible(boolean val) {
        boolean old = this.hasStatusBar;

        if (val) {
            // The last child's constraints are taken and gridy is incremented, which places the
            // bar one row below it. Zero weighty leaves all extra height to the main panel.
            GridBagLayout gbl = (GridBagLayout) getLayout();
            Component c = getComponent(getComponentCount() - 1);
            GridBagConstraints gbc = gbl.getConstraints(c);
            gbc.gridy++;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0.0;
            gbl.setConstraints(add(this.getStatusBar()), gbc);
            this.updateStatusBar();
            this.getStatusBar().setEnabled(this.isEnabled());
            this.getStatusBar().updateUI();
        } else {
            // If the bar was never created there is nothing to remove, and the call only
            // revalidates and fires the property change.
            if (this.theStatusBar != null) {
                remove(getStatusBar());
            }
        }
        revalidate();

        this.hasStatusBar = val;
        this.changeListeners.firePropertyChange("statusBarVisible", old, val);
    }

    /**
     * Cycles through the order -1, 0, 1, 2 (none, translate, rotate Z, rotate 3D) to the first
     * enabled mode after the current one, wrapping to -1. For example, with current 0, mode 1
     * disabled and mode 2 enabled, the result is 2; from 2 it is -1. A current value not in the
     * list also yields -1. Nothing changes while translate is disabled.
     */
    public void nextSelectionTransformMode() {
        final int[] rots = new int[]{
            -1,
            0,
            1,
            2
        };
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        int current = getSelectionTransformMode();
        int idx = 0;
        boolean next = false;
        while (idx < rots.length) {
            if (next && isSelectionTransformModeEnabled(rots[idx])) {
                break;
            }
            next |= rots[idx] == current;
            idx++;
        }
        doSetSelectionMove(idx < rots.length ? rots[idx] : rots[0]);
    }

    public void doAddNewSubstituent() {
        JDialog diag = new JDialog(SwingUtilities.getWindowAncestor(this));

        // The nested sketcher shares this panel's user settings and lives in its own dialog.
        SketchPanel sketch = new SketchPanel(this, 2, diag.getRootPane(), this.getUserSettings());
        sketch.init();
        sketch.init();
        sketch.startstop(false);

        sketch.setMoleculeProvider(new SubstituentMoleculeProvider(this, sketch, diag));
        // The provider handles transfer back to this panel, so the exit confirmation is turned
        // off.
        sketch.setConfirmExit(false);

        diag.add(sketch);

        // Closing the dialog disposes it along with the nested sketcher.
        diag.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        diag.setTitle(RESOURCES.getString("newSubstituentDialog.title")); // NOI18N
        diag.pack();
        diag.setVisible(true);

    }

    @Override
    protected void nextTransformMode() {
    }

    @Override
    protected void checkReadEnableActions(boolean v) {
    }

    @Override
    public String getAppletInfo() {
        return "MarvinSketch ".concat(mver).concat(", (C) 1998-2016 Example Software Ltd.");
    }

    @Override
    public String getProgName() {
        return "MarvinSketch"; // NOI18N
    }

    /**
     * Returns path to the About document.
     *
     * @return an empty string.
     */
    @Override
    @Deprecated
    public String getAboutPath() {
        return ""; // NOI18N
    }

    @Override
    public String getHelpZipName() {
        return "msketch-javahelp"; // NOI18N
    }

    @Override
    protected String getHelpPropertyName() {
        return "sketchHelp"; // NOI18N
    }

    private enum Mode {

        ATOM("atom", true),
        BOND("bond", true),
        SELECT("rectangleSelectMode"),
        LASSO_SELECT("lassoSelectMode"),
        STRUCTURE_SELECT("moleculeSelectMode"),
        ERASE("eraseMode"),
        BOLD("boldMode"),
        CHAIN("insertChain"),
        ELECTRON_FLOW_1("insertElectronFlow"),
        ELECTRON_FLOW_2("insertElectronFlow2"),
        REACTION_ARROW("reactionArrow0"),
        RETROSYNTHETIC_ARROW("reactionArrow1"),
        RESONANCE_ARROW("reactionArrow2"),
        EQUILIBRIUM_ARROW("reactionArrow3"),
        INCREASE_CHARGE("increaseCharge"),
        DECREASE_CHARGE("decreaseCharge"),
        ASSIGN_ATOM("Merge3DMapping"),
        SWITCH_RADICAL("radical.radN"),
        RADICAL_OFF("radical.rad0"),
        MONOVALENT_RADICAL("radical.rad1"),
        INCREASE_LONE_PAIRS("lonePair.lpN");

        private final String actionID;
        private final boolean partial;

        Mode(String id) {
            this(id, false);
        }

        Mode(String id, boolean partial) {
            this.actionID = id;
            this.partial = partial;
        }

        public String getActionID() {
            return this.actionID;
        }

        /**
         * Underscores are dropped, so LASSO_SELECT answers to "lassoselect", not "lasso_select".
         */
        private String getID() {
            return name().replace("_", "");
        }

        /**
         * Expects an already upper-cased id. Partial modes match any id with that prefix, so
         * "ATOM:6" selects ATOM.
         */
        private boolean isValidID(final String id) {
            return this.partial
                    ? id.startsWith(getID())
                    : id.equals(getID());
        }

        /**
         * Matching is case-insensitive and the first mode in declaration order that accepts the id
         * wins. A null or unknown id gives null.
         */
        public static Mode forName(final String id) {
            if (id == null) {
                return null;
            }
            final String uID = StringUtil.toUpperCase(id);
            for (Mode mode : values()) {
                if (mode.isValidID(uID)) {
                    return mode;
                }
            }
            return null;
        }

        /**
         * Reads the integer after the first colon: "bond:2" gives 2, "a:1:2" gives 1, and both
         * "bond" and "bond:x" give -1. The argument must not be null.
         */
        public static int getFlag(String s) {
            String[] t = s.split(":");
            if (t.length == 1) {
                return -1;
            }
            try {
                return Integer.parseInt(t[1]);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

    }
}
