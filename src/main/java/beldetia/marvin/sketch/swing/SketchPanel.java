/*
 * Hosts the molecule sketcher as a Swing panel: a MolEditor holds the document and a SketchCanvas
 * paints it, inside a dock pane with two scrollbars and an optional status bar. molInit reads the
 * applet or application parameters, molStart loads the first structure, and the do* methods, the
 * inner mouse listener and the GUI module's actions drive editing through setTool, setSketchMode
 * and the execute methods for sketch commands. Scrollbar ranges are rebuilt from the structure's
 * bounding rectangle whenever the molecule, scale or canvas size changes, and corner and scrollbar
 * values go into the editor history so undo and redo can restore the view. Most state changes run
 * under getMolPanelLock, and the panel reports them as property changes, SketchChangeEvents and
 * menu bar change notifications.
 */
package beldetia.marvin.sketch.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.swing.io.input.FileLoader;
import beldetia.common.swing.io.input.handler.AppendInputHandler;
import beldetia.common.swing.io.input.handler.OpenInputHandler;
import beldetia.common.swing.io.input.ui.AppendFileChooserFactory;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.action.PagesActions;
import beldetia.marvin.common.swing.modules.Fit;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.EditorListener;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.CleanCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.marvin.sketch.command.analysis.UpdateAnalysisBoxCommand;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.events.CanvasEventListener;
import beldetia.marvin.sketch.events.CanvasMouseEventMapper;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.BondUtil;
import beldetia.marvin.sketch.modules.ChangeSelection;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.marvin.sketch.swing.actions.structure.parameters.CleanCommandParameters;
import beldetia.marvin.sketch.swing.modules.AbbrevGroupsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.DockDropTarget;
import beldetia.marvin.sketch.swing.modules.DocumentSettings;
import beldetia.marvin.sketch.swing.modules.FormatDialog;
import beldetia.marvin.sketch.swing.modules.FormatMoleculeDialog;
import beldetia.marvin.sketch.swing.modules.GUIConfigurationDialog;
import beldetia.marvin.sketch.swing.modules.GenericGroupsDialog;
import beldetia.marvin.sketch.swing.modules.GenericsDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.MObjectPropertiesDialog;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialog;
import beldetia.marvin.sketch.swing.modules.RlogicDialogBuilder;
import beldetia.marvin.sketch.swing.modules.SketchDnD;
import beldetia.marvin.sketch.swing.modules.propertyeditor.PropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.atom.uif.AtomPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.bond.uif.BondPropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.uif.MoleculePropertyEditorDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialogImpl;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.ChargeSketchMode;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.NoStructureSM;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.tool.graphicalobject.arrow.ArrowSM;
import beldetia.marvin.sketch.util.join.AtomMerger;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.view.StartupConfigurationView;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.ImageExportUtil;
import beldetia.util.NetUtil;
import beldetia.util.StringUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import beldetia.util.storage.ProgressAdapter;
import cb.aloe.swing.tools.DockPane;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;

/**
 * Editor panel that also listens for its own events: scrollbar adjustments move the view corner,
 * canvas resizes rebuild the scrollbars, closing the detached frame re-docks the sketcher, and
 * dock handler changes restart the timer that saves the personalised configuration. As ToolOwner
 * and CommandExcecutor it receives tool switches and runs sketch commands with shared clean-up
 * afterwards.
 */
public class SketchPanel extends MolPanel implements AdjustmentListener, ComponentListener, WindowListener,
        ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

    private static final String HELP_URL = "https://docs.example/sketch-help";

    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Selection transform modes. doSetSelectionMove maps each one to a MolEditor MOV_ move mode,
     * getSelectionTransformMode maps back, and nextSelectionTransformMode cycles them in the order
     * NONE, TRANSLATE, ROTZ, ROT3D, skipping modes the current selection cannot use.
     */
    public static final int TRANSFORMSEL_NONE = -1;

    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    /**
     * 3D rotation axis modes. doSetSelection3DRotationMode turns each one into a MolEditor
     * MOV_ROT3D_ value and getRotation3DTransformMode turns the editor value back, giving -1 when
     * none matches. FREE is always allowed; GROUP needs a selection that forms one rotatable
     * group.
     */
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

    /**
     * Editor mode numbers. setEditorMode takes the same values as literals: 1 attaches the text
     * box editor to the focused text box and 0 leaves no object editor active.
     */
    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    /** The Constant RESOURCES. */
    public static final ResourceBundle RESOURCES = ResourceBundle.getBundle("beldetia.marvin.sketch.swing.resources.SketchGUI"); // NOI18N

    /**
     * Counters shared by every panel. The constructor raises both and finalize lowers only live,
     * so total counts every panel ever built and live counts those not yet finalized.
     */
    private static long total = 0L;
    private static long live = 0L;

    /** The sketch canvas. */
    private SketchCanvas sketchCanvas = null;
    /**
     * Holds the dock pane in its centre with empty labels on the west and east sides. The
     * constructor puts it at grid cell (0,0) of this panel, and setStatusBarVisible places the
     * status bar in the row below whatever component was added last.
     */
    public JPanel mainPanel = null;
    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;
    /**
     * Typed-key buffer. It must exist before the canvas is built because SketchCanvas receives it,
     * and loadAbbrevGroups and initUserTemplates recreate it when it is still null.
     */
    private transient KeyboardInput keyboardInput;
    /**
     * Created at the end of molInit with the text box editor as it is then; setEditorMode passes
     * in the text box editor later once it has been loaded.
     */
    private SketchKeyBindings sketchKeyBindings;
    /**
     * holds whether the menubar is visible or not
     */
    private boolean hasmenubar = true;
    /**
     * holds whether the button menubar is visible or not
     */
    private boolean hasbuttonmenubar = true;
    /**
     * holds whether the status bar is visible or not
     */
    private boolean hasStatusBar = false;
    /**
     * holds whether user can undetach the sub windows using the close [x] button
     */
    private boolean undetachByX = true;

    /**
     * Frame built lazily by makeMyFrame for the detached sketcher window; windowClosing compares
     * the event source against it to recognise its own window.
     */
    private JFrame mframe = null;
    /**
     * Button that replaces the applet content pane in button mode; mbuttonfit rescales it to its
     * parent and the mpainter field paints it.
     */
    private MolButton mbutton = null;
    //Helpers inside the Sketch Panel
    private MolPainter mpainter = null;

    /**
     * When false, setPeriodicSystemEnabled has already hidden the periodic system dialog; the
     * moreEnabled parameter and user setting change it.
     */
    private boolean periodicSystemEnabled = true;
    /**
     * manager object for templates
     */
    private TemplateHandler templateHandler;
    /**
     * Actual sketcher menu bar.
     */
    private JMenuBar currentSketcherMenuBar = null;
    /**
     * Built once by getViewButtonMenuBar, and only when both the menu bar and the button menu bar
     * are enabled.
     */
    private JMenuBar viewButtonMenuBar = null;
    /**
     * Object editor currently in use; setEditorMode swaps it, ending editing on the old one and
     * starting it on the new one, and leaves null when no text box has focus.
     */
    private MObjectEditor objectEditor = null;
    /**
     * Message popup text box handler.
     */
    private MObjectEditor textBoxEditor = null;
    /**
     * Created on first show by openPeriodicSystem and set back to null when its window closes or
     * the panel stops showing, so the next show builds a fresh dialog.
     */
    private PeriodicSystemDialog periodicSystemDialog;

    //Scrollbars and helpers
    private JScrollBar hscrollbar;
    /**
     * Both scrollbars send adjustments back to this panel. setScrollbars and
     * setScrollbarsAfterUndo detach that listener while setting values, so programmatic changes do
     * not re-enter adjustmentValueChanged and record corner history.
     */
    private JScrollBar vscrollbar;
    /**
     * False asks the next setScrollbars to centre on the structure's bounding rectangle and then
     * sets it back to true; true keeps the given scroll position and widens the range to include
     * it.
     */
    private boolean scrlpos;
    /**
     * Current zoom. It stays 0.0 until molInit sets the default paint scale, so the painter made
     * in the constructor starts at scale 0.
     */
    private double sketchScale = 0.0;
    /**
     * Upper limit for autoScale when positive, taken from the maxscale parameter.
     */
    private double maxScale = 0.0;
    /**
     * Upper limit for the button painter's scale in mbuttonfit when positive, parsed from the
     * maxscale= part of the detach parameter.
     */
    private double buttonMaxScale = 0.0;

    /**
     * Root pane given by the creator; the dock handler uses it whenever the sketcher is not shown
     * in the detached frame, and it supplies the action map when component actions are used.
     */
    private JRootPane rootPane;
    /**
     * Drag-and-drop helper built by getDnD; transient, so readObject sets it to null and builds it
     * again.
     */
    private transient DnD sketchDnD = null;
    /** The rlogic dialog. */
    private RlogicDialog rlogicDialog = null;
    /**
     * Group types parsed from disabledGroupTypesOnUI; null means none, and getDisabledGroupTypes
     * then returns an empty list.
     */
    private List<String> disabledGroupTypes;
    /**
     * Holds javascript source to evaluated onMolLoaderFinished event.
     */
    private String molLoaderFinishedJs = null;
    /**
     * Memo of the last exit confirmation. The start time of -1000 keeps the 100 ms reuse test
     * false on the first call, and the starting answer 2 (the Cancel code) is above the No code,
     * so the unchanged-document reuse does not apply either until a dialog has been answered.
     */
    private transient long lastExitDialogTime = -1000L;
    private transient int lastExitDialogAnswer = 2;
    /** The history entry current when the exit dialog was answered. */
    private transient MDocument lastExitDialogDoc;
    /**
     * Whether to ask confirmation on exit when there are unsaved changes
     */
    private boolean confirmExit = true;

    /**
     * Paste from the clipboard.
     */
    private static int PASTE = 0;
    /** The Constant COPY_DEFAULT. */
    private static int COPY_DEFAULT = 1;
    /**
     * Copy to Clipboard as SMILES.
     */
    private static int COPY_AS_SMILES = 2;
    /**
     * Cut. Copy to clipboard, and then remove the selection from the molecule being edited.
     */
    private static int CUT = 3;
    /**
     * Copy to Clipboard using the "dialog" format.
     */
    private static int COPY_OLE = 4;

    /**
     * Common GUI components.
     */
    private SketchGUIModule guiModule;
    /**
     * Listeners for SketchChangeEvents; kept apart from the property change support used for the
     * panel's bean properties.
     */
    private EventListenerList listenerList;
    /**
     * Generic change event built once by fireChangeEvent() and reused for every later notification
     * that has no specific type.
     */
    private SketchChangeEvent changeEvent;

    /** Status of the visibility of the toolbars. */
    private boolean toolbarVisible = true;
    /**
     * Memory to store the last selection tool.
     */
    private EditorTool lastSelectSM;
    /**
     * Current active tool.
     */
    private EditorTool currentTool;

    /**
     * Requested personalization flag, already combined with read and write permission by
     * setPersonalizationEnbaled; isPersonalizationEnabled adds further conditions before it
     * counts.
     */
    private boolean personalizationEnabled = true;
    /**
     * Manager object of loaded docking modules.
     */
    private AloeDockHandler dockHandler;
    /**
     * Configuration and shortcut locations from parameters. Any of them being non-null turns
     * personalization off, and loadPersonalization then loads these sources instead of the user's
     * own directory.
     */
    private String configurationURL = null;
    private String shortcutURL = null;
    /**
     * Published as the closeEnabled property; setWinmode turns it on when detaching and, when
     * attaching, keeps it only for a standalone panel.
     */
    private boolean closeEnabled = true;

    /**
     * Changed only through setDetached, which fires detachMode only on a real change.
     */
    private boolean detached;

    /**
     * Directory given to the GUI module for personal configuration files when personalization is
     * on.
     */
    private String customizationDirectory;

    /**
     * Source and destination of the edited structure when the sketcher edits a value for another
     * component; while it is set, the transfer button shows and button mode is refused.
     */
    private MoleculeProvider moleculeProvider;
    /**
     * Whether to show yes-no dialog when a transfer to JavaScript is performed.
     */
    private boolean showTransferDialog;
    /**
     * Published as transferButtonVisible; set from a parameter, a user setting, or whenever a
     * molecule provider is attached or removed.
     */
    private boolean transferButtonVisible;
    /**
     * Whether the toolbars can be detached or not.
     */
    private boolean toolbarFloatable = true;

    /**
     * Scheduler and loader threads are static, so every panel in the JVM shares one background
     * module loader and one preloader; the static synchronized helpers create them once and
     * restart dead threads.
     */
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;

    private static ScheduledLoader preloader = null;

    /** The configuration save timer. */
    private Timer configurationSaveTimer;
    /**
     * Set by markMenuDirty and cleared by savePersonalisation, both under saveLock, so one write
     * follows any number of changes.
     */
    private boolean menuChanged;
    /**
     * Serialized configuration location; passed to the GUI module when it is created and, when
     * present, turns personalization off.
     */
    private String serializedConfigurationURL = null;
    /**
     * Actual value of valenceCheckEnabled applet/application attribute.
     */
    private boolean isValenceCheckEnabledParameter = true;
    /**
     * When false, doTransfer clears the selection before handing the structure to the provider.
     */
    private boolean transferSelection = true;
    /**
     * When true, the GUI module binds its actions into the root pane's action map, and
     * personalization is never saved.
     */
    private boolean useComponentActions = false;
    /**
     * Null unless abbreviated groups are allowed. Its methods use it as a lock, so calls that add
     * or remove user groups need it to exist.
     */
    private AbbrevGroupStorage abbrevgroupStorage = null;
    /**
     * Print helper created on the first print and reused afterwards.
     */
    private Print marvinPrint;
    // file handling fields
    private String loadFormat = null;
    /**
     * Tracks a run of 3D view rotations: the first release in rotate navigation historizes, later
     * releases replace that entry, and any other release or a successful undo starts a new run.
     */
    private boolean isViewRotated = false;
    /**
     * The one listener installed on the canvas for click, motion and wheel events; it forwards
     * them to the current tool.
     */
    private MouseAdapter mouselistener;

    /**
     * Mappers added for outside canvas listeners. Removal finds an entry with indexOf on a freshly
     * built mapper, so it depends on the mapper's equals treating mappers of the same listener as
     * equal.
     */
    private List<CanvasMouseEventMapper> canvasEventHandlers = new ArrayList<CanvasMouseEventMapper>();
    /**
     * Flag used to ignore certain <b>subsequent</b> mouse events after a popup
     * was triggered. The problem arises from the fact that Unix-like systems
     * throw popup on <b>mouse pressed</b> event while Windows likes on
     * <b>mouse released</b> event.
     */
    private boolean popupTriggeredOnUnixLikeSystems = false;
    /**
     * Owns the document, selection, history and painter; every editing call in this panel goes
     * through it.
     */
    private final MolEditor editor;

    public SketchPanel(Component parent, int dim, JRootPane rootPane, UserSettings settings) {
        super(parent, settings);
        // Checks the licence before any component or editor is created.
        LicenseHandler.getInstance().checkLicense("Marvin Beans");

        // Marks the shared user settings as belonging to a sketcher before any other setting is
        // read.
        this.userSettings.setProperty("isSketcher", "true", false);
        increaseNumberOfRunningSketches();

        // clear the color scheme bits of the display options
        painterCommon.setDispopts((painterCommon.getDispopts() & ~0x38) | 0);

        // One-shot 15 second timer with this panel as listener. actionPerformed recognises it as
        // the event source and saves the personalisation, and stateChanged restarts it, so a burst
        // of dock changes produces a single save.
        configurationSaveTimer = new Timer(15000, this);
        configurationSaveTimer.setRepeats(false);

        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        // The painter shares painterCommon, so display options set on the panel reach the editor's
        // painter without copying. getScale is still 0.0 here because molInit has not run yet.
        MolPainter painter = new MolPainter(painterCommon);
        painter.setScale(getScale());
        this.editor = new MolEditor(painter);

        // Relays editor events as bean properties: selectionChanged with the state text, and
        // hasSelection and selectionEmpty as exact complements, so listeners can bind to either.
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
        // Must run before the canvas is built, because the canvas constructor takes the keyboard
        // input.
        createKeyBoardInput();

        this.sketchCanvas = new SketchCanvas(painter, keyboardInput, editor.getContext());
        // The template handler keeps a reference to this panel; molInit later calls its init and
        // setProperties.
        templateHandler = new TemplateHandler(this);

        // Goes through the override, which swaps background and rendering between the
        // per-dimension defaults when the dimension changes.
        setCleanDim(dim);

        setToolbarVisible(true);

        this.rootPane = rootPane;

        // Outer layout: mainPanel fills cell (0,0) with full weight; the status bar, when shown,
        // takes the next row without vertical weight.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.;
        gbc.weighty = 1.;

        this.mainPanel = new JPanel();
        gbl.setConstraints(add(this.mainPanel), gbc);

        this.mainPanel.setLayout(new BorderLayout());
        this.dockPane = new DockPane(1, 0, 0, 0);
        // The canvas takes focus so keyboard input and key bindings reach it; the focus and mouse
        // listeners below keep sending focus back to it.
        this.sketchCanvas.setFocusable(true);

        // Scrollbars are not focusable, so clicking them never takes focus from the canvas; their
        // mouse listener returns focus explicitly as well.
        this.vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        this.vscrollbar.addAdjustmentListener(this);
        this.vscrollbar.setFocusable(false);

        this.hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        this.hscrollbar.addAdjustmentListener(this);
        this.hscrollbar.setFocusable(false);

        // Inner grid: canvas at (0,0) with all extra space, vertical scrollbar at (1,0) stretched
        // vertically, horizontal scrollbar at (0,1) stretched horizontally.
        JPanel canvpan = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();

        // Registers drop support on the dock pane and canvas panel; skipped in headless mode.
        initDnD(dockPane, canvpan);

        canvpan.setLayout(cgbl);
        GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();

        cgbc.fill = GridBagConstraints.BOTH;
        cgbc.gridwidth = 1;
        cgbc.gridheight = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 1.0;

        canvpan.add(this.sketchCanvas);
        cgbl.setConstraints(this.sketchCanvas, cgbc);

        cgbc.fill = GridBagConstraints.VERTICAL;
        cgbc.gridx = 1;
        cgbc.weightx = 0.0;
        canvpan.add(this.vscrollbar);
        cgbl.setConstraints(this.vscrollbar, cgbc);

        // gridheight REMAINDER together with gridy 1 makes the horizontal scrollbar the last row
        // under the canvas column.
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

        // Installs a bond tool as the first tool so currentTool is non-null before any mouse event
        // arrives; the mouse handlers and resetCurrentTool dereference it without checks.
        this.initBondSM();

        // The panel listens to its own property changes; propertyChange handles mol, dimension,
        // chiralitySupport and the other properties it reacts to.
        this.addPropertyChangeListener(this);

        // Clears the field and builds the drag-and-drop helper, the same sequence readObject uses
        // after deserialization.
        this.sketchDnD = null;
        this.getDnD();

        // mouse listeners
        this.mouselistener = new SketchMouseListener(this);
        this.sketchCanvas.addMouseListener(this.mouselistener);
        this.sketchCanvas.addMouseWheelListener(this.mouselistener);
        this.sketchCanvas.addMouseMotionListener(this.mouselistener);
        // The panel hears canvas resizes and rebuilds scrollbars and name box widths in
        // componentResized.
        this.sketchCanvas.addComponentListener(this);

        // Both location fields are still null at this point, so this requests personalization;
        // molInit may change it through the customizationEnabled parameter.
        this.setPersonalizationEnbaled(this.shortcutURL == null && this.configurationURL == null);

        // Focus given to the panel itself is passed straight on to the canvas.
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

        // Clicking a scrollbar hands focus back to the canvas so keyboard editing keeps working.
        MouseAdapter mlistener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(mlistener);
        vscrollbar.addMouseListener(mlistener);
    }

    /**
     * Adds this instance to both static counters; finalize takes it off live only.
     */
    private static void increaseNumberOfRunningSketches() {
        total++;
        live++;
    }

    /**
     * Wraps drop target creation in the hourglass cursor. In a headless environment it returns at
     * once, and a SecurityException is shown as a firewall error; the finally block ends the
     * hourglass on every path after it began.
     */
    private void initDnD(DockPane pane, JPanel canvpan) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }

        beginHourglass();

        try {
            new DockDropTarget(this, pane, canvpan);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Installs a bond tool built from BondSM.createBond(1) without centralizing, resizing,
     * releasing or the nomore flag.
     */
    private void initBondSM() {
        BondSM sm = new BondSM(getEditor(), this, BondSM.createBond(1));
        setSketchMode(sm, false, false, false, false);
    }

    /**
     * Builds the status bar on first use; the GUI module is cast to the sketch module type, so it
     * must be a SketchGUIModule.
     */
    private SketchStatusBar getStatusBar() {
        if (this.theStatusBar == null) {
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
     * Switching provider fires the moleculeProvider property, shows the transfer button only when
     * a provider exists, and loads the provider's molecule, or an empty one when cleared. The
     * history is then cleared and the new state historized, so undo cannot go back past the
     * provider's structure.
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

    /**
     * Listeners are stored under the SketchChangeListener class key in the EventListenerList.
     */
    public synchronized void addSketchChangeListener(SketchChangeListener listener) {
        listenerList.add(SketchChangeListener.class, listener);
    }

    public synchronized void removeSketchChangeListener(SketchChangeListener listener) {
        listenerList.remove(SketchChangeListener.class, listener);
    }

    /**
     * getListeners returns an array copy, so listeners added or removed while this event is
     * delivered only affect later events.
     */
    protected void fireChangeEvent(SketchChangeEvent e) {
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);
        for (SketchChangeListener listener : listeners) {
            listener.stateChanged(e);
        }
    }

    protected void fireChangeEvent() {
        // The generic event is created once and reused, so listeners should not keep or compare
        // event instances.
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

    /**
     * Showing copies the constraints of the last child (mainPanel, or the status bar itself when
     * already present), moves them one row down, fills horizontally and gives no vertical weight.
     * Hiding removes the bar only if it has been built. Property change support fires
     * statusBarVisible only when the value really changed.
     */
    public void setStatusBarVisible(boolean val) {
        boolean old = this.hasStatusBar;

        if (val) {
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
            if (this.theStatusBar != null) {
                remove(getStatusBar());
            }
        }
        revalidate();

        this.hasStatusBar = val;
        this.changeListeners.firePropertyChange("statusBarVisible", old, val);
    }

    /**
     * Advances to the next enabled mode after the current one, wrapping to NONE. Example: current
     * TRANSLATE; the loop passes NONE, marks next at TRANSLATE, stops at ROTZ if at least two
     * points are selected, otherwise tries ROT3D, and if neither is enabled ends past the array
     * and picks NONE. With no movable selection it does nothing.
     */
    public void nextSelectionTransformMode() {
        final int[] rots = new int[]{
            TRANSFORMSEL_NONE,
            TRANSFORMSEL_TRANSLATE,
            TRANSFORMSEL_ROTZ,
            TRANSFORMSEL_ROT3D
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
            // next becomes true once the current mode is passed, so only modes after it are
            // considered; if the current mode is not in the array, no mode is ever chosen and the
            // result is NONE.
            next |= rots[idx] == current;
            idx++;
        }
        doSetSelectionMove(idx < rots.length ? rots[idx] : rots[0]);
    }

    /**
     * Opens a second sketcher in a dialog owned by this panel's window, working in 2D and sharing
     * the user settings. A SubstituentMoleculeProvider links the two panels, and exit confirmation
     * is turned off so closing the dialog never asks to save.
     */
    public void doAddNewSubstituent() {
        JDialog diag = new JDialog(SwingUtilities.getWindowAncestor(this));

        SketchPanel sketch = new SketchPanel(this, 2, diag.getRootPane(), this.getUserSettings());
        sketch.init();
        sketch.init();
        sketch.startstop(false);

        sketch.setMoleculeProvider(new SubstituentMoleculeProvider(this, sketch, diag));
        sketch.setConfirmExit(false);

        diag.add(sketch);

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
        // Builds the info string from the program name and the inherited version string.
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

    /**
     * Names accepted by the defaultTool parameter. forName uppercases the parameter and compares
     * it with the constant name without underscores; ATOM and BOND match by prefix so they can
     * carry a number after a colon. Example: "lassoSelect" becomes "LASSOSELECT" and matches
     * LASSO_SELECT; "bond:2" starts with "BOND" and getFlag returns 2.
     */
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

        /**
         * GUI action run by setSketchMode(String) for every mode except ATOM and BOND, which build
         * their tools directly.
         */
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
         * Constant name without underscores, e.g. ELECTRON_FLOW_2 gives ELECTRONFLOW2, which the
         * uppercased parameter must equal.
         */
        private String getID() {
            return name().replace("_", "");
        }

        private boolean isValidID(final String id) {
            return this.partial
                    ? id.startsWith(getID())
                    : id.equals(getID());
        }

        /**
         * Returns the first constant in declaration order that accepts the uppercased id; null for
         * a null id or when nothing matches.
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
         * Number after the first colon: "atom:6" gives 6, "bond" gives -1 because there is no
         * colon, "bond:x" gives -1 because parsing fails, and "bond:2:9" gives 2 since only the
         * second part is read.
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

    /**
     * Cleared when the disableSpecialNodes parameter is true; isPseudoEnabled reports it.
     */
    private boolean pseudoEnabled = true;

    @Override
    protected void molInit() throws Throwable {

        // Set before the inherited initialisation so getScale returns the default paint scale from
        // here on, unless the scale|mag parameter replaces it below.
        sketchScale = MolPainterCommon.DEFAULT_PAINT_SCALE;

        super.molInit();

        // Stick and merge distances default to 0.3 and 0.1 unless the stickdst and mergedst
        // parameters give others; they are applied after all parameters are read.
        double sr = 0.3, mr = 0.1;
        String s;

        // Besides the user setting, the value is also stored as a JVM-wide system property named
        // experimental.
        if ((s = getParameter("experimental")) != null) {
            setAllowExperimentalFeatures(Boolean.parseBoolean(s));
            System.setProperty("experimental", s);
        }

        if ((s = getParameter("autoCheckStructure")) != null) {
            setAutoCheckStructure(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(s);
        }

        if ((s = getParameter("confirmTransfer")) != null) {
            showTransferDialog = Boolean.parseBoolean(s);
        }

        if ((s = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("shortcuts")) != null) {
            shortcutURL = s;
        }

        if ((s = getParameter("menuconfig")) != null) {
            configurationURL = s;
        }

        if ((s = getParameter("serializedMenuconfig")) != null) {
            serializedConfigurationURL = s;
        }

        if ((s = getParameter("customizationDirectory")) != null) {
            customizationDirectory = s;
        }

        // The value withAtom makes deleting a terminal bond remove its terminal atom too. A given
        // parameter is also written to the user settings; otherwise the stored setting decides.
        if ((s = getParameter("terminalBondDeletionStyle")) != null) {
            getEditor().setDeleteRemovesTerminalAtoms(s.equals("withAtom"));
            userSettings.setTerminalBondDeletionStyle(s);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(userSettings.getTerminalBondDeletionStyle().equals("withAtom"));
        }

        // Rebinds the module action map at once; with no GUI module yet the call does nothing, and
        // getGUIModule repeats it when it creates the module.
        if ((s = getParameter("useComponentActions")) != null) {
            useComponentActions = isTrue(s);
            updateModuleActionMap();
        }

        if ((s = getParameter("transferSelection")) != null) {
            transferSelection = isTrue(s);
        }

        // Parsed with Double.parseDouble, so malformed text raises NumberFormatException out of
        // molInit; the value only becomes the painter scale at the setScale call further down.
        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.parseDouble(s);
        }

        // The same text is written to the user settings so they hold the same limit.
        if ((s = getParameter("maxscale")) != null) {
            maxScale = Double.parseDouble(s);
            userSettings.setProperty("maxScale", s, false); // Make UserSettings update its own maxScale
        }

        // Also tells an existing dock handler whether it manages the menu bar; a handler created
        // later receives the flag in getDockHandler.
        if ((s = getParameter("menubar")) != null) {
            hasmenubar = isTrue(s);
            if (dockHandler != null) {
                dockHandler.setHandleMenuBar(hasmenubar);
            }
        }

        if ((s = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(s);
        }

        // Shown or hidden immediately, so the layout gains or loses the status bar row here.
        if ((s = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(s);
            setStatusBarVisible(hasStatusBar);
        }

        if ((s = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(s);
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }

        if ((s = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(s);
        }

        if ((s = getParameter("stickdst")) != null) {
            sr = Double.valueOf(s);
        }

        if ((s = getParameter("mergedst")) != null) {
            mr = Double.valueOf(s);
        }

        // Undo depth passed to setUndo after parsing, 50 unless the undo parameter gives another
        // integer.
        int undo = 50;

        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        if ((s = getParameter("disabledGroupTypesOnUI")) != null) {
            // The greedy leading .* makes group 1 the last separator character in the text.
            // Example: "SRU,MUL" captures "," and yields [SRU, MUL]; "a,b;c" captures ";" and
            // yields [a,b, c]. Text without any separator becomes a one-element list, and an empty
            // string leaves the field null.
            Matcher m = Pattern.compile(".*([,;:|/\\\\-]).*").matcher(s);
            if (m.matches() && m.groupCount() > 0) {
                String separator = m.group(1);
                disabledGroupTypes = Arrays.asList(s.split(separator));
            } else if (!s.isEmpty()) {
                disabledGroupTypes = Arrays.asList(new String[]{s});
            }
        }

        // Each allowed-set initialiser receives the raw parameter, which is null when absent; any
        // atom is allowed for query atoms when the anyatom parameter exists.
        getEditor().initAllowedElements(getParameter("elements"));
        getEditor().initAllowedExtraBonds(getParameter("extraBonds"));
        getEditor().initAllowedQueryAtoms(getParameter("queryAtoms"), getParameter("anyatom") != null);
        getEditor().initAllowedAtomStrings(getParameter("atomStrings"));
        // Only the value true disables special nodes; it also clears pseudoEnabled so
        // isPseudoEnabled reports the restriction.
        if ((s = getParameter("disableSpecialNodes")) != null && isTrue(s)) {
            getEditor().disableSpecialNode();
            pseudoEnabled = false;
        }

        if ((s = getParameter("reactionSupport")) != null) {
            getEditor().setReactionSupported(isTrue(s));
        }

        // Rebuilds the painter with the stored atom size and the current bond spacing before scale
        // and distances are applied.
        setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacingInCCLengthUnit());

        setStickdst(sr);
        setMergedst(mr);
        setUndo(undo);
        // Zeroing sketchScale first makes setScale see a different old value, so the scale
        // property change always fires and the painter receives the scale even when it equals the
        // parsed one.
        double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

        if ((s = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(s));
        }

        // +++ set active sketcher help
        defaultHelpURL = new URL("https://docs.example/sketch-help");
        userSettings.setProperty("sketchHelp", "https://docs.example/sketch-help");
        // --- active sketcher help

        // Detach implies button mode.
        boolean buttononly = false;
        boolean showwindow = false;
        // The detach value is lowercased and scanned for substrings: show opens the detached
        // window, show or hide means button-only mode, size=WxH sets the canvas preferred size,
        // and maxscale= caps the button scale.
        if ((s = getParameter("detach")) != null) {
            s = StringUtil.toLowerCase(s);
            showwindow = s.indexOf("show") != -1;
            setDetached(showwindow);

            buttononly = showwindow || s.indexOf("hide") != -1;

            // "size=<width>x<height>" sets the preferred canvas size
            int i = s.indexOf("size=");
            // Example: "show,size=400x300,maxscale=2" gives width 400 from the text between size=
            // and x, and height 300 from after x up to the next comma, or to the end when no comma
            // follows.
            if (i != -1) {
                i += 5;
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));
                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }
                int h = Integer.parseInt(s.substring(j, i));
                sketchCanvas.setPreferredSize(new Dimension(w, h));
            }

            String maxS = "maxscale=";
            // The number after maxscale= is read to the end of the string, so this option has to
            // come last in the detach value.
            i = s.indexOf(maxS);
            if (i != -1) {
                i += maxS.length();
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }

        }

        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }

        // Replaces any configuration location with the bundled view-only configuration; a non-null
        // configuration location also turns personalization off.
        if ((s = getParameter("viewonly")) != null && isTrue(s)) {
            configurationURL = SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }

        // Without a parameter, the default carbon visibility and ligand order visibility come from
        // the user settings.
        if ((s = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }

        if ((s = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        // The template handler is initialised before abbreviated groups, because initUserTemplates
        // reads molecules with abbreviations from it.
        templateHandler.init();
        templateHandler.setProperties();

        // Only an explicit false disables abbreviated groups; storage, custom files and user
        // templates are then all skipped and the storage field stays null.
        boolean abbrevGroupsAllowed = true;
        if ((s = getParameter("abbrevgroupsAllowed")) != null) {
            abbrevGroupsAllowed = Boolean.valueOf(s);
        }
        setAbbrevGroupLoadingEnabled(abbrevGroupsAllowed);
        if (abbrevGroupsAllowed) {
            boolean userAbbrevGroupsAllowed = true;
            if ((s = getParameter("userAbbrevGroupsAllowed")) != null) {
                userAbbrevGroupsAllowed = Boolean.valueOf(s);
            }
            if ((s = getParameter("abbrevgroups")) != null) {
                abbrevgroupStorage = new AbbrevGroupStorage(s);
            } else {
                abbrevgroupStorage = new AbbrevGroupStorage();
            }
            // Custom files are split on commas or vertical bars and trimmed, so "a.mrv,
            // b.mrv|c.mrv" adds three files; an empty value adds none.
            String corporateAbbrevGroupsFile = "";
            if ((s = getParameter("customAbbrevgroups")) != null) {
                corporateAbbrevGroupsFile = s;
            }

            if (!corporateAbbrevGroupsFile.isEmpty()) {
                for (String file : corporateAbbrevGroupsFile.split("[,|]")) {
                    abbrevgroupStorage.addCustomFile(file.trim());
                }
            }

            abbrevgroupStorage.setUserAbbreviationsAllowed(userAbbrevGroupsAllowed);

            initUserTemplates();
        }

        // Personalisation must be loaded before the GUI module binds to the panel, and the dock
        // handler only reports changes when saving is allowed, so a read-only configuration never
        // starts the save timer.
        loadPersonalization();
        getGUIModule().bindComponent(this);

        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }

        // With a menu bar, the dock handler is given the root pane and the module's menu bar is
        // announced to menu bar listeners.
        if (hasmenubar) {
            getDockHandler().setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null) {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }

        // A defaultTool parameter picks the initial tool through Mode; otherwise the rectangle
        // selection action runs. Unknown names leave the bond tool from the constructor active.
        if ((s = getParameter("defaultTool")) != null) {
            setSketchMode(s);
        } else {
            setSketchMode(Mode.SELECT.toString());
        }

        if ((s = getParameter("zoomToScaffoldOnLoad")) != null) {
            userSettings.setZoomToScaffoldOnLoad(isTrue(s));
        }

        // Button mode only takes effect in an applet; the detached window opens when the detach
        // value contained show.
        setButtonmode(buttononly);
        if (showwindow) {
            setWinmode(true);
        }

        // Built after the text box editor field is known; when the text box editor is loaded
        // later, setEditorMode updates the bindings.
        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

        // The checker configuration location is read only when running as an applet.
        if (applet != null) {
            if ((s = getParameter("checkerConfigURL")) != null) {
                userSettings.setCheckerConfigURL(s);
            }
        }

        // Lays out the components first so setScrollbars measures the real canvas size; a canvas
        // without size yet makes setScrollbars return early.
        validate();

        setScrollbars();
    }

    private void setAllowExperimentalFeatures(boolean parseBoolean) {
        userSettings.setAllowExperimentalFeatures(parseBoolean);
    }

    @Override
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    /**
     * Notifies the listeners that the template window status changed.
     */
    public void templateWindowStatusChanged() {
        fireChangeEvent();
    }

    /**
     * Returns the template presentation model associated with the menu.
     *
     * @return the organisational structure representing the templates
     */
    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }

    /**
     * Adds molecule to "My Templates"
     *
     * @param m the molecule to be added
     */
    public void addToMyTemplates(Molecule m) {
        templateHandler.addToMyTemplates(m);
    }

    /**
     * Removes a template from "My templates"
     *
     * @param t template to remove
     */
    public void removeMyTemplate(Template t) {
        templateHandler.removeMyTemplate(t);
    }

    /**
     * @return true if the template manager is visible
     */
    public boolean isTemplateWindowVisible() {
        return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
    }

    /**
     * Shows or hides the template library under the hourglass cursor. Listeners get a type-0
     * change event now and, when a shown window later closes, a TEMPLATE_LIBRARY_CLOSED event; a
     * SecurityException becomes a firewall error.
     */
    public void setTemplateWindowVisible(boolean b) {
        beginHourglass();
        try {

            templateHandler.setTemplateLibraryManagerVisible(b);

            // notify listeners again when the opened window is closed
            if (b) {
                templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(java.awt.event.WindowEvent e) {
                        fireChangeEvent(new SketchChangeEvent(SketchPanel.this, SketchChangeEvent.TEMPLATE_LIBRARY_CLOSED));
                    }
                });
            }

            fireChangeEvent(new SketchChangeEvent(this, 0));
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /**
     *
     * @return template handler
     */
    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }
    
    @Override
    public void setProperties(Properties properties) {
        Properties p = properties;
        super.setProperties(p);
        p = getProperties();

        templateHandler.setProperties(p);

        if (isAbbrevGroupLoadingEnabled()) {
            loadAbbrevGroups();
        }
    }

    @Override
    public String getFormat() {
        String fmt = super.getFormat();
        if (fmt == null) {
            fmt = "DEFAULT";
        }
        if (fmt.equals("DEFAULT")) {
            MDocument doc = getEditor().getDocument();
            String f = doc.getInputFormat();
            if (f != null) {
                return f;
            }
        }
        return fmt;
    }

    /**
     * Does the action of the Undo button.
     */
    public void undo() {
        // Runs under the panel lock. When the label editor holds an unplaced floating object, undo
        // only cancels that object and counts as success without touching history; otherwise the
        // editor undoes and the tool is reset.
        synchronized (getMolPanelLock()) {
            boolean undoSuccesful = false;
            if (currentTool instanceof LabelEditorSM && currentTool.isFloatingObjectPainted()) {
                resetCurrentTool();
                undoSuccesful = true;
            } else {
                undoSuccesful = getEditor().undo();
                resetCurrentTool();
            }
            // After a successful undo, scale, view corner, dimension and scrollbar ranges are
            // restored from values kept with the history entry, and the rotated-view run restarts.
            if (undoSuccesful) { // Set values only for successful transaction
                isViewRotated = false;
                double newScale = getEditor().getPainter().getScale();
                setScale(newScale);
                Point corner = getEditor().getCorner();
                int cleanDim = getEditor().getMolDim();
                setCleanDim(cleanDim);
                setScrollbarsAfterUndo(corner, getEditor().getScrollBarVals());
            }
            updateControls();
            getCanvas().repaint();
        }
    }

    /**
     * Resets the current tool to the default state.
     * (After an interrupted mouse action - eg. undo/redo)
     */
    public void resetCurrentTool() {
        // Cancels whatever the current tool was in the middle of; currentTool must be non-null,
        // which the constructor ensures.
        currentTool.reset();
    }

    /**
     * Does the action of the redo button.
     */
    public void redo() {
        // Mirrors undo: a floating label object is dropped instead of redoing, and after success
        // scale, corner, dimension and scrollbars come from the history entry.
        synchronized (getMolPanelLock()) {
            boolean redoSuccessful = false;
            if (currentTool instanceof LabelEditorSM && currentTool.isFloatingObjectPainted()) {
                resetCurrentTool();
                redoSuccessful = true;
            } else {
                redoSuccessful = getEditor().redo();
                resetCurrentTool();
            }
            if (redoSuccessful) { // Set values only for successful transaction
                double newScale = getEditor().getPainter().getScale();
                setScale(newScale);
                Point corner = getEditor().getCorner();
                int cleanDim = getEditor().getMolDim();
                setCleanDim(cleanDim);
                setScrollbarsAfterUndo(corner, getEditor().getScrollBarVals());
            }
            updateControls();
            getCanvas().repaint();
        }
    }

    @Override
    public void molStart() {

        loadAbbrevGroups();

        String s;

        if ((s = getParameter("molLoaderFinishedEvent")) != null) {
            molLoaderFinishedJs = s;
        }

        if ((s = getParameter("mol")) != null) {
            startLoader(s, null, 0L, false);
        }

        // Valence options are applied to the molecule present now; a structure from the mol
        // parameter is set later when the loader finishes.
        Molecule mol = getMol();
        if (mol != null) {
            setValenceCheckOptions(mol);
        }
    }

    @Override
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            super.startstop(stopped);
            if (sketchCanvas != null) { // was initialized
                if (stopped) {
                    // panel stop
                    sketchCanvas.popupHidden(); // hide actual popup window

                    configurationSaveTimer.stop();
                    savePersonalisation();
                    if (preloader != null && preloader.isAlive()) {
                        try {
                            preloader.interrupt();
                        } catch (SecurityException se) {
                            preloader.setPriority(Thread.MIN_PRIORITY);
                        }
                    }
                    if (bgloader != null && bgloader.isAlive()) {
                        try {
                            bgloader.interrupt();
                        } catch (SecurityException se) {
                            bgloader.setPriority(Thread.MIN_PRIORITY);
                        }
                    }
                }
            }
        }

        // Starting again only does work in an applet: the periodic system starts loading and,
        // unless bgloadEnabled is false, the background scheduler is filled and its loader
        // started.
        if (!stopped) {
            if (BasicEnvironment.isApplet()) {
                PeriodicSystem.getIsotopeCount(); // dummy call to start loading the periodic system

                String s = getParameter("bgloadEnabled");
                boolean bgloadEnabled = true;
                if (s != null) {
                    bgloadEnabled = Boolean.parseBoolean(s);
                }
                if (bgloadEnabled) {
                    // load modules and resources in background
                    initBgscheduler();
                    s = getParameter("bgloadPriority");
                    if (s != null) {
                        // bgloadPriority is a comma-separated list of module nicknames; each is
                        // resolved to a module name and moved up in the shared background
                        // scheduler in the order given.
                        StringTokenizer stk = new StringTokenizer(s, ",");
                        while (stk.hasMoreElements()) {
                            String nickname = stk.nextToken();
                            String mod = SketchModuleLoaderTask.getModuleByNickname(nickname);
                            bgscheduler.putHigher(mod);
                        }

                    }
                    startBackgroundScheduledLoader(bgscheduler);
                }
            }
        }
    }

    /**
     * Creates the shared background scheduler once per JVM with the default background modules;
     * static synchronized, so concurrent panels cannot build two.
     */
    private static synchronized void initBgscheduler() {
        if (bgscheduler == null) {
            bgscheduler = new Scheduler(true);

            Collection<String> mods = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();
            for (String m : mods) {
                bgscheduler.put(m);
            }
        }
    }

    /**
     * Starts a new minimum-priority loader thread only when none exists or the previous one has
     * ended; a running loader keeps the scheduler it was given.
     */
    private static synchronized void startBackgroundScheduledLoader(Scheduler schedule) {
        if (bgloader == null || !bgloader.isAlive()) {
            bgloader = new ScheduledLoader(6000, Thread.MIN_PRIORITY);
            bgloader.setScheduler(schedule);
            bgloader.start();
        }
    }

    /**
     * Creates the shared preload scheduler once.
     */
    private static synchronized void initPreloadscheduler() {
        if (preschedule == null) {
            preschedule = new Scheduler();
        }
    }

    /**
     * Starts a preload thread only when none is alive, reusing the shared scheduler.
     */
    private static synchronized void startPreLoader() {
        if (preloader == null || !preloader.isAlive()) {
            preloader = new ScheduledLoader();
            preloader.setScheduler(preschedule);
            preloader.start();
        }
    }

    /**
     * Starts preloading the modules given in the "preload" parameter.
     */
    public void startPreload() {
        // The preload parameter lists module nicknames separated by commas; each resolved module
        // is queued before the preloader starts.
        String s;

        if ((s = getParameter("preload")) != null) {

            initPreloadscheduler();
            StringTokenizer stk = new StringTokenizer(s, ",");
            while (stk.hasMoreElements()) {
                String nickname = stk.nextToken();
                String mod = SketchModuleLoaderTask.getModuleByNickname(nickname);
                preschedule.put(mod);
            }

            startPreLoader();
        }
    }

    @Override
    public void closeWindows() {
        setPeriodicSystemVisible(false);
        super.closeWindows();
    }

    private int showIsSaveDialog() {
        // Returns YES_OPTION, NO_OPTION, CANCEL_OPTION, or CLOSED_OPTION when the dialog is
        // dismissed.
        return JOptionPane.showConfirmDialog(this,
                RESOURCES.getString("exitQuestion"),
                RESOURCES.getString("exitQuestionTitle"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Returns YES_OPTION without asking when confirmation is off; otherwise the user's Yes or No,
     * or CLOSED_OPTION on dismissal.
     */
    private int showConfirmTransferDialog() {
        if (!showTransferDialog) {
            return JOptionPane.YES_OPTION;
        }
        return JOptionPane.showConfirmDialog(this,
                RESOURCES.getString("transferQuestion"),
                RESOURCES.getString("transferQuestionTitle"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Sets whether a confirmation dialog should be shown when user attempts to
     * exit the Sketcher with unsaved changes.
     */
    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    /**
     * Returns whether a confirmation dialog will be shown when user attempts to
     * exit the Sketcher with unsaved changes.
     */
    public boolean isConfirmExit() {
        return confirmExit;
    }

    @Override
    public boolean isExitCanceled() {
        // No question is asked in an applet, when confirmation is off, or in a child panel; an
        // unedited or empty document never blocks exit either.
        if (applet != null || !isConfirmExit() || getParentMolPanel() != null) {
            return false;
        }

        MolEditor med = getEditor();
        if (!med.isDocumentEdited() || med.isEmpty()) {
            return false;
        }

        int r = JOptionPane.NO_OPTION;

        // a repeated request shortly after the dialog, or a Yes or No while the document is
        // unchanged since, reuses its answer
        if (System.currentTimeMillis() - lastExitDialogTime < 100 || lastExitDialogAnswer <= JOptionPane.NO_OPTION
                && lastExitDialogDoc == med.getHistory().getDocument()) {
            return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
        }
        // Only reached when no earlier answer can be reused; time, answer and history document are
        // recorded so the next request can reuse them.
        r = showIsSaveDialog();

        lastExitDialogTime = System.currentTimeMillis();
        // closing the dialog counts as Cancel
        lastExitDialogAnswer = r == JOptionPane.CLOSED_OPTION ? JOptionPane.CANCEL_OPTION : r;
        lastExitDialogDoc = med.getHistory().getDocument();

        // No exits without saving; Cancel or a closed dialog blocks exit.
        if (r == JOptionPane.NO_OPTION) {
            return false; // User chooses "No" on the dialog box
        }

        if (r != JOptionPane.YES_OPTION) {
            return true; // exit canceled
        }

        // saved?
        isSavedBeforeExit = false;
        saveMolfile(getFile(), med.getMol(), null);

        if (isSavedBeforeExit) {
            return false; // saved
        } // else - not saved

        // A failed or canceled save is recorded as Cancel, so a request repeated within 100 ms is
        // also canceled without a second dialog.
        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
        return true; // "cancel" chosen in the save dialog box
    }

    @Override
    public void destroy() {
        // In an applet the root pane and applet references are dropped before the inherited
        // destroy runs.
        if (applet != null) {
            rootPane = null;
            applet = null;
        }

        super.destroy();

        // The dock handler is disposed before the GUI module it was built from.
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }

    @Override
    public void exit() {
        exit(true);
    }

    @Override
    public void exit(boolean destroy) {
        // Ends any text box editing first so unfinished text is not left in an editor.
        setEditorMode(0);

        UserSettings settings = getUserSettings();

        // The background is stored in the 3D or 2D setting slot according to the current clean
        // dimension; the colour scheme is stored only when it was changed from the GUI.
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }

        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }

        settings.setSketchImplicitH(getImplicitH());
        removeMouseListener(mouselistener);
        removeMouseMotionListener(mouselistener);
        removeMouseWheelListener(mouselistener);
        super.exit(destroy);
    }

    @Override
    public void paint(Graphics g) {
        // Applies pending layout before painting so components are placed at their final sizes.
        validate();
        super.paint(g);
    }

    /**
     * ChangeListener interface.
     *
     * @param e A change event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Called by the dock handler; marks the configuration changed and restarts the 15 second
        // timer, so a series of dock changes leads to one save when it fires.
        markMenuDirty();
        configurationSaveTimer.restart();
    }

    @Override
    public void windowOpened(WindowEvent ev) {
    }
    
    /**
     * Molecules read from a multi-structure file, keyed by index. With more than one entry, doSave
     * asks for a location instead of overwriting the source file, and a successful save clears the
     * map.
     */
    private Map<Integer, Molecule> moleculeMap;

    /**
     * Closes the window.
     *
     * @param ev window event
     */
    // Tasks which has to be done if the window is closed by the 'x' button
    @Override
    public void windowClosing(WindowEvent ev) {
        // Reacts only to the sketcher's own frame, that is the detached frame or a frame whose
        // content pane is this panel. It leaves window mode, re-enters the embedded view when
        // undetaching by the close button is allowed and the applet is large enough, and in an
        // applet exits without destroying.
        synchronized( getMolPanelLock() ) {

        final Object o = ev.getSource();

        if(o==mframe || (o instanceof JFrame && ((JFrame)o).getContentPane()==this)) {
            setWinmode(false);
            if(undetachByX && canDockWindowSketcher()) {
                setButtonmode(false);
            }
            if (applet != null) {
                exit(false);
            }
        }

        }
    }

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowClosed(WindowEvent ev) {}

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowIconified(WindowEvent ev) {}
    
    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowDeiconified(WindowEvent ev) {}

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowActivated(WindowEvent ev) {
    }

    /**
     * Currently does nothing.
     *
     * @param ev window event
     */
    @Override
    public void windowDeactivated(WindowEvent ev) {}

    public void closeGroupCreationDialog(Window w) {
        // Unregisters the closed dialog window, refreshes controls, turns selection transform off
        // with TRANSFORMSEL_NONE and repaints.
        unregWindow(w);
        updateControls();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
    }

    /**
     * Opens file.
     * <p>
     * The chosen file is passed to openFile method.
     */
    public void doOpen() {
        // The load format chosen last time is offered again, and it is updated only when the user
        // did not cancel. Errors from loading are shown; a SecurityException is shown as a
        // firewall error.
        beginHourglass();
        try {
            final FileLoader fl = new FileLoader(new OpenFileChooserFactory(loadFormat), new OpenInputHandler(), this);

            // Walks up the parent chain to the enclosing Frame, which owns the file dialog.
            Component parent = getParent();

            while(!(parent instanceof Frame)) parent = parent.getParent();

            try {
                fl.openFile(getLoadCwdFromUserSettings(),parent, getClean2dOpts());

                if (!fl.isCanceled()) {
                    loadFormat = fl.getFormat();
                }
            } catch (final Exception e) {
                getErrorDisplay().error(e);
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Adds file to canvas.
     */
    public void doAppend() {
        // Works like doOpen but the append handler adds the chosen structures to the current
        // document, and the chosen format is not remembered.
        beginHourglass();
        try {
            final boolean showLoad = isTrue(userSettings.getAbsoluteLabelVisible());
            final FileLoader fl = new FileLoader(new AppendFileChooserFactory(loadFormat), new AppendInputHandler(), this);

            Component parent = getParent();

            while(!(parent instanceof Frame)) parent = parent.getParent();

            try {
                fl.openFile(getLoadCwdFromUserSettings(), parent, getClean2dOpts());
                
            } catch (final Exception e) {
                getErrorDisplay().error(e);
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doOpenImage() {
        // The chooser opens in the stored load directory and offers only the image filter.
        final JFileChooser jfc = new JFileChooser(userSettings.getSketchLoadWorkingDir());
        jfc.setAcceptAllFileFilterUsed(false);
        
        jfc.addChoosableFileFilter(new FileFilter() {
            
            @Override
            public String getDescription() {
                return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg, *.tif)";
            }
            
            @Override
            public boolean accept(File f) {
                
                // Directories are accepted so the user can navigate; files pass on a
                // case-insensitive extension check, so PHOTO.PNG counts as a png.
                if(f.isDirectory()) return true;
                
                final String filename = f.getName();
                final String lowerCaseFileName = StringUtil.toLowerCase(filename);

                return (lowerCaseFileName.endsWith(".bmp")
                                        || lowerCaseFileName.endsWith(".jpg")
                                        || lowerCaseFileName.endsWith(".jpeg")
                                        || lowerCaseFileName.endsWith(".png")
                                        || lowerCaseFileName.endsWith(".gif")
                                        || lowerCaseFileName.endsWith(".svg")
                                        || lowerCaseFileName.endsWith(".tif")
                                        || lowerCaseFileName.endsWith(".tiff"));				
            }
        });
        
        jfc.setDialogType(JFileChooser.OPEN_DIALOG);
        jfc.setDialogTitle("Import Image");
        
        // The working directory is updated and the image imported only when the user approves.
        if(jfc.showDialog(this, "Open") == JFileChooser.APPROVE_OPTION) {
            userSettings.setSketchLoadWorkingDir(jfc.getSelectedFile().getAbsolutePath());
        } else {
            return;
        }

        try {
            if (jfc.getSelectedFile() != null) {
                // When an image import service location is configured, it is passed to the
                // importer as an option string; otherwise the options stay null.
                String opts = null;
                if(userSettings.getImageImportServiceURL() != null && !userSettings.getImageImportServiceURL().isEmpty()) {
                    opts = "imageImportServiceURL=" + userSettings.getImageImportServiceURL();
                }

                final MolImporter importer = new MolImporter(jfc.getSelectedFile(), opts);
                final Molecule mol = importer.read();
                // A structure recognised without coordinates has dimension 0 and is cleaned in 2D
                // before display.
                if (mol.getDim() == 0) {
                    Cleaner.clean(mol, 2, null);
                }
                setMol(mol);
                // The imported structure counts as unedited and has no source file, so a later
                // save asks for a location.
                getEditor().resetDocumentEdited();
                importer.close();
                setFile(null);
                setLoadCwdToUserSettings(null);
                setMoleculeMap(null);
            }
        } catch (final IOException e) {
            getErrorDisplay().error(e.getMessage(), e);
            e.printStackTrace();
        }
    }
    
    public void doOpenWithChemicalizeOrg()  { 

        // Nothing is searched for a missing or empty molecule; the user is told instead.
        if(getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in Chemicalize");
            return;
        }
        
        AbstractDialog dialog = null; 
        
        List<String> options = new ArrayList<String>();
        options.add("Exact search (with properties)");
        options.add("Substructure search");
        options.add("Similarity search (>50%)");  
        
        // The chooser needs a parent dialog or frame; without either no dialog is built and the
        // method does nothing.
        if(getParentDialog() != null) {
            dialog = new RadioChooserDialog(null, options, getParentDialog(), 
                "Search in chemicalize.org" , true);
        } else if(getParentFrame() != null) {
            dialog = new RadioChooserDialog(null, options, getParentFrame(), 
                "Search in chemicalize.org" , true);
        }
        
        if(dialog != null) {
            
            dialog.open();
            
            if(!dialog.isCanceled()) {
                
                final int result = ((RadioChooserDialog) dialog).getSelectedIndex();
                // The structure is sent as SMILES; when export fails the string stays empty and
                // the search is opened with an empty query.
                String molstr = "";
                try {
                    molstr = MolExporter.exportToFormat(getMol(), "smiles");
                } catch(final IOException e) {} 
                String urlForChmicalize = null;
                
                // Index 0 is the exact search, 1 the substructure search, and any other index the
                // similarity search.
                if(result == 0) {
                    urlForChmicalize = "http://www.chemicalize.org/?mol="+molstr+"&source=marvin";
                } else if (result == 1) {
                    urlForChmicalize = "http://www.chemicalize.org/search/#m="+molstr+"/t=s/h=0";
                } else {
                    urlForChmicalize = "http://www.chemicalize.org/search/#m="+molstr+"/t=t/h=0";
                }
                
                try {
                    NetUtil.openURL(urlForChmicalize);
                } catch(final Exception e) {
                    JOptionPane.showMessageDialog(this, "Error during opening chemicalize.org in default browser");
                    e.printStackTrace();                           
                }
            }   
        }  
    }

    public void doOpenWithPubChem() {

        // An empty or missing molecule shows a message and no search starts.
        if(getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in PubChem");
            return;
        }

        try {

            PubChemDialog pcd = null;
            
            if(getParentDialog() != null) {
                pcd = new PubChemDialog(getParentDialog(), "Search in PubChem", true);
            } else if(getParentFrame() != null) {
                pcd = new PubChemDialog(getParentFrame(), "Search in PubChem", true);
            } else {
                JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
                return;
            }
            
            pcd.open();
            
            if(!pcd.isCanceled()) {
                
                String molstr = "";
                try {
                    molstr = MolExporter.exportToFormat(getMol(), "smiles");
                } catch(final IOException e) {} 
                
                String query;
                // Choice 1 searches by similarity with the chosen percentage, 2 by substructure, 3
                // by superstructure, and any other value runs the exact search.
                switch (pcd.getChoice()) {
                case 1:
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp="+pcd.getPercentage();
                    break;
                case 2:
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp=subsch";
                    break;
                case 3:
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp=supsch";
                    break;
                default: //exact search
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data="+molstr+"&simp_schtp=fs";
                    break;
                }
                
                NetUtil.openURL(query);
            }
        } catch(final Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening PubChem in default browser");
            e.printStackTrace();
        }	    
    }
    
    public void doOpenWithChemSpider() {

        if(getMol() == null || getMol().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Can not search empty molecule in ChemSpider");
            return;
        }

        try {
            
            String molstr = "";
            try {
                molstr = MolExporter.exportToFormat(getMol(), "smiles");
            } catch(final IOException e) {} 
            
            // Builds a form-encoded body with query and token fields; after URL encoding it is
            // ASCII, so the character count written as Content-Length equals the byte count.
            String data = URLEncoder.encode("query", "UTF-8") + "=" + URLEncoder.encode(molstr, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode("YOUR_CHEMSPIDER_TOKEN", "UTF-8");
           
            String hostname = "www.chemspider.com";
            final int port = 80;
            InetAddress addr = InetAddress.getByName(hostname);
            // Sends a plain HTTP/1.0 POST over a socket on port 80 and reads the reply line by
            // line.
            Socket socket = new Socket(addr, port);
           
            String path = "/Search.asmx/SimpleSearch";

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            wr.write("POST " + path + " HTTP/1.0\r\n"); 
            wr.write("Content-Length: " + data.length() + "\r\n");
            wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
            wr.write("\r\n");
           
            wr.write(data);
            wr.flush();      
       
            BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
              
            String line = null;
            boolean found = false;
            // Skips lines until one starts with <ArrayOfInt; the next line must hold the first
            // hit.
            while (found == false && (line = rd.readLine()) != null) {
                if(line.startsWith("<ArrayOfInt")) found = true;
            }
            
            if(found) { 
                   line = rd.readLine();                  
                   if(line != null && line.startsWith("  <int>")) {   
                       
                       // Example: "  <int>1234</int>" is 17 characters, and substring(7, 11) cuts
                       // off the 7-character prefix and the 6-character closing tag, leaving 1234.
                       final int id = Integer.parseInt(line.substring(7, line.length() - 6));      	   
                       NetUtil.openURL("http://www.chemspider.com/Chemical-Structure."+id+".html");
                   } else {
                       JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
                   }
            } else {
                   JOptionPane.showMessageDialog(this, "Can not find structure in ChemSpider");
            }
               
            wr.close();
            rd.close();
        } catch(final Exception e) {
            JOptionPane.showMessageDialog(this, "Error during opening ChemSpider in default browser");
            e.printStackTrace();
        }	    
    }
    
    public void doTransfer() {
        // Yes transfers the structure when it changed; Yes or No finish editing and detach the
        // provider; a closed dialog keeps editing. The transfer action event is forwarded in every
        // case, even without a provider.
        if (moleculeProvider != null) {
            int option = showConfirmTransferDialog();
            if (option == JOptionPane.YES_OPTION && getEditor().hasChanged()) {
                if (!transferSelection) getEditor().unselect();
                moleculeProvider.setMolecule(getEditor().getMol());  
            }
            if (option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        }
        forwardEvent("transfer");
    }

    public void doClose() {
        doCloseImpl();
        forwardEvent("close");
    }
    
    private void doCloseImpl() {
        // Window mode is left only when exit is not canceled, but an attached provider is finished
        // and detached whatever the answer was.
        beginHourglass();
        try {
            if (!isExitCanceled()) {
                setWinmode(false);
            }
            if (moleculeProvider != null) {
                moleculeProvider.editingFinished();
                setMoleculeProvider(null);
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

     private void forwardEvent(String command){
        // Uses a throwaway menu item named after the command as the event source, so action
        // listeners see the same name and command as from a real menu item.
        JMenuItem menu = new JMenuItem();
        menu.setName(command);
        fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
    }

     protected FileSaver createFileSaver(boolean forceSaveAs) {
         // The byte order mark is written only when the user settings ask for it.
         return new FileSaver(forceSaveAs, getUserSettings().isSaveBOM() ? FileSaver.WriteBOM.ON : FileSaver.WriteBOM.OFF);
     }

    /**
     * Saves the molecule to the last opened/saved file.
     */
    public void doSave() {
        final FileSaver fileSaver = createFileSaver(false);

        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        File f = getFile();

        // Global GUI properties go into the file only when saving them is enabled.
        final MPropertyContainer mpc = initMpcForSave();
        
        // With no current file, or when the structure came from a multi-molecule file, the save
        // directory is offered so the source file is not overwritten.
        if (null == f || (null != moleculeMap && moleculeMap.size() > 1)) {
            f = getSaveCwdFromUserSettings();
        }

        beginHourglass();

        try {
             
            // A clone is saved so the scale property added below never reaches the edited
            // document.
            final Molecule cloneMoleculeWithDocument = getMol().cloneMoleculeWithDocument();
            
            if (userSettings.getSaveLoadZoomFactorToMRV()) {
                // The stored scale has the screen resolution correction removed; setMolImpl
                // applies it again when such a file is loaded.
                cloneMoleculeWithDocument.getDocument().properties().set("scale", new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(getScale())));
            }

            f = fileSaver.preformSave(cloneMoleculeWithDocument, f, getMoleculeMap(), getParentFrame(), mpc, userSettings.isAdvancedSave());

            // A null file means the user canceled and nothing changes. On success the document
            // counts as saved, the file and directory are remembered, a multi-molecule map is
            // dropped, and the saver's advanced flag and format become the new defaults.
            if (null != f) {
                isSavedBeforeExit = true;
                getEditor().resetDocumentEdited();
                setFile(f);
                setSaveCwdToUserSettings(new File(f.getAbsolutePath()));
                if (null != moleculeMap && moleculeMap.size() > 1) {
                    moleculeMap = null;
                }

                userSettings.setAdvancedSave(fileSaver.isAdvanced());
                userSettings.setDefaultSaveFormat(fileSaver.getFormat());
            }
        } catch (final Exception e) {
            getErrorDisplay().error(e);
        } finally {
            endHourglass();
        }
    }

    private MPropertyContainer initMpcForSave() {
        // Returns null when global GUI properties are not saved; otherwise adds isSketcher=true so
        // a reader can tell the file came from the sketcher.
        final MPropertyContainer mpc = getSaveGlobalGUIProperties() ? getGlobalGUIProperties() : null;
        if (mpc != null)
        {
            mpc.set("isSketcher", new MBooleanProp(true));
        }
        return mpc;
    }

    @Override
    public void saveMolfile(File f, Molecule mol, String opts)
    {
        // Sets the file and molecule and then runs doSave, so saving goes through the same format
        // and property handling.
        setFile(f);
        setMol(mol);
        doSave();
    }

    /**
     * Saves the molecule in the canvas,
     * asking for the file name.
     */
    public void doSaveAs() {
        // Like doSave, but the saver always asks for a location and the current file is offered as
        // the suggestion; the multi-molecule rule does not apply here.
        final FileSaver fileSaver = createFileSaver(true);

        fileSaver.setFormat(userSettings.getDefaultSaveFormat());

        final MPropertyContainer mpc = initMpcForSave();

        File f = getFile();

        beginHourglass();

        if (null == f) {
            f = getSaveCwdFromUserSettings();
        }

        try {
            final Molecule cloneMoleculeWithDocument = getMol().cloneMoleculeWithDocument();
            
            if (userSettings.getSaveLoadZoomFactorToMRV()) {
                cloneMoleculeWithDocument.getDocument().properties().set("scale", new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(getScale())));
            }
            
            f = fileSaver.preformSave(cloneMoleculeWithDocument, f, getMoleculeMap(), getParentFrame(), mpc, userSettings.isAdvancedSave());

            if (null != f) {
                isSavedBeforeExit = true;
                getEditor().resetDocumentEdited();
                setFile(f);
                setSaveCwdToUserSettings(new File(f.getAbsolutePath()));
                if (null != moleculeMap && moleculeMap.size() > 1) {
                    moleculeMap = null;
                }

                userSettings.setAdvancedSave(fileSaver.isAdvanced());
                userSettings.setDefaultSaveFormat(fileSaver.getFormat());
            }
        } catch (final Exception ioe) {
            getErrorDisplay().error(ioe);
        } finally {
            endHourglass();
        }
    }

    /**
     * Prints the molecule displayed in the SketchPanel
     * in a separate thread.
     */
    public void doPrint() {
        // The hourglass starts here and ends in startPrint's finally block on the printing thread,
        // so the cursor stays busy until the print job ends.
        beginHourglass();

        final Thread thread = new Thread() {
            @Override
            public void run() {
                startPrint();
            }
        };

        thread.start();
    }

    public void doCut() {
        beginHourglass();
        try {
            // Operation 3 is the CUT code: copy, then delete the selection.
            clipboardOp(3);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doSelectAll() {
     synchronized( getMolPanelLock() ) {
        // Switches to the last selection tool and resets it before selecting everything, so the
        // selection is not disturbed by a half-finished tool action; the menus are refreshed after
        // the lock is released.
        pressButton();
        resetCurrentTool();
        getEditor().edit(13);
        getCanvas().repaint();
    }
        updateSketcherMenus();
    }

    public void doInverseSelection() {
        // Same sequence as doSelectAll, inverting the selection instead.
        synchronized( getMolPanelLock() ) {
            pressButton();
            resetCurrentTool();
            getEditor().inverseSelection();
            getCanvas().repaint();
        }
        updateSketcherMenus();
    }

    public void doDirected3DMerge() {
        resetMoveMode();
        // Only a successful merge switches to the last selection tool and sets 3D rotation mode 5,
        // which is TRANSFROMSEL_ROT3D_AXIS_GROUP.
        final boolean merged = getEditor().edit(35);
        if (merged) {
            final EditorTool selsm = getLastSelectSM();
            setSketchMode(selsm, false, false, false, true);
            doSetSelection3DRotationMode(5);
            repaint();
        }
    }

    @Override
    public void execute(RunnableSketchCommand command) {
        // Runs the command on the editor context under the hourglass; any Throwable is shown
        // instead of thrown, and the housekeeping runs whether or not the command failed.
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            command.execute(context);
        } catch (Throwable ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        executeHousekeeping();
    }
    
    @Override
    public void execute(CallableSketchCommand command) {
        // The command returns a worker that is run against this panel; the worker decides whether
        // a general change event follows. Failures are shown and housekeeping always runs.
        beginHourglass();
        try {
            final EditorContext context = getEditor().getContext();
            final SketchCommandWorker worker = command.call(context);
            worker.run(this);
            if (worker.isFireChangeEvent()) {
                fireChangeEvent();
            }
        } catch (Throwable ex) {
            getErrorDisplay().error(ex);
        } finally {
            endHourglass();
        }
        executeHousekeeping();
    }

    private void executeHousekeeping() {
        // Shared clean-up after every command: controls, scrollbars, button view and repaint,
        // since a command may change the structure, its bounds or its dimension.
        updateControls();
        setScrollbars();
        mbuttonfit();
        repaint();
    }
    
    public void doPlane3D() {
        // Resets move mode before the edit so no selection transform stays active.
        resetMoveMode();
        getEditor().edit(34);
        sketchCanvas.repaint();
    }

    public void showCreateGroupDialog(int group_type) {
        // Creates a group creation dialog in create mode for the given group type and shows it.
        GroupCreationDialog dialog = createGroupCreationDialog("create", group_type);
        dialog.showDialog();
    }

    public void showEditGroupDialog(Sgroup sgroup) {
        Sgroup sgroupToModify = null;
        // A data group that belongs to another group is edited through its parent; any other group
        // is edited directly.
        if (sgroup.getSgroupType() == SgroupType.DATA && sgroup.getParentSgroup() != null) {
            sgroupToModify = sgroup.getParentSgroup();
        } else {
            sgroupToModify = sgroup;
        }
        if (sgroupToModify != null) {
            GroupCreationDialog gcd = createGroupCreationDialog();
            gcd.setSgroup(sgroupToModify);
            gcd.showDialog();
        }
    }

    public GroupCreationDialog createGroupCreationDialog(String mode, int groupType) {
        GroupCreationDialog dialog = createGroupCreationDialog();
        dialog.setGroupType(groupType);
        dialog.setMode(mode);
        return dialog;
    }

    private GroupCreationDialog createGroupCreationDialog() {
        // Closing the dialog clears the selection and goes through closeGroupCreationDialog, which
        // unregisters the window and turns selection transform off; showing registers the window
        // with the panel.
        GroupCreationDialog dialog = new GroupCreationDialogImpl(this, this.getEditor(), this.getDisabledGroupTypes());
        dialog.addDialogListener(new DialogListener() {
            @Override
            public void dialogShowing(JDialog dialog) {
                SketchPanel.this.showWindow(dialog);
            }

            @Override
            public void dialogClosing(JDialog dialog) {
                SketchPanel.this.getEditor().unselect();
                SketchPanel.this.closeGroupCreationDialog(dialog);
            }
        });
        dialog.setDisabledGroup(this.getDisabledGroupTypes());
        dialog.validateOnCreation(this.getUserSettings().isvalidateSgroupsAtCreation());
        return dialog;

    }

    public void doFormat() {
        // With a selection, the selected objects and the selection's structure are formatted;
        // without one, all document objects with no structure. No objects opens the molecule
        // format dialog, a selection with objects but no atoms opens object properties, and
        // anything else opens the combined format dialog.
        MObject[] objects;
        SelectionMolecule mol;
        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            mol = getEditor().getSelectionDoc().getMainMoleculeGraph();
        } else {
            objects = getEditor().getMObjects();
            mol = null;
        }
        assert objects != null;
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else {
            if (mol != null && mol.isEmpty()) {
                showObjectPropertiesDialog(objects);
            } else {
                showFormatDialog(mol, objects);
            }
        }
    }


    private void showFormatDialog(SelectionMolecule molForFormat, MObject[] objs) {
        // The dialog is modal here; the canvas is repainted after it returns so changes show.
        beginHourglass();
        try {
            final FormatDialog formatDialog = new FormatDialog(this, objs, molForFormat);
            formatDialog.show();
            repaint();
        } finally {
            endHourglass();
        }
    }

    /**
     * Shows the format molecule dialog.
     */
    public void doFormatMolecule() {
        // Formats the selected structure when there is a selection, otherwise passes null.
        showFormatMoleculeDialog(getEditor().hasSelection() ? getEditor().getSelectionDoc().getMainMoleculeGraph() : null);
    }

    /**
     * Shows the FormatMoleculeDialog for a molecule.
     *
     * @param target
     *          the molecule to show properties for
     */
    public void showFormatMoleculeDialog(final SelectionMolecule target) {
        beginHourglass();
        try {
            final FormatMoleculeDialog formatMoleculeDialog = new FormatMoleculeDialog(this, target);
            formatMoleculeDialog.show();
            repaint();
        } finally {
            endHourglass();
        }
    }

    /**
     * Shows an AtomPropertyEditorDialog for an atom.
     *
     * @param target
     *          the atom to show properties for
     */
    public void showAtomPropertyEditorDialog(final MolAtom target) {
        // The history gets an entry only when the dialog reports a change, so opening and closing
        // without editing leaves undo untouched.
        final PropertyEditorDialog aped = new AtomPropertyEditorDialog(this, target);
        aped.showDialog();
        repaint();
        if (aped.needHistorize()) {
            getEditor().historize(true);
        }
    }

    /**
     * Shows a BondPropertyEditorDialog for a bond.
     *
     * @param target
     *          the bond to show properties for
     */
    public void showBondPropertyEditorDialog(final MolBond target) {
        final PropertyEditorDialog bped = new BondPropertyEditorDialog(this, target);
        bped.showDialog();
        repaint();
        if (bped.needHistorize()) {
            getEditor().historize(true);
        }
    }

    /**
     * Shows a MoleculePropertyEditorDialog for a molecule.
     *
     * @param target
     *          the molecule to show properties for
     */
    public void showMoleculePropertyEditorDialog(final Molecule target) {
        final PropertyEditorDialog mped = new MoleculePropertyEditorDialog(this, target);
        mped.showDialog();
        repaint();
        if (mped.needHistorize()) {
            getEditor().historize(true);
        }
    }

    /**
     * Map atoms.
     *
     * @param method
     *          the method
     */
    public void doMapAtoms(final int method) {
        // The mapping method runs first, then the edit with code 25 follows it; listeners are
        // notified once both are done.
        beginHourglass();
        try {
            getEditor().edit(method);
            getEditor().edit(25);
            getCanvas().repaint();
            fireChangeEvent();
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Unmap atoms.
     */
    public void doUnmapAtoms() {
        beginHourglass();
        try {
            getEditor().edit(26);
            getCanvas().repaint();
            fireChangeEvent();
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Shows the Rlogic dialog, and lets the user edit the R-logic.
     */
    public void doRlogic() {
        // The R-logic dialog is built once and later pointed at the current molecule before each
        // show.
        final MolEditor med = getEditor();

        beginHourglass();
        try {
            if (rlogicDialog == null) {
                rlogicDialog = RlogicDialogBuilder.buildRlogicDialog(this, med.getMol());
            } else {
                rlogicDialog.setMol(med.getMol());
            }
            rlogicDialog.show();
        } finally {
            endHourglass();
        }
    }

    /**
     * Opens MarvinView.
     */
    public void doOpenMView() {
        // false opens the 2D view; doOpenMView3D passes true.
        setMarvinViewVisible(false);
    }

    /**
     * Opens MarvinView in 3D.
     */
    public void doOpenMView3D() {
        setMarvinViewVisible(true);
    }

    /**
     * Opens the MarvinSpace applet/application.
     */
    @Override
    public void doOpenMSpace() {
        // Any failure, including errors while loading the viewer, is shown rather than thrown.
        try {
            openMSpace();
        } catch (final Throwable th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }

    /**
     * Shows the document properties.
     */
    public void doDocumentSettings() {
        final MolEditor med = getEditor();

        beginHourglass();
        try {
            final DocumentSettings documentSettings = new DocumentSettings(this, sketchCanvas, med.getDocument());
            documentSettings.show();
        } finally {
            endHourglass();
        }
    }

    /**
     * Fits the document to the view.
     */
    public void doFitPageWidth() {
        // Delegates to fitPageWidth, which scales to the page width and scrolls to the selected
        // page.
        fitPageWidth();
    }

    /**
     * Fits the document to the view.
     */
    public void doFitPageHeight() {
        fitPageHeight();
    }

    /**
     * Fits the document to the view.
     */
    public void doFitPage() {
        // Fits the whole selected page, choosing the tighter of the width and height fits.
        fitPage(getEditor().getDocument().getPageSettings());
    }

    /**
     * Go the previous page.
     */
    public void doPreviousPage() {
        // Page navigation methods all act on the document's page settings and then centre the new
        // page through updatePage.
        final MolEditor med = getEditor();
        previousPage(med.getDocument().getPageSettings());
    }

    /**
     * Go the next page.
     */
    public void doNextPage() {
        final MolEditor med = getEditor();
        nextPage(med.getDocument().getPageSettings());
    }

    /**
     * Go the first page.
     */
    public void doFirstPage() {
        final MolEditor med = getEditor();
        firstPage(med.getDocument().getPageSettings());
    }

    /**
     * Go the last page.
     */
    public void doLastPage() {
        final MolEditor med = getEditor();
        lastPage(med.getDocument().getPageSettings());
    }

    /**
     * Shows a dialog that gets the page number.
     */
    public void doGoToPageFromMenu() {
        final MolEditor med = getEditor();
        // The dialog receives the document and this panel so it can change the selected page.
        final IntegerDialog intDialog = new IntegerDialog();
        intDialog.setDocument(med.getDocument());
        intDialog.setSketchPanel(this);
        intDialog.show();
    }

    /**
     * Shows the fit dialog.
     */
    public void doFit() {
        final Fit fit = new Fit(this);
        fit.show();
    }

    /**
     * Sets this panel either to detached or attached mode.
     *
     * @param s
     *          true to set detached mode, otherwise false to set attached mode.
     */
    public void doSetDetachMode(final boolean s) {
        // Window mode and button mode are switched together; the parent and the applet's menu bar
        // are refreshed. setDetached0 only fires the detachMode property, while the detached field
        // is updated by setWinmode through setDetached when an applet is present.
        synchronized (getMolPanelLock()) {
            setWinmode(s);
            setButtonmode(s);
            final Container p = getParent();
            if (p != null) {
                p.validate();
            }
            if (applet != null) {
                final JMenuBar menuBar = applet.getJMenuBar();
                if (menuBar != null) {
                    menuBar.repaint();
                }
            }
            setDetached0(s);
        }
    }

    /**
     * Sets whether the toolbar (top) is visible or not.
     *
     * @param visible
     *          the new toolbar (top) visible
     */
    public void doSetToolbarVisible(final boolean visible) {
        setToolbarVisible(visible);

    }

    /**
     * Tells whether the given selection transform mode (0: move, 1: transform,
     * 2: 3D rotation, -1: none) can be used on the current selection.
     */
    public boolean isSelectionTransformModeEnabled(final int mode) {
        // Every mode, NONE included, needs a selection. Example: one selected atom gives one
        // point, enough for TRANSLATE but not for the rotations, which need at least two points
        // and the editor's permission.
        if (!getEditor().hasSelection()) {
            return false;
        }
        final int npts = MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc());
        final int selectedNoStructureLabelCount = NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).size();
        if (mode == TRANSFORMSEL_TRANSLATE) {
            // The translate check also calls pntAB(true) on the editor before counting.
            getEditor().pntAB(true);
            return npts > 0 || selectedNoStructureLabelCount > 0;
        } else if (mode == TRANSFORMSEL_ROTZ) {
            return npts > 1 && getEditor().canTransformStructure();
        } else if (mode == TRANSFORMSEL_ROT3D) {
            return npts > 1 && getEditor().can3DRotateStructure();
        } else if (mode == TRANSFORMSEL_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Maps the move mode of the current tool to a selection transform mode.
     */
    public int getSelectionTransformMode() {
        // Reads the move mode of the current tool, which must not be null; any other mode reports
        // NONE.
        if (currentTool.getMoveMode() == MolEditor.MOV_TRANSLATE) {
            return TRANSFORMSEL_TRANSLATE;
        } else if (currentTool.getMoveMode() == MolEditor.MOV_ROTZ) {
            return TRANSFORMSEL_ROTZ;
        } else if (currentTool.getMoveMode() == MolEditor.MOV_ROT3D) {
            return TRANSFORMSEL_ROT3D;
        } else {
            return TRANSFORMSEL_NONE;
        }
    }

    /**
     * Sets the editor move mode that belongs to the given selection transform mode.
     */
    public void doSetSelectionMove(final int i) {
        // Unknown values are ignored. The move mode bits are reset first, and the editor turns
        // moving on for every mode except NONE; listeners get a MOVE_MODE event.
        final int moveMode;
        if (i == TRANSFORMSEL_TRANSLATE) {
            moveMode = MolEditor.MOV_TRANSLATE;
        } else {
            if (i == TRANSFORMSEL_ROTZ) {
                moveMode = MolEditor.MOV_ROTZ;
            } else if (i == TRANSFORMSEL_ROT3D) {
                moveMode = MolEditor.MOV_ROT3D;
            } else if (i == TRANSFORMSEL_NONE) {
                moveMode = MolEditor.MOV_NONE;
            } else {
                return;
            }
        }
        resetMoveMode();
        getEditor().setMoveMode(moveMode, moveMode != MolEditor.MOV_NONE);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.MOVE_MODE));
    }

    public boolean isRotation3DTransformModeEnabled(final int mode) {
        // FREE is allowed even without a selection. Other modes need 3D rotation to be allowed,
        // and GROUP also needs more than one selected point forming one group with one or two
        // joining atoms.
        if (mode == TRANSFROMSEL_ROT3D_AXIS_FREE) {
            return true;
        }
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_ROT3D)) {
            return false;
        }
        if (mode == TRANSFROMSEL_ROT3D_AXIS_GROUP) {
            return MoleculeRelatedUtilities.getSelectedPointCount(getEditor().getSelectionDoc()) > 1 && can3DRotateGroup();
        } else {
            return true;
        }
    }

    public boolean can3DRotateGroup() {
        // Rotatable as a group only when the selection is a single fragment attached by one or two
        // joining atoms, e.g. a substituent bonded at one atom.
        if (!getEditor().hasSelection()) {
            return false;
        }
        final MoleculeGraph sel = getEditor().getSelectionDoc().getMainMoleculeGraph();
        final int fragCount = sel.getFragCount(1);
        if (fragCount > 1) {
            return false;
        }

        final List<MolAtom> al = MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc());
        final int na = al.size();
        return na == 1 || na == 2;
    }

    public int getRotation3DTransformMode() {
        // Reverse of doSetSelection3DRotationMode; an unknown editor value maps to
        // TRANSFORMSEL_ROT3D_NONE.
        if (getEditor().get3DRotationMode() == MolEditor.MOV_ROT3D_ARBITRARY) {
            return TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY;
        } else if (getEditor().get3DRotationMode() == MolEditor.MOV_ROT3D_X) {
            return TRANSFORMSEL_ROT3D_AXIS_X;
        } else if (getEditor().get3DRotationMode() == MolEditor.MOV_ROT3D_Y) {
            return TRANSFORMSEL_ROT3D_AXIS_Y;
        } else if (getEditor().get3DRotationMode() == MolEditor.MOV_ROT3D_Z) {
            return TRANSFORMSEL_ROT3D_AXIS_Z;
        } else if (getEditor().get3DRotationMode() == MolEditor.MOV_ROT3D_FREE) {
            return TRANSFROMSEL_ROT3D_AXIS_FREE;
        } else if (getEditor().get3DRotationMode() == MolEditor.MOV_ROT3D_GROUP) {
            return TRANSFROMSEL_ROT3D_AXIS_GROUP;
        } else {
            return TRANSFORMSEL_ROT3D_NONE;
        }
    }

    public void doSetSelection3DRotationMode(final int mode) {
        // Disallowed modes are ignored. ARBITRARY first explains the axis from the number of
        // joining atoms; GROUP uses the axis found by the editor, or asks for a mode when none is
        // found, and the dialog's index becomes the editor's 3D rotation mode.
        if (!isRotation3DTransformModeEnabled(mode)) {
            return;
        }
        final int rot3DMode;
        if (mode == TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY) {
            rot3DMode = MolEditor.MOV_ROT3D_ARBITRARY;
            showAxisChooserModeInformation(MoleculeRelatedUtilities.getStructureJoinAtoms(getEditor().getSelectionDoc()).size());
        } else if (mode == TRANSFORMSEL_ROT3D_AXIS_X) {
            rot3DMode = MolEditor.MOV_ROT3D_X;
        } else if (mode == TRANSFORMSEL_ROT3D_AXIS_Y) {
            rot3DMode = MolEditor.MOV_ROT3D_Y;
        } else if (mode == TRANSFORMSEL_ROT3D_AXIS_Z) {
            rot3DMode = MolEditor.MOV_ROT3D_Z;
        } else if (mode == TRANSFROMSEL_ROT3D_AXIS_FREE) {
            rot3DMode = MolEditor.MOV_ROT3D_FREE;
        } else if (mode == TRANSFROMSEL_ROT3D_AXIS_GROUP) {
            final int nb = getEditor().setRotationAxisPoint();
            if (nb == -1) {
                rot3DMode = showAxisChooserDialog();
            } else {
                rot3DMode = MolEditor.MOV_ROT3D_GROUP;
            }
        } else if (mode == TRANSFORMSEL_ROT3D_NONE) {
            rot3DMode = MolEditor.MOV_ROT3D_NONE;
        } else {
            return;
        }

        resetMoveMode();
        // Both move mode and rotation mode are set, with moving turned off when the chosen
        // rotation mode equals MOV_ROT3D_NONE; listeners get a ROTATION_3D event.
        getEditor().setMoveMode(rot3DMode != MolEditor.MOV_ROT3D_NONE ? MolEditor.MOV_ROT3D : MolEditor.MOV_NONE, rot3DMode != MolEditor.MOV_ROT3D_NONE);
        getEditor().set3DRotationMode(rot3DMode, rot3DMode != MolEditor.MOV_ROT3D_NONE);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.ROTATION_3D));
    }

    private void showAxisChooserModeInformation(final int na) {
        // Shows one message for zero, one or two joining atoms and none for other counts.
        if (na == 0) {
            JOptionPane.showMessageDialog(this, "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\nPlease define axis by selecting two atoms!");
        } else if (na == 1) {
            JOptionPane.showMessageDialog(this, "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\nPlease define the second point of the axis by selecting an atom!");
        } else if (na == 2) {
            JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\nPlease start the rotation!");
        }

    }

    /**
     * Lets the user choose a 3D rotation mode.
     *
     * @return the chosen mode, or -1 if the dialog was canceled or not shown
     */
    private int showAxisChooserDialog() {
        // Builds the five options from resource keys ending in 0 to 4 and returns the chosen
        // index, or -1 when canceled or when no parent window exists.
        final String message = RESOURCES.getString("rotate.axischooser.message");
        final String title = RESOURCES.getString("rotate.axischooser.title");
        final int[] rotmodes = new int[] { 0, 1, 2, 3, 4 };
        final List<String> options = new ArrayList<String>();
        for (final int rotmode : rotmodes) {
            options.add(rotmode, RESOURCES.getString("rotate.axischooser.optionName." + rotmode));
        }
        AbstractDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, options, getParentDialog(), title, true);
        } else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, options, getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                return ((RadioChooserDialog) dialog).getSelectedIndex();
            }
        }
        return -1;
    }

    @Override
    public void doSource() {
        doSource(false);
    }

    public void doSourcename() {
        doSource(true);
    }

    private void doSource(final boolean naming) {
        final MolEditor med = getEditor();

        beginHourglass();
        try {
            // Edits the source of the document in cell 0; naming selects the variant with a name.
            editSource(med.getDocument(), 0, med.getPainter(), naming);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Copies the selection to the system clipboard.
     */
    @Override
    public void doCopy() {
        beginHourglass();
        try {
            // The copy methods differ only in the clipboard code; a SecurityException becomes a
            // firewall error and the hourglass always ends.
            clipboardOp(COPY_DEFAULT);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Copies the selection to the system clipboard as smiles string.
     */
    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Copies the selection to the system clipboard as OLE object.
     */
    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(COPY_OLE);
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Pastes the clipboard content onto the sketch canvas.
     */
    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // Measured before pasting because the paste makes the editor non-empty; only a paste
            // onto an empty canvas rescales.
            final boolean adjustScale = needsAdjustScale();
            clipboardOp(PASTE);
            if (adjustScale) {
                adjustScale();
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Checks whether the scale has to be adjusted after pasting.
     *
     * @return true if the editor has no molecule or an empty one
     */
    private boolean needsAdjustScale() {
        // True for a missing or empty molecule, the cases where a paste replaces the document.
        return getEditor().getMol() == null || getEditor().getMol().isEmpty();
    }

    /**
     * Adjusts the scale so that the pasted molecule fits in the pane.
     */
    private void adjustScale() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Structures with R-groups keep the current scale; otherwise autoScale runs only
                // when the painted bounds exceed the canvas in either direction.
                if (getEditor().getMol() instanceof RgMoleculeGraphIface) {
                    if (((RgMoleculeGraphIface) getEditor().getMol()).getRgroupCount() > 0) {
                        return;
                    }
                }
                final Rectangle bounds = getEditor().getPainter().getBoundsFor(getEditor().getDocument());
                final Dimension screen = sketchCanvas.getSize();
                if (bounds.width > screen.width || bounds.height > screen.height) {
                    autoScale();
                }
                // The scale is written to history even when unchanged, so undoing the paste
                // restores the view.
                getEditor().saveScaleToHistory(getScale());
            }
        };
        // Runs at once on the event thread, otherwise later on it, since it reads component sizes.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Regenerates bonds.
     */
    @Override
    public void doRegenBonds() {
        regenBonds(0);
    }

    /**
     * Cleans the molecule in the given dimension.
     *
     * @param dim
     *          the dimension of the cleaning
     */
    @Override
    public void doClean(final int dim) {
        // The clean runs as a command with parameters built from this panel for the given
        // dimension, so it gets command error handling and the shared clean-up.
        final CleanCommandParameters cleanParameters = CleanCommandParameters.createCleanParameters(this, dim, true);
        final CleanCommand cmd = new CleanCommand(cleanParameters);
        execute(cmd);
    }

    /**
     * Cleans the wedge bonds of the molecule in 2D.
     */
    @Override
    public void doClean2dWedgeBonds() {
        final Molecule m = getMol();
        clean2dWedgeBonds(0, m);
    }

    /**
     * Resets the painter, the canvas and the scroll position.
     */
    @Override
    public void doResetView() {
        // Remembers the selected page, resets the painter and canvas, reapplies the current tool
        // and recentres the scrollbars.
        final MolEditor med = getEditor();
        final MDocument document = med.getDocument();

        int selectedPage = 0;
        if (med.isMultipageEnabled()) {
            selectedPage = document.getPageSettings().getSelectedPage();
        }
        final MolPainter painter = med.getPainter();
        painter.resetMolPainter();

        resetCanvas();
        setTool(currentTool, false, false);

        setScrlpos(false);
        setScrollbars();

        // In multipage mode the page is fitted, the remembered page index is written back, and the
        // page is fitted again.
        if (med.isMultipageEnabled()) {
            fitPage(document.getPageSettings());
            document.getPageSettings().setSelectedPage(selectedPage);
            fitPage(document.getPageSettings());
        }
    }

    /**
     * Saves the document in an image file.
     */
    @Override
    public void doSaveImage() {
        try {
            // Only saves when the user confirms the chooser; running out of memory gets a message
            // suggesting a lower scale.
            if (showSaveImageFileChooser()) {
                saveImage(0);
            }
        } catch (final OutOfMemoryError ome) {
            getErrorDisplay().error("The JVM has run out of memory. Try to lower scale.", ome);
        } catch (final Exception e) {
            getErrorDisplay().error(e);
        }
    }

    @Override
    protected Molecule getMolForImage(final int cellindex) {
        // The sketcher has one cell, so the index is ignored.
        return getMol();
    }

    /**
     * Merges the user settings and the global gui properties. Used for saving
     * image.
     *
     * @param cellindex
     *          the cellindex
     * @return a new instance of Properties
     */
    @Override
    protected Properties getMergedProperties(final int cellindex) {
        // Works on a copy of the user settings, so the image scale and margin written here do not
        // change the live settings; saving of global GUI properties is forced on only while
        // merging and restored afterwards.
        final Rectangle r = getCanvas().getPainter().getBoundsFor(getMol().getDocument());
        final boolean tmp = getSaveGlobalGUIProperties();

        setSaveGlobalGUIProperties(true);

        final UserSettings us = new UserSettings(getUserSettings());
        us.setProperty("imageScale", String.valueOf(getCanvas().getPainter().getScale()));
        us.setProperty("marginSize", String.valueOf(getCanvas().getPainter().getCommon().getMarginSize()));

        final Properties p = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);

        setSaveGlobalGUIProperties(tmp);

        return p;
    }

    /**
     * Action for inserting the name of the molecule
     */
    public void doInsertName() {
        // Reuses the first name text box in the document; only when none exists is a new one
        // created, aligned to the structure and added.
        final MDocument doc = getMol().getDocument();
        final int no = doc.getObjectCount();
        MNameTextBox textBox = null;
        for (int i = 0; i < no && textBox == null; ++i) {
            final MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox) {
                textBox = (MNameTextBox) o;
            }
        }
        if (textBox == null) {
            textBox = new MNameTextBox();
            textBox.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null, getEditor().getMol(), textBox);
            doc.addObject(textBox);
        }
        // The name is recomputed, all name boxes are resized to the canvas, and the change is
        // historized.
        getEditor().updateName(getMol());
        updateNameBox();
        getEditor().historize(false);
        sketchCanvas.repaint();
    }

    /**
     * Handles menu clicks.
     *
     * @param ev
     *          the ActionEvent
     */
    @Override
    public void actionPerformed(final ActionEvent ev) {
        // Plugin commands are dispatched by prefix; an event from the save timer saves
        // personalisation; other commands are ignored here.
        beginHourglass();
        try {
            String cmd = ev.getActionCommand();
            cmd = cmd != null ? cmd : "";
            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else if (ev.getSource() == configurationSaveTimer) {
                savePersonalisation();
            }
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Opens a MarvinSpace window and adds a copy of the molecule to it.
     *
     * @throws Exception
     *           the exception
     */
    private void openMSpace() throws Exception {
        // Loads the viewer class by name through the callback interface, gives it this panel and
        // adds a clone so the viewer never edits the sketcher's molecule.
        final CallbackIface msw = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");
        final Window mspaceViewer = getMSpaceViewer(msw);
        msw.callback("setSketchPanel", this);
        mspaceViewer.setVisible(true);
        final Molecule mol = getEditor().getMol().clone();
        final Object o = msw.callback("addMoleculeToEmptyCell", mol);
        // The callback reports failure by returning an Exception object rather than throwing, so
        // it is rethrown here.
        if (o != null && o instanceof Exception) {
            throw (Exception) o;
        }
    }

    public void doGenerics() {
        // Builds the generic groups dialog through its factory and shows it under the hourglass.
        this.beginHourglass();
        try {
            final DialogFactory<GenericGroupsDialog> df = new GenericsDialogFactoryImpl();
            df.setSketchPanel(this);
            df.showDialog();
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void loadAbbrevGroups() {
        // Does nothing without storage or when loading is disabled.
        if (abbrevgroupStorage == null || !isAbbrevGroupLoadingEnabled())
            return;

        // When a preload is already running, this waits for it to finish and ignores interruption;
        // otherwise a listener is registered before preloading starts so the keyboard input gets
        // the groups and listeners get an ABBREVIATIONS event on completion.
        if (abbrevgroupStorage.isPreloadingStarted()) {
            try {
                abbrevgroupStorage.joinPreload();
            } catch (final InterruptedException e1) {
            }
        } else {
            final SketchPanel panel = this;
            abbrevgroupStorage.addProgressListener(new ProgressAdapter() {
                @Override
                public void progressFinished() {
                    if (keyboardInput == null)
                        createKeyBoardInput();
                    keyboardInput.setAbbrevGroups(abbrevgroupStorage);
                    fireChangeEvent(new SketchChangeEvent(panel, SketchChangeEvent.ABBREVIATIONS));
                }
            });
            abbrevgroupStorage.prepareLoading();
            abbrevgroupStorage.startPreload();
        }
    }

    public void doAbbrevGroups() {
        // The dialog lists the stored names only when storage exists.
        this.beginHourglass();
        try {
            final DialogFactory<AbbrevGroupsDialog> df = new AbbrevGroupsDialogFactoryImpl();
            df.setSketchPanel(this);
            final AbbrevGroupsDialog agd = df.createDialog();
            if (abbrevgroupStorage != null)
                agd.setNames(abbrevgroupStorage.getAbbreviationNames().toArray(new String[0]));
            agd.open();
        } catch (final SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Inits the user templates
     */
    private void initUserTemplates() {
        // Keyboard input is created if missing, then the user's template abbreviations are added
        // on a separate thread, since that may wait for the group preload.
        if (keyboardInput == null) {
            createKeyBoardInput();
        }

        Thread t = new Thread() {
            public void run() {
                setUsrAbbrevGroups(templateHandler.getMoleculesWithAbbreviations());
            }
        };

        t.start();
    }

    /**
     * Creates the keyboard input module
     */
    private void createKeyBoardInput() {
        // Repaints when the key buffer is cleared, so typed text disappears from the canvas.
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
        // Holds the storage lock for the lookup and placement. An unknown label only resets the
        // piece colours; a known group becomes a placement tool at the pointer and the periodic
        // system dialog is hidden.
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

            // The group is expanded, centred and contracted again, atom 0 is set to the origin,
            // and the whole molecule is then moved to the pointer position.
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
        // Locks the class and then the storage before the lookup; returns null when there is no
        // storage.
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
        // The view moves down half a canvas unless that passes the bottom of the structure plus
        // half a canvas. Example: height 400, corner y 0, bounds from y -100 with height 1000: the
        // limit is 1100, the tested position 400 + 200 = 600 lies below it, so the scroll is 200.
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();

        p.y += d.getHeight();
        Rectangle2D t;
        int ymax;

        MolEditor med = getEditor();

        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        // Bottom limit: top of the bounds plus half the canvas height plus the bounds height.
        ymax = (int) (t.getY() + d.height / 2 + t.getHeight());

        if (p.y + d.getHeight() / 2 < ymax) {
            scroll(0, (int) (d.getHeight() / 2));
        } else {
            scroll(0, ymax - p.y);
        }
        sketchCanvas.repaint();
    }

    void pageUp() {
        // Mirrors pageDown: half a canvas up, or only as far as the top of the bounds minus half
        // the canvas height.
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

        ymin = (int) (t.getY() - d.height / 2);


        if (p.y - d.getHeight() / 2 > ymin) {
            scroll(0, (int) (-d.getHeight() / 2));
        } else {
            scroll(0, ymin - p.y);
        }

        sketchCanvas.repaint();
    }

    public void centralizeMoleculeDisplay() {
        // The painter is set to centre the structure and the next scrollbar update recentres
        // without recording history.
        getEditor().getPainter().setCentralized(true);
        setScrlpos(false);
        setScrollbars(false);
    }

    public int getScrollbarExt() {
        // Thickness reserved for a scrollbar: the horizontal bar's height, else the vertical bar's
        // width, else 0; autoScale subtracts it from the canvas size.
        if (hscrollbar != null) {
            return hscrollbar.getHeight();
        } else if (vscrollbar != null) {
            return vscrollbar.getWidth();
        } else {
            return 0;
        }
    }

    /**
     * Clamps the target to [minimum, maximum - extent - 1] before applying. Example: minimum -300,
     * maximum 1300, extent 600 gives an upper limit of 699, so x = 900 becomes 699.
     */
    void scrollCanvas(int x, int y, boolean magnifying, boolean addToHist) {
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
            setScrollbars(hscrollbar.getValue() + dx,
                    vscrollbar.getValue() + dy, magnifying, addToHist);
        }
    }

    public void setScrollbars(boolean magnifying, boolean addToHist) {
        // Reapplies the current scrollbar values so ranges follow a changed structure or canvas.
        synchronized (getMolPanelLock()) {
            if (hscrollbar == null || vscrollbar == null) {
                return;
            }
            setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(),
                    magnifying, addToHist);
        }
    }

    /**
     * Central scrollbar update. The range spans the structure's bounding rectangle extended by
     * half a canvas on the low side, and the scrollbar maximum adds one canvas width, so the
     * structure can be scrolled fully into view. Example: canvas 400x300 and bounds (0,0,800,600)
     * give horizontal values from -200 to 1000 with extent 400.
     */
    void setScrollbars(int x, int y, boolean magnifying, boolean addToHist) {
        synchronized (getMolPanelLock()) {
            Dimension d = sketchCanvas.getSize();
            // A canvas not yet laid out has no size, and no range can be computed.
            if (d.width <= 0 || d.height <= 0) {
                return;
            }

            double cx = 1.0, cy = 1.0;

            // When magnifying, the old position is stored as a fraction of the old range so it can
            // be put at the same fraction of the new one. Example: range -200 to 600 and x 200
            // give 0.5; with a new range -400 to 1200, x becomes 0.5 × 1600 - 400, rounded, 400.
            if (magnifying) {
                int xmin0 = hscrollbar.getMinimum();
                int ymin0 = vscrollbar.getMinimum();
                int xmax0 = hscrollbar.getMaximum() - d.width;
                int ymax0 = vscrollbar.getMaximum() - d.height;
                int xdiff = xmax0 - xmin0;
                int ydiff = ymax0 - ymin0;

                // With a zero-width old range the offset itself is kept instead of a fraction.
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

            xmin = (int) (t.getX() - d.width / 2);
            ymin = (int) (t.getY() - d.height / 2);

            xmax = (int) (xmin + t.getWidth());
            ymax = (int) (ymin + t.getHeight());

            // Keeping the position widens the range to include it; otherwise the view is centred
            // on the bounds and later calls keep positions again.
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
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;

                setScrlpos(true);
            }

            // Listeners are detached while values are set, so this change does not come back
            // through adjustmentValueChanged and record a second corner.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);

            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);

            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);

            // The editor's corner follows the scrollbars, and the ranges go into history so undo
            // can restore them exactly.
            getEditor().setCorner(new Point2D.Double(x, y), addToHist);
            med.setScrollBarValuesToHist(xmin, xmax, ymin, ymax);
            med.updateMultipage(sketchCanvas.getSize());

            updateStatusBarConditionally();

            // An empty document or a disabled canvas disables the scrollbars and skips the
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
     * Restores scrollbars from history without recomputing the range. The array holds xmin, xmax,
     * ymin, ymax in the order setScrollBarValuesToHist stored them.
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

    /**
     * Relative scroll that keeps the new position, widening the range if needed, and does not
     * record history.
     */
    void scroll(int dx, int dy) {
        int x = hscrollbar.getValue();
        int y = vscrollbar.getValue();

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
        // True only when the dialog exists and is showing.
        return periodicSystemDialog != null && periodicSystemDialog.isVisible();
    }

    public boolean isPeriodicSystemEnabled() {
        return periodicSystemEnabled;
    }

    private void setPeriodicSystemEnabled(boolean enabled) {
        // Disabling hides the dialog first; the moreEnabled property fires with the old and new
        // values.
        if (!enabled) {
            setPeriodicSystemVisible(false);
        }

        boolean oldValue = isPeriodicSystemEnabled();

        periodicSystemEnabled = enabled;
        firePropertyChange("moreEnabled", oldValue, isPeriodicSystemEnabled());
    }

    public void setPeriodicSystemVisible(boolean v) {
        // Does nothing when the dialog is already in the requested state.
        synchronized (getMolPanelLock()) {
            if (isPeriodicSystemVisible() == v) {
                return;
            }

            openPeriodicSystem(v);
        }
    }

    private void openPeriodicSystem(boolean visible) {
        // The dialog is created on the first show only, under the hourglass; a SecurityException
        // shows a firewall error and leaves it unbuilt.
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
                        // Closes and drops the dialog once the sketch panel is no longer showing;
                        // the owner window may show the dropped dialog again, so the event's own
                        // dialog is the one closed.
                        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                                && !isShowing()) {
                            ((PeriodicSystemDialog) e.getComponent()).close();
                            periodicSystemDialog = null;
                        }
                    }
                });
                // When the window closes the field is dropped, so the next show builds a new
                // dialog.
                periodicSystemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        periodicSystemDialog = null;
                    }
                });
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
        }

        // Shows the dialog again with the current piece, or closes it.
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
        // Updates display options without saving them but with the menus refreshed.
        int opts0 = getDispopts();

        // clears the move mode bits of the display options
        opts0 &= ~0x38;
        setDispopts(opts0, false, true);
    }

    public void pressButton() {
        // Selects the last selection tool, or a new rectangle selection tool when none was used
        // yet.
        pressButton(getLastSelectSM(), false);
    }

    public void pressButton(EditorTool sm, boolean nomore) {
        // Tools whose molecule the editor does not allow are refused. The periodic system dialog
        // follows the tool's molecule unless nomore is set.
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

            // Choosing the eraser while a selector had a selection deletes the selection in
            // setTool and returns to that selector, so erasing a selection does not leave the
            // eraser active.
            if (currentTool != prev && sm.isRubber()
                    && getEditor().hasSelection() && prev.isSelector()) {
                setSketchMode(prev, false, false, false, false);
            }
        }
    }

    void mbuttonfit() {
        // Fits the structure into the button's parent with the painter built for the button,
        // capped by buttonMaxScale when positive, and gives the button a rotation step of PI/12.
        // The status bar is updated even without a button.
        synchronized (getMolPanelLock()) {
            if (mbutton != null) {
                Molecule m = getEditor().getMol();
                Container p = mbutton.getParent();
                if (p != null) {
                    mpainter.setBoundsFor(m, false);
                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    if (buttonMaxScale > 0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }
                mbutton.setRotDiff(Math.PI / 12d);
                mbutton.setMol(m);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }

            updateStatusBarConditionally();
        }
    }

    public void doDragging(int x, int y) {
        // Auto-scrolls while dragging near an edge. The edge bands are 1/32 of the panel size:
        // width 640 gives a left band below 20 and a right band from 620.
        Dimension size = getSize();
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
            // Scrolls five times the pointer movement, but only outward: in the left band a
            // rightward move gives 0, so the view never moves away from the edge being dragged
            // toward.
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
        // The current position is stored as the previous pointer for the next drag event.
        getCanvas().setDraggedPointerX(x);
        getCanvas().setDraggedPointerY(y);
    }

    /**
     *
     * allows cloning of hovered objects with modifierkeys
     *
     */
    private void ctrlOptDrag(int x, int y) {
        // With the clone modifier held, a copy of the selection or of the pointed atom, bond or
        // graphic object becomes a placement tool that follows the pointer. Other pointed objects
        // leave the tool unchanged.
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
                // The copy holds the bond and its two end atoms.
                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();

                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);

                sm = new MoleculeSM(getEditor(), SketchPanel.this, mol, null);
            } else if ((po != null && po instanceof MObjectPO)) {
                MObject object = ((MObjectPO) po).getMObject();

                // Control points are replaced by the object they belong to: a rectangle point by
                // its rectangle, a midpoint by its line, and any other point by the first document
                // object it is a child of; a point with no parent stops the copy.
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

                // Extra objects are not copied; other objects are copied after highlighting,
                // dragging and focus are cleared.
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

                // A copied graphic object is placed at the pointer in molecule coordinates, other
                // copies at their own centre.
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
        // Toggles between 2D and 3D according to the current clean dimension.
        if (getCleanDim() == 2) {
            changeDimTo3D();
        } else {
            changeDimTo2D();
        }
    }

    private void changeDimTo2D() {
        // A structure with any non-zero z coordinate asks first: Yes cleans in 2D, No only marks
        // it 2D and keeps the coordinates. A flat structure is cleaned in 2D without asking.
        Molecule m = getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();
        boolean isTrue3d = false;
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
                m.setDim(2);
                setCleanDim(2);
            }
        } else {
            doClean(2);
        }
    }

    private void changeDimTo3D() {
        // Asks only when some atom has chirality: Yes cleans in 3D, No marks it 3D, and Cancel
        // leaves it unchanged. With no stereo information the answer stays No and the structure is
        // only marked 3D.
        final Molecule m =
                getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();
        boolean hasStereoInformation = false;
        for (int i = 0; i < umol.getAtomCount() && !hasStereoInformation; i++) {
            hasStereoInformation = umol.getChirality(i) != 0;
        }
        int r = JOptionPane.NO_OPTION;
        if(hasStereoInformation) {
            r = JOptionPane.showConfirmDialog(this, "Switching to 3D mode might remove stereo informations on the molecule, if not cleaned.\nDo you want to clean it?",
                            "Clean in 3D?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        }
        if(r == JOptionPane.YES_OPTION) {
            setCleanDim(3);
            doClean(3);
        } else if(r == JOptionPane.NO_OPTION) {
            m.setDim(3);
            setCleanDim(3);
        }
    }
    
    public boolean getWinmode() {
        // With a detached frame, window mode means the frame holds this panel; without one, a
        // panel outside an applet counts as windowed.
        if (mframe != null) {
            return mframe.getContentPane() == this;
        } else {
            return applet == null;
        }
    }

    public void setWinmode(boolean x) {
        // In an applet, detaching also sets the detached state, puts the applet into button mode,
        // shows the frame and selects the button. Attaching hides the periodic system, keeps the
        // canvas size as its preferred size so the embedded view keeps it, and hides the frame.
        // The winmode property fires and autoscale is reapplied.
        synchronized (getMolPanelLock()) {
            Boolean old;
            if (mframe != null) {
                old = mframe.getContentPane() == this ? Boolean.TRUE : Boolean.FALSE;
            } else {
                old = applet == null ? Boolean.TRUE : Boolean.FALSE;
            }
            if (applet != null)
                setDetached(x);
            if (x) {
                if (applet != null) {
                    setButtonmode(true);
                    makeMyFrame();
                    if (mbutton != null)
                        mbutton.setSelected(true);
                    applet.validate();
                    setScrollbars();
                }
                setCloseEnabled(true);
            } else {
                setPeriodicSystemVisible(false);
                if (applet != null) {
                    sketchCanvas.setPreferredSize(sketchCanvas.getSize());
                    if (mbutton != null)
                        mbutton.setSelected(false);
                }
                if (mframe != null)
                    hideWindow(mframe);
                setCloseEnabled(applet == null);
            }
            changeListeners.firePropertyChange("winmode", old, new Boolean(x));
            if (autoScale)
                autoScale();
        }
    }

    @Override
    public boolean molLoaderFinished(MolLoader loader) {
        // The inherited handler takes the loaders it knows. Loader ids from 196608 up to but not
        // including 262144 set no molecule; id 131072 makes the first molecule a placement tool;
        // any other id loads it as the document. Only the first molecule is used.
        if (super.molLoaderFinished(loader)) {
            endHourglass();
            return true;
        }
        long id = loader.getId();
        if (id >= 196608L
                && id < 262144L) {
            endHourglass();
            return false;
        }
        Molecule[] mols = loader.getMols();
        if (mols != null && mols.length >= 1) {
            if (id == 131072L) {
                EditorTool sm = SketchModeFactory.create(mols[0], getEditor(), this);
                setSketchMode(sm, false, false, false, true);
            } else
                setMol(mols[0]);
        }
        loader.clear();
        // In an applet, the stored JavaScript runs on a separate thread after loading.
        if (applet != null) {
            final String action = molLoaderFinishedJs;
            if (molLoaderFinishedJs != null) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        JavaScriptEvaluator.evaluate(findTopLevelApplet(), action);
                    }
                };
                t.start();
            }
        }
        endHourglass();
        return false;
    }

    @Override
    public Object callback(String method, Object arg) {
        // Inherited callbacks are answered first. getMol returns a clone with its groups expanded,
        // so the caller cannot change the edited structure.
        Object ret = super.callback(method, arg);
        if (ret != null) {
            return ret;
        } else if ("getMol".equals(method)) {
            Molecule m = getMol().cloneMoleculeWithDocument();
            GUIContracter.setExpanded(m);
            return m;
        } else if ("getSketchPanel".equals(method)) {
            return this;
        } else if ("keyBufferCleared".equals(method)) {
            repaint();
            return null;
        }
        return null;
    }

    /**
     * Returns true if this panel should initiate a drag-and-drop
     * operation, false otherwise.
     *
     * @return A boolean flag.
     */
    public boolean maybeDnDDrag() {
        // True only in translate mode, or with fragment translation enabled and no move mode,
        // while no popup shows, fragment rotation is off and the tool is not the scale tool.
        return !sketchCanvas.popupVisible() &&
               currentTool != null &&
               (currentTool.getMoveMode() == MolEditor.MOV_TRANSLATE ||
                (currentTool.isCurrentFragmentTranslationEnabled() && currentTool.getMoveMode() == MolEditor.MOV_NONE)) &&
               !currentTool.isCurrentFragmentRotationEnabled() &&
               !(currentTool instanceof StructureScaleSM);
    }

    public void removeUsrAbbrevGroup(final String name) {
        // Locks on the storage, so the storage must already exist.
        synchronized (abbrevgroupStorage) {
            abbrevgroupStorage.remove(name);
        }
    }

    public void setUsrAbbrevGroups (final Molecule[] mols) {
        // Waits for a running preload before adding, so the user's molecules are added after the
        // preloaded groups.
        synchronized (abbrevgroupStorage) {
            if (abbrevgroupStorage.isPreloadingStarted()) {
                try
                {
                    abbrevgroupStorage.joinPreload();
                } catch (InterruptedException e) {
                    
                }
            }
            for(Molecule mol : mols)
            {
                abbrevgroupStorage.addMolecule(mol);
            }        
        }
    }

    @Override
    public void molLoaded(int idx, Molecule ... mols) {
        setMol(mols.length > 0 ? mols[0] : null);
    }

    public void makeMyFrame() {
        // The frame is built once with a one-cell grid, this panel as its window listener, and its
        // root pane given to the dock handler; each call then moves the panel into it, fires
        // winmode, packs it and shows it.
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        boolean oldValue = getWinmode();
        mframe.setContentPane(this);
        if(changeListeners != null)
            changeListeners.firePropertyChange("winmode", oldValue, getWinmode());
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    // reacts to property changes of this panel, its components and the user settings
    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object src = ev.getSource();
        Component comp = src instanceof Component ? (Component) src : null;
        // When the button's ancestor changes, it is resized to its parent and refitted.
        if (comp != null && name.equals("ancestor")) {
            Container p = comp.getParent();
            if (p != null && comp == mbutton) {
                synchronized (getMolPanelLock()) {
                    Dimension d = p.getSize();
                    mbutton.setReqSize(d);
                    mbuttonfit();
                    p.validate();
                }
            }
        } else if (name.equals("chiralitySupport")) {
            // The value is matched against RS_OPTIONS from the end, then parsed as a number; text
            // that fits neither is ignored. The result goes to the editor and to the button
            // painter.
            int v = -1;

            for (int i = RS_OPTIONS.length - 1; i >= 0 && v == -1; i--)
                if (RS_OPTIONS[i].equals(value))
                    v = i;

            if (v == -1)
                try {
                    v = Integer.valueOf(value.toString()).intValue();
                } catch (NumberFormatException e) {
                    return; // cannot parse chiralitySupport value
                }

            getEditor().setChiralitySupport(v);

            MolPainter p = mpainter;
            if (p != null)
                p.getCommon().setChiralitySupport(v);
        } else if (name.equals("terminalBondDeletionStyle")) {
            getEditor().setDeleteRemovesTerminalAtoms(value.equals("withAtom"));
        } else if (name.equals("toolbarFloatable")) {
            if (guiModule != null)
                guiModule.setToolbarFloatable(isTrue(userSettings
                        .getProperty("toolbarFloatable")));
        } else if (name.equals("dimension")
                && Integer.valueOf(value.toString()) == 3) {
            // Switching to 3D re-applies the tool through a single-bond tool and back, except
            // while a selection tool holds selected bonds, so the selection is kept.
            EditorTool sm = currentTool;

            if (sm instanceof AbstractSelectSM && getEditor()
                        .getSelectionDoc().getMainMoleculeGraph() != null && getEditor()
                        .getSelectionDoc()
                        .getMainMoleculeGraph()
                        .getBondCount() > 0) {
                // do not change the current selection
            } else {
                EditorTool bondSketchMode = new BondSM(getEditor(), this, BondSM.createBond(1));

                pressButton(bondSketchMode, false);
                if (!(sm instanceof BondSM))
                    pressButton(sm, false);
            }
        }else if (name.equals("mol")) {
            // A new molecule updates whether an analysis box can be inserted and refreshes
            // existing analysis boxes.
            final boolean enable = canEnableInsertAnalysisBoxAction();
            getInsertAnalysisBoxAction().setEnabled(enable);
            final UpdateAnalysisBoxCommand cmd = createUpdateAnalysisBoxCommand();
            execute(cmd);            
        } else if (name.equals("automaticReactionEnabled")) {
            // Turning automatic reaction handling on or off fixes the current reaction to match.
            ReactionEditUtils.fixReaction(getMol(), isAutomaticReactionEnabled());
        }

        // Changes to user settings are copied into the panel; afterwards the selection handle
        // points are recalculated.
        if (src == userSettings) {
            if (name.equals("autoCheckStructure")) {
                setAutoCheckStructure(userSettings.isAutoCheckStructure());
            } else if (name.equals("moreEnabled")) {
                setPeriodicSystemEnabled(Boolean.parseBoolean(userSettings
                        .getProperty("moreEnabled")));
            } else if (name.equals("sketchAnyBond")) {
                setSketchAnyBond(userSettings.getProperty("sketchAnyBond"));
            } else if (name.equals("sketchCarbonVisibility")) {
                setCarbonVisibility(userSettings
                        .getProperty("sketchCarbonVisibility"));
            } else if (name.equals("sketchColorScheme")) {
                setColorScheme(userSettings.getProperty("sketchColorScheme"));
            } else if (name.equals("sketchImplicitH")) {
                setSketchImplicitH(userSettings.getSketchImplicitH());
            } else if (name.equals("sketchLoadWorkingDir")) {
            } else if (name.equals("sketchMolbg2d")) {
                String sketchMolbg2dProp = userSettings
                                .getProperty("sketchMolbg2d");
                if (sketchMolbg2dProp != null) {
                    setSketchMolbg2d(ColorParser.parseColor(sketchMolbg2dProp));
                    doBg(ColorParser.parseColor(sketchMolbg2dProp));
                }
            } else if (name.equals("sketchMolbg3d")) {
                String sketchMolbg3dProp = userSettings
                                .getProperty("sketchMolbg3d");
                if (sketchMolbg3dProp != null) {
                    setSketchMolbg3d(ColorParser.parseColor(sketchMolbg3dProp));
                }
            } else if (name.equals("sketchRendering2d")) {
                setSketchRendering2d(userSettings
                        .getProperty("sketchRendering2d"));
            } else if (name.equals("sketchRendering3d")) {
                setSketchRendering3d(userSettings
                        .getProperty("sketchRendering3d"));
            } else if (name.equals("sketchSaveWorkingDir")) {
            } else if (name.equals("transferButtonVisible")) {
                setTransferButtonVisible(Boolean.parseBoolean(userSettings
                        .getProperty("transferButtonVisible")));
            }
            if (sketchCanvas != null) {
                getEditor().updateSelectionHPoints();
            }
        }
    }

    private boolean canEnableInsertAnalysisBoxAction() {
        // An empty document, a no-structure label, a pseudo atom or an alias atom in the primary
        // molecule prevents inserting an analysis box.
        MDocument d = getEditor().getDocument();
        if (d.isEmpty()) {
            return false;
        }
        boolean containsNoStructure = MoleculeRelatedUtilities.containsNoStructureElement(d);
        boolean pseudo = MoleculeRelatedUtilities.hasPseudoAtom(d.getPrimaryMolecule());
        boolean alias = MoleculeRelatedUtilities.hasAliasAtom(d.getPrimaryMolecule()); 
        return !containsNoStructure && !pseudo && !alias;
    }

    private UpdateAnalysisBoxCommand createUpdateAnalysisBoxCommand() {
        // The command is built from the analysis box terms in the user settings.
        final String termSettings = userSettings.getAnalysisBoxTerms();
        getGUIModule().getActions().getAction("addAnalysisBox");
        return new UpdateAnalysisBoxCommand(termSettings);
    }
    

    public void componentResized(ComponentEvent ev) {
        // Canvas resizes refit name boxes, rebuild scrollbars with history, and store the window
        // size as the last sketch frame size.
        if (ev.getSource() == sketchCanvas) {
            if (getEditor().getMol() != null)
                updateNameBox();
            setScrollbars(true);
            
            Window parent = SwingUtilities.getWindowAncestor(this);
            userSettings.setLastSketchFrameSize(parent.getSize());
        }
    }

    public void componentShown(ComponentEvent ev) {
        // A canvas that becomes visible gets its scrollbars rebuilt with history.
        if (ev.getSource() == sketchCanvas) {
            setScrollbars(true);
        }
    }

    public void componentMoved(ComponentEvent ev) {
    }

    public void componentHidden(ComponentEvent ev) {
    }

    //
    // Public methods
    //

    public MolButton getMButton() {
        return mbutton;
    }

    /**
     * Load a molecule into the sketcher.
     * 
     * @param mol the molecule to load, or null for an empty one
     */
    public void setMol(final Molecule mol) {
        // A null argument loads an empty molecule. The full valence check runs on the caller's
        // molecule before loading, which happens on the event thread, at once or later.
        Molecule m = mol;
        if (m == null) {
            m = new Molecule();
        }

        final Molecule m1 = m;
        ValenceUtil.applyFullValenceCheck(m1);
        if (SwingUtilities.isEventDispatchThread()) {
            setMolImpl(m1);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setMolImpl(m1);
                }
            });
        }
    }

    private final void setMolImpl(Molecule mol){
        // Works on a copy, the document's main molecule clone or a plain clone, so later edits
        // never touch the caller's molecule.
        Molecule m = (mol.getDocument() != null) ? mol.getDocument().cloneMainMolecule() : mol.clone();
        MDocument doc = (m.getDocument() != null) ? m.getDocument() : new MDocument(m);
        applySettings(m);
        fixAtomChargeForDisplay(m);
        getEditor().setMol(m);
        
        resetCurrentTool();
        
        // A scale saved in the document is applied, with screen resolution correction, only when
        // loading the zoom is enabled.
        if(doc.properties().getObject("scale") != null && userSettings.getSaveLoadZoomFactorToMRV()) {
            setScale(MolPainterCommon.correctWithScreenResolution((Double)doc.properties().getObject("scale")));
        }

        // The view is centred with history, the dimension follows the molecule, and controls and
        // the button are refreshed before any autoscale.
        setScrlpos(false);
        setScrollbars(true); // actually this is for mol not for
                                // pattern
        setCleanDim(m.getDim()); // actually used for mol not for
                                         // pattern
        updateControls();
        mbuttonfit();
        if (getAutoScale()) {
            autoScale();
        }

        MolEditor med = getEditor();
        // In multipage mode the first page is selected and fitted; a structure with R-groups may
        // then be zoomed to its scaffold.
        if (med.isMultipageEnabled()){
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }

        if (getUserSettings().isZoomToScaffoldOnLoad()){
            zoomToScaffold();
        }
        getCanvas().repaint();
    }

    public void setMol(String s, String opts) {
        // Blank text loads an empty molecule; other text starts the asynchronous loader with id 0.
        if (s == null || s.trim().length() == 0) {
            setMol((Molecule) null);
        } else {
            startLoader(s, opts, 0L, false);
        }
    }

    public void setMol(File f, String opts) {
        openMolfile(f, opts);
    }

    // actually this is for mol not for pattern
    public Molecule getMol() {
        return getEditor().getMol();
    }

    // actually this is for mol not for pattern
    @Override
    public void setCleanDim(int dim) {
        // On a real change, the current background and rendering are stored for the old dimension
        // and those stored for the new one are applied. Example: moving from 2D to 3D stores the
        // current background as the 2D background and shows the stored 3D background.
        int prevdim = getCleanDim();

        if (dim != prevdim) {
            super.setCleanDim(dim);

            // changing bg and rendering to the last value for this dimension
            // saving the values to the previous dimension

            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);

            String r = getRendering();
            setDefaultRendering(r, prevdim);
            r = getDefaultRendering(dim);
            setRendering(r);
            setStatusbarDimConditionally(dim);
        }
    }

    
    public MDocument getDocument(int icell) {
        // Only cell 0 exists; other indexes give null.
        if (icell == 0) {
            Molecule mol = getEditor().getMol();
            return mol.getDocument();
        }
        return null;
    }

    public void repaintMolComponent(int icell) {
        // Repaints the canvas and refits the button for cell 0 only.
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() {
        return 1;
    }

    
    public Molecule getPiece() {
        return getEditor().getPiece();
    }

    public Object getObjectAtPointer() {
        return getEditor().getObjectAtPointer();
    }


    @Override
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null) {
                common.setDispopts(opts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    @Override
    public void setColorScheme(String v) {
        // The colour scheme is also stored in the user settings.
        super.setColorScheme(v);
        userSettings.setSketchColorScheme(v);
    }

    @Override
    public void setAutoScale(boolean as) {
        synchronized (getMolPanelLock()) {
            // Turning autoscale on rescales at once.
            super.setAutoScale(as);
            if (as) {
                autoScale();
            }
        }
    }

    @Override
    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
            setAtomAndBondSizes(l, getBondSpacingInCCLengthUnit());
            setScrollbars();
        }
    }

    @Override
    public void setBoldBondWidth(double w) {
        synchronized (getMolPanelLock()) {
            super.setBoldBondWidth(w);

            painterCommon.setBoldBondWidth(w);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());

            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);

            setScrollbars();
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondLength(double l) {
        synchronized (getMolPanelLock()) {
            super.setBondLength(l);

            painterCommon.setBondLength(l);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());

            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);

            setScrollbars();
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);

            setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            setScrollbars();
        }
    }
    
    private void setAtomAndBondSizes(final double l, final double w) {
        // Builds a fresh painter with the new spacing and atom size and passes the spacing to the
        // editor through its edit call with code 11.
        painterCommon.setBondSpacing(w);

        MolPainter painter = new MolPainter(painterCommon);
        painter.setBackground(getBackground());
        painter.setScale(getScale());
        painter.setAtomSize(l);

        getEditor().setPainter(painter);
        getCanvas().setPainter(painter);
        getEditor().edit(11, w);
        getCanvas().repaint();
    }

    @Override
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            if (mpainter != null) {
                // The button painter gets the new base font with a Graphics2D when the panel has
                // one, otherwise null.
                mpainter.getCommon().setBaseFont(f, (getGraphics() instanceof Graphics2D)? (Graphics2D)getGraphics() : null);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    @Override
    @Deprecated
    public void setCircledChargeFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setCircledChargeFont(f);
            if (mpainter != null)
                mpainter.resetFonts();
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    /**
     * Updates the field, the scale property, the image scale setting and the painter, then
     * repaints. The property change carries the old and new values, and setting the same value
     * again fires no change.
     */
    public void setScale(double m) {
        Object old = new Double(sketchScale);
        sketchScale = m;
        changeProperty("scale", String.valueOf(m));
        changeListeners.firePropertyChange("scale", old, new Double(m));
        userSettings.setProperty("imageScale", String.valueOf(m), false);
        if (getEditor().getPainter() != null) {
            getEditor().getPainter().setScale(m);
            getCanvas().repaint();

        }
    }


    @Override
    public void setMarginSize(double size) {
        synchronized (getMolPanelLock()) {
            super.setMarginSize(size);

            painterCommon.setMarginSize(size);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());

            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);

            setScrollbars();
            getCanvas().repaint();
        }
    }


    public void setMagnification(double zoom) {
        // Zoom is relative to the default paint scale: zoom 2 means twice the default. An
        // unchanged scale does nothing; otherwise the view is recentred.
        double scale =  zoom * MolPainterCommon.DEFAULT_PAINT_SCALE;
        if (Double.compare(scale, getScale()) != 0){
            setScale(scale);
            setScrlpos(false);
            setScrollbars();
        }
    }


    public double getStickdst() {
        return getEditor().getStickdst();
    }

    public void setStickdst(double l) {
        // The stick distance goes to the editor through its edit call and is published as a
        // property.
        MolEditor med = getEditor();
        Object old = new Double(med.getStickdst());
        med.edit(13, l);
        changeProperty("stickdst", String.valueOf(l));
        changeListeners.firePropertyChange("stickdst", old, new Double(l));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return getEditor().getMergedst();
        }
    }

    public void setMergedst(double l) {
        // The merge distance goes to the editor through its edit call under the panel lock and is
        // published as a property.
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = new Double(med.getMergedst());
            med.edit(12, l);
            changeProperty("mergedst", String.valueOf(l));
            changeListeners.firePropertyChange("mergedst", old, new Double(l));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return getEditor().getUndo();
    }

    public void setUndo(int d) {
        // Changes the history depth and refreshes controls, since undo and redo availability may
        // change.
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            Object old = new Integer(med.getUndo());
            med.setUndo(d);
            changeProperty("undo", String.valueOf(d));
            changeListeners.firePropertyChange("undo", old, new Integer(d));
            updateControls();
        }
    }

    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            getEditor().clearHistory();
        }
    }
    
    public void setHistory(History hist){
        synchronized (getMolPanelLock()) {
            getEditor().setHistory(hist);
        }
    }

    public History getHistory() {
        synchronized (getMolPanelLock()) {
            return getEditor().getHistory();
        }
    }


    /**********************************************************************************
        Methods
     **********************************************************************************/
    @Override
    public void setValenceErrorVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(v);	
            super.setValenceErrorVisible(v);
        }
    }

    public void setMarvinViewVisible(boolean in3d) {
        beginHourglass();
        try {
            setMarvinViewVisible(in3d, getEditor().getDocument(), null, null);
      } catch (SecurityException sex) {
        getErrorDisplay().firewallError(sex, null);
      } finally {
          endHourglass();
        }
    }

    @Override
    public void setBondDraggedAlong(boolean v) {
        synchronized (getMolPanelLock()) {
            getEditor().setBondDraggedAlong(v);
            getCanvas().setBondDraggedAlong(v);
            super.setBondDraggedAlong(v);
        }
    }

    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean v) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();

            // Fires reactionSupport only when the value changes.
            Boolean old = med.isReactionSupported();
            Boolean val = v;

            if(!old.equals(val)) {
                med.setReactionSupported(v);
                changeListeners.firePropertyChange("reactionSupport", old, val);
            }
        }
    }

    @Override
    public void setDebug(int debug) {
        super.setDebug(debug);
        if (sketchDnD != null) {
            sketchDnD.setDebug(debug);
        }
    }

    /**
     * Sets the background color of this <code>SketchPanel</code> and all of its components.
     * @param color the desired background <code>Color</code>
     */
    @Override
    public void setBackground(Color color) {
        // Sets the colour on this panel and on every descendant except the canvas, whose
        // background is the molecule background.
        super.setBackground(color);
        setBackgroundRecursively(this, color);
    }

    /**
     * Gets the background color of the molecule.
     */
    @Override
    public Color getMolbg() {
        // Without a painter, the panel background stands in for the molecule background.
        return getEditor().getPainter() == null ? super.getBackground() : getEditor().getPainter().getBackground();
    }

    /**
     * Sets the background color of the molecule. Note that this may be different from the standard Java background color used
     * for widgets.
     */
    @Override
    public void setMolbg(Color c) {
        if (getEditor().getPainter() != null) {
            getEditor().getPainter().setBackground(c);
        }
        super.setBackground(c);
    }

    @Override
    protected void setMarvinCursor(Cursor cursor) {
        if (sketchCanvas != null) {
            sketchCanvas.setCursor(cursor);
        }
    }

    @Override
    public void setAtomSetColor(int i, Color color) {
        // A null colour sets set-colour mode 2 for that atom set; other colours are stored as RGB
        // in the document.
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color == null) {
                doc.setAtomSetColorMode(i, 2);
            } else {
                doc.setAtomSetRGB(i, color.getRGB());
            }
        }
        super.setAtomSetColor(i, color);
    }

    @Override
    public void setBondSetColor(int i, Color color) {
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color == null) {
                doc.setBondSetColorMode(i, 2);
            } else {
                doc.setBondSetRGB(i, color.getRGB());
            }
        }
        super.setBondSetColor(i, color);
    }

    private static void setBackgroundRecursively(Container container, Color color) {
        // Skips painting the canvas but still visits its children.
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            Component c = container.getComponent(i);
            if (!(c instanceof SketchCanvas)) {
                c.setBackground(color);
            }
            if (c instanceof Container) {
                setBackgroundRecursively((Container) c, color);
            }
        }
    }

    @Override
    public void addRecentFileToUserSettings(File f) {
        if (f != null) {
            userSettings.addToSketchRecentFileList(f);
        }
    }

    @Override
    public void removeRecentFile(File f) {
        userSettings.removeSketchRecentFile(f);
    }

    @Override
    public void setSaveCwdToUserSettings(File file) {
        File f = file;
        if (f != null) {
            if (f.isFile()) {
                f = f.getParentFile();
            }
            userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
        }
    }

    @Override
    public void setLoadCwdToUserSettings(File file) {
        File f = file;
        if (f != null) {
            if (f.isFile()) {
                f = f.getParentFile();
            }
            userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
        }
    }

    @Override
    public File getLoadCwdFromUserSettings() {
        return userSettings.getSketchLoadWorkingDir();
    }

    @Override
    public File getSaveCwdFromUserSettings() {
        return userSettings.getSketchSaveWorkingDir();
    }

    @Override
    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    private Color getDefaultMolbg(final int dim) {
        // Dimension 3 gives the 3D setting, any other value the 2D one; null without user
        // settings.
        UserSettings settings = getUserSettings();
        
        if(settings != null) {
            return dim == 3 ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d();
        }
        
        return null;
    }

    @Override
    public void setDefaultMolbg(Color c) {
        setDefaultMolbg(c, getCleanDim());
    }

    private void setDefaultMolbg(Color c, final int d) {
        // Dimension 0 writes both slots, 2 or 3 writes its own, and any other value writes
        // neither.
        UserSettings settings = getUserSettings();
        
        if (d == 3 || d == 0) {
            settings.setSketchMolbg3d(c);
        }
        if (d == 2 || d == 0) {
            settings.setSketchMolbg2d(c);
        }
    }

    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    @Override
    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    @Override
    public void setDefaultColorScheme(String c) {
        setSketchColorScheme(c);
    }

    @Override
    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    @Override
    public void setDefaultImplicitH(String s) {
        setSketchImplicitH(s);
    }

    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    @Override
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(final int dim) {
        // 3 gives the 3D rendering, any other dimension the 2D one.
        UserSettings settings = getUserSettings();
        
        return dim == 3 ? settings.getSketchRendering3d() : settings.getSketchRendering2d();
    }

    @Override
    public void setDefaultRendering(String s) {
        setDefaultRendering(s, getCleanDim());
    }

    private void setDefaultRendering(String s, final int d) {
        UserSettings settings = getUserSettings();
        
        if (d == 3 || d == 0) {
            settings.setSketchRendering3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setSketchRendering2d(s);
        }
    }

    @Override
    public void setDefaultNavmode(String s) {
        // SketchPanel does not have navmode
    }

    @Override
    public String getDefaultRenderingPropertyName() {
        return (getCleanDim() == 3) ? "sketchRendering3d" : "sketchRendering2d";
    }

    @Override
    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    @Override
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    @Override
    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    @Override
    public void setCarbonVisibility(String s) {
                // The panel repaints only when the display options actually changed; the value is
                // also stored in the user settings.
                final int opts0 = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(s);
                if (fireDispoptsChange(opts0)) {
                    repaintMols();
                }
        userSettings.setSketchCarbonVisibility(s);
    }

    /**
     * Returns ligand ordering symbol visibility.
     */
    @Override
    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }
    
    /**
         * Sets ligand ordering symbol visibility.
     * 
     * @param visibility the ligand ordering symbol visibility
         */ 
    @Override
    public void setLigandOrderVisibility(String visibility) {
        // Updates the shared painter settings and the user settings under the panel lock.
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(visibility);
            userSettings.setSketchLigandOrderVisibility(visibility);
        }
    }
    
        @Override
        public String getDefaultCarbonVisibilityPropertyName() {
                return "sketchCarbonVisibility";
        }
    
    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }
    
    @Override
    public Color getAtomSetColor(int i) {
        // Looks the colour up with the canvas painter's colours.
        MolPainter p = getCanvas().getPainter();
        return painterCommon.getAtomSetColor(i, null, p.getColors());
    }


    void updateSketcherMenus() {
        // Notifies listeners, refreshes the pages menu, and attaches the text box editor exactly
        // when a text box has focus.
        fireChangeEvent();

        updatePagesMenu();

        // 1: text box editing mode, 0: no object editor
        if (getEditor().getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else {
            setEditorMode(0);
        }
    }

    private void setEditorMode(int mode) {
        // The text box editor module is loaded by name on first use and registered with the key
        // bindings. Editing begins and ends only when the editor instance changes, so refocusing
        // another text box reuses the same editor with a new object.
        MObjectEditor prevobjed = objectEditor;
        MObjectEditor nextobjed = null;

        if (mode == 1) {
            MolEditor med = getEditor();
            if (textBoxEditor == null) {
                MObjectEditor t = (MObjectEditor) MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                t.init(this);
                textBoxEditor = t;
                sketchKeyBindings.setTextBoxEditor(textBoxEditor);
            }
            nextobjed = textBoxEditor;
            MTextBox mo = med.getFocusedMTextBox();
            textBoxEditor.setMObject(mo);
        }

        if (prevobjed != nextobjed) {
            if (prevobjed != null) {
                prevobjed.endEditing();
            }
            if (nextobjed != null) {
                nextobjed.beginEditing();
            }
        }

        objectEditor = nextobjed;
    }

    public TextEditor getTextEditor() {
        // Returns the text box editor when it also implements TextEditor, otherwise null.
        if ((null != textBoxEditor) && (textBoxEditor instanceof TextEditor)) {
            return (TextEditor) textBoxEditor;
        }
        return null;
    }

    public void updateControls() {
        MolEditor med = getEditor();

        // A 3D molecule forces clean dimension 3; a 2D one does not switch back from 3D here.
        int moldim = med.getMolDim();
        if (moldim == 3) {
            setCleanDim(moldim);
        }

        updateSketcherMenus();

        synchronized (getMolPanelLock()) {
            Molecule mol = med.getPiece();
            // When the piece is a bond, the periodic system dialog releases its buttons.
            if (mol != null && MoleculeDrawingUtil.isBond(mol) && periodicSystemDialog != null) {
                periodicSystemDialog.releaseAll();
            }
        }

        mbuttonfit();
    }

    @Override
    protected void regenBonds(int icell) {
        // After regeneration the tool and editor are reset, the result is historized and the
        // document is marked edited.
        super.regenBonds(icell);
        resetCurrentTool();
        getEditor().resetEditor();
        getEditor().historize(true);
        getEditor().setDocumentEdited();
    }

    @Override
    public void initCursor() {
        synchronized (getMolPanelLock()) {
            // Sets the cursor on this panel and on the applet.
            super.initCursor(this);
            super.initCursor(applet);
        }
    }

    @Override
    protected void repaintMols() {
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    private void setDetached(boolean v) {
        // Does nothing when unchanged; otherwise stores the value and fires detachMode.
        synchronized (getMolPanelLock()) {
            if (isDetached() == v) {
                return;
            }

            detached = v;
            setDetached0(v);
        }
    }

    private void setDetached0(boolean v) {
        synchronized (getMolPanelLock()) {
            // The old value is always the opposite of the new one, so listeners always get an
            // event.
            Boolean old = !v;
            Boolean val = v;
            changeListeners.firePropertyChange("detachMode", old, val);
        }
    }

    public JToolBar getToolbar(String name) {
        return dockPane.getToolBar(name);
    }

    public String[] getToolbarIDs() {
        return dockPane.getToolBarNames();
    }

    /**
     * Returns whether a particular toolbar is visible or not.
     * 
     * @param name
     *            Name of the toolbar.
     * @return {@code true} if the toolbar is visible
     * @see #getToolbarIDs()
     */
    public boolean isToolbarVisible(String name) {
        return dockPane.isToolBarVisible(name);
    }

    public void setToolbarVisible(String name, boolean b) {
        // Docks or hides one toolbar; the panel-wide flag is recomputed only when it differs from
        // the new visibility. Example: hiding one of several visible toolbars recomputes it and it
        // stays true.
        if (b) {
            dockPane.dockToolBar(name);
        } else {
            dockPane.hideToolBar(name);
        }

        if (isToolbarVisible() != b) {
            updateToolbarVisibility();
        }
    }

    private void updateToolbarVisibility() {
        boolean oldValue = toolbarVisible;
        // True when at least one toolbar is visible.
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    private boolean hasVisibleToolbar() {
        String[] ids = dockPane.getToolBarNames();
        for (String id : ids) {
            if (dockPane.isToolBarVisible(id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void setToolbarVisible(boolean b) {
        // The flag is set before the toolbars are changed, so each per-toolbar call sees a
        // matching flag and skips recomputing it.
        if (b == isToolbarVisible()) {
            return;
        }
        boolean oldValue = isToolbarVisible();
        toolbarVisible = b;
        setToolbarVisibleImpl(b);
        changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }

    private void setToolbarVisibleImpl(boolean b) {
        // Skipped when the constructor calls it, because the dock pane does not exist yet.
        if (dockPane == null) {
            return;
        }
        String[] ids = dockPane.getToolBarNames();
        for (String id : ids) {
            setToolbarVisible(id, b);
        }
    }

    private void setButtonmode(boolean x) {
        // Applies only in a top-level applet without a molecule provider. Entering builds the
        // button once, fits a painter to the applet size and replaces the content pane, hiding the
        // menu bar unless both menu bar options are on. Leaving puts this panel back as the
        // content pane and requests focus.
        synchronized (getMolPanelLock()) {
            if (moleculeProvider != null) {
                return;
            }
            if (applet == null) {
                return;
            }
            if (getParentMolPanel() != null) {
                return;
            }
            if (x) {
                Molecule m = getEditor().getMol();

                MolButton b = mbutton;

                Dimension d = applet.getContentPane().getSize();

                d = MolButton.paintSize(d);

                if (b == null) {
                    mbutton = b = new MolButton(null, 1);
                    b.setStyle(2);
                    b.addMouseListener((MouseListener) applet);
                    b.setToolTipText("Click to show/hide sketcher window");
                    b.setBackground(getBackground());
                    b.setReqSize(d);
                }

                MolPainter painter = mpainter;

                if (painter == null) {
                    createMButtonPainter(m, d);
                }

                b.setMol(m);
                b.setPainter(mpainter);
                applet.setContentPane(b);

                if (!hasmenubar || !hasbuttonmenubar) {
                    applet.setJMenuBar(null);
                }

                mbuttonfit();
            } else {
                applet.setContentPane(this);
                applet.requestFocusInWindow();
            }

            // In button mode with a menu bar, the applet shows the view button menu bar and the
            // dock handler moves to the detached frame's root pane; leaving button mode returns it
            // to the panel's root pane.
            if (x) {
                if (hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());

                    if (mframe != null) {
                        JRootPane mfroot = mframe.getRootPane();

                        getDockHandler().setRootPane(mfroot);
                    }
                }
            } else {
                getDockHandler().setRootPane(rootPane);
            }

            applet.validate();
        }
    }

    private void clipboardOp(int op) {
        // Paste is handled by handlePaste. The other operations copy the selection's document, or
        // a new document around the selected molecule, after applying the painter's view
        // transform, in the format the operation needs; cut then deletes the selection through a
        // command.
        synchronized (getMolPanelLock()) {
          MolEditor molEditor = getEditor();
          try {
                if (op == PASTE) {
                        handlePaste();
                    return;
                }

                Molecule selectedMol = molEditor.getMolSelection();

                MDocument selectedDoc = selectedMol.getDocument();

                if (selectedDoc == null || selectedDoc.isEmpty()) {
                    selectedDoc = new MDocument(selectedMol);
                }

                MolPainter painter = molEditor.getPainter();

                selectedDoc.transform(painter.getTransformations().getViewTransform());

                // Default format for plain copy and cut, smiles for SMILES copy, and dialog for
                // the OLE copy.
                String fmt = "default";

                if (op == COPY_AS_SMILES) {
                    fmt = "smiles";
                } else if (op == COPY_OLE) {
                    fmt = "dialog";
                }

                setMClipboardMol(selectedMol.getDocument(), painter, fmt);

                if (op == CUT) {
                    CallableSketchCommand cmd = new DeleteSelectionCommand(getMolPanelLock());

                    execute(cmd);
                    resetCanvas();
                }

                resetCanvas();
                mbuttonfit();
          } catch (SecurityException sex) {
              sex.printStackTrace();
            getErrorDisplay().firewallError(sex, null);
          }
        }
    }

    /**
     * Handles paste from clipboard
     */
    private void handlePaste() {
        // Clipboard content that is not a molecule is pasted as text. On an empty canvas the
        // clipboard molecule becomes the document; otherwise its set colours are merged with the
        // canvas and it becomes a centred placement tool.
        MolEditor molEditor = getEditor();
        Molecule clipboardMol = getMClipboardMol();
        if (null == clipboardMol) {
            handleMTextDocumentPaste();
            return;
        }		
        Molecule canvasMol = this.getEditor().getMol();
        if (molEditor.isEmpty() && canvasMol.isEmpty()) {
            if (molEditor.isEmpty() && canvasMol.isEmpty()) {
                setMol(clipboardMol);
                return;
            }
            MDocument clipboardDoc = clipboardMol.getDocument();
            if ((null != clipboardDoc) && (null != canvasMol.getDocument())) {
                ColorSetUtil.mergeSets(clipboardDoc, canvasMol.getDocument());
                clipboardDoc.cloneSets(canvasMol.getDocument());
            }

            EditorTool sm = SketchModeFactory.create(clipboardMol, this.getEditor(), this);
            this.setSketchMode(sm, true, false, false, true);
        } else {
            MDocument clipboardDoc = clipboardMol.getDocument();
            if ((null != clipboardDoc) && (null != canvasMol.getDocument())) {
                ColorSetUtil.mergeSets(clipboardDoc, canvasMol.getDocument());
                clipboardDoc.cloneSets(canvasMol.getDocument());
            }

            EditorTool sm = SketchModeFactory.create(clipboardMol, this.getEditor(), this);
            this.setSketchMode(sm, true, false, false, true);
        }
    }

  private void handleMTextDocumentPaste() {
    // Takes the clipboard text as a document, converting a Swing document when needed, and pastes
    // it as an auto-sized text box in a new document through a placement tool.
    MDocument doc = new MDocument(new Molecule());
    Object o = ClipboardHandler.getFromClipboard(MTextDocumentTransferable.FLAVORS);
    MTextDocument d = o instanceof MTextDocument ? (MTextDocument) o : getMTextDocument((Document) o);
    MTextBox mtb = new MTextBox();
    mtb.setDocument(d);
    mtb.setAutoSize(true);
    doc.addObject(mtb);
    EditorTool sm = SketchModeFactory.create(doc.getPrimaryMolecule(), this.getEditor(), this);
    this.setSketchMode(sm, true, false, false, true);
  }

    private MTextDocument getMTextDocument(Document doc) {
        // Returns null when conversion fails.
        try {
            return DocumentConverter.convert(doc);
        } catch (DocumentConversionException e) {
            return null;
        }
    }

    private DnD getDnD() {
        // Built once; a runtime whose version string starts with 1.1 gets no drag-and-drop helper.
        synchronized (getMolPanelLock()) {
            if (sketchDnD == null) {
                String jver = System.getProperty("java.version");
                if (!jver.startsWith("1.1")) {
                    sketchDnD = new DnD(new SketchDnD(), sketchCanvas, this, this, DnDConstants.ACTION_COPY_OR_MOVE, "ACTION_COPY | ACTION_MOVE", getDebug());
                }
            }

            return sketchDnD;
        }
    }

    /**
     * Returns the canvas of this <code>SketchPanel</code>.
     */
    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }

    /**
     * Returns the current MolEditor.
     */
    public MolEditor getEditor() {
        return editor;
    }

    private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
        // Without a root pane or with menu bars disabled nothing happens. Menu bar listeners,
        // validation and colouring follow only a real change.
        if ((rootPane == null) || !hasmenubar) {
            return;
        }

        boolean changed = false;

        if (getMarvinMenuBar(rootPane) != null) {
            changed = updateMarvinMenuBar(rootPane, menubar);
        } else {
            if (rootPane.getJMenuBar() != menubar) {
                rootPane.setJMenuBar(menubar);
                changed = true;
            }
        }

        if (changed) {
            fireMenuBarChanged(menubar);
            rootPane.validate();
          Color bg = getBackground();
          Color fg = getForeground();


          if (menubar != null) {
                setColors(menubar, bg, fg);
                menubar.repaint();
            }
      }
    }

    protected void fireMenuBarChanged(JMenuBar menubar) {
        // Notifies registered listeners in order.
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            MenuBarChangeListener l = menuBarChangeListeners.elementAt(i);

            l.menuBarChanged(menubar);
        }
    }

    protected JMenuBar getViewButtonMenuBar() {
        // Built on first request, and only when both menu bar options are on.
        if (hasmenubar && hasbuttonmenubar && (viewButtonMenuBar == null)) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }

        return viewButtonMenuBar;
    }

    protected JMenuBar createViewButtonMenuBar() {
        synchronized(guiModule) {
        return guiModule.getViewButtonMenuBar();
        }
    }

    @Override
    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        guiModule.populateHelpMenu(menu);
    }

    private boolean canDockWindowSketcher() {
        // Docking back is allowed only for the sketch applet classes and an applet of at least 400
        // by 300.
        if (applet == null) {
            return false;
        }

        if (!isInJMSketch()) {
            return false;
        }

        Dimension sz = applet.getSize();

        boolean b = (sz.width >= 400) && (sz.height >= 300);

        return b;
    }

    private boolean isInJMSketch() {
        // Compares the applet's class name with the two sketch applet classes.
        if (applet == null) {
            return false;
        }
        return applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch") ||
            applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch");
    }

    public MPropertyContainer getGlobalGUIProperties() {
        // Adds the four arrow size settings to the inherited properties.
        MPropertyContainer newPC = super.getGlobalGUIProperties();
        newPC.set("sketchArrowHeadLength", new MDoubleProp(userSettings.getSketchArrowHeadLength()));
        newPC.set("sketchArrowHeadWidth", new MDoubleProp(userSettings.getSketchArrowHeadWidth()));
        newPC.set("sketchArrowTailLength", new MDoubleProp(userSettings.getSketchArrowTailLength()));
        newPC.set("sketchArrowTailWidth", new MDoubleProp(userSettings.getSketchArrowTailWidth()));
        return newPC;
    }

    /**
     * Sets the global GUI properties. The given MPropertyContainer contains
     *   MPropetyObjects related to the particular GUIProperty. The GUIProperty
     *   whose MPropetyObject is null should not be changed.
     *
     * @param gp the MPropertyContainer of GUIProperties to set to the editor
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        // Each property present is applied; absent ones keep their values. The current background
        // is stored in the slot for the current dimension.
        super.setGlobalGUIProperties(gp);
        if (globalGUIProperties != null) {
            MBooleanProp bProp = (MBooleanProp) globalGUIProperties.get("valenceErrorVisible");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setValenceErrorVisible(ve);
            }
            MStringProp sProp = (MStringProp) globalGUIProperties.get("sketchCarbonVisibility");
            if (sProp != null) {
                setCarbonVisibility(sProp.stringValue());
            }
            sProp = (MStringProp) globalGUIProperties.get("sketchLigandOrderVisibility");
            if (sProp != null) {
                setLigandOrderVisibility(sProp.stringValue());
            }
            if (getCleanDim() == 2) {
                userSettings.setSketchMolbg2d(getMolbg());
            } else {
                userSettings.setSketchMolbg3d(getMolbg());
            }
            MDoubleProp dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowHeadLength");
            if (dProp != null) {
                userSettings.setSketchArrowHeadLength(dProp.doubleValue());
            }
            dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowHeadWidth");
            if (dProp != null) {
                userSettings.setSketchArrowHeadWidth(dProp.doubleValue());
            }
            dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowTailLength");
            if (dProp != null) {
                userSettings.setSketchArrowTailLength(dProp.doubleValue());
            }
            dProp = (MDoubleProp) globalGUIProperties.get("sketchArrowTailWidth");
            if (dProp != null) {
                userSettings.setSketchArrowTailWidth(dProp.doubleValue());
            }
        }
    }


    boolean hasMenuBar() {
        return hasmenubar;
    }

    public JMenuBar getCurrentMenuBar() {
        // Null when menu bars are disabled.
        return hasmenubar ? currentSketcherMenuBar : null;
    }

    /**
     * Builds the status bar if needed; the conditional variants below avoid building it while it
     * is hidden.
     */
    public void updateStatusBar() {
        getStatusBar().update();
    }

    public void updateStatusBarConditionally() {
        if (hasStatusBar) updateStatusBar();
    }

    private void setStatusbarDimConditionally(int dim) {
        if (hasStatusBar) getStatusBar().setDim(dim);
    }

    private void setStatusbarEnabledConditionally(boolean enabled) {
        if (hasStatusBar) getStatusBar().setEnabled(enabled);
    }

    private void setCurrentMenubarEnabled(boolean enabled) {
        // Turns the menu bar and each of its menus on or off; nothing happens without a menu bar.
        if (currentSketcherMenuBar == null) {
            return;
        }
        currentSketcherMenuBar.setEnabled(enabled);
        for (int i = 0; i < currentSketcherMenuBar.getMenuCount(); i++) {
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }

    public void setEnabled(boolean enabled) {
        // Propagates to canvas, scrollbars, menu bar, each toolbar controller and the status bar;
        // the GUI module must already exist.
        super.setEnabled(enabled);
        sketchCanvas.setEnabled(enabled);
        if (hscrollbar!=null) hscrollbar.setEnabled(enabled);
        if (vscrollbar!=null) vscrollbar.setEnabled(enabled);
        setCurrentMenubarEnabled(enabled);
        String[] ids = dockPane.getToolBarNames();
        synchronized (guiModule) {
            for (String id : ids) {
                guiModule.getToolBarController(id).setEnabled(enabled);
            }
        }
        setStatusbarEnabledConditionally(enabled);
    }

    /**
     * Adjusts the preferred width of the name text boxes of the document
     * to the current canvas width.
     */
    private void updateNameBox() {
        // Each name box gets the canvas width in model units. Example: an 800 pixel canvas at
        // scale 20 gives a preferred width of 40.
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if (doc != null) {
            for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                    textBox.setPreferredWidth(sketchCanvas.getWidth() / getEditor().getPainter().getScale());
                }
            }
        }
    }

    
    private void createMButtonPainter(Molecule m, Dimension d) {
        // The button painter has its own painter settings copied from the panel's display options,
        // so settings made only on it do not change the canvas.
        MolPainterCommon common = new MolPainterCommon();
        int opts = painterCommon.getDispopts();
        common.setDispopts(opts);
        MolPainter p = new MolPainter(common);
        p.setAtomSize(getUserSettings().getAtomSize());
        if (m!=null) p.setBoundsFor(m,false);
        if (d!=null) {
            p.setScreen(d);
            p.setScale(p.maxScale(d));
        }
        mpainter = p;
    }

    public void autoScale() {
        // The button painter is created on demand, showing all implicit hydrogens and R-logic, and
        // with an extra display bit when 3D atom symbols are hidden.
        if (mpainter==null) {
            createMButtonPainter(null,null);
            MolPainterCommon common = mpainter.getCommon();
            if (!common.isAtomSymbolsVisible3D()) {
                int opts = common.getDispopts();
                opts |= 0x400;
                common.setDispopts(opts);
            }

            common.setImplicitH("all");
            common.setRLogicVisible(true);
        }

        Molecule mol = getEditor().getMol();
        Dimension bsize = sketchCanvas.getSize();
        // Uses the preferred size before layout and takes the scrollbar thickness off both sides.
        // Example: 600x400 with a 15 pixel bar leaves 585x385.
        if (bsize.width==0||bsize.height==0) bsize = sketchCanvas.getPreferredSize();
        if (bsize.width * bsize.height > 0) {
            bsize.width -= getScrollbarExt();
            bsize.height -= getScrollbarExt();
        }
        MolEditor med = getEditor();
        if (mol == null) return;
        // An empty structure changes the scale only in multipage mode, fitting the page grid;
        // otherwise the scale fits the bounds, capped by maxScale when positive, and the view is
        // recentred.
        if ((mol.getGraphUnion().getAtomCount()<=0) &&
                (mol.getDocument() == null || (mol.getDocument().isEmpty() && (NoStructure.getAllFromDocument(mol.getDocument()).isEmpty())))) {
            if (med.isMultipageEnabled()) {
                setMaxScale(bsize, mpainter.calcMolMultipageRectangle(med.getDocument()));
            }
        } else {
            if (mol.getDocument() != null) {
                mpainter.setBoundsFor(mol.getDocument());
            } else {
                mpainter.setBoundsFor(mol,true);
            }
            if (med.isMultipageEnabled()) {
                setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
            } else {
                double ms = mpainter.maxScale(bsize);
                if (maxScale > 0 && ms > maxScale) {
                    ms = maxScale;
                }
                setScale(ms);
            }
        }
        setScrlpos(false);
        setScrollbars(true);
    }

    private void setMaxScale(Dimension bsize, Dimension bounds) {
        // Uses the smaller ratio so the bounds fit in both directions. Example: space 585x385 and
        // bounds 1170x385 give 0.5 and 1, so the scale is 0.5.
        double m1 = (double)bsize.width / (double)bounds.width;
        double m2 = (double)bsize.height / (double)bounds.height;
        double m = m1 > m2 ? m2 : m1;
        setScale(m);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,IOException {
        // After default deserialization, drag-and-drop, abbreviated groups and user templates are
        // set up again, and the R-logic and periodic system dialogs are shown again if present.
        in.defaultReadObject();

        // Reset dnd
        sketchDnD = null;
        getDnD();
        
        loadAbbrevGroups();
        initUserTemplates();
        if (rlogicDialog!=null) {
            rlogicDialog.setMol(getEditor().getMol());
            rlogicDialog.show();
        }
        if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }

    /**
     * Gets the total instance # of SketchPanel created
     */
    public static long getTotalInstanceNumber() {
        return total;
    }

    /**
     * Gets the live instance # of SketchPanel created
     */
    public static long getLiveInstanceNumber() {
        return live;
    }

    /**
     * Decrements the live instance counter.
     */
    protected void finalize() throws Throwable {
        // Only the live counter goes down.
        live--;
        if (getDebug()!=0) System.err.println("SketchPanel#"+hashCode()+" died");
        super.finalize();
    }

    private void fitPageWidth() {
        // Scales by the width fit factor, then scrolls by the selected cell's new x minus 2 and by
        // how far the cell's y moved.
        MolEditor med = getEditor();
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        this.scroll((int)Math.ceil(upperLeft.x - 2), (int)Math.ceil(upperLeft.y - oldUpperLeft.y));
    }

    private void fitPageHeight()	{
        // Scales by the height fit factor, then scrolls by how far the cell's x moved and by the
        // cell's new y minus 2.
        MolEditor med = getEditor();
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        this.scroll((int)Math.ceil(upperLeft.x - oldUpperLeft.x), (int)Math.ceil(upperLeft.y - 2));
    }

    public void centraliseSelectedPage(PageSettings ps) {
        // Scrolls so the selected page's cell is centred. Example: canvas 800 wide, cell 600 wide
        // at x 300 scrolls by 300 - 100 = 200.
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        this.scroll((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),(int)Math.ceil( upperLeft.y - (canvasSize.height - d.height) / 2.0));
    }

    private void fitPage(PageSettings ps) {
        // Uses the smaller of the height and width fit factors. When height limits, the page is
        // centred horizontally and its top set 2 pixels down; otherwise it is centred vertically
        // and its left edge set 2 pixels in.
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        double m1 = med.getHeightFitScale(canvasSize);
        double m2 = med.getWidthFitScale(canvasSize);
        double m = Math.min(m1, m2);
        setScale(getScale() * m);
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        if (m == m1) {
            this.scroll((int)Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2.0),(int) Math.ceil(upperLeft.y - 2));
        } else {
            this.scroll((int)Math.ceil(upperLeft.x - 2), (int)Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2.0));
        }
    }

    private void previousPage(PageSettings ps) {
        // Clamped at the first page.
        int previousPage = ps.getSelectedPage() - 1;
        if (previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    private void nextPage(PageSettings ps) {
        // Clamped at the last page, columns × rows - 1; a 2 by 3 grid ends at index 5.
        int nextPage = ps.getSelectedPage() + 1;
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if (nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        updateStatusBarConditionally();
    }


    public void doGoToPage() {
        // The field holds a 1-based page number; text that is not a number counts as 0. Example: 3
        // selects index 2; 0 or a number past the last page shows an error. The page is updated
        // either way.
        PageSettings ps = getEditor().getDocument().getPageSettings();
        int x = 0;
        try {
            x = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        } catch (NumberFormatException e) { }
        if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(x-1);
        } else {
            PagesActions.showErrorMessageDialog(sketchCanvas);
        }
        updatePage(ps);
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.PAGES));
    }

    public void startPrint() {		
        // The print helper is reused and given the current sizes, display options and document
        // each time. Failures are shown, and the hourglass begun by doPrint ends here.
        if (marvinPrint == null) {
            marvinPrint = new Print();
        }
        marvinPrint.setAtomSize(getUserSettings().getAtomSize());
        marvinPrint.setBondSpacing(getBondSpacingInCCLengthUnit());
        marvinPrint.setDispopts(painterCommon.getDispopts());
        marvinPrint.setDocument(getEditor().getDocument());
        try {
            marvinPrint.print(getUserSettings());
        } catch (Exception ex) {
            errorDisplay.error("Print job failed!",ex);
        } finally {
            endHourglass();
        }
    }

    /**
     * Fits the given fragment on the editordisplay
     */
    public void fitFragment(boolean selection,MoleculeGraph molg[],int id) {
        // For a selection, an empty selection does nothing; the painter's fit changes its scale,
        // and the panel scale is multiplied by the same ratio. For given fragments the painter's
        // scale is taken as it is. Both then scroll by the fitted bounds' origin.
        MolEditor med = getEditor();
        double oldScale = med.getPainter().getScale();
        Dimension canvasSize = sketchCanvas.getSize();
        Rectangle bounds;
        if (selection) {
            MoleculeGraph[] mg = new MoleculeGraph[1];
            mg[0] = med.getSelectionDoc().getMainMoleculeGraph();
            if (mg[0].isEmpty()) return;
            bounds = med.getPainter().fitFragment(mg, id, canvasSize);
            setScale(med.getPainter().getScale()/oldScale*getScale());
        }
        else {
            bounds = med.getPainter().fitFragment(molg, id, canvasSize).getBounds();
            setScale(med.getPainter().getScale());
        }
        scroll(bounds.x,bounds.y);
    }

    private EditorTool getLastSelectSM() {
        // Falls back to a new rectangle selection tool the first time.
        if (lastSelectSM==null) lastSelectSM = createDefaultSelectSM();

        return lastSelectSM;
    }

    public void useDefaultSelectionMode() {
        setTool(getLastSelectSM());
    }

    private EditorTool createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor(),this);
    }

    public void showCustomizeDialog() {
        showConfigurationDialog(true);
    }

    private JPopupMenu showPopup(MouseEvent e) {
        // No popup is shown for the reaction arrow; other pointed objects pick the object, atom or
        // bond popup, and empty space picks the edit popup.
        PointedObject po = getEditor().getObjectForPopup();
        if (po instanceof MObjectPO && isReactionArrow(((MObjectPO)po).getMObject())) {
            return null;
        } else {
            String id = null;
            if (po instanceof MObjectPO) {
                id = "object";
            } else if (po instanceof AtomPO) {
                id = "atom";
            } else if (po instanceof BondPO) {
                id = "bond";
            } else {
                id = "edit";
            }
            return guiModule.showPopup(id,e);
        }
    }

    private boolean isReactionArrow(MObject o) {
        // R-group molecules are unwrapped to their root before checking for the reaction's own
        // arrow.
        MoleculeGraph molg = getEditor().getMol();
        if (molg instanceof RgMolecule) {
            molg = ((RgMolecule)molg).getRoot();
        }
        return (molg instanceof RxnMolecule && o instanceof MPolyline && o == ((RxnMolecule)molg).getItsArrow());
    }
    
    public void setPersonalizationEnbaled(boolean b) {
        // The request is kept only when reading and writing are permitted.
        boolean oldValue = isPersonalizationEnabled();
        personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
    }

    public boolean isPersonalizationEnabled() {
        // Also requires that no configuration, shortcut or serialized configuration location was
        // given.
        return personalizationEnabled && isWriteEnabled() && isReadEnabled() && shortcutURL == null && configurationURL == null && serializedConfigurationURL == null;
    }

    private boolean isPersonalizationSaveEnabled() {
        // Saving is further disabled when component actions are used.
        return isPersonalizationEnabled() && !useComponentActions;
    }
    
    private void loadPersonalization() {
        // Runs once. Personal settings come from the customization directory; otherwise any given
        // configuration or shortcut location is loaded. Read errors are shown.
        if(getGUIModule().isConfigurationLoaded()) return;
        try {
            if (isPersonalizationEnabled()) {
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            } else if (configurationURL!=null || shortcutURL!=null) {
                guiModule.loadPersonalisation(configurationURL, shortcutURL);
            }
        } catch (IOException e) {
            getErrorDisplay().error("Missing or invalid configuration file!", e);
        }
    }

    /**
     * Guards menuChanged between the timer, the dock handler and the dialogs.
     */
    private Object saveLock = new Object();

    private void markMenuDirty() {
        synchronized(saveLock) {
            menuChanged = true;
        }
    }

    private void savePersonalisation() {
        // The flag is cleared before writing, so a failed write is retried only after a later
        // change marks the menu dirty again.
        if(!isPersonalizationSaveEnabled()) return;
        synchronized(saveLock) {
            if(!menuChanged) return;
            try {
                menuChanged = false;
                guiModule.writePersonalisation();
            } catch (IOException e) {
                getErrorDisplay().error("Error saving personalisation!",e);
            }
        }
    }

    public synchronized GUIModule getGUIModule() {
        // Created on first use with the serialized configuration. A configuration error becomes a
        // RuntimeException. When the GUI registry changes, the menu bar is read again on the event
        // thread and announced.
        if(guiModule==null) {
            try {
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
                preloadBondActions();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Error loading GUI configuration!",e);
            }
            guiModule.addPropertyChangeListener("guiRegistry",new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (hasmenubar) {
                                currentSketcherMenuBar = guiModule.getMenuBar();
                                fireMenuBarChanged(guiModule.getMenuBar());
                            }
                        }
                    });
                }
            });
            updateModuleActionMap();
        }
        return guiModule;
    }

    private void preloadBondActions() {
        // Invokes each bond action once with a null event; bond.single is invoked last.
        guiModule.getActions().getAction("bond.double").actionPerformed(null);
        guiModule.getActions().getAction("bond.triple").actionPerformed(null);
        guiModule.getActions().getAction("bond.aromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleUp").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleDown").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleEither").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleCT").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleCTU").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleOrDouble").actionPerformed(null);
        guiModule.getActions().getAction("bond.singleOrAromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.doubleOrAromatic").actionPerformed(null);
        guiModule.getActions().getAction("bond.any").actionPerformed(null);
        guiModule.getActions().getAction("bond.coord").actionPerformed(null);
        guiModule.getActions().getAction("bond.single").actionPerformed(null);
    }
    
    private void updateModuleActionMap() {		
        // Needs both the module and the root pane; component actions bind into the root pane's
        // map, otherwise the module's own map is used.
        if (guiModule!=null && rootPane != null) {
            guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
        }
    }

    public void changeFocus2Canvas() {
        sketchCanvas.requestFocusInWindow();
    }
    
    public boolean isFocusOnCanvas() {
        return sketchCanvas.isFocusOwner();
    }

    private void showConfigurationDialog(boolean customize) {
        // The dock handler stops reporting while the dialog is open, so changes made in it do not
        // trigger timer saves. An accepted dialog saves once, and the listener is re-attached in
        // finally. The full configuration dialog always counts as accepted.
        beginHourglass();
        try {
            GUIConfigurationDialog guiConfDialog = new GUIConfigurationDialog(getGUIModule(), this);
            if (isPersonalizationEnabled()) {
                getDockHandler().removeChangeListener(this);
            }
            boolean okPressed = false;
            if (customize) {
                okPressed = guiConfDialog.showCustomizeDialog();
            } else {
                guiConfDialog.showGUIConfigurationDialog();
                okPressed = true;
            }
            if (okPressed) {
                markMenuDirty();
                savePersonalisation();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            if (isPersonalizationEnabled()) {
                getDockHandler().addChangeListener(this);
            }
            endHourglass();
        }
    }

    public void showGUIConfigurationDialog() {
        showConfigurationDialog(false);
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    /**
     * Sets whether the JFrame can close.
     *
     * @param b the property value.
     */
    public void setCloseEnabled(boolean b) {
        boolean oldValue = closeEnabled;
        closeEnabled = b;
        firePropertyChange("closeEnabled", oldValue, b);
    }

    public boolean isTransferButtonVisible() {
        return transferButtonVisible;
    }

    public void setTransferButtonVisible(boolean b) {
        boolean oldValue = isTransferButtonVisible();
        transferButtonVisible = b;
        firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
    }

    @Override
    public boolean isValenceCheckEnabled() {
        return isValenceCheckEnabledParameter;
    }
   
    /**
     * @see beldetia.marvin.sketch.swing.CommandExcecutor#updateBounds()  
     */
    @Override
    public void updateBounds() {        
        // Recomputes the button painter's bounds; the button painter must already exist.
        mpainter.setBoundsFor(getEditor().getMol(), false);
    }

    public void setAutoCheckStructure(boolean b) {
        userSettings.setAutoCheckStructure(b);
    }

    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }

    private synchronized AloeDockHandler getDockHandler() {
        // Created on first use; it receives whatever GUI module exists at that moment.
        if (dockHandler == null) {
            dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
        }
        return dockHandler;
    }

    /**
     * Checks if a root fragment with R-groups is present in the current
     * structure, and if so, zooms to it. Does nothing otherwise.
     */
    public void zoomToScaffold() {
        MoleculeGraph mg = getEditor().getDocument().getMainMoleculeGraph();
        if (!(mg instanceof RgMoleculeGraphIface) || ((RgMoleculeGraphIface)mg).getRgroupCount() <= 0) {
            return;
        }
        mg = ((RgMoleculeGraphIface)mg).getRootG();
        // History is paused during the fit so only one zoom entry is recorded, then scrollbars are
        // updated with history.
        boolean histEnabled = getEditor().setHistorizeEnabled(false);
        fitFragment(false, new MoleculeGraph[] { mg }, 0);
        getEditor().setHistorizeEnabled(histEnabled);
        getEditor().historizeAfterZoom(false, new MoleculeGraph[] { mg });
        setScrollbars(false, true);
    }

    public int getHScrollBarPos() {
        return this.hscrollbar.getValue();
    }

    public int getVScrollBarPos() {
        return this.vscrollbar.getValue();
    }


    public List<String> getDisabledGroupTypes() {
        // Callers get a read-only view, or a new empty list when none is set.
        if (this.disabledGroupTypes != null) {
            return Collections.unmodifiableList(this.disabledGroupTypes);
        }
        return new ArrayList<String>();
    }

    public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
        this.disabledGroupTypes = disabledGroupTypes;
    }

    public boolean isPseudoEnabled() {
        return pseudoEnabled;
    }

    @Override
    public void setLonePairsVisible(boolean v) {
        super.setLonePairsVisible(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void doSetLonePairsAutoCalc(boolean s) {
        super.doSetLonePairsAutoCalc(s);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    @Override
    public void setLonePairsAutoCalc(boolean v) {
        super.setLonePairsAutoCalc(v);
        fireChangeEvent(new SketchChangeEvent(this, 7));
        lonePairVisibilityOrCalcChanged();
    }

    /**
     * Updates the electron containers of the document to the current lone pair
     * settings and repaints the canvas.
     */
    void lonePairVisibilityOrCalcChanged() {
        // Electron containers follow the painter's auto-calculation and visibility settings.
        MDocument.fixElectronContainers(getEditor().getDocument(),
                getEditor().getPainter().getCommon().areLonePairsAutoCalc(),
                getEditor().getPainter().getCommon().areLonePairsVisible());
        getCanvas().repaint();
    }

    /**
     * This is called by the loader class to set the properties to the panel.
     * @param guiProperties the GUI properties to set
     */
    @Override
    public void setLoadedGUIProperties(MPropertyContainer guiProperties) {
        // Loaded GUI properties are applied only when saving global GUI properties is enabled.
        if (getSaveGlobalGUIProperties()) {
            setGlobalGUIProperties(guiProperties);
        }
    }

    /**
     * Opens a file from disk.
     * @param file file to open
     * @param opts the options to be used
     */
    @Override
    protected void fileOpen(File file, String opts) {
        try {
            // Opens the file with the open handler and the 2D clean options; errors are shown.
            FileLoader.openFile(this, file, new OpenInputHandler(), this, opts, getClean2dOpts());
        } catch (Exception e) {
            getErrorDisplay().error(e);
        }
    }

    @Override
    public void savePerformed(File f) {
        // Marks the document as saved and unedited and updates the status bar.
        super.savePerformed(f);
        isSavedBeforeExit = true;
        getEditor().resetDocumentEdited();
        updateStatusBarConditionally();
    }

    /**
     * Shows GUI startup setting dialog.
     */
    public void showStartupSelector() {

        // Modal dialog owned by the enclosing window, which must be a Frame. The selector shows
        // again next time unless never again is checked.
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), true);
        dialog.setTitle("Choose a preferred skin to MarvinSketch");
        StartupConfigurationView startupView = new StartupConfigurationView(new ConfigurationModel(getGUIModule(), null));
        dialog.getContentPane().add(startupView.getComponent());
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);

        userSettings.setStartupSelectorShown(!startupView.isNeverAgain());
    }

    public boolean isExperimentalFeaturesAreAllowed() {
        return userSettings.isExperimentalFeaturesAreAllowed();
    }

    /**
     * no structure
     */
    public void doAddNoStuctureLabel() {
        setTool(new NoStructureSM(getEditor(), this));
    }

    public void setSketchMode(EditorTool sketchMode, boolean centralize, boolean resize, boolean nomore, boolean release) {
        // Selection tools are remembered. The tool's molecule gets the current settings and is
        // optionally centred and resized. A single non-query atom in a simple document becomes an
        // atom tool. Plain atoms and bonds go through pressButton and fall back to the last
        // selector while more than one atom is selected, except for an atom with atomic number 0.
        // Other tools are set directly.
        EditorTool oldSketchMode = currentTool;
        EditorTool so = sketchMode;
        synchronized (getMolPanelLock()) {
            if (so.isSelector()) {
                this.lastSelectSM = so;
            }
            Molecule sketchMolecule = so.getMol();
            applySettings(sketchMolecule);
            MDocument sketchDoc = sketchMolecule != null ? sketchMolecule.getDocument() : null;
            transformSketchMolecule(sketchMolecule, sketchDoc, centralize, resize);
            MolAtom a = sketchMolecule != null && MoleculeDrawingUtil.isAtom(sketchMolecule) ? sketchMolecule.getAtom(0) : null;
            if (a != null && !a.isQuery() && (sketchDoc == null || sketchDoc.isSimpleMolecule())) {
                so = new AtomSM(getEditor(), this, a);
            }
            if (sketchMolecule != null && (MoleculeDrawingUtil.isBond(sketchMolecule) || MoleculeDrawingUtil.isAtom(sketchMolecule)  
                    && !sketchMolecule.getAtom(0).isQuery() && !MoleculeDrawingUtil.isSgroup(sketchMolecule))  
                    && (sketchDoc==null || sketchDoc.isSimpleMolecule())) {             	
                pressButton(so, nomore);
                                        
                if (lastSelectSM!=null && getEditor().hasSelection() && getEditor().getSelectionDoc().getMainMoleculeGraph().getAtomCount()>1 
                        && (!MoleculeDrawingUtil.isAtom(sketchMolecule) || sketchMolecule.getAtom(0).getAtno()!=0)) {
                    setTool(lastSelectSM);	      
                }                                	
            } else {
                setTool(so);
                if (release && !nomore && periodicSystemDialog != null) {
                    periodicSystemDialog.releaseAll();
                }
            }
            firePropertyChange("sketchMode", oldSketchMode, so);
        }
    }

    private void setSketchMode(String s) {
        // Atom and bond tools need a number: "atom:6" builds an atom tool for element 6, while
        // "atom:0", a number beyond the element count, or "bond" without a number does nothing.
        // Other modes run their GUI action.
        Mode mode = Mode.forName(s);
        if (mode == null) {
            return;
        }
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action action = getGUIModule().getActions().getAction(mode.getActionID());
            if (action != null) {
                action.actionPerformed(null);
            }
            return;
        }
        int flag = Mode.getFlag(s);
        if (flag == -1) {
            return;
        }
        EditorTool sm = null;
        if (mode == Mode.ATOM) {
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sm = new AtomSM(getEditor(), this, new MolAtom(flag));
        } else if (mode == Mode.BOND) {
            sm = new BondSM(getEditor(), this, BondSM.createBond(flag));
        } else {
            return;
        }
        setSketchMode(sm, false, false, false, true);
    }

    /**
     * Applies centralize and resize to the sketch molecule.
     *
     * @param sketchMolecule a sketch molecule
     * @param sketchDoc corresponding sketch molecule's document
     * @param centralize whether centralizing is needed
     * @param resize whether resizing is needed
     */
    private static void transformSketchMolecule(Molecule sketchMolecule, MDocument sketchDoc, boolean centralize, boolean resize) {
        if (sketchMolecule == null) {
            return;
        }
        // The transform stays the identity unless centralize adds a translation or resize a scale
        // to the standard bond length of 1.54.
        CTransform3D transformation = new CTransform3D();
        transformation.setIdentity();
        if (centralize) {
            // Centering also sets the molecule's location to the centre.
            DPoint3 center = sketchDoc != null ? sketchDoc.calcCenter() : sketchMolecule.calcCenter();
            sketchMolecule.setLocation(center);
            transformation.setTranslation(center.x, center.y, center.z);
        }

        if (resize) {
            double l = sketchMolecule.bondlength();
            // Very short bonds are not scaled, which avoids dividing by almost zero. Example: a
            // bond length of 0.77 gives a scale of 2.
            if (l > 5e-05) {
                transformation.setScale(1.54 / l);
            }
        }
        if (sketchDoc != null) {
            sketchDoc.transform(transformation);
        } else {
            sketchMolecule.transform(transformation);
        }
    }

    /**
     * Reset the canvas by setting the scrollbar positions and repainting the
     * graphic panel.
     */
    public void resetCanvas() {
        // Fully resets editor, tool and key buffer, rebuilds scrollbars with history, refreshes
        // controls and takes focus.
        getEditor().fullReset();
        resetCurrentTool();
        keyboardInput.clear();
        setScrollbars(true);
        updateControls();
        requestFocus();
        getCanvas().repaint();
    }

    /**
     * Return structure as an image. The size of the image will be determined by
     * the zoom value.
     * @param scale the scaling used
     * @return the resulting image
     */
    public Image getImage(double scale) {
        Image img;
        synchronized (getMolPanelLock()) {
            // Example: bounds 200x100 at painter scale 20 and a requested scale of 40 give
            // relscale 2 and a 400x200 image.
            double relscale = scale / getEditor().getPainter().getScale();
            Point2D oldcorner = getEditor().getPainter().getCorner();

            // The painter corner is moved to the origin only while drawing and restored
            // afterwards.
            getEditor().getPainter().setCorner(new Point2D.Double(0.0, 0.0));

            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            double w = rect.width * relscale;
            double h = rect.height * relscale;

            Dimension imgsize = new Dimension((int) Math.round(w), (int) Math.round(h));
            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D) img.getGraphics();
                if (g.getClip() == null) {
                    g.setClip(0, 0, imgsize.width, imgsize.height);
                }
                // Shifts the drawing so the bounds' top-left corner lands at the image origin.
                g.translate((int) Math.round(-relscale * rect.x), (int) Math.round(-relscale * rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            getEditor().getPainter().setCorner(oldcorner);
        }
        return img;
    }

    /**
     * Return structure as an image. The ratio between height and width of the
     * structure will be maintained. The calculated image size will be less or
     * equals to the given image size.
     * @param imgsize The Dimension to be used for the image
     * @return the image
     */
    public Image getImage(Dimension imgsize) {
        Image img;
        synchronized (getMolPanelLock()) {
            Point2D oldcorner = getEditor().getPainter().getCorner();

            getEditor().getPainter().setCorner(new Point2D.Double(0.0, 0.0));

            double relscale;
            Rectangle rect = getEditor().calcMolBoundingRectangle().getBounds();
            // Uses the smaller ratio and centres the other direction. Example: bounds 200x100 in a
            // 400x400 image give relscale 2, height 200, and a shift of 50 model units, that is
            // 100 pixels above and below.
            double mx = (double) imgsize.width / rect.width;
            double my = (double) imgsize.height / rect.height;
            if (mx < my) {
                relscale = mx;
                int h = (int) Math.round(mx * rect.height);
                rect.y -= (int) Math.round((imgsize.height - h) / (2 * relscale));
            } else {
                relscale = my;
                int w = (int) Math.round(my * rect.width);
                rect.x -= (int) Math.round((imgsize.width - w) / (2 * relscale));
            }
            int rgba = getMolbg().getRGB();
            Image[] imgs = SaveImageTool.createBackgroundImages(this, imgsize, rgba, 1);
            img = imgs[0];
            if (img != null) {
                Graphics2D g = (Graphics2D) img.getGraphics();
                g.translate((int) Math.round(-relscale * rect.x), (int) Math.round(-relscale * rect.y));
                getCanvas().paintGraphics(g, imgsize, true, relscale);
            }
            getEditor().getPainter().setCorner(oldcorner);
        }
        return img;
    }

    @Override
    public void setTool(EditorTool tool, boolean changeSel, boolean modChanged) {
        // When the tool carries a molecule and a pointed atom or bond can be overwritten, the
        // pointed object is changed and currentTool stays as it was; otherwise the new tool is
        // activated with a cloned piece. Tools without a molecule handle erasing or unselecting
        // when no move mode bits are set.
        EditorTool prev = currentTool;
        boolean changed = false;

        Molecule originalMol = tool != null ? tool.getMol() : new Molecule();
        MolEditor e = getEditor();

        e.clearCurrentFragment();
        getEditor().setAtomBranchPiece(null);
        getEditor().clearShowMolecule();
        // The old tool is released only when a different tool replaces it.
        if (tool != null && currentTool != null && currentTool != tool) {
            currentTool.release();
        }

        if (originalMol != null && !originalMol.isEmpty() || tool instanceof MoleculeSM) {
            if (canHandleObjectOverwriteChange(originalMol, modChanged)) {
                changed |= overwritePointedObject(originalMol);
            } else {
                if (currentTool != null) {
                    currentTool.deactivate(this);
                }
                currentTool = tool;

                if (currentTool != null) {
                    currentTool.activate(this, getEditor().getContext());
                }

                getCanvas().setTool(currentTool);
                getEditor().setTool(currentTool);

                //protect the original molecule from changes
                Molecule clonedMol = MoleculeRelatedUtilities.cloneMol(originalMol);
                getEditor().setPiece0(clonedMol, originalMol);

                MDocument mdoc = originalMol != null ? originalMol.getDocument() : null;
                if ((mdoc == null || mdoc.isSimpleMolecule())
                        && (MoleculeDrawingUtil.isAtom(clonedMol) || MoleculeDrawingUtil.isBond(clonedMol))) {
                    // A bond piece is laid along x with length 1.54 from its location, and its
                    // query string or flags are remembered as the last bond.
                    if (MoleculeDrawingUtil.isBond(clonedMol)) {
                        MolAtom a1 = clonedMol.getAtom(0);
                        MolAtom a2 = clonedMol.getAtom(1);
                        DPoint3 p = clonedMol.getLocation();
                        a1.setXY(p.x, p.y);
                        a2.setXY(p.x + 1.54, p.y);
                        int f = clonedMol.getBond(0).getFlags();

                        if (clonedMol.getBond(0) instanceof QueryBond) {
                            getEditor().lastQueryBondString = clonedMol.getBond(0).getQuerystr();
                        } else {
                            getEditor().lastQueryBondString = null;
                            getEditor().lastBondFlags = f;
                        }
                    }
                    // Choosing an atom or bond type with a selection changes the selected items to
                    // that type.
                    if (changeSel && getEditor().hasSelection()) {
                        changed = new ChangeSelection(getEditor()).changeSelection(clonedMol);
                    }
                }
            }
        } else {
            if (currentTool != null) {
                currentTool.deactivate(this);
            }
            currentTool = tool;
            if (currentTool != null) {
                currentTool.activate(this, getEditor().getContext());
            }
            getCanvas().setTool(currentTool);
            getEditor().setTool(currentTool);
            getEditor().setPiece0(null, null);

            int dispopts = getEditor().getPainter().getCommon().getDispopts();
            // An eraser deletes the selection when asked to change it, or when no-structure labels
            // are selected; any other tool that is not a selector clears the selection.
            if ((dispopts & 0x38) == 0 && tool != null) {
                if (tool.isRubber()) {
                    if (changeSel && getEditor().hasSelection()
                            || !(NoStructure.getAllFromDocument(getEditor().getSelectionDoc()).isEmpty())) {
                        CallableSketchCommand cmd = new DeleteSelectionCommand(getMolPanelLock());
                        execute(cmd);
                        changed = true;
                    }
                } else if (!tool.isSelector()) {
                    getEditor().unselect();
                }
            }
            if (!changed) {
                getEditor().getDocument().unhighlightAll();
                getEditor().setFocus(null);
            }
        }
        if (!(tool instanceof StructureScaleSM)) {
            getEditor().initAtNewPos();
        }
        // Changes are historized, the tool is told, and the selection changed event fires after
        // the repaint.
        if (changed) {
            getEditor().historize(false);
            if (currentTool != null) {
                currentTool.setNotifiy();
            }
        }
        // The paint warning is shown only for the eraser.
        boolean warn = tool instanceof RubberSM;
        getEditor().getPainter().setPaintWaring(warn);
        this.resetMoveMode();
        // A changed tool resets itself and the editor; controls, scrollbars and a TOOL event
        // follow in every case.
        if (currentTool != prev) {
            this.resetCurrentTool();
            getEditor().resetEditor();
        }
        repaint();
        if (changed) {
            getEditor().invokeSelectionChangedEvent();
        }
        updateControls();
        setScrollbars();
        fireChangeEvent(new SketchChangeEvent(this, SketchChangeEvent.TOOL));
    }
    
    /**
     * @see beldetia.marvin.common.swing.MolPanel#setMoleculeFromFile(File, Molecule)
     */
    @Override
    public void setMoleculeFromFile(File file, Molecule molecule) {
        // Remembers file and directory, prepares and fixes reactions according to the automatic
        // reaction setting, loads the molecule and marks it unedited.
        setFile(file);
        setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        ReactionEditUtils.initOldDocuments(molecule.getDocument(), userSettings.isAutomaticReactionEnabled());
        molecule = ReactionEditUtils.fixReaction(molecule, userSettings.isAutomaticReactionEnabled());
        setMol(molecule);
        setMoleculeMap(null);
        getEditor().resetDocumentEdited();
    }

    /**
     * 
     * @param file
     * @param moleculeMap
     * @param notSelected to append to the selection or not
     */
    @Override
    public void setMoleculesFromFile(File file, Map<Integer, Molecule> moleculeMap, boolean notSelected) {
        setFile(file);
        setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
        // A single molecule loaded without selection is treated as a plain file; otherwise the map
        // is kept so saving does not overwrite the source.
        if (notSelected && moleculeMap.size() == 1) {
            setMoleculeMap(null);
        } else {
            setMoleculeMap(moleculeMap);
        }
        // The molecules are arranged in 2D when there are several and then fused into the first
        // one; a document is created if it has none.
        Molecule fusedMolecules = fuseMolecules(cleanMoleculesToSet(moleculeMap.values()).iterator());
        if (fusedMolecules.getDocument() == null){
            new MDocument(fusedMolecules);
        }
        ReactionEditUtils.initOldDocuments(fusedMolecules.getDocument(), userSettings.isAutomaticReactionEnabled());
        fusedMolecules = ReactionEditUtils.fixReaction(fusedMolecules, userSettings.isAutomaticReactionEnabled());
        setMol(fusedMolecules);
        
        getEditor().resetDocumentEdited();
    }
    
    private void setMoleculeMap(Map<Integer, Molecule> moleculeMap) {
        this.moleculeMap = moleculeMap;
    }
    
    private Map<Integer, Molecule> getMoleculeMap() {
        return moleculeMap;
    }

    /**
     * Appends the passed molecule to the current structure.
     */
    @Override
    public void appendMolecule(Molecule molecule) {
        // Uses a mutable list because appendMolecules inserts the current molecule at the front.
        List<Molecule> mols = new LinkedList<Molecule>();
        mols.add(molecule);
        appendMolecules(mols);
    }
    
    @Override
    public void appendMolecules(List<Molecule> molecules) {
        // Changes the caller's list. Appending to an empty canvas counts as a fresh load and is
        // marked unedited.
        molecules.add(0, getMol());
        boolean isEmptyCanvas = getEditor().isEmpty();
        Molecule mol = fuseMolecules(cleanMoleculesToSet(molecules).iterator());		
        setMol(mol);
        if (isEmptyCanvas) {
            getEditor().resetDocumentEdited();
        }
    }
    
    private List<Molecule> cleanMoleculesToSet(Collection<Molecule> molecules) {
        // Arranges the molecules only when there are several; the array view keeps the arranged
        // order.
        Molecule[] mols = molecules.toArray(new Molecule[0]);
        if (mols.length > 1) {
            CleanUtil.arrangeMolecules(mols, 2, -1);
        }
        return Arrays.asList(mols);
    }
    
    
    /**
     * fuses all the molecules from the given iterator into one molecule
     * @param mi molecule iterator
     * @return fused molecule
     */
    public Molecule fuseMolecules(Iterator<Molecule> mi) {
        // The first molecule receives all others and is changed in place; an empty iterator throws
        // NoSuchElementException.
        Molecule mol = mi.next();
        while (mi.hasNext()) {
            Molecule nextMolecule = mi.next();
            mol.fuse(nextMolecule, false);
            MDocumentUtil.fuseSets(mol.getDocument(), nextMolecule.getDocument());
        }
        return mol;
    }

    /**
    * Returns <code>true</code> if the pointed object should be overwritten, <code>false</code> otherwise.
    */
    private boolean canHandleObjectOverwriteChange(Molecule m, boolean modchanged)
    {
        // Requires a pointed object and a simple document, and refuses to drop a group atom onto a
        // pointed atom when the mode changed.
        MDocument mdoc = m.getDocument();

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
        // Atoms replace a pointed atom except in the scale tool. Bonds change a pointed bond's
        // flags through a command only when they differ and the bond belongs to the editor
        // context.
        boolean changed = false;
        PointedObject pnto = getEditor().getPointedObject();

        if (MoleculeDrawingUtil.isAtom(mol) && pnto instanceof AtomPO && !(currentTool instanceof StructureScaleSM)) {
            changed = overwriteAtom(((AtomPO) pnto).getAtom(), mol.getAtom(0), getEditor());

        } else if(MoleculeDrawingUtil.isBond(mol) && pnto instanceof BondPO) {
            MolBond target = ((BondPO)pnto).getBond();
            int newFlags = mol.getBond(0).getFlags();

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
        // Locks the editor, moves the source to the pointed atom's place, ungroups its attached
        // group, merges bonds and re-checks valences on both atoms.
        synchronized (molEditor) {
            if (!isChange(source, pointedAtom)) {
                return false;
            }

            source.setLocation(pointedAtom.getLocation());
            MoleculeGraph pointedAtomParent = pointedAtom.getParent();

            if (pointedAtom.getAttachParentSgroup() != null && pointedAtomParent instanceof Molecule) {
                ((Molecule) pointedAtomParent).ungroupSgroup(pointedAtom.getAttachParentSgroup());
            }

            //recoordinate bonds and other stuff
            AtomMerger atomMerger = new AtomMerger(pointedAtom, source, pointedAtomParent, new Molecule(null, source), new SelectionMolecule());
            atomMerger.merge();
            atomMerger.getMergedAtom().valenceCheck();
            source.valenceCheck();

            molEditor.pntAB(false);
            return true;
        }
    }

    private boolean isChange(MolAtom source, MolAtom pointedAtom) {
        // same R-group atom with the same R-group index is no change
        if (source.getAtno() == pointedAtom.getAtno()
                && source.getSymbol().equals(pointedAtom.getSymbol())
                && ((source.getAtno() == 134) && (source.getRgroup() == pointedAtom.getRgroup()))) {
            // Every other pair counts as a change, identical elements included.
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
        // Changing the selection is allowed and the mode is treated as unchanged.
        setTool(mode, true, false);
    }

    /**
     * Gets the active tool.
     */
    @Override
    public EditorTool getTool() {
        return currentTool;
    }

    public double[] getBoundRectSize() {
        // The painter returns minimum x, y, z then maximum x, y, z; dividing by scale gives model
        // units. Example: 0 to 400 pixels wide at scale 20 is 20.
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
        // Converts screen to molecule coordinates; callers use the editor's result as a repaint
        // flag.
        DPoint3 p = getEditor().getPainter().calcMolP(x, y);
        return getEditor().setPointerPos(p);
    }

    public DPoint3 getPointerPos() {
        return getEditor().getPointerPos();
    }

    private MObject extractObject(MObject object){
        // Internally selectable parts are replaced by the object that contains them, so dialogs
        // and reordering act on the whole object.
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
        // Index 0 moves the object to the back.
        getEditor().edit(0, extractObject(object), 0);
        getCanvas().repaint();
    }

    /**
     * Forwards canvas mouse input to the current tool. Each handler first returns when the canvas
     * or the tool is disabled, and several also return while a popup is showing.
     */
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

            // With the menu shortcut key the wheel zooms around the pointer; with Shift it scrolls
            // horizontally, otherwise vertically, 20 units per notch.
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

            if (getCanvas().popupVisible()) {
                return;
            }

            if (!currentTool.isEnabled()) {
                return;
            }

            // Entering and leaving update the pointer position and tell the editor so hover marks
            // appear or clear.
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
            if (getCanvas().getNavMode() != MolCanvas.NAV_NONE &&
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

            // Takes focus and records the pointer. The popup flag is set on press for systems that
            // trigger popups there, and an open popup is closed.
            requestFocusInWindow();
            setScreenPointerPos(ev.getX(), ev.getY());

            // determine popup trigger on Unix-like systems
            if (ev.isPopupTrigger()) {
                popupTriggeredOnUnixLikeSystems = true;
            }
            if (sketchCanvas.popupVisible()) {
                sketchCanvas.popupHidden();
            }

            // Only the first button reaches the tool.
            if (ev.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            if (getCanvas().getNavMode() == MolCanvas.NAV_NONE) {
                getEditor().curfragMoved = false;

                // A double click is passed as a flag; a positive result means the structure
                // changed, so scrollbars are rebuilt.
                int ret = currentTool.buttonDown(ev.getClickCount() > 1,
                                                 ev.getModifiers(), ev);

                if (ret > 0) {
                    setScrollbars(); // changes in the molecule
                }

                repaint();
            }

            // A hit charge switches to the charge tool before drag tracking starts.
            setSketchModeIfChargeHit();
            getCanvas().initDrag(ev);
        }

        private void setSketchModeIfChargeHit() {
            // Wraps the current tool in a charge tool for the hit charge.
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

            // A popup opens on release when the press or release triggered it and popups are
            // enabled.
            if ((popupTriggeredOnUnixLikeSystems || ev.isPopupTrigger()) && arePopupMenusEnabled()) {
                popupTriggeredOnUnixLikeSystems = false;
                sketchCanvas.popupShown(showPopup(ev));
                return;
            }
            
            if (getCanvas().getNavMode() != MolCanvas.NAV_ROTATE3D) {
                isViewRotated = false;
            }

            if (ev.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            // Without navigation, the tool finishes its action, the analysis box action is
            // updated, arrows refresh the boxes, dragging ends and scrollbars are rebuilt with
            // history.
            if (getCanvas().getNavMode() == MolCanvas.NAV_NONE) {
                currentTool.buttonUp(ev.getModifiers(), true, ev);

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
                // In 3D rotation, later releases of the same run replace the previous history
                // entry, leaving one entry for the whole run.
                if (getCanvas().getNavMode() == MolCanvas.NAV_ROTATE3D) {
                    getEditor().setActualRotate3dPhiX_Y(false);
                        if (!isViewRotated) {
                            getEditor().historize(false);
                            isViewRotated = true;
                        } else {
                            getEditor().backInHistory();
                            getEditor().historize(false);
                        }
                }

                setScrollbars(true);
                // Navigation zoom changes the painter scale directly, so the panel scale is synced
                // here.
                setScale(getCanvas().getPainter().getScale());
            }
        }

        private void setEnableInsertAnalysisBoxActionOnSelection() {
            // With a selection and no analysis box yet, only a whole single structure without
            // no-structure labels, pseudo atoms or alias atoms allows inserting one; otherwise the
            // whole-document rule applies.
            MDocument d = getEditor().getDocument();
            if(MoleculeRelatedUtilities.hasSelection(d)
                    && !MoleculeRelatedUtilities.hasAnalysisBox(d)){
                boolean multipleSelection = MoleculeRelatedUtilities.hasMultipleSelection(d);
                boolean partialSelection = MoleculeRelatedUtilities.hasPartialSelection(d);
                boolean noStructureSelection = MoleculeRelatedUtilities.hasNoStructureSelection(d);
                boolean pseudo = MoleculeRelatedUtilities.hasPseudoAtomSelection(d);
                boolean alias = MoleculeRelatedUtilities.hasAliasAtomSelection(d);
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

            // Navigation zoom changes the scale by the vertical movement relative to canvas
            // height, limited to ten percent per event. Example: 100 pixels on a 500 pixel canvas
            // gives 0.2, limited to 0.1, so the scale grows by 10 percent.
            if (nav != MolCanvas.NAV_NONE) {
                MolPainter p = getCanvas().getPainter();
                DPoint3 roto = getCanvas().calcTransformCenter(nav, 
                        getEditor().getDocument().
                        calcCenter(getEditor().getPainter().getTransformations().getViewTransform()));
                         
                CTransform3D u = new CTransform3D();
                u.setIdentity();

                if (nav == MolCanvas.NAV_ZOOM) {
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
                } else if (nav == MolCanvas.NAV_ROTATE3D) {
                    getCanvas().rot3D(e, u);
                    u.setRotationCenter(roto);
                    p.transform(u, false);
                }

                getEditor().setPointedObject(null);
                getCanvas().setDraggedPointerX(x);
                getCanvas().setDraggedPointerY(y);
                getCanvas().repaint();
            } else {
                // Editing drags auto-scroll at the edges, move the pointer, clone with the
                // modifier held, and pass the drag to the tool.
                doDragging(x, y);
                boolean dirty1 = setScreenPointerPos(x, y);
                int mod = e.getModifiers();               

                // The clone modifier is Ctrl except on macOS, where it is Alt.
                if (!BasicEnvironment.isMacOs()?
                      (mod & InputEvent.CTRL_MASK) != 0
                      : (mod & InputEvent.ALT_MASK) != 0
                     ) {
                    ctrlOptDrag(x, y);
                }

                boolean dirty2 = currentTool.pointerDrag(e.getModifiers(), e);
                getEditor().getInputState().setDragged(true);

                // The dimension follows the structure after each drag.
                int dim = getEditor().getMolDim();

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

            // The tool's move handling runs under the main structure's lock.
            synchronized (getEditor().getDocument().getMainMoleculeGraph().getLock()) {
                dirty |= currentTool.pointerMove(e.getModifiers(), e);
            }

            // Hovering a selection handle while not dragging and not rotated switches to the scale
            // tool wrapping the current one.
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

            // A different hovered object fires objectAtPointer and clears the key buffer.
            if (pntObjOld != pntObjNew) {
                changeListeners.firePropertyChange("objectAtPointer",
                                                   pntObjOld, pntObjNew);
                keyboardInput.clear();
            }
        }
    }

    private Action getInsertAnalysisBoxAction() {
        // Looks up the analysis box action in the GUI module.
        return getGUIModule().getActions().getAction("addAnalysisBox");
    }
}
