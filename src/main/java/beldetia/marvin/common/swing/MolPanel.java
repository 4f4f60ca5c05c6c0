package beldetia.marvin.common.swing;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.ui.OpenFileChooserFactory;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseManager;
import beldetia.license.LicenseThread;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.action.DispOptsActions;
import beldetia.marvin.common.swing.modules.EditMolfileFrame;
import beldetia.marvin.common.swing.modules.Help;
import beldetia.marvin.common.swing.modules.RegenBonds;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportData;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataHandler;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataObject;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDataProportionalHandler;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialog;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialogFactory;
import beldetia.marvin.common.swing.modules.preferences.Preferences;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.marvin.modules.datatransfer.transferables.MTextDocumentTransferable;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.spi.addon.DefaultAddonRegistry;
import beldetia.marvin.spi.addon.MarvinAddon;
import beldetia.marvin.spi.addon.PropertyChangeListenerAddon;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.swing.JColorChooserWithHistory;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.AtomProperty;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;
import beldetia.util.ImageExportUtil;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public abstract class MolPanel extends JPanel implements 
	DispOptConsts, HourglassHandler, CallbackIface, ActionListener, PropertyChangeListener, ParentPanelIface, MolLoader.Handler, FileContentAdaptor
{

	private static final long serialVersionUID = 2223718788339149423L;

	/**
	 * Marvin-core's version.
	 */
	public static final String mver = VersionInfo.getVersion();

	public static final int LS_FILE = 0, LS_FMT = 1, LS_CMD = 2, LS_MOL = 3, LS_MOLCOUNT = 4;

	/**
	 * Loaded while the class initializes; createMenuG, the color chooser title and
	 * getDefaultLocales read their strings from it, so menu labels follow whatever locale list it
	 * carries.
	 */
	public static final ResourceBundle GRESOURCES = getResourceBundle("beldetia.marvin.common.swing.MolPanel");

	/**
	 * normalFont becomes the panel font at init level 0; smallFont is only handed out by
	 * getSmallFont.
	 */
	private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12), smallFont
	        = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Monitor for the hourglass counter, for the file update in molLoaderFinished and for
	 * aromatization. initTransient replaces this object in the constructor and after
	 * deserialization, so callers should fetch it through getMolPanelLock rather than keep a
	 * reference.
	 */
	private Object molPanelLock = new Object();

	/**
	 * Set by pluginConfigCheck when a plugin configuration file or the bundled resource can be
	 * opened; together with the toolfiles parameter it decides pluginsAvailable.
	 */
	private static boolean isPluginsConfigExists = false;

	/**
	 * Result of the write permission probe in checkWrite. When false and an image save URL is
	 * configured, isImagePosted is true and the save-image file chooser is skipped.
	 */
	private boolean writeEnabled = true;
	private boolean popupMenusEnabled = true;

	protected transient JMenu toolsMenu = null;
	public boolean experimentalEnabled = false;
	/**
	 * Dimension used by applySettings for automatic cleaning and by setCleanDim's session setting;
	 * it stays 2 until the cleanDim parameter, the dimension setting or cleanActionPerformed
	 * changes it.
	 */
	private int cleanDim = 2;

	/**
	 * Holds the display option bit words, fonts, sizes and set colors that the painters read. Most
	 * setters here change it and then compare its bits before and after, to decide whether to fire
	 * events and repaint.
	 */
	public final MolPainterCommon painterCommon = new MolPainterCommon();

	/**
	 * Current molecule background; setMolbg fires molbg and repaints when it changes, and
	 * storeGlobalGUIProperties writes it as backgroundRGB.
	 */
	private Color molbg;

	/**
	 * Raised by doSetColorScheme only when the chosen scheme index differs from the current one;
	 * nothing in this class clears it again.
	 */
	protected boolean colorSchemeChangedFromGUI = false;

	/**
	 * Listener support kept apart from the component's own. Most setters fire through it,
	 * disposeFrame removes window listeners from it, and forwardPropertyChangeEvent relays
	 * settings events to its listeners.
	 */
	public PropertyChangeSupport changeListeners = null;

	/**
	 * Duplicate-free list kept by addPasteListener and removePasteListener.
	 */
	protected List<MDocPasteListener> pasteListeners = new ArrayList<MDocPasteListener>();

	/**
	 * Level that the next no-argument init() runs: 0 applies parameters and checks permissions, 1
	 * runs molStart. init(level) leaves it at level + 1, even when that level failed.
	 */
	protected int initlevel = 0;

	protected JApplet applet = null;

	protected ErrorDisplay errorDisplay;

	protected boolean autoScale = false;

	/**
	 * Bond regeneration choices passed to the RegenBonds dialog and replaced by what it returns,
	 * so each dialog opens with the previous answers.
	 */
	protected double bondFudge = 1.12;

	protected boolean guessBonds = false;

	/**
	 * 256 limits handed to the regeneration dialog; the constructor sets all of them to
	 * Integer.MAX_VALUE until the dialog returns other values.
	 */
	protected int[] maxBonds = new int[256];

	protected Vector<MenuBarChangeListener> menuBarChangeListeners = new Vector<MenuBarChangeListener>();

	protected List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	protected URL defaultHelpURL = null;

	protected transient boolean isSavedBeforeExit = false;

	/**
	 * Non-null only when the constructor got another panel as parent. Such a child shares that
	 * panel's applet and, unless given its own, its UserSettings, and getParameter hides the mol
	 * and cell parameters from it.
	 */
	private MolPanel parentMolPanel;

	/**
	 * Loaders that are running or waiting to start, guarded by synchronizing on the list itself;
	 * it is transient and recreated by initTransient.
	 */
	private transient List<MolLoader> loaders;
	/**
	 * Sign-coded conversions set from the importConv parameter: a positive value adds (aromatize,
	 * explicit hydrogens), a negative value removes, and 0 leaves the molecule alone.
	 * applySettings applies them to every molecule passed to it.
	 */
	private int autoAromatize = 0;
	private int autoHydrogenize = 0;
	private boolean autoClean = false;

	/**
	 * Lower-cased keys to string values. It is seeded from the persistent user settings, merged by
	 * setProperties, updated by changeProperty and propertyChange, and read first by getParameter.
	 */
	private Properties properties = new Properties();

	protected UserSettings userSettings;

	private boolean loadingEnabled = true;
	private boolean abbrevGroupLoadingEnabled = true;

	/**
	 * Any non-zero value prints init and start traces. Positive values also print molecule cache
	 * traffic and stack traces of cursor images that fail to load.
	 */
	private int debug = 0;

	/**
	 * Format name reported by getFormat; molInit sets it from molFormat directly and setFormat
	 * also fires an event.
	 */
	private String molFormat = "DEFAULT";

	/**
	 * Single source editor window, created on the first editSource call, reused afterwards and
	 * forgotten by closeEditSource.
	 */
	private EditMolfileFrame edsrcwin = null;
	private File moleculeFile = null, moleculeDirectory = null;
	
	private SaveImageTool saveImageTool;
	private boolean saveIniEnabled = false;

	protected transient MPropertyContainer globalGUIProperties;

	/** keys = windows, values = 1 if the window should be set visible, otherwise 0 or less */
	private Map<Window, Integer> vframes = new HashMap<Window, Integer>();
	/**
	 * Molecules from finished loaders, keyed by loader path. molLoaderFinished fills it for
	 * preloaded ids or when the cacheMols parameter is true, and no method here removes entries.
	 */
	private Map<String, Molecule[]> molCache = new Hashtable<String, Molecule[]>();
	private boolean cacheMols = false;

	/**
	 * Last cursor chosen by initCursor; the helper runnable reads it when it applies the cursor on
	 * the event thread.
	 */
	private Cursor cursor = null;

	/**
	 * Eight cursors indexed by the navigation mode bits of the display options; entries with no
	 * image of their own hold the default cursor.
	 */
	protected final Cursor[] navmodeCursors;

	/**
	 * Depth of beginHourglass calls not yet matched by endHourglass; while it is positive,
	 * getCurrentCursor returns the wait cursor.
	 */
	private int waitcount = 0;

	/**
	 * molInit resets this to 10 and animDelay to 0 before reading the animFPS and animDelay
	 * parameters.
	 */
	private double animFPS;

	private double animDelay;

	/**
	 * Created reflectively on demand by initPluginManager; it stays null when plugins are
	 * unavailable or when the manager's init callback returns null.
	 */
	private transient CallbackIface pluginManager = null;
	/**
	 * Parallel arrays built once by initPluginActions, one entry per plugin in the manager's
	 * order, and read by createToolsMenu.
	 */
	protected transient DelegatingAction[] pluginActions;
	protected transient String[] pluginGroups;
	protected transient char[] pluginGroupMnemonics;
	protected transient boolean[] pluginSeparators;

	/**
	 * A value of '\0' means no escape character; otherwise getParameter and createMStringTokenizer
	 * use it to unescape values.
	 */
	private char escapeChar = '\0';
	
	private boolean printEnabled = true;
	
	/**
	 * Static, so the plugin configuration lookup runs at most once per loaded class. The
	 * disablePluginsLookup applet parameter sets it early to skip the lookup.
	 */
	private static boolean pluginConfigChecked = false;

	/**
	 * Built on the first doPreferences call and reused afterwards.
	 */
	private Preferences preferencesDialog = null;

    /**
     * Assigned once in the constructor from getRegisteredAddons, which sees this field still null
     * at that point and so creates the addons and sets them up.
     */
    private final Collection<MarvinAddon> addons;

	/**
	 * Claims the check under the class lock so that concurrent constructors perform it only once,
	 * then only probes whether a plugin configuration exists: first an external file through
	 * ExternalFileLoader, then the bundled resource. The stream is closed at once and only the
	 * flag is kept.
	 */
	private static void pluginConfigCheck() {
		synchronized (MolPanel.class) {
			if (pluginConfigChecked) {
				return;
			}
			// Set before the lookup, so a lookup that finds nothing is not retried by later
			// panels.
			pluginConfigChecked = true;
		}
		InputStream is = null;
		ExternalFileLoader ppLoader = new ExternalFileLoader("plugins/plugins.properties");
		is = ppLoader.openFileOutJar();
		if (is == null) {
			is = BasicEnvironment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
		}
		if (is != null) {
			try {
				// The flag is raised only if closing succeeds; an IOException on close leaves it
				// false and prints a message.
				is.close();
				isPluginsConfigExists = true;
			} catch (IOException e) {
				System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");
			}
		}
	}

	/**
	 * Works out the panel's role from its parent and settles on a UserSettings before anything
	 * calls getParameter, which falls back to those settings. Only then does it build the parts
	 * that read parameters or settings: error display, addons, the properties copy, the image
	 * tool, the cursors and the clipboard setup.
	 */
	public MolPanel(Component parent, UserSettings settings) {
		// Created here unless an overridden addPropertyChangeListener has already made it.
		if (changeListeners == null) {
			changeListeners = new PropertyChangeSupport(this);
		}
		molbg = Color.WHITE;

		this.userSettings = settings;
		// A null or applet parent makes this a top-level panel that owns its settings. A panel
		// parent makes it a child that inherits the applet and, unless settings were passed in,
		// the parent's settings.
		if ((parent == null) || (parent instanceof JApplet)) {
			parentMolPanel = null;
			applet = (JApplet) parent;
			if (userSettings == null) {
				userSettings = new UserSettings();
			}
			// Registering as owner pairs with removeOwner in destroy.
			userSettings.addOwner(this);

			// currently this is only applet specific
			if (isTrue(getParameter("listenpropertychange"))) {
				// Only an applet that itself implements PropertyChangeListener is hooked up, and
				// only when the listenpropertychange parameter is true, on or all.
				if (this.applet instanceof PropertyChangeListener) {
					this.addPropertyChangeListener((PropertyChangeListener) this.applet);
				}
			}

			// disablePluginsLookup=true marks the plugin check as done so pluginConfigCheck
			// returns at once; defaultDatatransferPolicy=true switches the environment to the
			// default data transfer configuration.
			if (this.applet != null) {
				String s = getParameter("disablePluginsLookup");
				if (s != null) {
					if (s.equals("true")) {
						pluginConfigChecked = true;
					}
				}
				s = getParameter("defaultDatatransferPolicy");
				if (s != null) {
					if (s.equals("true")) {
						Environment.setUseDefaultDatatransferConfig(true);
					}
				}
			}
		}
		else if (parent instanceof MolPanel) {
			parentMolPanel = (MolPanel) parent;
			applet = parentMolPanel.getApplet();
			if (settings == null) {
				userSettings = parentMolPanel.userSettings;
			}
			// The child follows later changes to the shared settings through propertyChange.
			userSettings.addPropertyChangeListener(this);

		}
		// Covers a parent that is neither null, an applet nor a panel, a case neither branch above
		// handles.
		if (userSettings == null) {
			userSettings = new UserSettings();
			userSettings.addOwner(this);
		}

		// set up settings for name IO service.
		configureNameIOService();

		// Must run after the applet parameters above, so that disablePluginsLookup can take
		// effect.
		pluginConfigCheck();
		errorDisplay = new SwingErrorDisplay(this, this.applet);
        // getRegisteredAddons needs userSettings, which is settled by now; registering their
        // listeners relies on changeListeners, created at the top.
        addons = getRegisteredAddons();
        registerListenersOfAddons(addons);

		// Persistent settings are copied into the lower-cased properties map, so getParameter
		// finds them before it asks the settings directly.
		Set<String> e = userSettings.getPropertyMap("persistent").keySet();
		for (String key : e) {
			properties.put(StringUtil.toLowerCase(key), userSettings.getProperty(key));
		}

		cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		// No bond limit applies until the regeneration dialog supplies one.
		for (int i = 0; i < maxBonds.length; i++) {
		    maxBonds[i] = Integer.MAX_VALUE;
		}
		// May already exist, because addPropertyChangeListener creates it on demand.
		if (saveImageTool == null) {
			saveImageTool = new SaveImageTool(this, this, this);
		}

		initActions();
		// Creates the loader list and a fresh lock object.
		initTransient();

		// Indexes 1, 3 and 4 get image cursors. loadCursor returns null if an image cannot become
		// a cursor, and setMarvinCursor then treats the missing cursor as the default type.
		navmodeCursors = new Cursor[8];
		navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		for (int i = 1; i < navmodeCursors.length; i++) {
			navmodeCursors[i] = navmodeCursors[0];
		}
		navmodeCursors[1] = loadCursor("zoom_32x32.png");
		navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
		navmodeCursors[3] = loadCursor("rot3d_32x32.png");
		
		// Every file event whose new value is a File, including those from setFile and
		// savePerformed, is recorded as a recent file by the subclass.
		this.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("file".equals(evt.getPropertyName()) && (evt.getNewValue() instanceof File)) {
					addRecentFileToUserSettings((File)evt.getNewValue());
				}				
			}
		});
		
		// Clipboard work is moved to the background. Permanent clipboard resources are taken only
		// outside applets; exit releases them for a top-level panel.
		ClipboardHandler.setWorkOnBackground(true);
		if (applet == null) {
		    ClipboardHandler.startPermanentResources();
		}
	}

	public boolean isParentWindowDialog() {
		return SwingUtilities.getWindowAncestor(this) instanceof Dialog;
	}

	/**
	 * This and getParentFrame return the nearest window ancestor only when it has the requested
	 * type, and null otherwise; openCopyAsDialog uses them to choose the dialog owner.
	 */
	public Dialog getParentDialog() {
		Window owner = SwingUtilities.getWindowAncestor(this);
		return owner instanceof Dialog ? (Dialog)owner : null;
	}

	public Frame getParentFrame() {
		Window owner = SwingUtilities.getWindowAncestor(this);
		return owner instanceof Frame ? (Frame)owner : null;
	}

	/**
	 * Loads the image from the images folder on the class path and blocks on a MediaTracker until
	 * it is loaded. It then makes a custom cursor with its hot spot at the top-left corner. Any
	 * failure returns null, with a stack trace only when debug is positive.
	 */
	protected Cursor loadCursor(final String name) {
		URL u = this.getClass().getResource("/beldetia/marvin/common/images/" + name);
		Toolkit tk = getToolkit();
		Image im = tk.getImage(u);
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(im, 0);
		try {
			mt.waitForAll();
			return tk.createCustomCursor(im, new Point(0, 0), "custom");
		}
		catch (Exception ex) {
			if (debug > 0) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	public MolPanel getParentMolPanel() {
		return parentMolPanel;
	}

	public abstract String getAppletInfo();

	public void init() {
		init(initlevel);
	}

	/**
	 * Level 0 sets the normal font, reads the debug parameter, then runs molInit and the read and
	 * write permission checks. Level 1 runs molStart, and any other level only advances initlevel.
	 * A Throwable from the switch is reported through errorDisplay; a NumberFormatException gets a
	 * message built from its text.
	 */
	public void init(int level) {
		Throwable ex = null;
		String msg = null;

		if (level == 0) {
			setFont(normalFont);

			String s;
			if ((s = getParameter("debug")) != null) {
				int d = Integer.parseInt(s);
				setDebug(d);
			}
		}
		try {
			switch (level) {
				case 0: {      // MOLPANEL INITIALIZATION
						String classname;
						if (debug != 0) {
							classname = getClass().getName();
							classname = classname.substring(classname.lastIndexOf(".") + 1);
							System.err.println("INIT " + classname);
						}
						molInit();
						checkRead();
						checkWrite();
						break;
					}
				case 1: {      // START
						String classname;
						if (debug != 0) {
							classname = getClass().getName();
							classname = classname.substring(classname.lastIndexOf(".") + 1);
							System.err.println("START " + classname);
						}
						molStart();
						break;
					}
			}
		}
		catch (NumberFormatException e) {
			msg = "cannot read an applet parameter: \"".concat(e.getMessage()).concat("\" is not a number");
			ex = e;
		}
		catch (Throwable e) {
			ex = e;
		}
		// The panel's children are removed before the error is shown, so a failed level leaves the
		// panel empty.
		if (ex != null) {
			removeAll();
			errorDisplay.error(msg, ex);
		}
		// Advanced even after an error, so the next init() moves on to the following level.
		initlevel = level + 1;
	}

	public Object getMolPanelLock() {
		return molPanelLock;
	}

	/**
	 * On start, each comma-separated loadMols entry not yet cached gets a loader with an id
	 * counting up from 0x30000, which molLoaderFinished treats as preloading and caches. Then
	 * every registered window's counter goes down on stop or up on start, capped at 1: reaching 1
	 * shows the window, any other value hides and disposes it. A visible window goes 1 → 0 on stop
	 * and back to 1 on start. A window hidden before the stop goes 0 → -1 → 0 and stays hidden.
	 */
	public void startstop(boolean stopped) {
		String s;
		if (!stopped) {
			if ((s = getParameter("loadMols")) != null) {
				MStringTokenizer mst = new MStringTokenizer(s, ',', '\0');
				int id = 0x30000; // IDs reserved for preloading from the "loadMols" parameter
				while ((s = mst.trimNextToken()) != null) {
					if (!molCache.containsKey(s)) {
						startLoader(s, null, id, false);
					}
					// The id advances for cached entries too, so each entry's id matches its
					// position in the list.
					id++;
				}
			}
		}

		synchronized (vframes) {
			// Windows no longer owned by the panel's window are dropped before the counters
			// change.
			removeDeadWindows();
			// Iterates over a snapshot of the keys, because the loop writes counters back into the
			// map.
			Window[] windows = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
			for (Window f : windows) {
				Integer iobj = vframes.get(f);
				int i = iobj.intValue();
				if (stopped) {
					i--;
				}
				else {
					i++;
				}
				// Repeated starts cannot push a counter above 1, so a single stop is always enough
				// to hide a visible window.
				if (i > 1) {
					i = 1;
				}
				if (i == 1) {
					showWindow(f);
				}
				else {
					vframes.put(f, new Integer(i));
					f.setVisible(false);
					f.dispose();
				}
			}

		}
	}

	/**
	 * Removes those windows from vframes, which are not any longer being owned by this window/panel.
	 * 
	 */
	private void removeDeadWindows() {
		// Nothing is pruned when the panel is not inside a window, because there is then no owner
		// whose windows could be compared.
		Window parent = SwingUtilities.getWindowAncestor(this);
		Set<Window> ownedWindows = null;
		if (parent != null) {
			ownedWindows = new HashSet<Window>(Arrays.asList(parent.getOwnedWindows()));
		}
		Window[] windows = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
		for (Window f : windows) {
			// The ancestor window itself is kept even though it is not among its own owned
			// windows.
			if (ownedWindows != null && f != parent && !ownedWindows.contains(f)) {
				unregWindow(f);
			}
		}
	}

	public void closeWindows() {
		unregWindows();
	}

	/**
	 * 
	 * @deprecated
	 */
	public boolean isLoadingEnabled() {
		return loadingEnabled;
	}

	/**
	 * 
	 * @deprecated
	 */
	public void setLoadingEnabled(boolean v) {
		loadingEnabled = v;
	}

	public boolean isAbbrevGroupLoadingEnabled() {
		return abbrevGroupLoadingEnabled;
	}

	public void setAbbrevGroupLoadingEnabled(boolean v) {
		abbrevGroupLoadingEnabled = v;
	}

	public boolean isExitCanceled() {
		return false;
	}

	/**
	 * Clears errorDisplay first, then disposes every registered window and gives up ownership of
	 * the settings.
	 */
	public void destroy() {
		errorDisplay = null;
		closeWindows();
		userSettings.removeOwner(this);
	}

	public void exit() {
		exit(true);
	}

	/**
	 * Outside applets it saves the settings, ignoring an IOException. It lets a loaded plugin
	 * manager save its parameters and then optionally destroys the panel.
	 */
	public void exit(boolean destroy) {
		if (applet == null) {
			try {
				userSettings.save("Marvin parameters");
			}
			catch (IOException e) {}
		}
		if (pluginManager != null) {
			pluginManager.callback("saveParameterSettings", null);
		}
		if (destroy) {
			destroy();
		}
		
		// Permanent clipboard resources are released only by a top-level panel, and in an applet
		// only when it is being destroyed.
		if (parentMolPanel == null && (applet == null || destroy)) {
		    ClipboardHandler.releasePermanentResources();
		}		
	}

	/**
	 * Disposes every registered window, removing those that listen to this panel from
	 * changeListeners, then empties the map while still holding its lock.
	 */
	protected final void unregWindows() {
		synchronized (vframes) {
			for (Window f : vframes.keySet()) {
				disposeFrame(f);
			}
			vframes.clear();
		}
	}

	/**
	 * The map entry is removed under the lock, but disposal happens outside it.
	 */
	public final void unregWindow(Window f) {
		synchronized (vframes) {
			vframes.remove(f);
		}
		disposeFrame(f);
	}

	/**
	 * Counter 1 marks the window visible, so startstop shows it again after a stop and start.
	 * Frames are also restored from the iconified state.
	 */
	public final void showWindow(Window f) {
		synchronized (vframes) {
			vframes.put(f, new Integer(1));
		}
		if (f instanceof Frame) {
			((Frame) f).setState(Frame.NORMAL);
		}
		f.setVisible(true);
	}

	/**
	 * Counter 0 hides the window. A stop followed by a start leaves it at 0 and hidden, but a
	 * start alone would raise it to 1 and show it. A null window is ignored.
	 */
	public final void hideWindow(Window f) {
		if (f != null) {
			synchronized (vframes) {
				vframes.put(f, new Integer(0));
			}
			f.setVisible(false);
			f.dispose();
		}
	}

	public final JApplet getApplet() {
		return applet;
	}

	/**
	 * Merges the given keys into the internal map in lower case, overwriting existing ones, then
	 * reruns init(0) so that molInit applies every parameter again.
	 */
	public void setProperties(Properties p) {
		Enumeration<?> e = p.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			properties.put(StringUtil.toLowerCase(key), p.getProperty(key));
		}
		init(0);
	}

	/**
	 * Returns a copy, so callers cannot alter the values that getParameter reads.
	 */
	public final Properties getProperties() {
		return (Properties) properties.clone();
	}

	/**
	 * Takes a |-separated list of alternative names and returns the value of the first one that is
	 * set. Each name is looked up lower-cased in the properties map, and in an applet a non-null
	 * applet parameter takes its place. Only if both are missing is the user setting read, using
	 * the name's original case. For sketchMolbg2d|sketchMolbg, sketchMolbg is used only when
	 * sketchMolbg2d has no value anywhere.
	 */
	@SuppressWarnings("deprecation")
	public final String getParameter(String keyString) {
		StringTokenizer st = new StringTokenizer(keyString, "|");
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			String lckey = StringUtil.toLowerCase(key);
			String s = properties.getProperty(lckey);
			if (applet != null) {
				// A child panel in an applet gets null for mol and cell parameters at once,
				// without trying any later alternatives.
				if (parentMolPanel != null && (lckey.equals("mol") || lckey.startsWith("cell"))) {
					return null;
				}
				if (applet.getParameter(lckey) != null) {
					s = applet.getParameter(lckey);
				}
			}
			if (s == null) {
				s = userSettings.getProperty(key);
			}
			if (s != null) {
				// decodeJs is applied first. If it returns the same instance and an escape
				// character is set, the value is instead read as one token with that escape
				// character, which removes the escapes.
				String ss = EncodingUtil.decodeJs(s);
				char esc = escapeChar;
				if ((ss == s) && (esc != '\0')) {
					MStringTokenizer mst = new MStringTokenizer(ss, '\0', esc);
					ss = mst.nextToken();
				}
				return ss;
			}
		}
		return null;
	}

	public void firePropertyChangeEvent(String name, Object oldval, Object newval) {
		if (changeListeners != null) {
			changeListeners.firePropertyChange(name, oldval, newval);
		}
	}

	/**
	 * Delivers a settings event to this panel's listeners in reverse order of registration,
	 * skipping the panel itself, which would otherwise get its own event back in propertyChange.
	 */
	protected void forwardPropertyChangeEvent(final PropertyChangeEvent evt) {
		final PropertyChangeListener[] listeners = changeListeners.getPropertyChangeListeners();
		for (int i = listeners.length - 1; i >= 0; --i) {
			if (listeners[i] != this) {
				listeners[i].propertyChange(evt);
			}
		}
	}

	/**
	 * Adds the listener in three places: the component's own support, changeListeners and the
	 * image save tool. The latter two are created if they do not exist yet, so a listener added
	 * early is not lost.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		if (changeListeners == null) {
			changeListeners = new PropertyChangeSupport(this);
		}
		super.addPropertyChangeListener(l);
		changeListeners.addPropertyChangeListener(l);

		if (saveImageTool == null) {
			saveImageTool = new SaveImageTool(this, this, this);
		}
		saveImageTool.addPropertyChangeListener(l);
	}

	/**
	 * Removes the listener from the component support, changeListeners and the user settings; the
	 * image save tool keeps it.
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
		changeListeners.removePropertyChangeListener(l);
		userSettings.removePropertyChangeListener(l);
	}

	/**
	 * Walks a popup, or a menu's popup, and every nested menu below it, switching off lightweight
	 * popups at each level.
	 */
	public static void setPopupHeavyWeight(Component c) {
		JPopupMenu p = null;
		if (c instanceof JPopupMenu) {
			p = (JPopupMenu) c;
		}
		else if (c instanceof JMenu) {
			p = ((JMenu) c).getPopupMenu();
		}
		if (p != null) {
			p.setLightWeightPopupEnabled(false);
			for (int i = 0; i < p.getComponentCount(); i++) {
				setPopupHeavyWeight(p.getComponent(i));
			}
		}
	}

	public void addMenuBarChangeListener(MenuBarChangeListener l) {
		if (menuBarChangeListeners.contains(l)) {
			return;
		}
		menuBarChangeListeners.addElement(l);
	}

	/**
	 * Duplicates are ignored. A new listener is also attached to every plugin action that already
	 * exists; plugin actions built later by initPluginActions get only the panel itself as
	 * listener.
	 */
	public void addActionListener(ActionListener l) {
		if (actionListeners.contains(l)) {
			return;
		}
		actionListeners.add(l);
		addActionListenerToPluginActions(l);
	}

	private void addActionListenerToPluginActions(ActionListener l) {
		if (pluginActions != null) {
			for (DelegatingAction pluginAction : pluginActions) {
				pluginAction.addActionListener(l);
			}
		}
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
		if (pluginActions != null) {
			for (DelegatingAction pluginAction : pluginActions) {
				pluginAction.removeActionListener(l);
			}
		}
	}
	
	public void addPasteListener(MDocPasteListener l) {
		if (pasteListeners.contains(l)) {
			return;
		}
		pasteListeners.add(l);
	}
	
	public void removePasteListener(MDocPasteListener l) {
		pasteListeners.remove(l);
	}

	/**
	 * Records the color as the background property and fires through changeListeners. Molecules
	 * are repainted only when the color actually changed, with null handled on either side.
	 */
	public void setBackground(Color c) {
		Object old = super.getBackground();
		super.setBackground(c);
		changeProperty("background", ColorPrinter.toString(c));
		if (changeListeners != null) {
			changeListeners.firePropertyChange("background", old, c);
		}
		if ((old == null && c != null) || (old != null && c == null) || (old != null && c != null && !c.equals(old))) {
			repaintMols();
		}
	}

	public abstract int getMolCount();

	public abstract void updateBounds();

	public abstract MDocument getDocument(int i);

	public abstract void repaintMolComponent(int i);

	public abstract String getHelpZipName();

	protected abstract String getHelpPropertyName();

	public Color getMolbg() {
		return molbg;
	}

	/**
	 * Fires molbg on every call but repaints only on a change. c must not be null once a color has
	 * been set, because it is compared with equals.
	 */
	public void setMolbg(Color c) {
		Object old = molbg;
		this.molbg = c;
		if (changeListeners != null) {
			changeListeners.firePropertyChange("molbg", old, c);
		}
		if (old == null || !c.equals(old)) {
			repaintMols();
		}
	}

	/**
	 * These four setters store the color in printed form in the properties map and in the user
	 * settings; none of them changes the current background or repaints.
	 */
	public final void setSketchMolbg2d(Color c) {
		changeProperty("sketchMolbg2d", ColorPrinter.toString(c));
		userSettings.setSketchMolbg2d(c);
	}

	public final void setSketchMolbg3d(Color c) {
		changeProperty("sketchMolbg3d", ColorPrinter.toString(c));
		userSettings.setSketchMolbg3d(c);
	}

	public final void setViewMolbg2d(Color c) {
		changeProperty("viewMolbg2d", ColorPrinter.toString(c));
		userSettings.setViewMolbg2d(c);
	}

	public final void setViewMolbg3d(Color c) {
		changeProperty("viewMolbg3d", ColorPrinter.toString(c));
		userSettings.setViewMolbg3d(c);
	}

	public abstract void addRecentFileToUserSettings(File f);
	
	public abstract void removeRecentFile(File f);

	public abstract void setSaveCwdToUserSettings(File f);

	public abstract void setLoadCwdToUserSettings(File f);

	public abstract File getSaveCwdFromUserSettings();

	public abstract File getLoadCwdFromUserSettings();

	public abstract Color getDefaultMolbg();

	public abstract void setDefaultMolbg(Color c);

	public int getDispopts() {
		return painterCommon.getDispopts();
	}

	/**
	 * Replaces the whole display option word. With save, each field whose bits changed is written
	 * to the user settings and the properties map. Events and a repaint follow only if the word
	 * differs, and the cursor is refreshed when the navigation mode bits change.
	 */
	public void setDispopts(int opts, boolean save, boolean setmenus) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setDispopts(opts);
		if (save) {
			changeUserDispoptsProperties(opts0, opts);
		}
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
		if ((opts0 & MM_MASK) != (opts & MM_MASK)) {
			initCursor();
		}
	}

	public String getImplicitH() {
		return painterCommon.getImplicitH();
	}

	public boolean isImplicitHEnabled() {
		return painterCommon.isImplicitHEnabled();
	}

	/**
	 * The result of getImplicitHFlagsOf is discarded: the painter's implicit-H bits stay as they
	 * are, and only the stored sketch or view value changes.
	 */
	public void setSketchImplicitH(String s) {
		MolPainterCommon.getImplicitHFlagsOf(s);
		changeProperty("sketchImplicitH", s);
		userSettings.setSketchImplicitH(s);
	}

	public void setViewImplicitH(String s) {
		MolPainterCommon.getImplicitHFlagsOf(s);
		changeProperty("viewImplicitH", s);
		userSettings.setViewImplicitH(s);
	}

	protected abstract String getDefaultImplicitHPropertyName();

	public abstract String getDefaultImplicitH();

	public abstract void setDefaultImplicitH(String implicitH);

	public String getAnyBond() {
		return painterCommon.getAnyBond();
	}

	/**
	 * Changes the painter's any-bond style and fires and repaints when its bits change; the value
	 * is not written to the settings.
	 */
	public void setAnyBond(String s) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setAnyBond(s);
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
	}

	/**
	 * Both any-bond setters change the painter's style too, but without firing events or
	 * repainting.
	 */
	public void setSketchAnyBond(String s) {
		painterCommon.setAnyBond(s);
		changeProperty("sketchAnyBond", s);
		userSettings.setSketchAnyBond(s);
	}

	public void setViewAnyBond(String s) {
		painterCommon.setAnyBond(s);
		changeProperty("viewAnyBond", s);
		userSettings.setViewAnyBond(s);
	}

	public abstract String getDefaultAnyBond();

	public abstract String getDefaultAnyBondPropertyName();

	public abstract void setCarbonVisibility(String visibility);

	public abstract String getCarbonVisibility();

	public String getDefaultCarbonVisibility() {
		return "inChain";
	}
	
	public String getDefaultLigandOrderVisibility() {
		return "off";
	}

	public abstract String getDefaultLigandOrderVisibilityPropertyName();

	public abstract String getDefaultCarbonVisibilityPropertyName();

	/**
	 * Set i is visible when bit i of invisibleSets is clear. Java uses only the low six bits of a
	 * long's shift count, so i is meant to be 0 to 63; 64 would test bit 0.
	 */
	public boolean isAtomSetVisible(int i) {
		return (painterCommon.invisibleSets & (1L << i)) == 0;
	}

	/**
	 * Example: i = 3 gives f = 8. With v = false, sets |= 8 hides set 3; with v = true, the bit is
	 * cleared and set 3 shows.
	 */
	public void setAtomSetVisible(int i, boolean v) {
		long sets = painterCommon.invisibleSets;
		long f = 1L << i;
		sets = v ? (sets & ~f) : (sets | f);
		setInvisibleSets(sets);
	}

	public long getInvisibleSets() {
		return painterCommon.invisibleSets;
	}

	/**
	 * Fires invisibleSets and repaints only when the mask actually changes.
	 */
	public void setInvisibleSets(long v) {
		long old = painterCommon.invisibleSets;
		if (old != v) {
			painterCommon.invisibleSets = v;
			changeListeners.firePropertyChange("invisibleSets", new Long(old), new Long(v));
			repaintMols();
		}
	}

	public abstract Color getAtomSetColor(int index);

	public void setAtomSetColor(int i, Color color) {
		if (painterCommon.setAtomSetColor(i, color)) {
			repaintMols();
		}
	}

	/**
	 * Only sets 1 to 63 are accepted here; the painter decides whether the color changed and so
	 * whether a repaint is needed.
	 */
	public void setBondSetColor(int i, Color color) {
		if (i < 1 || i > 63) {
			throw new IllegalArgumentException("invalid bond set sequence number " + i);
		}

		if (painterCommon.setBondSetColor(i, color)) {
			repaintMols();
		}
	}

	protected abstract void nextTransformMode();

	/**
	 * Stores the size in the settings and the properties map only; the painter picks it up
	 * elsewhere, for instance through the atomsize branch of propertyChange.
	 */
	public void setAtomsize(double l) {
		userSettings.setAtomSize(l);
		changeProperty("atomsize", String.valueOf(l));
	}

	public double getBoldBondWidth() {
		return painterCommon.getBoldBondWidth();
	}

	public void setBoldBondWidth(double w) {
		painterCommon.setBoldBondWidth(w);
		userSettings.setBoldBondWidth(w);
		changeProperty("boldBondWidth", String.valueOf(w));
	}

	public double getBondLength() {
		return painterCommon.getBondLength();
	}

	public void setBondLength(double l) {
		painterCommon.setBondLength(l);
		userSettings.setBondLength(l);
		changeProperty("bondLength", String.valueOf(l));
	}

	public double getBondSpacing() {
		return painterCommon.getBondSpacing();
	}

	public double getBondSpacingInCCLengthUnit() {
		return painterCommon.getBondSpacingInCCLengthUnit();
	}

	public int getFogFactor() {
		return painterCommon.getFogFactor();
	}

	public boolean isAutomaticFogEnabled() {
		return userSettings.isAutomaticFogEnabled();
	}

	public boolean isAutomaticReactionEnabled() {
		return painterCommon.isAutomaticReactionEnabled();	
	}

	/**
	 * The given parameter value is corrected for normal scalefactor (0.5).
	 * 
	 * @param w
	 */
	public void setBondSpacing(double w) {
		painterCommon.setBondSpacing(w);
		userSettings.setBondSpacing(w);
		changeProperty("bondSpacing", String.valueOf(w));
	}

	/**
	 * The given parameter value is corrected for normal scalefactor (0.5).
	 * @param w
	 */
	public void setBondHashSpacing(double w) {
		painterCommon.setBondHashSpacing(w);
		userSettings.setBondHashSpacing(w);
		changeProperty("bondHashSpacing", String.valueOf(w));
	}

	public void setFogFactor(int w) {
		painterCommon.setFogFactor(w);
		userSettings.setFogFactor(w);
		changeProperty("fogFactor", String.valueOf(w));
	}

	public void setAutomaticFogEnabled(boolean w) {
		userSettings.setAutomaticFogEnabled(w);
		changeProperty("automaticFogEnabled", String.valueOf(w));
	}

	public void setAutomaticReactionEnabled(boolean v) {
		painterCommon.setAutomaticReactionEnabled(v);
		userSettings.setAutomaticReactionEnabled(v);
		changeProperty("automaticReactionEnabled", String.valueOf(v));
		
	}


	/**
	 * The painter derives its base font using this panel's Graphics2D, which is null while none is
	 * available. Only the family name goes into the properties map.
	 */
	public void setAtomFont(Font f) {
		painterCommon.setBaseFont(f, getGraphics2D());
		userSettings.setAtomFont(f);
		changeProperty("atomFont", f.getFamily());
	}

	public Font getAtomFont() {
		return painterCommon.getBaseFontSettings().getFont();
	}

	public boolean getAutoScale() {
		return autoScale;
	}

	/**
	 * The old and new values are boxed, so listeners always receive Boolean objects.
	 */
	public void setAutoScale(boolean as) {
		Object old = new Boolean(autoScale);
		autoScale = as;
		changeProperty("autoscale", String.valueOf(as));
		changeListeners.firePropertyChange("autoscale", old, new Boolean(as));
	}

	public void setWireThickness(double d) {
		painterCommon.setWireThickness(d);
		userSettings.setWireThickness(d);
		changeProperty("wireThickness", String.valueOf(d));
	}

	public void setStickThickness(double d) {
		painterCommon.setStickThickness(d);
		userSettings.setStickThickness(d);
		changeProperty("stickThickness", String.valueOf(d));
	}

	public double getBallRadius() {
		return painterCommon.getBallRadius();
	}

	public void setBallRadius(double r) {
		painterCommon.setBallRadius(r);
		userSettings.setBallRadius(r);
		changeProperty("ballRadius", String.valueOf(r));
	}

	public String getFormat() {
		return molFormat;
	}

	public void setFormat(String s) {
		String old = molFormat;
		this.molFormat = s;
		changeProperty("format", s);
		PropertyChangeSupport changeListeners = this.changeListeners;
		this.molFormat = s;
		changeListeners.firePropertyChange("format", old, s);
	}

	public int getChiralitySupport() {
		return painterCommon.getChiralitySupport();
	}

	public boolean isAtomSymbolsVisible() {
		return (painterCommon.getDispopts() & ATSYM_FLAG) != 0;
	}

	/**
	 * Saves the flag through setDispopts and stores the inverse as noAtomSymbols3D. The third
	 * argument false is the form setUserSettings uses for transient entries.
	 */
	public void setAtomSymbolsVisible(boolean v) {
		int h = v ? ATSYM_FLAG : 0;
		setDispopts((painterCommon.getDispopts() & ~ATSYM_FLAG) | h, true, true);
		userSettings.setProperty("noAtomSymbols3D", String.valueOf(!v), false);
	}

	/**
	 * @deprecated
	 */
	public void setCircledChargeFont(Font f) {}

	/**
	 * Null when getGraphics returns null, as it does before the component is displayable, or when
	 * the context is not a Graphics2D.
	 */
	Graphics2D getGraphics2D() {
		return getGraphics() instanceof Graphics2D ? (Graphics2D) getGraphics() : null;
	}

	/**
	 * @deprecated
	 */
	public void setChargeFont(Font f) {}

	/**
	 * @deprecated
	 * @param r
	 */
	public void setCircledChargeSize(double r) {}

	/**
	 * @deprecated
	 * @param r
	 */
	public void setChargeSize(double r) {}

	/**
	 * @param arg
	 * - file or URL or format,file if not script
	 * else a script string
	 * @param script
	 * - true if the first par is an exe, command or script
	 */
	public final void startLoader(String arg, String fmtopts, long id, boolean script) {
		// For a non-script argument without options, the argument is split into file name and
		// options with MFileFormatUtil (the options become empty if there are none), and the name
		// is first tried as a class path resource. A loader is built from that stream or, failing
		// that, from the name, after any loader with the same id has been killed. A loader whose
		// contents are already given runs synchronously under the loaders lock. Otherwise its
		// thread starts only if fewer than two listed loaders are alive; if not, it waits until
		// molLoaderFinished starts it.
		String s = arg;
		MolLoader l = null;
		InputStream in = null;
		String fileName = s, fmtopts2 = fmtopts;

		// Null or blank arguments return before the hourglass is raised.
		if (s == null || s.trim().length() == 0) {
			return;
		}
		if (!script) {
			if (fmtopts == null) {
				String[] result = MFileFormatUtil.splitFileAndOptions(s);
				fileName = result[0];
				fmtopts2 = (result[1] == null) ? "" : result[1];
			}
			else
				fileName = s;
			in = tryToGetResource(fileName);
		}
		// One hourglass level is raised for the new loader. The finally lowers it only if creation
		// failed; otherwise it stays up while the loader lives, and killLoaders0 callers lower one
		// level for each loader they kill.
		beginHourglass();
		try {
			l = createLoader(in, fileName, id, fmtopts2);
		}
	    catch (SecurityException sex) {
	        errorDisplay.error("Cannot load molecule file " + fileName + "\n\n", sex);
	    }
		catch (MalformedURLException ex) {
			errorDisplay.error("Cannot form valid URL for molecule file loading.\nFilename: " + fileName + "\nInternal molecule id: " + id, ex);
		}
		finally {
			if (l == null) {
				endHourglass();
			}
		}
		int numKilled = 0;
		// Replaces any earlier loader with the same id. The killed ones are counted so that their
		// hourglass levels can be released after the lock is left.
		synchronized (loaders) {
			numKilled = killLoaders0(id, id);
			if (l != null) {
				loaders.add(l);
				if (l.contentsSpecified()) {
					l.run();
				}
				else {
					// Counts the other alive loaders, since the new one has not started. With one
					// other running, n is 1 and it starts; with two running, it stays queued.
					int n = 0;
					for (int i = 0; i < loaders.size(); ++i) {
						if (loaders.get(i).isAlive()) {
							n++;
						}
					}
					if (n < 2) {
						l.startThread();
					}
				}
			}
		}
		// Releases the hourglass levels held by the loaders just killed.
		for (int i = 0; i < numKilled; i++) {
			endHourglass();
		}
	}

	public double getAnimFPS() {
		return animFPS;
	}

	/**
	 * Fires animFPS through changeListeners even when the rate is unchanged; PropertyChangeSupport
	 * drops the event if old and new are equal.
	 */
	public void setAnimFPS(double r) {
		Double old = new Double(animFPS);
		animFPS = r;
		Double val = new Double(r);
		changeListeners.firePropertyChange("animFPS", old, val);
	}

	public double getAnimDelay() {
		return animDelay;
	}

	public void setAnimDelay(double d) {
		Double old = new Double(animDelay);
		animDelay = d;
		Double val = new Double(d);
		changeListeners.firePropertyChange("animDelay", old, val);
	}

	protected abstract void repaintMols();

	/**
	 * Compares old and new bits field by field. For each field that differs, it stores the field's
	 * text name in the user settings and the properties map. For example, changing only the color
	 * bits writes COLOR_SCHEMES[(o & COLORS_MASK) >> COLORS_OFFSET] under the subclass's color
	 * scheme property name and leaves the other fields alone.
	 */
	private void changeUserDispoptsProperties(int o0, int o) {
		if ((o & IMPLICITH_MASK) != (o0 & IMPLICITH_MASK)) {
			String key = getDefaultImplicitHPropertyName();
			String v = IMPLICITH_LEVELS[o & IMPLICITH_MASK];
			userSettings.setProperty(key, v);
			changeProperty(key, v);
		}
		if ((o & COLORS_MASK) != (o0 & COLORS_MASK)) {
			String key = getDefaultColorSchemePropertyName();
			String val = COLOR_SCHEMES[(o & COLORS_MASK) >> COLORS_OFFSET];
			userSettings.setProperty(key, val);
			changeProperty(key, val);
		}
        if (RenderingStyle.get(o) != RenderingStyle.get(o0)) {
			
			String key = getDefaultRenderingPropertyName();
			String val = RenderingStyle.get(o).toString();
			userSettings.setProperty(key, val);
			changeProperty(key, val);
		}
		if (AnyBondStyle.get(o) != AnyBondStyle.get(o0)) {
			String key = getDefaultAnyBondPropertyName();
			// The subclass may have no property name for the any-bond style; the change is then
			// not stored.
			if (key != null) {
				String v = AnyBondStyle.get(o).toString();
				userSettings.setProperty(key, v);
				changeProperty(key, v);
			}
		}
		if ((o & CARBON_VIS_MASK) != (o0 & CARBON_VIS_MASK)) {
			String key = getDefaultCarbonVisibilityPropertyName();
			String v = CARBON_VIS_STYLES[(o & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET];
			userSettings.setProperty(key, v);
			changeProperty(key, v);
		}
		if ((o & DAYLIGHT_DOWNWEDGE_FLAG) != (o0 & DAYLIGHT_DOWNWEDGE_FLAG)) {
			String v = DOWNWEDGE_MODES[(o & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET];
			userSettings.setProperty("downWedge", v);
			changeProperty("downWedge", v);
		}
		if (CoordinateBondStyle.get(o) != CoordinateBondStyle.get(o0)) {
			String v = CoordinateBondStyle.get(o).toString();
			userSettings.setProperty("coordinateBondStyle", v);
			changeProperty("coordinateBondStyle", v);
		}
		if (CoordinateBondOnMulticenterStyle.get(o) != CoordinateBondOnMulticenterStyle.get(o0)) {
			String v = CoordinateBondOnMulticenterStyle.get(o).toString();
			userSettings.setProperty("coordinateBondStyleAtMulticenter", v);
			changeProperty("coordinateBondStyleAtMulticenter", v);
		}
		// Chirality support goes through its own settings setter rather than a named key.
		if ((o & RS_MASK) != (o0 & RS_MASK)) {
			String v = RS_OPTIONS[(o & RS_MASK) >> RS_OFFSET];
			userSettings.setChiralitySupport(v);
			changeProperty("chiralitySupport", v);
		}

		if ((o & ABS_FLAG) != (o0 & ABS_FLAG)) {
			String v = ((o & ABS_FLAG) != 0) ? "on" : "off";
			userSettings.setAbsoluteLabelVisible(v);
			changeProperty("absLabelVisible", v);
		}
	}

	/**
	 * Returns false without firing when the bits are unchanged. Otherwise it fires one event per
	 * option field, old against new. PropertyChangeSupport drops events whose old and new values
	 * are equal and non-null, so in effect only the changed fields reach listeners.
	 */
	protected boolean fireDispoptsChange(int opts0) {
		int opts = painterCommon.getDispopts();
		if (opts0 == opts) {
			return false;
		}
		changeListeners.firePropertyChange(getDefaultImplicitHPropertyName(), IMPLICITH_LEVELS[opts0 & IMPLICITH_MASK], IMPLICITH_LEVELS[opts & IMPLICITH_MASK]);
		changeListeners.firePropertyChange("navmode", MM_MODES[(opts0 & MM_MASK) >> MM_OFFSET], MM_MODES[(opts & MM_MASK) >> MM_OFFSET]);
		changeListeners.firePropertyChange(getDefaultColorSchemePropertyName(), COLOR_SCHEMES[(opts0 & COLORS_MASK) >> COLORS_OFFSET], COLOR_SCHEMES[(opts & COLORS_MASK) >> COLORS_OFFSET]);
		changeListeners.firePropertyChange("setColoringEnabled", new Boolean((opts0 & SET_SCHEME_FLAG) != 0), new Boolean((opts & SET_SCHEME_FLAG) != 0));
		changeListeners.firePropertyChange("grinvVisible", new Boolean((opts0 & GRINV_FLAG) != 0), new Boolean((opts & GRINV_FLAG) != 0));
		changeListeners.firePropertyChange("atomNumbersVisible", new Boolean((opts0 & ATNUM_FLAG) != 0), new Boolean((opts & ATNUM_FLAG) != 0));
		changeListeners.firePropertyChange("atomMappingVisible", new Boolean((opts0 & ATMAP_FLAG) != 0), new Boolean((opts & ATMAP_FLAG) != 0));
		changeListeners.firePropertyChange("lonePairsVisible", new Boolean((opts0 & LP_FLAG) != 0), new Boolean((opts & LP_FLAG) != 0));
		changeListeners.firePropertyChange("lonePairsAutoCalc", new Boolean((opts0 & LP_AUTO_FLAG) != 0), new Boolean((opts & LP_AUTO_FLAG) != 0));
		changeListeners.firePropertyChange("lonePairsAsLine", new Boolean((opts0 & 0x800) != 0), new Boolean((opts & 0x800) != 0));
		changeListeners.firePropertyChange("chargeWithCircle", new Boolean((opts0 & 0x1000) != 0), new Boolean((opts & 0x1000) != 0));
		changeListeners.firePropertyChange("bondLengthVisible", new Boolean((opts0 & BONDLEN_FLAG) != 0), new Boolean((opts & BONDLEN_FLAG) != 0));
		changeListeners.firePropertyChange("rgroupsVisible", new Boolean((opts0 & RGROUPS_FLAG) != 0), new Boolean((opts & RGROUPS_FLAG) != 0));
		changeListeners.firePropertyChange("EZVisible", new Boolean((opts0 & EZ_FLAG) != 0), new Boolean((opts & EZ_FLAG) != 0));
		changeListeners.firePropertyChange("atomSymbolsVisible", new Boolean((opts0 & ATSYM_FLAG) != 0), new Boolean((opts & ATSYM_FLAG) != 0));
		changeListeners.firePropertyChange("rendering", RenderingStyle.get(opts0), RenderingStyle.get(opts));
		changeListeners.firePropertyChange("downWedge", DOWNWEDGE_MODES[(opts0 & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET], DOWNWEDGE_MODES[(opts & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET]);
		changeListeners.firePropertyChange("anybond", AnyBondStyle.get(opts0).toString(), AnyBondStyle.get(opts).toString());
		changeListeners.firePropertyChange("carbonVisibility", CARBON_VIS_STYLES[(opts0 & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET], CARBON_VIS_STYLES[(opts & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET]);
		int oldi = (opts0 & RS_MASK) >> RS_OFFSET;
		int newi = (opts & RS_MASK) >> RS_OFFSET;
		if (oldi != newi) {
			changeListeners.firePropertyChange("chiralitySupport", new Integer(oldi), new Integer(newi));
		}
		changeListeners.firePropertyChange("absLabelVisible", new Boolean((opts0 & ABS_FLAG) != 0), new Boolean((opts & ABS_FLAG) != 0));
		return true;
	}

	/**
	 * Only names that look like a URL or file name are tried. In an applet the lookup uses the
	 * applet's class with the name as given; otherwise it uses this class with a leading slash
	 * added, so mols/a.mol is looked up as /mols/a.mol from the class path root. Any exception
	 * yields null, and the caller then loads from the URL or file name instead.
	 */
	protected InputStream tryToGetResource(String s) {
		InputStream in = null;

		if (MFileFormatUtil.isURLOrFileName(s)) {
			beginHourglass();
			try {
				Object o = applet;
				String res = s;
				if (applet == null) {
					o = this;
					if (!s.startsWith("/")) {
						res = "/".concat(s);
					}
				}
				in = BasicEnvironment.getResourceAsStream(o.getClass(), res, true);
			}
			catch (Exception e) {
			}
			finally {
				endHourglass();
			}
		}
		return in;
	}

	/**
	 * @deprecated
	 */
	private MolLoader createLoader(InputStream in, String s, long id, String formatOptions, boolean script) throws MalformedURLException, SecurityException {
		return createLoader(in, s, id, formatOptions);
	}

	/**
	 * With a stream, a format missing from the options is taken from getUnguessableFormat on the
	 * name, and the options are rebuilt as the format, a colon, then any original options. Without
	 * a stream, the loader reads the name relative to the applet's document base, or with no base
	 * outside applets.
	 */
	private MolLoader createLoader(InputStream in, String s, long id, String formatOptions) throws MalformedURLException, SecurityException {
		MolLoader l;
		String fmtopts = formatOptions;
		URL base;

		l = null;
		if (in != null) {
			String[] r = MFileFormatUtil.splitFormatAndOptions(fmtopts);
			// If getUnguessableFormat also returns null, the options are passed on unchanged.
			if (r[0] == null && (r[0] = MFileFormatUtil.getUnguessableFormat(s)) != null) {
				fmtopts = r[0] + ":";
				if (r[1] != null) {
					fmtopts += r[1];
				}
			}
			l = new MolLoader(in, fmtopts, id, this, getErrorDisplay());
		}
		else {
			base = (applet == null) ? null : applet.getDocumentBase();
			l = new MolLoader(base, s, id, this, getErrorDisplay(), fmtopts);
		}
		return l;
	}

	/**
	 * Kills loaders with ids from minId to maxId inclusive and lowers the hourglass once for each.
	 */
	protected final void killLoaders(long minId, long maxId) {
		int numKilled = killLoaders0(minId, maxId);
		for (int i = 0; i < numKilled; i++) {
			endHourglass();
		}
	}

	/**
	 * Walks backwards so that removals do not shift entries not yet visited; each removed loader
	 * is told to die.
	 */
	private final int killLoaders0(long minId, long maxId) {
		int numKilled = 0;
		synchronized (loaders) {
	          for (int i = loaders.size() - 1; i >= 0; i--) {
	                MolLoader l = loaders.get(i);
	        	long id = l.getId();
        		if (id >= minId && id <= maxId) {
        		    loaders.remove(i);
        		    numKilled++;
        		    l.die();
        		}
		    }
        }
		return numKilled;
	}

	public File getFile() {
		return moleculeFile;
	}

	public static String getColorChooserTitle() {
		return GRESOURCES.getString("colorChooseDialogTitle");
	}

	/**
	 * A null initial color opens the chooser on white; the dialog keeps its color history in the
	 * user settings.
	 */
	public Color showColorChooserDialog(final Color initialColor) {
	    Color defaultColor = initialColor == null ? Color.WHITE : initialColor;
	    return JColorChooserWithHistory.showDialog(this, GRESOURCES.getString("colorChooseDialogTitle"), defaultColor, userSettings);
	}

	/**
	 * A null file clears the file but keeps the last directory, because setDirectory ignores null.
	 * A directory clears the file and becomes the directory, and a plain file sets its parent as
	 * the directory. The file event then reaches the constructor's listener, which records File
	 * values as recent files.
	 */
	public void setFile(File f) {
		File old = moleculeFile;
		if (f == null) {
			moleculeFile = null;
			setDirectory(null);
		}
		else {
			if (f.isDirectory()) {
				moleculeFile = null;
				setDirectory(f);
			}
			else {
				moleculeFile = f;
				String dir = f.getParent();
				setDirectory(dir != null ? new File(dir) : null);
			}
		}
		changeListeners.firePropertyChange("file", old, f);
	}

	/**
	 * Repaints only when the type differs from the stored one, which requires a non-null type. The
	 * event is fired both through the component's support and through changeListeners.
	 */
	public void setPeptideDisplayType(String type) {
		String old = getPeptideDisplayType();
		userSettings.setPeptideDisplayType(type);
		painterCommon.setPeptideDisplaySettings(type);
		if (!type.equals(old)) {
			repaintMols();
		}
		firePropertyChange("peptideDisplayType", old, type);
		changeListeners.firePropertyChange("peptideDisplayType", old, type);
	}
	
	public String getPeptideDisplayType() {
		return userSettings.getPeptideDisplayType();
	}

	public File getDirectory() {
		return moleculeDirectory;
	}

	public final void setDirectory(File wd) {
		if (wd == null) {
			return;
		}
		this.moleculeDirectory = wd;
	}

	public final SaveImageTool getSaveImageTool() {
		return saveImageTool;
	}

	/**
	 * Called when a mol loader has finished.
	 * 
	 * @param l Molloader 
	 * @return false if the loader was removed from the list of loaders, true otherwise
	 */
	public boolean molLoaderFinished(MolLoader l) {
		// A loader with id 0 that read a file makes that file, as an absolute path, the panel's
		// file and load directory. Loaders with ids from 0x30000 up to but not including 0x40000
		// (the loadMols range), or any loader while caching is on, have their molecules cached by
		// path when both are present.
		long id = l.getId();
		File f = l.getFile();
		if (f != null && id == 0) {
			synchronized (getMolPanelLock()) {
				setFile(new File(f.getAbsolutePath()));
				setLoadCwdToUserSettings(new File(f.getAbsolutePath()));
			}
		}
		boolean preloaded = (id >= 0x30000 && id < 0x40000);
		Molecule[] mols = l.getMols();
		String path = l.getPath();
		if ((preloaded || cacheMols) && (path != null && mols != null)) {
			int size = molCache.size();
			molCache.put(path, mols);
			if (debug > 0 && molCache.size() > size) {
				System.err.println("CACHE <-- " + path);
			}
		}
		synchronized (loaders) {
			int n = loaders.size();
			loaders.remove(l);
			// A size drop shows this loader was still listed. A killed loader was already removed,
			// so it starts nothing and the method returns true.
			if (loaders.size() == n - 1) {
				// Starts the first listed loader that is not yet alive, which keeps the queue left
				// by startLoader moving.
				for (Iterator<MolLoader> it = loaders.iterator(); it.hasNext();) {
					MolLoader ll = it.next();
					if (!ll.isAlive()) {
						ll.startThread();
						break;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the cached molecules loaded from the given path, or null.
	 */
	public Molecule[] getFromMolCache(String arg) {
		Molecule[] o;

		o = molCache.get(arg);
		if (o != null) {
			if (debug > 0) {
				System.err.println("CACHE --> " + arg);
			}
		}
		return o;
	}

	/**
	 * Implementation of beldetia.marvin.util.CallbackIface
	 */
	public Object callback(String method, Object arg) {
		// String-keyed entry point for code that holds the panel only as a CallbackIface. Names
		// not handled here, including getMol used by pluginActionPerformed, return null, so a
		// subclass must answer those.
		if (method.equals("getParameter")) {
			return getParameter((String) arg);
		}
		else if (method.equals("setAutoScale")) {
			setAutoScale(((Boolean) arg).booleanValue());
		}
		else if (method.equals("getApplet")) {
			return getApplet();
		}
		else if (method.equals("getDebug")) {
			return new Integer(debug);
		}
		return null;
	}

	/**
	 * Calls the listeners in registration order on the current thread; a listener that throws
	 * stops the rest.
	 */
	protected final void fireActionEvent(ActionEvent ev) {
		for (int i = 0; i < actionListeners.size(); i++) {
			ActionListener l = actionListeners.get(i);
			l.actionPerformed(ev);
		}
	}

	/**
	 * Does nothing when the panel is not inside a window. Otherwise it opens a view frame owned by
	 * that window, showing the document and text in 3 or 2 dimensions.
	 */
	public void setMarvinViewVisible(boolean in3d, MDocument doc, String text, String title) {
		MViewFrame f = createMViewFrameForThisWindow();
		if (f != null) {
			f.setIndex(0);
			f.setMolPanel(this);
			f.setSketchDoc(doc);
			f.setText(text);
			if (in3d) {
				f.initNewPanel(3, title);
			}
			else {
				f.initNewPanel(2, title);
			}
		}
	}

	private MViewFrame createMViewFrameForThisWindow() {
		MViewFrame f = null;
		Window parent = SwingUtilities.getWindowAncestor(this);
		if (parent != null) {
			f = new MViewFrame(parent);
		}
		return f;
	}

	public abstract void doSaveImage();

	public abstract void doOpenMSpace();

	public abstract void doSource();

	public abstract void doCopy();

	public abstract void doCopySMILES();

	public abstract void doCopyAs();

	public abstract void doPaste();

	public void setAromatizeMethod(int method) {
		userSettings.setAromatizeMethod(method);
	}

	/**
	 * Takes the panel lock and then each molecule's lock. The string dearomatize dearomatizes, any
	 * string starting with aromatize aromatizes with the user's method, and other strings change
	 * nothing. A null array returns at once.
	 */
	protected void aromatize(Molecule[] mols, String arom) {
		synchronized (getMolPanelLock()) {
			if (mols == null) {
				return;
			}
			for (Molecule m : mols) {
				synchronized (m.getLock()) {
					if (arom.equals("dearomatize")) {
						m.dearomatize();
					}
					else if (arom.startsWith("aromatize")) {
						m.aromatize(userSettings.getAromatizeMethod());
					}
				}
			}
		}
	}

	/**
	 * Passes false to aromatize for each molecule, taking the locks in the same order as
	 * aromatize.
	 */
	protected void dearomatize(Molecule[] mols) {
		synchronized (getMolPanelLock()) {
			if (mols == null) {
				return;
			}
			for (Molecule m : mols) {
				synchronized (m.getLock()) {
					m.aromatize(false);
				}
			}
		}
	}
	
	public int getAtomMappingMethod() {
		return userSettings.getAtomMappingMethod();
	}

	public void setAtomMappingMethod(int method) {
		userSettings.setAtomMappingMethod(method);
	}
	
	public boolean isAminoAcidBondColoringEnabled() {
		return painterCommon.isAminoAcidBondColoringEnabled();
	}
	
	public void setAminoAcidBondColoring(boolean b) {
		painterCommon.setAminoAcidBondColoringEnabled(b);
		userSettings.setAminoAcidBondColoringEnabled(b);
	}

	/**
	 * Built once under the hourglass and reused. A preferencesChanged event from false to true is
	 * fired after show returns.
	 */
	public void doPreferences() {
		if (preferencesDialog == null) {
			beginHourglass();
			try {
				preferencesDialog = new Preferences(this);
			}
			finally {
				endHourglass();
			}
		}
		preferencesDialog.show();
		firePropertyChange("preferencesChanged", false, true);
	}

	public final void doChoosebg() {
		Color c = showColorChooserDialog(molbg);
		if (c != null) {
			doBg(c);
		}
	}

	/**
	 * Stores the color as the subclass default before applying it, so listeners of molbg already
	 * see the new default.
	 */
	public final void doBg(Color c) {
		setDefaultMolbg(c);
		setMolbg(c);
	}

	public abstract void doRegenBonds();

	/**
	 * The dialog gets the current fudge factor, guessing flag and limits, and its results replace
	 * them for the next call.
	 */
	protected void regenBonds(int icell) {
		RegenBonds regenBonds = new RegenBonds();
		regenBonds.show(this, icell, bondFudge, guessBonds, maxBonds);
		bondFudge = regenBonds.getBondFudge();
		guessBonds = regenBonds.getGuessBonds();
		maxBonds = regenBonds.getMaxBonds();
	}

	public void doHydrogenize(boolean v) {
	}

	/**
	 * @deprecated
	 */
	public void doExpandSgroup(Object ppo) {
	}

	/**
	 * @deprecated
	 */
	public void doContractSgroup(Object ppo) {
	}

	public abstract void doClean(int dim);

	public abstract void doClean2dWedgeBonds();

	public boolean getCleanHOption() {
		return userSettings.isCleanHOptionEnabled();
	}

	public void setCleanHOption(boolean b) {
		changeProperty("cleanHOption", String.valueOf(b));
		userSettings.setCleanHOptionEnabled(b);
	}

	/**
	 * Runs stereo cleaning on a new thread with the hourglass raised. Success hands the molecule
	 * back through molLoaded for the cell; failure reports an error. A null or empty molecule is
	 * reported at once, without starting a thread.
	 */
	protected final void clean2dWedgeBonds(final int icell, final Molecule m) {
		if ((m != null) && !m.isEmpty()) {
			Thread t = new Thread() {
				public void run() {
					beginHourglass();
					try {
						if (m.stereoClean()) {
							molLoaded(icell, m);
						}
						else {
							errorDisplay.error("Unsuccessful wedge bonds cleaning", null);
						}
					}
					finally {
						endHourglass();
					}
				}
			};
			t.start();
			return;
		}
		errorDisplay.error("No molecule to clean", new Exception("No molecule to clean"));
	}

	public abstract void doResetView();

	/**
	 * An unknown name falls back to flag value 0, the first entry of MM_MODES. The result is saved
	 * and also passed to setDefaultNavmode; setNavmode rejects unknown names instead.
	 */
	public void doSetNavmode(String s) {
		int opts0 = getDispopts();
		int m = getNavmodeFlags(s);
		if (m < 0) {
			m = 0;
		}
		setDispopts((opts0 & ~MM_MASK) | m, true, false);
		setDefaultNavmode(s);
	}


	public void setViewNavmode2d(String s) {
		userSettings.setViewNavmode2d(s);
		doSetNavmode(s);
	}


	public void setViewNavmode3d(String s) {
		userSettings.setViewNavmode3d(s);
		doSetNavmode(s);
	}
	
	public abstract void setDefaultNavmode(String navmode);


    public String getNavmode() {
		return MM_MODES[(painterCommon.getDispopts() & MM_MASK) >> MM_OFFSET];
	}

	/**
	 * Sets the navigation mode by name.
	 * @param s
	 */
	public void setNavmode(String s) {
		int m = getNavmodeFlags(s);
		if (m >= 0) {
			setDispopts((painterCommon.getDispopts() & ~MM_MASK) | m, false, true);
		}
		else {
			throw new IllegalArgumentException("setNavmode(\"" + s + "\"): bad argument");
		}
	}

	/**
	 * Returns the mode's index shifted into place, so index 2 gives 2 << MM_OFFSET, or -1 when the
	 * name is not in MM_MODES.
	 */
	private static int getNavmodeFlags(String s) {
		for (int i = 0; i < MM_MODES.length; i++) {
			if (MM_MODES[i].equals(s)) {
				return i << MM_OFFSET;
			}
		}
		return -1;
	}

	/**
	 * h must already be in bit form within IMPLICITH_MASK; it replaces those bits and is saved.
	 */
	public void doSetImplicitH(int h) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~IMPLICITH_MASK) | h, true, false);
	}


	public void setImplicitH(String s) {
		int i = MolPainterCommon.getImplicitHFlagsOf(s);
		setDispopts((painterCommon.getDispopts() & ~IMPLICITH_MASK) | i, true, true);
	}

	/**
	 * k is an index into COLOR_SCHEMES, shifted into the color bits and saved.
	 */
	public void doSetColorScheme(int k) {
		int opts0 = getDispopts();
		int prev = (opts0 & COLORS_MASK) >> COLORS_OFFSET;
		setDispopts((opts0 & ~COLORS_MASK) | (k << COLORS_OFFSET), true, false);
		if (k != prev) {
			colorSchemeChangedFromGUI = true;
		}
	}

	/**
	 * @deprecated use doSetRendering(RenderingStyle) instead.
	 * @see <code>RenderingStyle</code>
	 * 
	 * @param k rendering flag
	 */
	public void doSetRendering(int k) {
		doSetRendering(RenderingStyle.getFromFlag(k));
	}
	
	/**
	 * 
	 * @param renderingStyle
	 * @see <code>RenderingStyle</code>
	 */
	public void doSetRendering(RenderingStyle renderingStyle) {
		// Saves the style's bits and also records the style name as the subclass default.
		int opts0 = getDispopts();
		setDispopts(renderingStyle.set(opts0), true, false);
		setDefaultRendering(renderingStyle.toString());
	}


	public String getRendering() {
		return painterCommon.getRenderingStyle().toString();
	}

	public void setRendering(String s) {
		MolPainterCommon.getRenderingFlagsOf(s); // only for validation
		// Repaints only when the painter's bits changed. The style becomes the subclass default,
		// but it is not saved through changeUserDispoptsProperties and no event is fired.
		int opts0 = painterCommon.getDispopts();
		painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(s));
		setDefaultRendering(s);
		if (opts0 != painterCommon.getDispopts()) {
			repaintMols();
		}
	}

	/**
	 * Each of these four setters also switches the painter's current style, without repainting or
	 * firing, and stores the value under its own key.
	 */
	public void setSketchRendering2d(String s) {
		painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(s));
		changeProperty("sketchRendering2d", s);
		userSettings.setSketchRendering2d(s);
	}

	public void setSketchRendering3d(String s) {
		painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(s));
		changeProperty("sketchRendering3d", s);
		userSettings.setSketchRendering3d(s);
	}

	public void setViewRendering2d(String s) {
		painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(s));
		changeProperty("viewRendering2d", s);
		userSettings.setViewRendering2d(s);
	}

	public void setViewRendering3d(String s) {
		painterCommon.setRenderingStyle(RenderingStyle.toRenderingStyle(s));
		changeProperty("viewRendering3d", s);
		userSettings.setViewRendering3d(s);
	}

	public abstract String getDefaultRendering();
	public abstract void setDefaultRendering(String rendering);

	public abstract String getDefaultRenderingPropertyName();

	public void doSetChiralitySupport(int k) {
		setChiralitySupport(k);
	}

	/**
	 * Negative indexes throw. The index is shifted into the RS bits, saved and applied; the option
	 * name is then read back from those bits and stored in the settings.
	 */
	public void setChiralitySupport(int l) {
		if (l < 0) {
			throw new IllegalArgumentException("negative number at setChiralitySupport");
		}
		setDispopts((painterCommon.getDispopts() & ~RS_MASK) | (l << RS_OFFSET), true, true);
		userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts() & RS_MASK) >> RS_OFFSET]));
	}

	public void doSetSetColoringEnabled(boolean s) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~SET_SCHEME_FLAG) | (s ? SET_SCHEME_FLAG : 0), true, false);
	}

	public void doSetAtomSymbolsVisible(boolean s) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~ATSYM_FLAG) | (s ? ATSYM_FLAG : 0), true, false);
		userSettings.setProperty("noAtomSymbols3D", String.valueOf(!s), false);
	}

	public void doSetGrinvVisible(boolean s) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~GRINV_FLAG) | (s ? GRINV_FLAG : 0), true, false);
	}

	public boolean isGrinvVisible() {
		return painterCommon.isGrinvVisible();
	}

	public void setGrinvVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setGrinvVisible(v);
		changeProperty("grinvVisible", String.valueOf(v));
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
	}

	/**
	 * Changes the numbering type without touching the ATNUM display bit and always repaints.
	 * doSetAtomNumberingType also sets that bit when the type is positive.
	 */
	public void setAtomNumberingType(int type) {
		painterCommon.setAtomNumberingType(type);
		userSettings.setProperty("atomNumberingType", String.valueOf(type));
		repaintMols();
	}

	public int getAtomNumberingType() {
		return Integer.valueOf(painterCommon.getAtomNumberingType());
	}

	public void doSetAtomNumberingType(int type) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~ATNUM_FLAG) | (type > 0 ? ATNUM_FLAG : 0), true, false);
		painterCommon.setAtomNumberingType(type);
		userSettings.setProperty("atomNumberingType", String.valueOf(type));
	}
	
	/**
	 * Works on the extended option word. The event carries the old and new flag, and a repaint
	 * happens only when the word changed.
	 */
	public void doSetAtomPropertiesVisible(boolean s) {
		int opts0 = painterCommon.getDispoptsExt();
		painterCommon.setDispoptsExt((opts0 & ~ATPROP_FLAG) |
		                             (s ? ATPROP_FLAG : 0));
		changeListeners.firePropertyChange("atomPropertiesVisible",
		                                   new Boolean((opts0 & ATPROP_FLAG) != 0),
		                                   new Boolean((painterCommon.getDispoptsExt() & ATPROP_FLAG) != 0));
		if (opts0 != painterCommon.getDispoptsExt()) {
			repaintMols();
		}
		userSettings.setAtomPropertiesVisible(s);
	}

	public boolean isAtomPropertiesVisible() {
		return painterCommon.isAtomPropertiesVisible();
	}
	
	public void setAtomPropertiesVisible(boolean v) {
	    doSetAtomPropertiesVisible(v);
	}
	
	public boolean isValencePropertyVisible() {
	    return painterCommon.isValencePropertyVisible();
	}
	
    /**
     * Returns early when the value is unchanged, which also skips storing it. For that reason
     * molInit writes the setting itself when it defaults the value to true.
     */
    public void setValencePropertyVisible(boolean v) {
        boolean v0 = isValencePropertyVisible();
        if (v0 == v) {
            return;
        }
        painterCommon.setValencePropertyVisible(v);
        changeListeners.firePropertyChange("valencePropertyVisible", v0, v);
        repaintMols();
        userSettings.setValencePropertyVisible(v);
    }
    
    
    public boolean isLigandErrorVisible() {
        return painterCommon.isLigandErrorVisible();
    }
    
    /**
     * Same early return as setValencePropertyVisible, and molInit stores the default for the same
     * reason.
     */
    public void setLigandErrorVisible(boolean v) {
        boolean v0 = isLigandErrorVisible();
        if (v0 == v) {
            return;
        }
        painterCommon.setLigandErrorVisible(v);
        changeListeners.firePropertyChange("ligandErrorVisible", v0, v);
        repaintMols();
        userSettings.setLigandErrorVisible(v);
    }

	public void doSetAtomMappingVisible(boolean s) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~ATMAP_FLAG) | (s ? ATMAP_FLAG : 0), true, false);
		userSettings.setProperty("atomMappingVisible", String.valueOf(s), false);
	}

	public boolean isAtomMappingVisible() {
		return painterCommon.isAtomMappingVisible();
	}

	/**
	 * Changes the painter, records the property, fires and repaints if the bits changed, and keeps
	 * the flag as a session setting.
	 */
	public void setAtomMappingVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setAtomMappingVisible(v);
		changeProperty("atomMappingVisible", String.valueOf(v));
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
		userSettings.setProperty("atomMappingVisible", String.valueOf(v), false);
	}

	public void doSetLonePairsVisible(boolean s) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~LP_FLAG) | (s ? LP_FLAG : 0), true, false);
		userSettings.setProperty("lonePairsVisible", String.valueOf(s), false);
	}

	public void doSetLonePairsAutoCalc(boolean s) {
		int opts0 = getDispopts();
		setDispopts((opts0 & ~LP_AUTO_FLAG) | (s ? LP_AUTO_FLAG : 0), true, false);	
	}
	
	public boolean getLonePairsVisible() {
		return painterCommon.areLonePairsVisible();
	}

	/**
	 * Saved as a session setting before events fire, so listeners reading the settings see the new
	 * value.
	 */
	public void setLonePairsVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setLonePairsVisible(v);
		userSettings.setProperty("lonePairsVisible", String.valueOf(v), false);
		changeProperty("lonePairsVisible", String.valueOf(v));
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
	}

	public void setLonePairsAutoCalc(boolean v) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setLonePairsAutoCalc(v);
		changeProperty("lonePairsAutoCalc", String.valueOf(v));
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
		userSettings.setLonePairAutoCalc(v);
	}

	public void doSetBondLengthVisible(boolean s) {
		int opts0 = painterCommon.getDispopts();
		setDispopts((opts0 & ~BONDLEN_FLAG) | (s ? BONDLEN_FLAG : 0), true, false);
	}

	public boolean isBondLengthVisible() {
		return (painterCommon.getDispopts() & BONDLEN_FLAG) != 0;
	}

	/**
	 * Not saved to the settings, unlike setEzVisible and setAbsLabelVisible.
	 */
	public void setBondLengthVisible(boolean v) {
		int h = v ? BONDLEN_FLAG : 0;
		setDispopts((painterCommon.getDispopts() & ~BONDLEN_FLAG) | h, false, true);
	}

	/**
	 * Besides saving the bit, it writes rgroupsvisible straight into the properties map and asks
	 * the subclass to update its bounds.
	 */
	public void doSetRgroupsVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		int h = v ? RGROUPS_FLAG : 0;
		setDispopts((opts0 & ~RGROUPS_FLAG) | h, true, false);
		properties.setProperty(StringUtil.toLowerCase("rgroupsVisible"), Boolean.toString(v));
		updateBounds();
	}

	public boolean isRgroupsVisible() {
	    return painterCommon.isRgDefinitionVisible();
	}

	/**
	 * Changes the painter's R-group definition visibility only when it differs, and fires through
	 * the component's own support rather than changeListeners.
	 */
	public void setRgroupsVisible(boolean v) {
		if (isRgroupsVisible() == v) {
		    return;
		}
		painterCommon.setRgDefinitionVisible(v);
        firePropertyChange("rgroupsVisible", !v, v);
        repaintMols();
	}
	
	public void doSetEzVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		int h = v ? EZ_FLAG : 0;
		setDispopts((opts0 & ~EZ_FLAG) | h, true, false);
		userSettings.setEZVisible(v);
	}
	
	public void doSetMPVisible(boolean v) {
		setMPVisible(v);
	}

	public boolean isEzVisible() {
		return (painterCommon.getDispopts() & EZ_FLAG) != 0;
	}

	public void setEzVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		int h = v ? EZ_FLAG : 0;
		setDispopts((opts0 & ~EZ_FLAG) | h, true, true);
		userSettings.setEZVisible(v);
	}

	public void doSetAbsLabelVisible(boolean v) {
		int opts0 = painterCommon.getDispopts();
		int h = v ? ABS_FLAG : 0;
		setDispopts((opts0 & ~ABS_FLAG) | h, true, false);
	}

	public boolean isAbsLabelVisible() {
		return painterCommon.isAbsLabelVisible();
	}

	public void setAbsLabelVisible(boolean l) {
		int opts0 = painterCommon.getDispopts();
		int h = l ? ABS_FLAG : 0;
		setDispopts((opts0 & ~ABS_FLAG) | h, true, true);
	}

	public void doSetRLogicVisible(boolean l) {
		setRLogicVisible(l);
	}

	public boolean isRLogicVisible() {
		return painterCommon.isRLogicVisible();
	}

	/**
	 * Only an actual change is stored, as on or off, and fired and repainted.
	 */
	public void setRLogicVisible(boolean l) {
		boolean old = painterCommon.isRLogicVisible();
		painterCommon.setRLogicVisible(l);
		if (old != l) {
			String v = l ? "on" : "off";
			userSettings.setRLogicVisible(v);
			changeProperty("rLogicVisible", v);
			changeListeners.firePropertyChange("rLogicVisible", Boolean.valueOf(old), Boolean.valueOf(l));
			repaintMols();
		}
	}
	
	/**
	 * Whether the S-group attachment points are shown.
	 * @return true if they are shown.
	 */
	public boolean isSGroupAttachmentVisible() {
		return this.painterCommon.areAttachmentPointsVisible();
	}
	
	/**
	 * 
	 * Sets whether the S-group attachment points are shown.
	 * @param b true to show the points
	 */
	public void setSGroupAttachmentVisible(boolean b) {
		// Fires and repaints on every call; PropertyChangeSupport drops the event when the value
		// did not change.
		boolean old = painterCommon.areAttachmentPointsVisible();
		this.painterCommon.setAttachmentPointsVisible(b);
		changeListeners.firePropertyChange("sGroupAttachmentVisible", old, b);
		repaintMols();
	}
	/**
	 * Stores the options and at once cleans in two dimensions with them.
	 */
	public void doSetClean2dOpts(String v) {
		setClean2dOpts(v);
		doClean(2);
	}


	/**
	 * @param s  String to tokenize
	 * @return a MstringTokenizer for the given string, with this.escapeChar
	 *         set
	 */
	public MStringTokenizer createMStringTokenizer(String s) {
		MStringTokenizer mst = null;
		if (s != null) {
			mst = new MStringTokenizer(s);
			// The panel's escape character is used only when the tokenizer has none of its own.
			if (mst.getEscapeChar() == '\0') {
				mst.setEscapeChar(escapeChar);
			}
		}
		return mst;
	}

	public String getClean2dOpts() {
		return userSettings.getClean2dOpts();
	}

	public void setClean2dOpts(String s) {
		userSettings.setClean2dOpts(s);
	}

	public String getClean3dOpts() {
		return userSettings.getClean3dOpts();
	}

	public void setClean3dOpts(String s) {
		userSettings.setClean3dOpts(s);
	}

	/**
	 * @deprecated
	 */
	public Clipboard getMClipboard() {
		return ClipboardHandler.getClipboard();
	}
	/**
	 * The dialog is owned by the enclosing dialog if there is one, else by the enclosing frame,
	 * and starts at the last used format. On confirmation the main molecule is copied in the
	 * chosen format, with properties built from the painter's scale and the bounds of the whole
	 * document, and that format becomes the new default.
	 */
	public void openCopyAsDialog(MDocument doc, MolPainter painter) {
		Dialog parentDialog = getParentDialog();
		String defaultFormat = userSettings.getCopyAsFormat();
		CopyAsDialog copyAsDialog = parentDialog != null
		        ? new CopyAsDialog(parentDialog, defaultFormat)
		        : new CopyAsDialog(getParentFrame(), defaultFormat);
		copyAsDialog.openDialog();
		if (!copyAsDialog.isCanceled()) {
			String selfmt = copyAsDialog.getFormat();
			Molecule mol = (Molecule) doc.getMainMoleculeGraph();
			Rectangle r = painter.getBoundsFor(mol.getDocument());

			Properties props = doHackForImageExport(painter, selfmt, mol, r);
			beginHourglass();
			ClipboardHandler.putMoleculeToClipboard(mol, props, selfmt);
			endHourglass();
			userSettings.setCopyAsFormat(selfmt);
		}
	}

	/**
	 * Turns GUI property saving on for the duration, because getGlobalGUIProperties returns null
	 * while it is off and the UserSettings copy should see it on. The document gets the GUI
	 * properties unless saving was off and the lower-cased format contains mrv: mrv with saving
	 * off leaves the document alone, while png always gets them. The original flag is restored
	 * before returning.
	 */
	private Properties doHackForImageExport(MolPainter painter, String selfmt, Molecule mol, Rectangle r) {
        boolean tmp = userSettings.getSaveGUIPropertiesInMRV();
        userSettings.setSaveGUIPropertiesInMRV(true);
        UserSettings us = new UserSettings(userSettings);

        us.setProperty("imageScale",
                String.valueOf(painter.getScale()));                                    
        if (tmp || !selfmt.toLowerCase().contains("mrv")) {
          mol.getDocument().setGUIPropertyContainer(getGlobalGUIProperties());
        }
        Properties props = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);
        userSettings.setSaveGUIPropertiesInMRV(tmp);
        return props;
    }

	/**
	 * Checks in this order. A document whose main graph is empty and whose objects include a text
	 * box copies that text box. The zoom scale is stored in the document when the settings ask for
	 * it. dialog opens the copy-as dialog, smiles copies SMILES text, and any other value copies
	 * the main molecule with clipboard properties and no explicit format.
	 */
	protected void setMClipboardMol(MDocument doc, MolPainter painter, String fmt) throws SecurityException {
		if (doc == null) {
			return;
		}
        MTextBox mb = getSingleSelectedMTextBox(doc);
        if (mb != null) {
          putMTextBoxContentToClipboard(mb.getTextDocument());
          return;
        }
		if (userSettings.getSaveLoadZoomFactorToMRV()) {
			doc.properties().set("scale",
			        new MDoubleProp(MolPainterCommon.removeResolutionCorrectionFromScale(painter.getScale())));
		}

		if ("dialog".equals(fmt)) {
			openCopyAsDialog(doc, painter);
			return;
		}

		Molecule mol = (Molecule) doc.getMainMoleculeGraph();
		
        if ("smiles".equals(fmt)) {
          putSmilesToClipboard(mol);
          return;
        }
		Properties props = getPropertiesForClipboardHandler(painter, mol);
		ClipboardHandler.putMoleculeToClipboard(mol, props, null);
	}

    private void putMTextBoxContentToClipboard(MTextDocument mtd) {
        try {
            ClipboardHandler.putTransferableToClipboard(new MTextDocumentTransferable(mtd));
        }
        catch (Throwable e) {
            e.printStackTrace();
        }        
    }

    private MTextBox getSingleSelectedMTextBox(MDocument doc) {
        if (!isSingleSelection(doc)) {
            return null;
        }
        return getMTextBoxToCopy(doc);
    }

    /**
     * True when the main molecule graph is empty and the document holds exactly two objects.
     */
    private boolean isSingleSelection(MDocument doc) {
        return doc.getMainMoleculeGraph().isEmpty() && doc.getObjectCount() == 2;
    }

    /**
     * Returns the first text box in the document, or null when it has none.
     */
    private MTextBox getMTextBoxToCopy(MDocument md) {
        for (MObject o : md.getAllObjects()) {
            if (o instanceof MTextBox) {
                return (MTextBox)o;
            }
        }
        return null;
    }

    /**
     * Copies the first string of the conversion result under the hourglass; a conversion error is
     * only printed and nothing is copied.
     */
    private void putSmilesToClipboard(Molecule mol) {
		try {
			String[] tmp = MFileFormatUtil.convertToSmilingFormat(mol);
			beginHourglass();
			ClipboardHandler.putStringToClipboard(tmp[0]);
			endHourglass();
		}
		catch (MolExportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bounds come from the molecule's document when it has one, else from the molecule alone. As
	 * in the copy-as path, GUI property saving is forced on while the settings copy and the GUI
	 * property container are built, then restored. The image scale is stored without the painter's
	 * resolution correction.
	 */
	public Properties getPropertiesForClipboardHandler(MolPainter painter, Molecule mol) {
		Properties props = null;
		MDocument document = mol.getDocument();
		Rectangle r = null;
		if (document != null) {
			r = painter.getBoundsFor(document);
		}
		else {
			r = painter.getBoundsFor(mol).getBounds();
		}
		boolean tmp = userSettings.getSaveGUIPropertiesInMRV();
		userSettings.setSaveGUIPropertiesInMRV(true);
		UserSettings us = new UserSettings(userSettings);
		us.setProperty("imageScale", String.valueOf(MolPainterCommon.removeResolutionCorrectionFromScale(painter.getScale())));
		if (document != null){
			document.setGUIPropertyContainer(getGlobalGUIProperties());
		}
		
		props = ImageExportUtil.mergeProperties(us, getGlobalGUIProperties(), r);
		userSettings.setSaveGUIPropertiesInMRV(tmp);
		return props;
	}


	

	/**
	 * Returns the single object that is not an MChemicalStruct, or null when there are none or
	 * several.
	 */
	private MObject getSelectedMObject(MDocument doc) {
		List<MObject> selectedMObjects = new ArrayList<MObject>();

		for (int i = 0; i < doc.getObjectCount(); i++) {
			if (!(doc.getObject(i) instanceof MChemicalStruct)) {
				selectedMObjects.add(doc.getObject(i));
			}
		}

		if (selectedMObjects.size() == 1) {
			return selectedMObjects.get(0);
		}

		return null;
	}

	/**
	 * Reads the clipboard, passing the image import service address. Content that is not a
	 * Molecule, or an I/O error, is reported and gives null.
	 */
	public Molecule getMClipboardMol() {
		try {
			return (Molecule) ClipboardHandler.getObjectFromClipboard(userSettings.getImageImportServiceURL());
		}
		catch (ClassCastException ex) {
			getErrorDisplay().error("Cannot import molecule.\n", ex);
		}
		catch (IOException e) {
			e.printStackTrace();
			getErrorDisplay().error("Cannot import molecule.\n", e);
		}
		return null;
	}

	public abstract String getProgName();

	@Deprecated
	public abstract String getAboutPath();

	/**
	 * Reads the URL from the subclass's help property. If it does not parse, the default help URL
	 * is kept and a message is printed.
	 */
	public URL getHelpURL() {
		String helpURLString = userSettings.getProperty(getHelpPropertyName());
		URL helpURL = defaultHelpURL;

		try {
			helpURL = new URL(helpURLString);
		} catch (MalformedURLException e) {
			System.err.println(String.format("Invalid help URL: %s", helpURLString));
		}

		return helpURL;
	}

	public abstract void makeHelpMenu(final Container menu, final boolean popup, final Object target);

	/**
	 * Mnemonics are used only when the menu is not a popup; the subclass fills the new submenu.
	 */
	public JMenu addHelpMenu(final Container menu, final boolean popup, final Object target) {
		JMenu submenu = createMenuG("help", !popup);
		menu.add(submenu);
		makeHelpMenu(submenu, popup, target);

		return submenu;
	}

	/**
	 * True when writing files is not allowed but images can be posted to a configured URL.
	 */
	protected boolean isImagePosted() {
		return !writeEnabled && saveImageTool.getImageSaveURL() != null;
	}

	/**
	 * When images are posted, no chooser is shown and true is returned. Otherwise the chooser is
	 * prefilled with the current file's name, if there is one.
	 */
	public boolean showSaveImageFileChooser() {
		if (isImagePosted()) {
			return true;
		}
		String defname = moleculeFile != null ? moleculeFile.getName() : null;
		return saveImageTool.showFileChooser(defname);
	}

	public int getCleanDim() {
		return cleanDim;
	}

	/**
	 * Stored as the session setting dimension, which propertyChange reads back into this field.
	 */
	public void setCleanDim(int dim) {
		cleanDim = dim;
		userSettings.setProperty("dimension", Integer.toString(dim), false);
	}

	/**
	 * 3 picks the 3D clean options; any other value, 2 included, picks the 2D ones.
	 */
	public String getCleanOpts(int dim) {
	    return dim == 3 ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
	}

	/**
	 * Unregisters and disposes the editor window only if it is registered, and always forgets it,
	 * so the next editSource builds a new one.
	 */
	public void closeEditSource(Window w) {
		synchronized (vframes) {
			if (vframes.containsKey(w)) {
				unregWindow(w);
			}
		}
		edsrcwin = null;
	}

	protected void editSource(final MDocument doc, final int icell, final MolPainter p) {
		editSource(doc, icell, p, false);
	}

	/**
	 * Stores the painter's transform in the document first, so the editor receives it with the
	 * structure. One editor window is created and then reused for every cell.
	 */
	protected void editSource(final MDocument doc, final int icell, final MolPainter p, final boolean naming) {
		p.storeRTransformInDocument(doc);
		if (edsrcwin == null) {
			edsrcwin = new EditMolfileFrame(this);
		}
		edsrcwin.setNaming(naming);
		edsrcwin.setIndex(icell);
		edsrcwin.show(doc);
	}

	/**
	 * Records the dimension, then runs clean for the cell on a new thread with the hourglass
	 * raised; clean does nothing in this class.
	 */
	protected void cleanActionPerformed(final int dim, final int icell) {
		setCleanDim(dim);
		Thread t = new Thread() {
			public void run() {
				beginHourglass();
				try {
					clean(icell);
				}
				finally {
					endHourglass();
				}
			}
		};
		t.start();
	}

	/**
	 * Handles commands of the form plugin_key, so plugin_foo runs key foo. The cell's molecule
	 * comes from callback with getMol; if there is none, nothing runs. The Tools menu is disabled
	 * while a LicenseThread runs the plugin with the key, molecule, cell index and an empty
	 * string. The menu is then re-enabled to match the panel, and the hourglass stays up
	 * throughout.
	 */
	protected void pluginActionPerformed(final String cmd, final int icell) {
	    if (pluginManager == null) initPluginManager();
	    if (cmd.startsWith("plugin_") && pluginManager != null) {
		final String key = cmd.substring(7);
		final Integer index = new Integer(icell);
		final Molecule mol = (Molecule) callback("getMol", index);
		if (mol == null) {
					return;
				}
		if (toolsMenu != null) {
					toolsMenu.setEnabled(false);
				}

		final LicenseThread thread = new LicenseThread() {
					public void run() {
				beginHourglass();
				try {
					// Creates the manager again if the field is null by the time the thread runs.
					if (MolPanel.this.pluginManager == null) {
					    initPluginManager();
					}
					try {
                        MolPanel.this.pluginManager.callback("runPlugin", new Object[]{key, mol, index, ""});
					}
					finally {
						// Runs in finally, so a plugin that throws still gives the menu back.
						if (toolsMenu != null) {
											toolsMenu.setEnabled(MolPanel.this.isEnabled());
					}
					}
				}
				finally {
					endHourglass();
				}
			}
		};
		thread.start();
	}
	}

	/**
	 * Show the given string in a status bar.
	 * @param s 
	 */
	public void showStatus(String s) {
		if (applet != null) {
			applet.showStatus(s);
		}
	}

	/**
	 * Opening web pages.
	 * 
	 * @param relativeURL
	 *            String - URL string
	 */
	public void showPage(String relativeURL) {
	    // In an applet the page is resolved against the code base and opened in a new browser
	    // window. Otherwise it is read from the class path, with a leading slash added, and shown
	    // in the built-in Help viewer. Each branch lowers the hourglass it raised before
	    // returning.
	    String urlstr = relativeURL;
	    URL u = null;
		beginHourglass();
	    if (applet != null) {
	    	// the page is opened through the applet context
            try {
                u = new URL(applet.getCodeBase(), urlstr);
                applet.getAppletContext().showDocument(u, "_blank");
           }
           catch (MalformedURLException muex) {
           	errorDisplay.error("Invalid URL:"+urlstr, muex);
           }
           catch (SecurityException ex) {
           	// A SecurityException is reported as a firewall error rather than a general one.
           	errorDisplay.firewallError(ex, null);
           }
           finally { 
        	   endHourglass();
           }
           return;
	    }
	    else {
        	// otherwise the built-in help viewer is opened
			if (!urlstr.startsWith("/")) {
				urlstr = "/".concat(urlstr);
			}
            try {
                u = getClass().getResource(urlstr);
            }
            catch (SecurityException ex) {
                ex.printStackTrace();
                urlstr = null;
            }
            // A page missing from the class path is reported as not found, and no viewer opens.
            if (u == null) {
                errorDisplay.error(urlstr + " is not found", new IOException());
                endHourglass();
			
                return;
            }
            Help help = new Help(this, u);
            help.show();
            endHourglass();
	    }              
	}


	/**
	 * Raises the wait count under the panel lock and shows a loading status. Only the step from 0
	 * to 1 refreshes the cursor, so nested calls are cheap. Every call must be matched by an
	 * endHourglass call.
	 */
	public final void beginHourglass() {
		synchronized (getMolPanelLock()) {
			showStatus("Module is loading...");
		waitcount++;
		if (waitcount <= 1) {
			initCursor();
		}
	}
	}

	/**
	 * Lowers the count and refreshes the cursor once it reaches 0 or below, then clears the status
	 * text.
	 */
	public final void endHourglass() {
		synchronized (getMolPanelLock()) {
			waitcount--;
		if (waitcount <= 0) {
			initCursor();
		}
		showStatus("");
		}
	}

	public ErrorDisplay getErrorDisplay() {
		return errorDisplay;
	}


	/**
	 * Returns the subclass's default scheme name rather than reading the painter's bits.
	 */
	public String getColorScheme() {
		return getDefaultColorScheme();
	}

	/**
	 * Applies the name to the painter, fires and repaints if the bits changed, and always stores
	 * it as the subclass default.
	 */
	public void setColorScheme(String v) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setColorScheme(v);
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
		setDefaultColorScheme(v);
	}

	public boolean isSetColoringEnabled() {
		return painterCommon.isSetColoringEnabled();
	}
	
	public void setSetColoringEnabled(boolean v) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setSetColoringEnabled(v);
		if (fireDispoptsChange(opts0)) {
			repaintMols();
		}
	}

	public abstract String getDefaultColorScheme();

	public abstract void setDefaultColorScheme(String colorScheme);

	public void setSketchColorScheme(String c) {
		changeProperty("sketchColorScheme", c);
		userSettings.setSketchColorScheme(c);
	}

	public void setViewColorScheme(String c) {
		changeProperty("viewColorScheme", c);
		userSettings.setViewColorScheme(c);
	}

	protected abstract String getDefaultColorSchemePropertyName();

	/**
	 * Always stored; repainted only when the down-wedge flag actually flipped.
	 */
	public void setDownWedge(String s) {
		int opts0 = painterCommon.getDispopts();
		painterCommon.setDownWedge(s);
		int opts = painterCommon.getDispopts();
		changeProperty("downWedge", s);
		userSettings.setDownWedge(s);
		if ((opts0 & DAYLIGHT_DOWNWEDGE_FLAG) != (opts & DAYLIGHT_DOWNWEDGE_FLAG)) {
			repaintMols();
		}
	}

	/**
	 * Coordinate bond styles live in the extended option word, so it is compared instead of the
	 * main one.
	 */
	public void setCoordinateBondStyle(String s) {
		int opts0 = painterCommon.getDispoptsExt();
		painterCommon.setCoordinateBondStyle(s);
		int opts = painterCommon.getDispoptsExt();
		changeProperty("coordinateBondStyle", s);
		userSettings.setCoordinateBondStyle(s);
		if (CoordinateBondStyle.get(opts0) != CoordinateBondStyle.get(opts)) {
			repaintMols();
		}
	}

	public void setCoordinateBondStyleAtMulticenter(String s) {
		int opts0 = painterCommon.getDispoptsExt();
		painterCommon.setCoordinateBondStyleAtMulticenter(s);
		int opts = painterCommon.getDispoptsExt();
		changeProperty("coordinateBondStyleAtMulticenter", s);
		userSettings.setCoordinateBondStyleAtMulticenter(s);
		if (CoordinateBondOnMulticenterStyle.get(opts0) != CoordinateBondOnMulticenterStyle.get(opts)) {
			repaintMols();
		}
	}

	public void setBondDraggedAlong(boolean v) {
		changeProperty("bondDraggedAlong", String.valueOf(v));
		userSettings.setBondDraggedAlong(v);
	}
	
	public void setDisplayLonePairsAsLine(boolean v) {
		painterCommon.setLonePairsAsLine(v);
		userSettings.setDisplayLonePairsAsLine(v);
		changeProperty("lonePairsAsLine", String.valueOf(v));
	}
	
	public void setDisplayChargeWithCircle(boolean v) {
		painterCommon.setChargeWithCircle(v);
		userSettings.setDisplayChargeWithCircle(v);
		changeProperty("chargeWithCircle", String.valueOf(v));
	}

	public void setValenceErrorVisible(boolean v) {
		changeProperty("valenceErrorVisible", String.valueOf(v));
		userSettings.setValenceErrorVisible(v);
	}

	public void setValenceErrorVisibleInView(boolean v) {
		changeProperty("valenceErrorVisibleInView", String.valueOf(v));
		userSettings.setValenceErrorVisibleInView(v);
	}

	public boolean arePopupMenusEnabled() {
		return popupMenusEnabled;
	}

	public void setPopupMenusEnabled(boolean b) {
		boolean old = arePopupMenusEnabled();
		popupMenusEnabled = b;
		changeProperty("popupMenusEnabled", String.valueOf(b));
		changeListeners.firePropertyChange("popupMenusEnabled", Boolean.valueOf(old), Boolean.valueOf(b));
	}

	/**
	 * @return 	positive: aromatize loaded molecules,
	 * 			negative: dearomatize them, 0: no change
	 */
	public int getAutoAromatize() {
		return autoAromatize;
	}

	public void setAutoAromatize(int v) {
		autoAromatize = v;
	}

	public int getAutoHydrogenize() {
		return autoHydrogenize;
	}

	/**
	 * Positive converts implicit hydrogens to explicit ones in applySettings, negative the
	 * reverse, and 0 leaves them alone.
	 */
	public void setAutoHydrogenize(int v) {
		autoHydrogenize = v;
	}

	public boolean getAutoClean() {
		return autoClean;
	}

	public void setAutoClean(boolean b) {
		autoClean = b;
	}

	public int getDebug() {
		return debug;
	}

	public void setDebug(int d) {
		Object old = new Integer(debug);
		debug = d;
		changeProperty("debug", String.valueOf(d));
		changeListeners.firePropertyChange("debug", old, new Integer(d));
	}

	public abstract void saveMolfile(File file, Molecule mol, String format);

	/**
	 * @param f - if null or not a file, a file chooser is opened
	 */
	public final void openMolfile(final File f, final String opts) {
		// An existing regular file goes to fileOpen; anything else, null included, opens a chooser
		// at the last load directory.
		if (null != f && f.isFile()) {
			fileOpen(f, opts);
		} else {
			directoryOpen(getLoadCwdFromUserSettings());
		}
	}

	/**
	 * Records the file and the load directory, then fires an action event with the command file to
	 * the action listeners; the panel does not read the file itself here.
	 */
	protected void fileOpen(final File file, final String opts) {
		setFile(file);
		setLoadCwdToUserSettings(new File(file.getAbsolutePath()));
		ActionEvent ev = new ActionEvent(this, 0, "file");
		fireActionEvent(ev);
	}

	/**
	 * If the user confirms, the chosen file is handled as in fileOpen; cancelling changes nothing.
	 */
	protected void directoryOpen(final File cwd) {
		AbstractFileChooserFactory fcf = new OpenFileChooserFactory("AllFiles", true);
		MoleculeFileChooserComposit chooser = fcf.createFileChooser(cwd);
		if (chooser.showDialog(SwingUtilities.windowForComponent(this))) {
			File f = chooser.getSelectedFile();
			setFile(f);
			setLoadCwdToUserSettings(new File(f.getAbsolutePath()));
			ActionEvent ev = new ActionEvent(this, 0, "file");
			fireActionEvent(ev);
		}
	}

	/**
	 * Unlike getNavmodeFlags, returns the plain index, and 0 for an unknown name.
	 */
	public static int getNavMode(Object name) {
		for (int i = 0; i < MM_MODES.length; i++) {
			if (MM_MODES[i].equals(name)) {
				return i;
			}
		}
		return 0;
	}

	public abstract void molLoaded(int icell, Molecule... mols);

	/**
	 * Applies steps in this order: group contraction, then the automatic aromatize and hydrogen
	 * conversions. Next comes a clean in cleanDim dimensions when the molecule has dimension 0 or
	 * auto clean is on, then filling unset set colors for the current background. Last, valence
	 * checking is either switched off or given options with local aromatic checking off and
	 * traditional nitrogen allowed. Null is ignored, and the work runs under one hourglass level.
	 */
	protected void applySettings(Molecule mol) {
		if (mol == null) {
			return;
		}
		beginHourglass();
		int aromatizeMode = getAutoAromatize();
		int hydrogenizeMode = getAutoHydrogenize();
		//auto contraction
		GUIContracter.setContracted(mol);
		if (aromatizeMode != 0) {
			mol.aromatize((aromatizeMode > 0));
		}
		if (hydrogenizeMode != 0) {
			if (hydrogenizeMode > 0) {
				Hydrogenize.convertImplicitHToExplicit(mol);
			}
			else {
				Hydrogenize.convertExplicitHToImplicit(mol);
			}
		}
		// A molecule with dimension 0 is always cleaned, whatever autoClean says.
		if (mol.getDim() == 0 || getAutoClean()) {
			Cleaner.clean(mol, cleanDim, getCleanOpts(cleanDim));
		}
		painterCommon.fillUnsetSetPaletteInDoc(mol, getMolbg());
		if (!isValenceCheckEnabled()) {
			mol.setValenceCheckEnabled(false);
		}
		else {
			mol.setValenceCheckOptions((new ValenceCheckOptions.Builder().setLocalAromaticChecking(false).setTraditionalNitrogenAllowed(true)).build());
		}
		endHourglass();
	}

	/**
	 * Same valence rule as the end of applySettings, for molecules that do not go through it.
	 */
	public void setValenceCheckOptions(Molecule mol) {
		if (!isValenceCheckEnabled()) {
			mol.setValenceCheckEnabled(false);
		}
		else {
			mol.setValenceCheckOptions((new ValenceCheckOptions.Builder().setLocalAromaticChecking(false).setTraditionalNitrogenAllowed(true)).build());
		}
	}

	protected abstract boolean isValenceCheckEnabled();

	/**
	 * Reads every recognised parameter and applies it through the public setters, so each value is
	 * also stored in the settings and the properties map. Order matters: cleanDim comes before
	 * cleanOpts, the specific background and rendering keys come before the general ones that
	 * override them all, bondDraggedAlong comes before simpView, and atomNumbersVisible comes
	 * before atomNumberingType. Numbers are parsed strictly, and a malformed one stops the rest
	 * with an exception that init reports.
	 */
	protected void molInit() throws Throwable {
		String s;

		if (applet != null) {
			setAbbrevGroupLoadingEnabled(true);
		}

		// Any value, even false, switches amino acid bond coloring on.
		if ((s = getParameter("aminoAcidBondColoringEnabled")) != null) {
			setAminoAcidBondColoring(true);
		}
		
		if ((s = getParameter("automaticReactionEnabled")) != null) {
			setAutomaticReactionEnabled(isTrue(s));
		}
		
		if ((s = getParameter("licenseFile")) != null) {
			LicenseManager.setLicenseFile(s);
		}
		if ((s = getParameter("license")) != null) {
			LicenseManager.setLicense(s);
		}
		if ((s = getParameter("devel")) != null) {
			experimentalEnabled = isTrue(s);
		}

		// An empty value resets to no escape character; otherwise only the first character counts.
		if ((s = getParameter("escapeChar")) != null) {
			escapeChar = (s.length() != 0) ? s.charAt(0) : '\0';
		}
		if ((s = getParameter("cleanDim")) != null) {
			setCleanDim(Integer.parseInt(s));
		}
		// For 3D, the shorthands O0 and OD become S{fast} and S{fine}; otherwise the value goes to
		// the 2D options unchanged.
		if ((s = getParameter("cleanOpts")) != null) {
			if (cleanDim == 3) {
				if (s.equals("O0")) {
					s = "S{fast}";
				}
				else if (s.equals("OD")) {
					s = "S{fine}";
				}
				setClean3dOpts(s);
			}
			else {
				setClean2dOpts(s);
			}
		}
		if ((s = getParameter("clean2dOpts")) != null) {
			setClean2dOpts(s);
		}
		if ((s = getParameter("clean3dOpts")) != null) {
			if (s.equals("O0")) {
				s = "S{fast}";
			}
			else if (s.equals("OD")) {
				s = "S{fine}";
			}
			setClean3dOpts(s);
		}
		// Fallback for background parameters that are missing or do not start with #; it comes
		// from the panel, or else from the applet.
		Color backgroundColor = getBackground();
		if (backgroundColor == null && applet != null) {
			backgroundColor = applet.getBackground();
		}
		if ((s = getParameter("sketchMolbg2d|sketchMolbg")) != null && s.length() != 0 && s.charAt(0) == '#') {
			Color c = Color.decode(s);
			setSketchMolbg2d(c);
		}
		else {
			setSketchMolbg2d(backgroundColor);
		}
		if ((s = getParameter("sketchMolbg3d")) != null && s.length() != 0 && s.charAt(0) == '#') {
			Color c = Color.decode(s);
			setSketchMolbg3d(c);
		}
		else {
			setSketchMolbg3d(backgroundColor);
		}
		if ((s = getParameter("viewMolbg2d")) != null && s.length() != 0 && s.charAt(0) == '#') {
			Color c = Color.decode(s);
			setViewMolbg2d(c);
		}
		else if (cleanDim != 3) {
			// Runs only when the clean dimension is not 3, so a 3D panel keeps its previous 2D
			// view background.
			setViewMolbg2d(backgroundColor);
		}
		if ((s = getParameter("viewMolbg3d")) != null && s.length() != 0 && s.charAt(0) == '#') {
			Color c = Color.decode(s);
			setViewMolbg3d(c);
		}
		else {
			// The 3D view background falls back to black, not to the panel background.
			setViewMolbg3d(Color.black);
		}
		// molbg overrides all four backgrounds and the current one. Anything from a comma on is
		// ignored, so #ff0000,#000000 uses #ff0000.
		if ((s = getParameter("molbg")) != null && s.length() != 0 && s.charAt(0) == '#') {
			int i = s.indexOf(',');
			if (i >= 0) {
				s = s.substring(0, i);
			}
			Color bgcolor = Color.decode(s);
			setSketchMolbg2d(bgcolor);
			setSketchMolbg3d(bgcolor);
			setViewMolbg2d(bgcolor);
			setViewMolbg3d(bgcolor);
			setMolbg(bgcolor);
		}
		else {
			setMolbg(getDefaultMolbg());
		}
		if ((s = getParameter("atomFont")) != null) {
			setAtomFont(new Font(s, Font.PLAIN, 10));
		}
		if ((s = getParameter("atomsize")) != null) {
			// A value ending in pt, such as 12pt, is a font size converted to an atom size; any
			// other value is the atom size itself.
			double atomSize = (double) 10 / (double) 28; // default atomsize
			if (s.endsWith("pt")) {
				String value = s.substring(0, s.length() - 2);
				double point = Double.parseDouble(value);
				atomSize = MolPainterCommon.convertFontSizeToAtomSize(point); 
			}
			else {
				atomSize = Double.parseDouble(s);
			}
			setAtomsize(atomSize);
		}
		if ((s = getParameter("bondSpacing|bondWidth")) != null) {
			setBondSpacing(Double.parseDouble(s));
		}
		if ((s = getParameter("bondHashSpacing")) != null) {
			setBondHashSpacing(Double.parseDouble(s));
		}
		if ((s = getParameter("boldBondWidth")) != null) {
			setBoldBondWidth(Double.parseDouble(s));
		}
		if ((s = getParameter("bondLength")) != null) {
			setBondLength(Double.parseDouble(s));
		}
		if ((s = getParameter("marginSize")) != null) {
			setMarginSize(Double.parseDouble(s));
		}
		if ((s = getParameter("fogFactor")) != null) {
			setFogFactor(Integer.parseInt(s));
		}
		if ((s = getParameter("automaticFogEnabled")) != null) {
			setAutomaticFogEnabled(Boolean.parseBoolean(s));
		}
		if ((s = getParameter("wireThickness")) != null) {
			setWireThickness(Double.parseDouble(s));
		}
		if ((s = getParameter("stickThickness")) != null) {
			setStickThickness(Double.parseDouble(s));
		}
		if ((s = getParameter("ballRadius")) != null) {
			setBallRadius(Double.parseDouble(s));
		}
		if ((s = getParameter("sketchArrowHeadLength")) != null) {
			userSettings.setSketchArrowHeadLength(Double.parseDouble(s));
		}
		if ((s = getParameter("sketchArrowHeadWidth")) != null) {
			userSettings.setSketchArrowHeadWidth(Double.parseDouble(s));
		}
		if ((s = getParameter("sketchArrowTailLength")) != null) {
			userSettings.setSketchArrowTailLength(Double.parseDouble(s));
		}
		if ((s = getParameter("sketchArrowTailWidth")) != null) {
			userSettings.setSketchArrowTailWidth(Double.parseDouble(s));
		}
		if ((s = getParameter("molFormat")) != null) {
			molFormat = s;
		}
		if ((s = getParameter("rLogicVisible")) != null) {
		    setRLogicVisible(isTrue(s));
		}
		// Starts with every set hidden and clears the bit of each listed id, so 1,3 leaves only
		// sets 1 and 3 visible.
		if ((s = getParameter("showSets")) != null) {
			MStringTokenizer st = new MStringTokenizer(s, ',', '\0');
			long f = -1L; // invisible sets
			while ((s = st.trimNextToken()) != null) {
				int id = Integer.parseInt(s);
				f &= ~(1L << id);
			}
			painterCommon.invisibleSets = f;
		}
		if ((s = getParameter("cacheMols")) != null) {
			cacheMols = isTrue(s);
		}
		// Resolved against the applet's document base in an applet, and read as an absolute URL
		// otherwise.
		if ((s = getParameter("imageSaveURL")) != null) {
			if (this.applet != null) {
				saveImageTool.setImageSaveURL(new URL(this.applet.getDocumentBase(), s));
			}
			else {
				saveImageTool.setImageSaveURL(new URL(s));
			}
		}
		if ((s = getParameter("imageSaveFormat")) != null) {
			saveImageTool.setFormat(s);
		}
		if ((s = getParameter("imageShowURL")) != null) {
			if (this.applet != null) {
				saveImageTool.setImageShowURL(new URL(this.applet.getDocumentBase(), s));
			}
			else {
				saveImageTool.setImageShowURL(new URL(s));
			}
		}
		if ((s = getParameter("sketchColorScheme")) != null) {
			setSketchColorScheme(s);
		}
		if ((s = getParameter("viewColorScheme")) != null) {
			setViewColorScheme(s);
		}
		// Without a colorScheme parameter the subclass default is applied, so the painter always
		// ends up with a scheme.
		if ((s = getParameter("colorScheme")) != null) {
			setColorScheme(s);
		}
		else {
			setColorScheme(getDefaultColorScheme());
		}
		if ((s = getParameter("setColoringEnabled")) != null) {
			setSetColoringEnabled(isTrue(s));
		}
		if ((s = getParameter("sketchRendering2d|sketchRendering")) != null) {
			setSketchRendering2d(s);
		}
		if ((s = getParameter("sketchRendering3d")) != null) {
			setSketchRendering3d(s);
		}
		if ((s = getParameter("viewRendering2d")) != null) {
			setViewRendering2d(s);
		}
		if ((s = getParameter("viewRendering3d")) != null) {
			setViewRendering3d(s);
		}
		// rendering overrides all four per-mode renderings and also becomes the current one;
		// without it the subclass default is applied.
		if ((s = getParameter("rendering")) != null) {
			setSketchRendering2d(s);
			setSketchRendering3d(s);
			setViewRendering2d(s);
			setViewRendering3d(s);
			setRendering(s);
		}
		else {
			setRendering(getDefaultRendering());
		}
		
		if ((s = getParameter("bondDraggedAlong")) != null) {
			setBondDraggedAlong(isTrue(s));
		}
		// simpView 0 means bonds are dragged along and any other number means not; it is read
		// after bondDraggedAlong and wins over it.
		if ((s = getParameter("simpView")) != null) {
			setBondDraggedAlong(Integer.parseInt(s) == 0);
		}

		if ((s = getParameter("downWedge")) != null) {
			setDownWedge(s);
		}
		if ((s = getParameter("coordinateBondStyle")) != null) {
			setCoordinateBondStyle(s);
		}
		if ((s = getParameter("coordinateBondStyleAtMulticenter")) != null) {
			setCoordinateBondStyleAtMulticenter(s);
		}
		if ((s = getParameter("valenceErrorVisible")) != null) {
			setValenceErrorVisible(isTrue(s));
		}
		if ((s = getParameter("valenceErrorVisibleInView")) != null) {
			setValenceErrorVisibleInView(isTrue(s));
		}
		// atomNumberingType, read next, overrides this.
		if ((s = getParameter("atomNumbersVisible")) != null) {
			setAtomNumberingType(isTrue(s) ? 1 : 0);
		}
		if ((s = getParameter("atomNumberingType")) != null) {
			setAtomNumberingType(Integer.parseInt(s));
		}
		if ((s = getParameter("atomPropertiesVisible")) != null) {
			setAtomPropertiesVisible(isTrue(s));
		}
		// Atom mapping, lone pair auto calculation, line display and circled charges get fixed
		// defaults when their parameters are absent.
		if ((s = getParameter("atomMappingVisible")) != null) {
			setAtomMappingVisible(isTrue(s));
		} else {
			setAtomMappingVisible(true);
		}
		if ((s = getParameter("lonePairsVisible")) != null) {
			setLonePairsVisible(isTrue(s));
		}
		if ((s = getParameter("lonePairsAutoCalc")) != null) {
			setLonePairsAutoCalc(isTrue(s));
		} else {
			setLonePairsAutoCalc(true);
		}
		if ((s = getParameter("lonePairsAsLine")) != null) {
			setDisplayLonePairsAsLine(isTrue(s));
		} else {
			setDisplayLonePairsAsLine(false);
		}
		if ((s = getParameter("chargeWithCircle")) != null) {
			setDisplayChargeWithCircle(isTrue(s));
		} else {
			setDisplayChargeWithCircle(false);
		}
		// Boolean.valueOf accepts only true, ignoring case, unlike the on and all that isTrue also
		// allows.
		if ((s = getParameter("grinvVisible|grinv")) != null) {
			setGrinvVisible(Boolean.valueOf(s));
		}
		// The skin is applied only when the environment allows skins.
		if ((s = getParameter("skin")) != null && Environment.isSkinEnabled()) {
			setSkin(s);
		}
		if ((s = getParameter("autoscale")) != null) {
			setAutoScale(isTrue(s));
		}
		if ((s = getParameter("sketchAnyBond")) != null) {
			setSketchAnyBond(s);
		}
		if ((s = getParameter("viewAnyBond")) != null) {
			setViewAnyBond(s);
		}
		if ((s = getParameter("anybond")) != null) {
			setAnyBond(s);
		}
		else {
			setAnyBond(getDefaultAnyBond());
		}
		// Tokens are split on commas, spaces and tabs. Within a token, + or - sets the sign for
		// the letters after it; a and H take that sign for aromatization and hydrogen conversion,
		// and c turns on auto clean. The sign starts again at + for each token, so -H,a gives
		// hydrogenize -1 and aromatize +1.
		if ((s = getParameter("importConv")) != null) {
			StringTokenizer st = new StringTokenizer(s, ", \t");
			while (st.hasMoreTokens()) {
				String ss = st.nextToken();
				int sign = 1;
				char c;
				for (int i = 0; i < ss.length(); i++) {
					if ((c = ss.charAt(i)) == '+' || c == '-') {
						sign = (c == '+') ? 1 : -1;
					}
					else if (c == 'a') {
						setAutoAromatize(sign);
					}
					else if (c == 'H') {
						setAutoHydrogenize(sign);
					}
					else if (c == 'c') {
						setAutoClean(true);
					}
				}
			}
		}
		if ((s = getParameter("sketchImplicitH")) != null) {
			setSketchImplicitH(s);
		}
		if ((s = getParameter("viewImplicitH")) != null) {
			setViewImplicitH(s);
		}
		if ((s = getParameter("implicitH")) != null) {
			setImplicitH(s);
		}
		else {
			setImplicitH(getDefaultImplicitH());
		}
		if ((s = getParameter("viewNavMode2d")) != null) {
			setViewNavmode2d(s);
		}
		if ((s = getParameter("viewNavMode3d")) != null) {
			setViewNavmode3d(s);
		}
		if ((s = getParameter("navmode")) != null) {
			setNavmode(s);
		}
		// Matches the name against RS_OPTIONS from the end; an unknown name changes nothing.
		if ((s = getParameter("chiralitySupport")) != null) {
			for (int i = RS_OPTIONS.length - 1; i >= 0; i--) {
				if (RS_OPTIONS[i].equals(s)) {
					setChiralitySupport(i);
					break;
				}
			}
		}
		if ((s = getParameter("absLabelVisible|absLabel")) != null) {
			setAbsLabelVisible(isTrue(s));
		}
		if ((s = getParameter("EZVisible")) != null) {
			setEzVisible(isTrue(s));
		}
		if ((s = getParameter("mpVisible")) != null) {
			setMPVisible(isTrue(s));
		}
		if ((s = getParameter("valencePropertyVisible")) != null) {
			setValencePropertyVisible(isTrue(s));
		}
		else {
			// The setting is written explicitly because the setter returns early when the value is
			// already true.
			setValencePropertyVisible(true);
			userSettings.setValencePropertyVisible(true);
		}
		if ((s = getParameter("ligandErrorVisible")) != null) {
			setLigandErrorVisible(isTrue(s));
		}
		else {
			setLigandErrorVisible(true);
			userSettings.setLigandErrorVisible(true);
		}
		if ((s = getParameter("bondLengthVisible")) != null) {
			setBondLengthVisible(isTrue(s));
		}
		if ((s = getParameter("rgroupsVisible")) != null) {
			setRgroupsVisible(isTrue(s));
		}
		else {
			setRgroupsVisible(getDefaultRgroupVisibility());
		}
		if ((s = getParameter("label|atomSymbolsVisible")) != null) {
			setAtomSymbolsVisible(isTrue(s));
		}
		else {
			setAtomSymbolsVisible(true);
		}

		// Set colors 0 to 63 may be given as setColorN or atomSetColorN; only values starting with
		// # are used, and they go straight to the painter without a repaint.
		for (int i = 0; i <= 63; i++) {
			s = getParameter("setColor" + i +
			                  "|" +
			                  "atomSetColor" + i);
			if (s != null && s.length() != 0 && s.charAt(0) == '#') {
				painterCommon.setAtomSetColor(i, Color.decode(s));
			}
		}
		
		// Bond set colors are handed straight to the painter, without the range check that
		// setBondSetColor applies.
		for (int i = 0; i <= 63; i++) {
			s = getParameter("bondSetColor" + i);
			if (s != null && s.length() != 0 && s.charAt(0) == '#') {
				painterCommon.setBondSetColor(i, Color.decode(s));
			}
		}
		
		// Reset before reading, so a rerun of molInit without these parameters restores 10 frames
		// per second and no delay.
		animFPS = 10;
		if ((s = getParameter("animFPS")) != null) {
			animFPS = Double.parseDouble(s);
		}
		animDelay = 0;
		if ((s = getParameter("animDelay")) != null) {
			animDelay = Double.parseDouble(s);
		}
		if ((s = getParameter("copyAsFormat")) != null) {
			userSettings.setCopyAsFormat(s);
		}
		if ((s = getParameter("defaultSaveFormat")) != null) {
			userSettings.setDefaultSaveFormat(s);
		}
		
		if ((s = getParameter("peptideDisplayType")) != null) {
			setPeptideDisplayType(s);			
		}
        if ((s = getParameter("imageImportServiceURL")) != null) {
            if (!s.trim().startsWith("http://")) {
                s = "http://" + s.trim();
            }
            if (!s.trim().equals("http://")) {
                userSettings.setImageImportServiceURL(s.trim());
            }
        }
        if ((s = getParameter("namingWebServiceURL")) != null) {   
            userSettings.setNameIOServiceURL(s);
        }
        if ((s = getParameter("zeroBasedAtomIndexing")) != null) {
            painterCommon.setZeroBasedAtomIndexingEnabled(isTrue(s));
        }
	}
		
	
	protected abstract boolean getDefaultRgroupVisibility();

	protected void molStart() {
	}

	/**
	 * Asks the installed security manager whether a test file in the user's home could be written;
	 * no file is created. Without a security manager, writing is allowed.
	 */
	protected void checkWrite() {
		try {
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				String home = System.getProperty("user.home");
				File f = new File(home, "test.mol");
				security.checkWrite(f.getPath());
			}
			checkWriteEnableActions(true);
		}
		catch (SecurityException sex) {
			checkWriteEnableActions(false);
		}
	}

	protected void checkRead() {
		checkReadEnableActions(isReadEnabled());
	}

	/**
	 * Same probe as checkWrite, for reading; without a security manager reading is allowed.
	 */
	public boolean isReadEnabled() {
		try {
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				String home = System.getProperty("user.home");
				File f = new File(home, "test.mol");
				security.checkRead(f.getPath());
			}
			return true;
		}
		catch (SecurityException sex) {
			return false;
		}
	}

	/**
	 * Enables or disables the file-reading-related actions.
	 * @param enabled
	 */
	protected abstract void checkReadEnableActions(boolean enabled);

	public boolean isWriteEnabled() {
		return writeEnabled;
	}

	/**
	 * Only records the result; subclasses can extend this to enable or disable their actions.
	 */
	protected void checkWriteEnableActions(boolean v) {
		writeEnabled = v;
	}

	/**
	 * Recurses through every nested container, so the whole subtree gets the same colors.
	 */
	public static void setColors(Container container, Color bg, Color fg) {
		Component c;
		container.setBackground(bg);
		container.setForeground(fg);
		for (int i = 0; i < container.getComponentCount(); i++) {
			c = container.getComponent(i);
			c.setBackground(bg);
			c.setForeground(fg);
			if (c instanceof Container) {
				setColors((Container) c, bg, fg);
			}
		}
	}

	/**
	 * A null value removes the key; keys are lower-cased to match the lookup in getParameter.
	 */
	protected final void changeProperty(String name, String val) {
		if (properties != null) {
			if (val != null) {
				properties.put(StringUtil.toLowerCase(name), val);
			}
			else {
				properties.remove(StringUtil.toLowerCase(name));
			}
		}
	}

	/**
	 * While any hourglass level is raised, the wait cursor wins over the navigation mode cursor.
	 */
	public Cursor getCurrentCursor() {
		if (waitcount > 0) {
			return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		}
		return navmodeCursors[(getDispopts() & MM_MASK) >> MM_OFFSET];
	}

	public void initCursor() {
		initCursor(this);
	}

	/**
	 * Finds the enclosing window; without one nothing happens. On the event thread the cursor is
	 * applied at once. Otherwise a helper thread waits for the event thread to apply it, so the
	 * caller, which may hold the panel lock inside beginHourglass or endHourglass, never blocks on
	 * the event thread itself.
	 */
	protected final void initCursor(Component component) {
		Component c = component;

		while ((c != null) && !(c instanceof Window)) {
			c = c.getParent();
		}
		if (c == null) {
			return;
		}
		cursor = getCurrentCursor();
		if (EventQueue.isDispatchThread()) {
			setMarvinCursor(cursor, c);
			return;
		}
		try {
			final Component fc = c;
			Runnable r = new Runnable() {
				public void run() {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								setMarvinCursor(cursor, fc);
							}
						});
					}
					catch (InterruptedException ex) {
						System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
					}
					catch (InvocationTargetException ex) {
						System.err.println("MolPanel.run: invokeAndWait: " + ex.toString());
					}
				}
			};
			new Thread(r, "MRV-setCursor").start();
			return;
		}
		catch (SecurityException sex) {
			System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
			System.err.flush();
		}
		// Reached only when the helper thread could not be started; the cursor is then applied
		// from the current thread.
		setMarvinCursor(cursor, c);
		System.err.println(" survived!");
	}

	protected abstract void setMarvinCursor(Cursor cursor);

	/**
	 * A custom cursor puts the default cursor on the panel and the window, while the default or
	 * wait cursor is applied as it is. A null cursor counts as the default type. The original
	 * cursor, custom ones included, is always passed to the subclass hook.
	 */
	private void setMarvinCursor(Cursor cursor, Component c) {
		int t = cursor != null ? cursor.getType() : Cursor.DEFAULT_CURSOR;
		if (t != Cursor.DEFAULT_CURSOR && t != Cursor.WAIT_CURSOR) {
			Cursor defcrsr = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			setCursor(defcrsr);
			c.setCursor(defcrsr);
		}
		else {
			setCursor(cursor);
			c.setCursor(cursor);
		}
		setMarvinCursor(cursor);

	}

	/**
	 * @deprecated
	 */
	protected void clean(int index) {
	}

	/**
	 * Case-insensitive true, on or all count as true; null and anything else, including yes or 1,
	 * are false.
	 */
	public static boolean isTrue(String s) {
		String lowerCaseStr;
		return (s != null &&
		        ((lowerCaseStr = StringUtil.toLowerCase(s)).equals("true")
		         || lowerCaseStr.equals("on")
		         || lowerCaseStr.equals("all")));
	}

	/**
	 * Loads an image: relative to the applet's document base if running as an applet,
	 * otherwise from the given file name.
	 * @param s image location
	 * @return the image, null if the URL is invalid
	 */
	public Image getImage(String s) {
		URL u;
		Image img = null;

		if (applet != null) {
			try {
				u = new URL(applet.getDocumentBase(), s);
				img = applet.getImage(u);
			}
			catch (MalformedURLException e) {
			}
		}
		else {
			img = Toolkit.getDefaultToolkit().getImage(s);
		}
		return img;
	}

	/**
	 * A window that listens to this panel is removed from changeListeners before it is hidden and
	 * disposed.
	 */
	private void disposeFrame(Window f) {
		if (f instanceof PropertyChangeListener) {
			if (changeListeners != null) {
				changeListeners.removePropertyChangeListener((PropertyChangeListener) f);
			}
		}
		if (f.isVisible()) {
			f.setVisible(false);
		}
		f.dispose();
	}

    /**
     * Each addon that offers a property change listener has it registered with this panel. An
     * AbstractMethodError or any exception from one addon is logged, and the loop goes on with the
     * next.
     */
    private void registerListenersOfAddons(Collection<MarvinAddon> addons) {
        for (MarvinAddon addon : addons) {
            try {
                PropertyChangeListener pcl = addon instanceof PropertyChangeListenerAddon ? ((PropertyChangeListenerAddon)addon).getPropertyChangeListener() : null;
				if (pcl != null) {
					this.addPropertyChangeListener(pcl);
				}
			} catch (AbstractMethodError e) {
	           	MarvinLogger.getMarvinLogger().throwing(addon.getClass().getName(), "setUpAddon, setUpPanel", e);
			} catch(Exception cnfe) {
				//log the exception
	           	MarvinLogger.getMarvinLogger().throwing(addon.getClass().getName(), "setUpAddon, setUpPanel", cnfe);						
			}
		}
    }

    /**
     * Binds the control-shift-meta-alt-altGraph-minus keystroke to the action key none while the
     * panel has focus.
     */
    private void initActions() {
		this.getInputMap(WHEN_FOCUSED).put(
		        KeyStroke.getKeyStroke("control shift meta alt altGraph MINUS"), "none");
	}

	/**
	 * Registers each keystroke for both focus conditions under the action's command, which is also
	 * its key in the action map, so it fires whether the panel or one of its descendants has
	 * focus.
	 */
	protected final void initAccelerators(Action action, KeyStroke[] strokes) {
		Object key = action.getValue(Action.ACTION_COMMAND_KEY);
		for (KeyStroke stroke : strokes) {
			this.getInputMap(WHEN_FOCUSED).put(stroke, key);
			this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
		}
		this.getActionMap().put(key, action);
	}

	protected boolean pluginsAvailable() {
		return isPluginsConfigExists || this.getParameter("toolfiles") != null;
	}

	/**
	 * Recreates the loader list and the lock. It is called by the constructor and after
	 * deserialization, where the transient list would otherwise be null.
	 */
	private void initTransient() {
		loaders = new ArrayList<MolLoader>();
		molPanelLock = new Object();
	}

	/**
	 * Loads the plugin manager class by name, so it is needed only when plugins are used. Its init
	 * callback must return non-null, or the field is set back to null; any exception leaves
	 * plugins unavailable.
	 */
	protected void initPluginManager() {
		if (!pluginsAvailable()) {
			return;
		}
		try {
			final Class<?> cl = Class.forName("beldetia.marvin.plugin.PluginManager");
			pluginManager = (CallbackIface) cl.newInstance();
			if (pluginManager.callback("init", this) != null) {
				return;
			}
			pluginManager = null;
		}
		catch (Exception e) {
		}
	}

	/**
	 * Runs once. With no manager it keeps an empty action array, so callers can loop over it
	 * without a null check.
	 */
	protected void initPluginActions() {
		if (pluginActions != null) {
			return;
		}

		if (pluginManager == null) {
			initPluginManager();
		}
		if (pluginManager == null) {
			pluginActions = new DelegatingAction[0];
			return;
		}

		int n = ((Integer) pluginManager.callback("getCount", null)).intValue();
		pluginActions = new DelegatingAction[n];
		pluginGroups = new String[n];
		pluginGroupMnemonics = new char[n];
		pluginSeparators = new boolean[n];
		for (int i = 0; i < n; i++) {
			Integer I = new Integer(i);
			String menu = (String) pluginManager.callback("getMenu", I);
			String key = (String) pluginManager.callback("getKey", I);
			Character mnemonic = (Character) pluginManager.callback("getMnemonic", I);
			if (mnemonic != null) {
				// The mnemonic is put in front in the quoted form that getLabelResource strips, so
				// mnemonic x and menu Foo give 'x'Foo.
				menu = "'" + mnemonic + "'" + menu;
			}
			String group = (String) pluginManager.callback("getGroup", I);
			Character groupmnemonic = (Character) pluginManager.callback("getGroupMnemonic", I);
			pluginSeparators[i] = ((Boolean) pluginManager.callback("getSeparator", I)).booleanValue();
			pluginActions[i] = new DelegatingAction("plugin_" + key, menu);
			pluginGroups[i] = group;
			pluginGroupMnemonics[i] = groupmnemonic.charValue();
		}
		// Only the panel itself listens to the new actions, and they reach pluginActionPerformed
		// through its actionPerformed.
		addActionListenerToPluginActions(this);
	}

	/**
	 * Matches the action command, which has the form plugin_ followed by the plugin's key.
	 */
	public Action getPluginAction(String key) {
		initPluginActions();
		for (Action action : pluginActions) {
			if (key.equals(action.getValue(Action.ACTION_COMMAND_KEY))) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Creates the Tools menu: the plugin items, in submenus by group. It is empty when no plugin
	 * manager loads. The menu is disabled while a plugin runs.
	 */
	public JMenu createToolsMenu() {
		toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic('T');
		initPluginActions();
		Map<String, JMenu> groups = new HashMap<String, JMenu>();
		for (int i = 0; i < pluginActions.length; i++) {
			// An item with a non-empty group goes into a submenu created at the group's first
			// item, using that item's group mnemonic; a separator flag adds a separator just
			// before its item.
			JMenu target = toolsMenu;
			if (pluginGroups[i] != null && !pluginGroups[i].isEmpty()) {
				target = groups.get(pluginGroups[i]);
				if (target == null) {
					target = new JMenu(pluginGroups[i]);
					target.setMnemonic(pluginGroupMnemonics[i]);
					groups.put(pluginGroups[i], target);
					toolsMenu.add(target);
				}
			}
			if (pluginSeparators[i]) {
				target.addSeparator();
			}
			target.add(new JMenuItem(pluginActions[i]));
		}
		return toolsMenu;
	}

	/**
	 * Rebuilds the transient state, then shows every registered window whose stored counter is not
	 * zero and hides the others.
	 */
	private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		initTransient();
		// restore window visibilities
		for (Iterator<Window> it = vframes.keySet().iterator(); it.hasNext();) {
			Window f = it.next();
			Integer v = vframes.get(f);
			f.setVisible(v != null && v.intValue() != 0);
		}
	}

	/**
	 * Installs the look and feel by class name; on failure it returns false without touching the
	 * settings. It then refreshes the enclosing window, the applet unless it lies inside that
	 * window, and the panel itself when it has no window and is not inside the applet. Finally it
	 * refreshes and repacks every registered window not yet handled.
	 */
	public boolean setSkin(final String skin) {
		try {
			UIManager.setLookAndFeel(skin);
			userSettings.setProperty("skin", skin);
			changeProperty("skin", skin);
		}
		catch (Exception e) {
			return false;
		}
		Window parent = SwingUtilities.getWindowAncestor(this);
		Set<Window> updated = new HashSet<Window>();
		if (parent != null) {
			SwingUtilities.updateComponentTreeUI(parent);
			parent.validate();
			updated.add(parent);
		}
		if (this.applet != null)
		{
			if (parent == null || !SwingUtilities.isDescendingFrom(this.applet, parent))
			{
				SwingUtilities.updateComponentTreeUI(this.applet);
				this.applet.validate();
			}
		}
		
		if (parent == null)
		{
		    if (this.applet == null || !SwingUtilities.isDescendingFrom(this, this.applet)) {
		        SwingUtilities.updateComponentTreeUI(this);
		        this.validate();
		    }
		}

		for (Window win : vframes.keySet()) {
			if (!updated.contains(win)) {
				SwingUtilities.updateComponentTreeUI(win);
				win.pack();
				updated.add(win);
			}
		}
		return true;
	}

	public static String getColorSchemeName(final String key) {
		return DispOptsActions.getColorSchemeName(key);
	}

	public boolean isSaveIniEnabled() {
		return saveIniEnabled;
	}

	/**
	 * 
	 * Enables saving of exit settings for Marvin or Marvin Sketch
	 * 
	 * @throws IllegalArgumentException if this.getParentMolPanel() != null
	 * 
	 * 
	 */
	public void setSaveIniEnabled(boolean v) {
		if (this.getParentMolPanel() != null) {
			throw new IllegalArgumentException("Cannot enable ini file saving for child window");
		}
		this.saveIniEnabled = v;
	}

	public UserSettings getUserSettings() {
		return this.userSettings;
	}

	/**
	 * 
	 * This method is intended to be used to load current user settings to Marvin
	 * or Marvin Sketch
	 * 
	 * @param settings
	 */
	public void setUserSettings(UserSettings settings) {
		
		// Empties the current settings object in place, so panels sharing it see that too. It then
		// copies persistent entries as persistent and transient ones as session-only.
		userSettings.removeAllProperty();

		Map<String, String> persprops = settings.getPropertyMap("persistent");
		for (String s : persprops.keySet()) {
			userSettings.setProperty(s, persprops.get(s));
		}
		Map<String, String> sessprops = settings.getPropertyMap("transient");
		for (String s : sessprops.keySet()) {
			userSettings.setProperty(s, sessprops.get(s), false);				
		}
	}


	/**
	 * Keys in the first group are applied whatever the event's source. Any other key counts only
	 * when it comes from the panel's own user settings: it is applied through the matching setter
	 * (some keys are deliberately left out), then mirrored into the properties map and forwarded
	 * to the panel's listeners. atomMarked and sketchMode events are only forwarded.
	 */
	public void propertyChange(PropertyChangeEvent ev) {

		if(this.painterCommon == null) {
			return;
		}
		
		Object src = ev.getSource();
		String key = ev.getPropertyName();
		
		if (key.equals("aminoAcidBondColoringEnabled")) {
			setAminoAcidBondColoring(userSettings.isAminoAcidBondColoringEnabled());
			repaintMols();
		}
		else if (key.equals("downWedge")) {
			painterCommon.setDownWedge(userSettings.getDownWedge());
			repaintMols();
		}
		else if (key.equals("atomFont")) {
			setAtomFont(userSettings.getAtomFont());
			repaintMols();
		}
		else if (key.equals("atomsize")) {
			setAtomsize(userSettings.getAtomSize());
			repaintMols();
		}
		else if (key.equals("wireThickness")) {
			painterCommon.setWireThickness(userSettings.getWireThickness());
			repaintMols();
		}
		else if (key.equals("stickThickness")) {
			painterCommon.setStickThickness(userSettings.getStickThickness());
			repaintMols();
		}
		else if (key.equals("ballRadius")) {
			painterCommon.setBallRadius(userSettings.getBallRadius());
			repaintMols();
		}
		else if (key.equals("coordinateBondStyle")) {
			setCoordinateBondStyle(userSettings.getCoordinateBondStyle());
			repaintMols();
		}
		else if (key.equals("coordinateBondStyleAtMulticenter")) {
			setCoordinateBondStyleAtMulticenter(userSettings.getCoordinateBondStyleAtMulticenter());
			repaintMols();
		}
		else if (src == userSettings) {
			if (key.equals("clean2dOpts")) {
				setClean2dOpts(userSettings.getClean2dOpts());
			}
			else if (key.equals("clean3dOpts")) {
				setClean3dOpts(userSettings.getClean3dOpts());
			}
			else if (key.equals("aromatizeMethod")) {
				setAromatizeMethod(userSettings.getAromatizeMethod());
			}
			else if (key.equals("absLabelVisible")) {
				setAbsLabelVisible(isTrue(userSettings.getAbsoluteLabelVisible()));
			}
			else if (key.equals("atomMappingMethod")) {
				setAtomMappingMethod(userSettings.getAtomMappingMethod());
			}
			else if ( key.equals("atomMappingVisible")) {
				setAtomMappingVisible(Boolean.parseBoolean(userSettings.getProperty("atomMappingVisible")));
			}
			else if (key.equals("atomNumberingType")) {
				setAtomNumberingType(Integer.parseInt(userSettings.getProperty("atomNumberingType")));
			}
			else if (key.equals("atomPropertiesVisible")) {
				setAtomPropertiesVisible(Boolean.parseBoolean(userSettings.getProperty("atomPropertiesVisible")));
			}
			else if (key.equals("automaticFogEnabled")) {
				setAutomaticFogEnabled(userSettings.isAutomaticFogEnabled());
			}
			else if (key.equals("autoscale")) {
				setAutoScale(Boolean.parseBoolean(userSettings.getProperty("autoscale")));
			}
			else if (key.equals("background")) {
				String backgroungProp = userSettings.getProperty("background");
				if( backgroungProp != null) {
					setBackground(ColorParser.parseColor(backgroungProp));
				}
			}
			else if (key.equals("bondDraggedAlong")) { 
				setBondDraggedAlong(Boolean.parseBoolean(userSettings.getProperty("bondDraggedAlong")));
			}
			else if (key.equals("boldBondWidth")) {
				setBoldBondWidth(userSettings.getBoldBondWidth());
			}
			else if (key.equals("bondLength")) {
				setBondLength(userSettings.getBondLength());
			}
			else if (key.equals("bondSpacing")) {
				setBondSpacing(userSettings.getBondSpacing());
			}
			else if (key.equals("bondHashSpacing")) {
				setBondHashSpacing(userSettings.getBondHashSpacing());
			}
			else if (key.equals("chiralitySupport")) {
				String chiralityProp = userSettings.getProperty("chiralitySupport");
				// An unknown name gives index -1, which setChiralitySupport rejects with
				// IllegalArgumentException.
				int index = Arrays.asList(RS_OPTIONS).indexOf(chiralityProp);
				setChiralitySupport(index);
			}
			else if (key.equals("cleanHOption")) {
				setCleanHOption(Boolean.parseBoolean(userSettings.getProperty("cleanHOption")));
			}
			else if (key.equals("debug")) {
				setDebug(Integer.parseInt(userSettings.getProperty("debug")));
			}
			else if (key.equals("dimension")) {
				// An empty dimension value is ignored instead of being parsed.
				if (userSettings.getProperty("dimension").isEmpty() == false) {
					setCleanDim(Integer.valueOf(userSettings.getProperty("dimension")));
					repaintMols();
				}
			}
			else if (key.equals("EZVisible")) {
				setEzVisible(Boolean.parseBoolean(userSettings.getProperty("EZVisible")));
			}
			else if (key.equals("mpVisible")) {
				setMPVisible(Boolean.parseBoolean(userSettings.getProperty("mpVisible")));
			}
			else if (key.equals("fogFactor")) {
				setFogFactor(userSettings.getFogFactor());
			}
			else if (key.equals("format")) {
				setFormat(userSettings.getProperty("format"));
			}
			else if (key.equals(getDefaultImplicitHPropertyName())) {
				setImplicitH(userSettings.getProperty(getDefaultImplicitHPropertyName()));
			}
			else if (key.equals("ligandErrorVisible")) {
				setLigandErrorVisible(Boolean.parseBoolean(userSettings.getProperty("ligandErrorVisible")));
			}
			else if  (key.equals("loadSaveLocation") || key.equals("loadWorkingDir")) {
				// don't delegate!
			}
			else if (key.equals("lonePairsAutoCalc")) {
				setLonePairsAutoCalc(Boolean.parseBoolean(userSettings.getProperty("lonePairsAutoCalc")));
			}
			else if (key.equals("lonePairsVisible")) {
				setLonePairsVisible(Boolean.parseBoolean(userSettings.getProperty("lonePairsVisible")));
			}
			else if (key.equals("lonePairsAsLine")) {
				setDisplayLonePairsAsLine(Boolean.parseBoolean(userSettings.getProperty("lonePairsAsLine")));
			}
			else if (key.equals("chargeWithCircle")) {
				setDisplayChargeWithCircle(Boolean.parseBoolean(userSettings.getProperty("chargeWithCircle")));
			}
			else if (key.equals("marginSize")) {
				setMarginSize(userSettings.getMarginSize());
			}
			else if (key.equals("molbg")) {
				String moleculeBackground = userSettings.getProperty("molbg");
				if ( moleculeBackground != null) {
					setMolbg(ColorParser.parseColor(moleculeBackground));
				}
			}
			else if (key.equals("popupMenusEnabled")) {
				setPopupMenusEnabled(Boolean.parseBoolean(userSettings.getProperty("popupMenusEnabled")));
			}
			else if(key.equals("printEnabled")) {
				setPrintEnabled(Boolean.parseBoolean(userSettings.getProperty("printEnabled")));
			}
			else if  (key.equals("readGUIProperties")) {
				//don't delegate!
			}
			else if (key.equals("rLogicVisible")) {
				setRLogicVisible(isTrue(userSettings.getProperty("rLogicVisible")));
			}
			else if (key.equals("saveGUIProperties")) {
				setSaveGlobalGUIProperties(Boolean.parseBoolean(userSettings.getProperty("saveGUIProperties")));
			}
			else if (key.equals("saveLoadZoomFactorToMRV")) {
				// don't delegate!
			}
			else if (key.equals(getDefaultColorSchemePropertyName())) {
				setColorScheme(userSettings.getProperty(getDefaultColorSchemePropertyName()));
			}
			else if (key.equals("skin")) {
				setSkin(userSettings.getProperty("skin"));
			}
			else if (key.equals("valenceErrorVisible")) {
				setValenceErrorVisible(userSettings.isValenceErrorVisible());
			}
			else if (key.equals("valenceErrorVisibleInView")) {
				setValenceErrorVisibleInView(userSettings.isValenceErrorVisibleInView());
			}
			else if (key.equals("valencePropertyVisible")) {
			    setValencePropertyVisible(Boolean.parseBoolean(userSettings.getProperty("valencePropertyVisible")));
			}
			else if (key.equals("validateSgroupsAtCreation")) {
			    // don't delegate!
			}
			else if (key.equals("peptideDisplayType")) {
			    setPeptideDisplayType(userSettings.getPeptideDisplayType());
			}
            else if (key.equals("zeroBasedAtomIndexing")) {
                painterCommon.setZeroBasedAtomIndexingEnabled(isTrue(userSettings.getProperty("zeroBasedAtomIndexing")));
            }
			
			// Every settings key reaching this branch, skipped ones included, is copied into the
			// properties map under its lower-cased name.
			properties.setProperty(StringUtil.toLowerCase(key), userSettings.getProperty(key));
			forwardPropertyChangeEvent(ev);
		}
		else if (key.equals("atomMarked")) {
		    forwardPropertyChangeEvent(ev);			
		}
		else if (key.equals("sketchMode")) {	
		    forwardPropertyChangeEvent(ev);	
		}

	}
	
	public Font getSmallFont() {
		return smallFont;
	}
	
	/**
	 * Climbs from the root pane through its parents and returns the first root pane or frame that
	 * has a menu bar, or null if there is none.
	 */
	private static Component getMarvinMenuBarContainer(JRootPane root) {
		for (Component c = root; c != null; c = c.getParent()) {
			JMenuBar mb = null;
			if (c instanceof JRootPane) {
				mb = ((JRootPane)c).getJMenuBar();
			}
			if (c instanceof JFrame) {
				mb = ((JFrame)c).getJMenuBar();
			}
			if (mb != null) {
				return c;
			}
		}
		return null;
	}
	
	public static JMenuBar getMarvinMenuBar(JRootPane root) {
		Component c = getMarvinMenuBarContainer(root);
		if (c == null) {
			return null;
		}
		if (c instanceof JRootPane) {
			return ((JRootPane)c).getJMenuBar();
		}
		if (c instanceof JFrame) {
			return ((JFrame)c).getJMenuBar();
		}
		return null;
	}
	/**
	 * Replaces the menu bar on the container found that way. A root pane is revalidated and a
	 * frame is not; false means no container with a menu bar exists.
	 */
	protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
		Component c = getMarvinMenuBarContainer(root);
		if (c == null) {
			return false;
		}
		if (c instanceof JRootPane) {
		    JRootPane croot = (JRootPane)c;
		    croot.setJMenuBar(mb);
		    c.validate();
		    return true;
		}
		if (c instanceof JFrame) {
			JFrame f = (JFrame)c;
			f.setJMenuBar(mb);
			return true;
		}
		return false;
	}
	
	public static JMenu createMenuG(String key) {
		return SwingUtil.createMenu(GRESOURCES, key, true);
	}

	public static JMenu createMenuG(String key, boolean mnemo) {
		return SwingUtil.createMenu(GRESOURCES, key, mnemo);
	}

	/**
	 * Reads the LOCALES entry of GRESOURCES. While GRESOURCES itself is being created this runs
	 * with the field still null, so that first bundle is loaded with null locales.
	 */
	protected static String getDefaultLocales() {
		String locales = null;
		if (GRESOURCES != null) {
			try {
				locales = GRESOURCES.getString("LOCALES");
			}
			catch (MissingResourceException e) {}
		}
		return locales;
	}

	public static ResourceBundle getResourceBundle(String name) {
		String locales = getDefaultLocales();
		return LocaleUtil.getResourceBundle(name, locales);
	}

	/**
	 * Looks up for string value in the given resource bundle for the given key. If it finds one, and
	 * it starts with single quote, then it discard that quote, and the UNRECOGNIZED character, which
	 * assumed to be the mnemonic.
	 * 
	 * @param rc
	 * @param key
	 * @return the label without the mnemonic prefix
	 */
	public static String getLabelResource(ResourceBundle rc, String key) {
		// For example 'F'File gives File. Labels without that quoted prefix, or three characters
		// long or shorter, come back unchanged.
		String label = rc.getString(key);
		if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
			return label.substring(3);
		}
		return label;
	}

	public final String getVersion() {
		return mver;
	}

	/**
	 * Acts only for an mrv exporter and only while GUI property saving is on. The container is
	 * cleared and then holds only the background color, and the exporter receives that same
	 * object.
	 */
	public void storeGlobalGUIProperties(MolExportModule cv) {
		if (cv != null && cv instanceof MrvExport) {
			boolean doSaveProperties = userSettings.getSaveGUIPropertiesInMRV();
	        if (doSaveProperties) {
	            if (globalGUIProperties == null) {
	                globalGUIProperties = new MPropertyContainer();
	            }
	            globalGUIProperties.clear();
	            //JavaRGBPrintFormat:#xxxxxx		
	            String rgb = ColorPrinter.toString(getMolbg());
	            MStringProp backgroundRGB = new MStringProp(rgb);
	            globalGUIProperties.set("backgroundRGB", backgroundRGB);
	            // in case of MRV the global GUI properties are shared with the exporter
	            ((MrvExport)cv).setGlobalGUIProperties(globalGUIProperties);

	        }
		}
	}

	/**
	 * Stores the container and applies each key it recognises through the usual setters, so values
	 * are saved and repainted as if set by hand. Values are cast to the types
	 * getGlobalGUIProperties writes, and absent keys are skipped.
	 */
	public void setGlobalGUIProperties(MPropertyContainer gp) {
		globalGUIProperties = gp;
	    if (globalGUIProperties != null) {
	        MBooleanProp bProp = (MBooleanProp)globalGUIProperties.get("aminoAcidBondColoringEnabled");
	        if (bProp != null) {
	            setAminoAcidBondColoring(bProp.booleanValue());
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("automaticReactionEnabled");
	        if (bProp != null) {
	        	setAutomaticReactionEnabled(bProp.booleanValue());
	        }        
	        bProp = (MBooleanProp)globalGUIProperties.get("setColoringEnabled");
	        if (bProp != null) {
	            setSetColoringEnabled(bProp.booleanValue());
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("atomPropertiesVisible");
	        if (bProp != null) {
	            setAtomPropertiesVisible(bProp.booleanValue());
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("atomMappingVisible");
	        if (bProp != null) {
	            setAtomMappingVisible(bProp.booleanValue());	
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("EZVisible");
	        if (bProp != null) {
	            setEzVisible(bProp.booleanValue());
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("mpVisible");
	        if (bProp != null) {
	            setMPVisible(bProp.booleanValue());
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("bondLengthVisible");
	        if (bProp != null) {
	            setBondLengthVisible(bProp.booleanValue());
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("automaticFogEnabled");
	        if (bProp != null) {
	            boolean ve = bProp.booleanValue();
	            setAutomaticFogEnabled(ve);
	        }
	        MIntegerProp iProp = (MIntegerProp)globalGUIProperties.get("atomNumberingType");
	        if (iProp != null) {
	            setAtomNumberingType(iProp.intValue());	
	        }		
	        iProp = (MIntegerProp)globalGUIProperties.get("fogFactor");
	        if (iProp != null) {
	            setFogFactor(iProp.intValue());
	        }		
	        // Accepted either as an integer index or as an option name compared without regard to
	        // case; any other type is ignored.
	        MProp prop = globalGUIProperties.get("chiralitySupport");
	        if (prop !=  null) {
	            if (prop.getPropType().equals("integer")) {
	              setChiralitySupport(((Integer)prop.getPropValue()).intValue());
	            }
	            else if (prop.getPropType().equals("string")) {
	                String val = prop.getPropValue().toString();
	                for (int i = 0; i < RS_OPTIONS.length; i++) {
	                    if (StringUtil.toLowerCase(RS_OPTIONS[i]).equals(StringUtil.toLowerCase(val))) {
	                        setChiralitySupport(i);
	                    }    
	                }
	            }
	        }
	        MDoubleProp dProp = (MDoubleProp)globalGUIProperties.get("atomsize");
	        if (dProp != null) {
	            setAtomsize(dProp.doubleValue());	
	        }	
	        dProp = (MDoubleProp)globalGUIProperties.get("boldBondWidth");
	        if (dProp != null) {
	            setBoldBondWidth(dProp.doubleValue());	
	        }
	        dProp = (MDoubleProp)globalGUIProperties.get("bondLength");
	        if (dProp != null) {
	            setBondLength(dProp.doubleValue());	
	        }
	        dProp = (MDoubleProp)globalGUIProperties.get("bondSpacing");
	        if (dProp != null) {
	            setBondSpacing(dProp.doubleValue());
	        }
	        dProp = (MDoubleProp)globalGUIProperties.get("bondHashSpacing");
	        if (dProp != null) {
	            setBondHashSpacing(dProp.doubleValue());
	        }
	        dProp = (MDoubleProp)globalGUIProperties.get("wireThickness");
	        if (dProp != null) {
	            setWireThickness(dProp.doubleValue());
	        }
	        dProp = (MDoubleProp)globalGUIProperties.get("stickThickness");
	        if (dProp != null) {
	            setStickThickness(dProp.doubleValue());
	        }
	        dProp = (MDoubleProp)globalGUIProperties.get("ballRadius");
	        if (dProp != null) {
	            setBallRadius(dProp.doubleValue());
	        }
            dProp = (MDoubleProp)globalGUIProperties.get("marginSize");
            if (dProp != null) {
                setMarginSize(dProp.doubleValue());
            }            
	        MStringProp sProp = (MStringProp)globalGUIProperties.get("rendering");
	        if (sProp != null) {
	            setRendering(sProp.stringValue());
	        }	
	        sProp = (MStringProp)globalGUIProperties.get("downWedge");
	        if (sProp != null) {
	            setDownWedge(sProp.stringValue());
	        }	
	        sProp = (MStringProp)globalGUIProperties.get("coordinateBondStyle");
	        if (sProp != null) {
	            setCoordinateBondStyle(sProp.stringValue());
	        }
	        sProp = (MStringProp)globalGUIProperties.get("coordinateBondStyleAtMulticenter");
	        if (sProp != null) {
	            setCoordinateBondStyleAtMulticenter(sProp.stringValue());
	        }
	        sProp = (MStringProp)globalGUIProperties.get("anybond");
	        if (sProp != null) {
	            setAnyBond(sProp.stringValue());
	        }		
	        // Written under atomSymbolVisible3D by getGlobalGUIProperties and read back under the
	        // same key.
	        bProp = (MBooleanProp)globalGUIProperties.get("atomSymbolVisible3D");
	        if (bProp != null) {
	            setAtomSymbolsVisible(bProp.booleanValue());	
	        }
	        sProp = (MStringProp)globalGUIProperties.get(getDefaultImplicitHPropertyName());
	        if (sProp != null) {
	            setImplicitH(sProp.stringValue());
	        }	
	        String s = null;
	        sProp = (MStringProp)globalGUIProperties.get("molbg");
	        if (sProp != null) {
	            s = sProp.stringValue();
	            if (s.length() != 0 && s.charAt(0) == '#') {
	                Color c = Color.decode(s);
	                setMolbg(c);
	            }		
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("lonePairsVisible");
	        if (bProp != null) {
	            setLonePairsVisible(bProp.booleanValue());	
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("lonePairsAsLine");
	        if (bProp != null) {
	            setDisplayLonePairsAsLine(bProp.booleanValue());	
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("chargeWithCircle");
	        if (bProp != null) {
	            setDisplayChargeWithCircle(bProp.booleanValue());	
	        }
	        bProp = (MBooleanProp)globalGUIProperties.get("rgroupsVisible");
	        if (bProp != null) {
	            setRgroupsVisible(bProp.booleanValue());
	        }	
	        bProp = (MBooleanProp)globalGUIProperties.get("autoscale");
	        if (bProp != null) {
	            setAutoScale(bProp.booleanValue());
	        }		
	        bProp = (MBooleanProp)globalGUIProperties.get("absLabelVisible");
	        if (bProp != null) {
	            setAbsLabelVisible(bProp.booleanValue());
	        }		
	        sProp = (MStringProp)globalGUIProperties.get("colorScheme");
	        if (sProp != null) {
	            setColorScheme(sProp.stringValue());
	        }		
	        bProp = (MBooleanProp)globalGUIProperties.get("lonePairsAutoCalc");
	        if (bProp != null) {
	        	setLonePairsAutoCalc(bProp.booleanValue());	
	        }
	        MFontProp fontProp = (MFontProp)globalGUIProperties.get("atomFont");
	        if (fontProp != null) {
	        	setAtomFont(fontProp.getFont().getAWTFont());
	        }		
	        sProp = (MStringProp)globalGUIProperties.get("rLogicVisible");
	        if (sProp != null) {
	            setRLogicVisible(isTrue(sProp.stringValue()));
	        }
	        sProp = (MStringProp)globalGUIProperties.get("peptideDisplayType");
	        if (sProp != null) {
	        	setPeptideDisplayType(sProp.stringValue());
	        }
            bProp = (MBooleanProp)globalGUIProperties.get("zeroBasedAtomIndexing");
            if (bProp != null) {
                painterCommon.setZeroBasedAtomIndexingEnabled(bProp.booleanValue());
            }
	        bProp = (MBooleanProp)globalGUIProperties.get("valencePropertyVisible");
            if (bProp != null) {
                setValencePropertyVisible(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("ligandErrorVisible");
            if (bProp != null) {
                setLigandErrorVisible(bProp.booleanValue());
            }
	    }
	}

	
	/**
	 * While GUI property saving is on, builds a fresh snapshot of the current display state and
	 * stores it in the field; while it is off, it clears the field and returns null. Each call
	 * therefore replaces whatever storeGlobalGUIProperties or setGlobalGUIProperties left there.
	 */
	public MPropertyContainer getGlobalGUIProperties() {
        boolean doSaveProperties = userSettings.getSaveGUIPropertiesInMRV();
		if (doSaveProperties) {
		    MPropertyContainer newPC = null;
	    	newPC = new MPropertyContainer();
            MBooleanProp doSave = new MBooleanProp(true);
            newPC.set("saveproperties",doSave); 
            //common properties - valid for all molecules
            newPC.set("aminoAcidBondColoringEnabled", new MBooleanProp(isAminoAcidBondColoringEnabled()));
            newPC.set("automaticReactionEnabled", new MBooleanProp(isAutomaticReactionEnabled()));
            newPC.set("setColoringEnabled", new MBooleanProp(isSetColoringEnabled()));
            newPC.set("atomNumberingType", new MIntegerProp(getAtomNumberingType()));
            newPC.set("fogFactor", new MIntegerProp(getFogFactor()));
            newPC.set("automaticFogEnabled", new MBooleanProp(userSettings.isAutomaticFogEnabled()));
            newPC.set("atomPropertiesVisible", new MBooleanProp(isAtomPropertiesVisible()));
            newPC.set("atomMappingVisible", new MBooleanProp(isAtomMappingVisible()));
            newPC.set("EZVisible", new MBooleanProp(isEzVisible()));
            newPC.set("mpVisible", new MBooleanProp(isMPVisible()));
            newPC.set("bondLength", new MDoubleProp(getBondLength()));
            newPC.set("bondLengthVisible", new MBooleanProp(isBondLengthVisible()));
            newPC.set("valenceErrorVisible", new MBooleanProp(userSettings.isValenceErrorVisible()));
            newPC.set("valenceErrorVisibleInView", new MBooleanProp(userSettings.isValenceErrorVisibleInView()));
            
            newPC.set("atomSymbolVisible3D", new MBooleanProp(isAtomSymbolsVisible()));  // useful in case of 3D
            newPC.set("rgroupsVisible", new MBooleanProp(isRgroupsVisible()));
            newPC.set("lonePairsAutoCalc", new MBooleanProp(userSettings.isLonePairAutoCalc()));
            newPC.set("lonePairsAsLine", new MBooleanProp(userSettings.isDisplayLonePairsAsLine()));
            newPC.set("chargeWithCircle", new MBooleanProp(userSettings.isDisplayChargeWithCircle()));
            // A color that ColorPrinter rejects leaves molbg out of the container.
            try {
            	Color molbg = getMolbg();
                String molbgStr = ColorPrinter.toString(molbg);
                newPC.set("molbg", new MStringProp(molbgStr));
            } catch (IllegalArgumentException e) {
                //ignore			
            }
            newPC.set("chiralitySupport",new MIntegerProp(getChiralitySupport()));
            newPC.set("atomsize",new MDoubleProp(userSettings.getAtomSize()));
            newPC.set("boldBondWidth",new MDoubleProp(userSettings.getBoldBondWidth()));
            newPC.set("bondSpacing",new MDoubleProp(userSettings.getBondSpacing()));
            newPC.set("bondHashSpacing",new MDoubleProp(userSettings.getBondHashSpacing()));
            newPC.set("wireThickness",new MDoubleProp(userSettings.getWireThickness()));
            newPC.set("stickThickness",new MDoubleProp(userSettings.getStickThickness()));
            newPC.set("ballRadius",new MDoubleProp(getBallRadius()));
            newPC.set("rendering", new MStringProp(getRendering()));
            newPC.set("downWedge",new MStringProp(userSettings.getDownWedge()));
            newPC.set("coordinateBondStyle",new MStringProp(userSettings.getCoordinateBondStyle()));
            newPC.set("coordinateBondStyleAtMulticenter",new MStringProp(userSettings.getCoordinateBondStyleAtMulticenter()));
            newPC.set("anybond", new MStringProp(getAnyBond()));
            newPC.set("sketchAnyBond", new MStringProp(userSettings.getSketchAnyBond()));
            newPC.set("viewAnyBond", new MStringProp(userSettings.getViewAnyBond()));	
            newPC.set("atomFont", new MFontProp(userSettings.getAtomFont()));
            newPC.set(getDefaultImplicitHPropertyName(), new MStringProp(getImplicitH()));
            newPC.set("lonePairsVisible", new MBooleanProp(getLonePairsVisible()));
            newPC.set("autoscale", new MBooleanProp(getAutoScale()));
            newPC.set("absLabelVisible", new MBooleanProp(isAbsLabelVisible()));
            newPC.set("colorScheme", new MStringProp(getColorScheme()));
            newPC.set("viewCarbonVisibility",new MStringProp(userSettings.getViewCarbonVisibility()));
            newPC.set("sketchCarbonVisibility",new MStringProp(userSettings.getSketchCarbonVisibility()));
            newPC.set("viewLigandOrderVisibility", new MStringProp(userSettings.getViewLigandOrderVisibility()));
            newPC.set("sketchLigandOrderVisibility", new MStringProp(userSettings.getSketchLigandOrderVisibility()));
            newPC.set("rLogicVisible", new MStringProp(userSettings.getRLogicVisible()));
	    newPC.set("peptideDisplayType", new MStringProp(getPeptideDisplayType()));
            newPC.set("zeroBasedAtomIndexing", new MBooleanProp(painterCommon.isZeroBasedAtomIndexingEnabled()));
            newPC.set("valencePropertyVisible", new MBooleanProp(isValencePropertyVisible()));
            newPC.set("ligandErrorVisible", new MBooleanProp(isLigandErrorVisible()));
	    
            globalGUIProperties = newPC;
		}
		else {
		    globalGUIProperties = null;
		}
		return globalGUIProperties; 
	}
	
	/**
	 * Also records the flag under saveguiproperties in the container, creating one if needed.
	 */
	public boolean getSaveGlobalGUIProperties() {
	    boolean saveProps = userSettings.getSaveGUIPropertiesInMRV();
	    if (globalGUIProperties == null) {
	        globalGUIProperties = new MPropertyContainer();
	    }
	    MBooleanProp sp = new MBooleanProp(saveProps);
	    globalGUIProperties.set("saveguiproperties",sp);
	    return saveProps;
	}
	
	/**
	 * Stores the flag in the settings and mirrors it into the container under saveguiproperties.
	 */
	public void setSaveGlobalGUIProperties(boolean flag) {
	    userSettings.setSaveGUIPropertiesInMRV(flag);
	    if (globalGUIProperties == null) {
	        globalGUIProperties = new MPropertyContainer();
	    }
	    MBooleanProp sp = new MBooleanProp(flag);
	    globalGUIProperties.set("saveguiproperties", sp);
	}
	

	
	/**
	 * Reports an error if the MSpace class is missing but carries on. The viewer class is then
	 * created reflectively with (true, code base, false) in an applet and with (true, null)
	 * otherwise.
	 */
	protected CallbackIface loadMSpaceViewer(final String mspaceViewerClassName) throws Exception {
		try {
			Class.forName("beldetia.marvin.space.gui.MSpace");
		}
		catch (ClassNotFoundException cne) {
			errorDisplay.error("MarvinSpace is not available", cne);
		}
		
		Class<?> MSpaceViewerClass = Class.forName(mspaceViewerClassName);
		CallbackIface msw = null;
		if (this.applet != null) {
			msw = (CallbackIface) MSpaceViewerClass.getConstructor(
					new Class[] { boolean.class, URL.class, boolean.class }).newInstance(
					new Object[] { Boolean.TRUE, this.applet.getCodeBase(), Boolean.FALSE });
		}
		else {
			msw = (CallbackIface) MSpaceViewerClass.getConstructor(new Class[] { boolean.class, URL.class }).newInstance(
			        new Object[] { Boolean.TRUE, null });
		}
		return msw;
	}
	
	protected CallbackIface loadMSpaceViewer() throws Exception {
		return loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceViewer");
	}
	
	/**
	 * The callback returns either the window or a throwable as its value. An UnsatisfiedLinkError
	 * whose message mentions a library already loaded in another class loader is reported; other
	 * link errors and exceptions are rethrown. Any other value is reported, and in those reported
	 * cases null is returned.
	 */
	protected Window getMSpaceViewer(CallbackIface msw) throws Exception {
		if (msw == null) {
			return null;
		}
		Object msf = msw.callback("getMSpaceViewer", this);
		Window mspaceDialog = null;
		try {
			mspaceDialog = (Window) msf;
		}
		catch (ClassCastException e) {
			if (msf instanceof UnsatisfiedLinkError) {
				UnsatisfiedLinkError ule = (UnsatisfiedLinkError) msf;
				if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
					errorDisplay.error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
				}
				else {
					throw ule;
				}
			}
			else if (msf instanceof Exception) {
				throw (Exception) msf;
			}
			else {
				errorDisplay.error("Internal error creating MarvinSpace Viewer", e);
			}
		}
		return mspaceDialog;
	}
	
	/**
	 * Same contract as getMSpaceViewer, but the expected value is a JDialog.
	 */
	protected JDialog getMSpaceDialog(CallbackIface msw) throws Exception {
		if (msw == null) {
			return null;
		}
		final Object msf = msw.callback("getMSpaceDialog", this);
		JDialog mspaceDialog = null;
		try {
			mspaceDialog = (JDialog) msf;
		}
		catch (ClassCastException e) {
			if (msf instanceof UnsatisfiedLinkError) {
				UnsatisfiedLinkError ule = (UnsatisfiedLinkError) msf;
				if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
					errorDisplay.error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
				}
				else {
					throw ule;
				}
			}
			else if (msf instanceof Exception) {
				throw (Exception) msf;
			}
			else {
				errorDisplay.error("Internal error creating MarvinSpace Viewer", e);
			}
		}
		return mspaceDialog;
	}
	
	public static void fixAtomChargeForDisplay(MoleculeGraph molecule) {
	        // sets flag 0x10000 on atoms having neither charge nor radical
	        for (int i=0; i<molecule.getAtomCount(); i++) {
                    MolAtom  atom = molecule.getAtom(i);
	           // Only atoms with neither a charge nor a radical are touched; all others keep their
	           // flags.
	           if (!atom.hasCharge() && AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue())) {
	               molecule.getAtom(i).setFlags(~0x10000, 0x10000);
	           }
	        }
	}

	public boolean isPrintEnabled() {
		return printEnabled;
	}

	/**
	 * Enables or disables printing.
	 */
	public void setPrintEnabled(boolean b) {
		// Fired only through the component's own support, not through changeListeners.
		boolean oldValue = isPrintEnabled();
		this.printEnabled = b;
		this.firePropertyChange("printEnabled", oldValue, b);
	}

	public abstract void setLigandOrderVisibility(String visibility);

	public String getLigandOrderVisibility() {
		return "off";
	}
	
	/**
	 * Copies a non-empty naming service URL into a JVM-wide system property, so it affects every
	 * panel in the process.
	 */
	private void configureNameIOService() {
		if ((userSettings != null) && (userSettings.getNameIOServiceURL() != null) && !userSettings.getNameIOServiceURL().isEmpty()) { 
			System.setProperty("beldetia.naming.n2s.webservice", userSettings.getNameIOServiceURL());		
		}
	}

	public void setMoleculeFromFile(File file, Molecule molecule) {
		throw new UnsupportedOperationException("This method is not yet implemented");
		
	}

	public void setMoleculesFromFile(File file, Map<Integer, Molecule> moleculeMap, boolean notSelected) {
		throw new UnsupportedOperationException("This method is not yet implemented");
		
	}

	public void appendMolecule(Molecule molecule) {
		throw new UnsupportedOperationException("This method is not yet implemented");
		
	}

	public void appendMolecules(List<Molecule> molecules) {
		throw new UnsupportedOperationException("This method is not yet implemented");
		
	}

	public void setLoadedGUIProperties(MPropertyContainer guiProperties) {
		throw new UnsupportedOperationException("This method is not yet implemented");
		
	}
	
	/**
	 * Records the saved file as recent and remembers its directory (the file itself if it is a
	 * directory) for saving. It then makes the file current and fires fileSaved to the action
	 * listeners.
	 */
	public void savePerformed(File f) {
		this.addRecentFileToUserSettings(f);
		setSaveCwdToUserSettings(f.isDirectory() ? f: f.getParentFile());
		setFile(f);
		fireActionEvent(new ActionEvent(this, 0, "fileSaved"));
	}

	/**
	 * Climbs the parent chain while the parent is itself an applet and is not the same object.
	 */
	public Applet findTopLevelApplet() {
		Applet a = this.getApplet();
		while(a != null && a.getParent() instanceof Applet && a.getParent() != a) {
			a = (Applet) a.getParent();
		}
		return a;
	}

	public boolean isMPVisible() {
		return userSettings.isMPVisible();
	}

	/**
	 * Repaints the whole panel with repaint rather than through repaintMols.
	 */
	public void setMPVisible(boolean b) {
		painterCommon.setMPVisible(b);	
		userSettings.setMPVisible(b);
		repaint();
	}

    /**
     * Null settings give an empty list. While the addons field is still null, as during
     * construction, a new registry is created and each addon is set up with the settings and this
     * panel, with failures logged per addon; that collection is returned as it is. Later calls
     * wrap the stored collection read-only.
     */
    public Collection<MarvinAddon> getRegisteredAddons() {
        if (userSettings == null) {
            return Collections.emptyList();
        } else if (this.addons == null) {
            Collection<MarvinAddon> addons = new DefaultAddonRegistry(userSettings.isExperimentalFeaturesAreAllowed()).getAddons();
            for (MarvinAddon addon : addons) {
                try {
                    addon.setUpAddon(userSettings);
                    addon.setUpPanel(this);
                } catch (AbstractMethodError e) {
                    MarvinLogger.getMarvinLogger().throwing(addon.getClass().getName(), "setUpAddon, setUpPanel", e);
                } catch (Exception cnfe) {
                    //log the exception
                    MarvinLogger.getMarvinLogger().throwing(addon.getClass().getName(), "setUpAddon, setUpPanel", cnfe);                        
                }
            }

            return addons;
        } else {
            return Collections.unmodifiableCollection(this.addons);
        }
    }

    /**
     * Goes to the painter, the settings and the properties map; no repaint is requested here.
     */
    public void setMarginSize(double size) {
		painterCommon.setMarginSize(size);
		userSettings.setMarginSize(size);
		changeProperty("marginSize", String.valueOf(size));
	}

    public double getMarginSize() {
        return painterCommon.getMarginSize();
    }
	
	/**
	 * Builds export data from the cell's merged properties and the tool's transparency, and shows
	 * a dialog that keeps the proportions. Only on confirmation is the image written to the tool's
	 * chosen file; the dialog is always disposed.
	 */
	public void saveImage(final int cellindex) {		
		ImageExportDialog imageExportDialog = null;
		try {
			final MoleculeGraph m = getMolForImage(cellindex);
			final SaveImageTool sit = getSaveImageTool();
			final ImageExportData imageExportData = new ImageExportDataObject(getMergedProperties(cellindex));
			imageExportData.setTransparent(sit.isTransparent());
			imageExportDialog = getProportionalDialog(sit.getFormat(), imageExportData, SwingUtilities.getWindowAncestor(sit.getParentContainer()));
			imageExportDialog.setVisible(true);
			if (imageExportDialog.getConfirmed()) {
				writeImageToFile(m, sit.getImageFile(), sit.getFormat(), imageExportData);
			}
		}
		finally {
			if (null != imageExportDialog) {
				imageExportDialog.dispose();
			}
		}
	}

	/**
	 * export image 
	 * 
	 * @param format
	 * @param cellindex
	 * @return array of image bytes
	 * @throws IOException 
	 */
	public byte[] toBinFormat(final String format, final int cellindex) throws IOException {		
		// Same export data as saveImage but with no dialog; the bytes are returned instead of
		// written.
		final MoleculeGraph m = getMolForImage(cellindex);
		final SaveImageTool sit = getSaveImageTool();
		final ImageExportData imageExportData = new ImageExportDataObject(getMergedProperties(cellindex));
		imageExportData.setTransparent(sit.isTransparent());
		return getImageBytes(m, format, imageExportData); 		
	}
	
	protected abstract Properties getMergedProperties(final int cellindex);

	protected abstract MoleculeGraph getMolForImage(final int cellindex);

	/**
	 * Exporter parameters come from the export data's properties, the format and the molecule's
	 * document.
	 */
	private byte[] getImageBytes(final MoleculeGraph m, final String format, final ImageExportData imageExportData) throws IOException {
		final String params = ImageExportUtil.createImageExporterParameter(imageExportData.getProperties(), format, m.getDocument());
		return generateImageBytes(m, format, params);
	}

	/**
	 * @param m 
	 * @param format 
	 * @param params
	 * @return the exported image as byte[]
	 * @throws IOException if errors occur during generating the image from molecule
	 */
	private byte[] generateImageBytes(final MoleculeGraph m, final String format, final String params) throws IOException {
		// EMF on Windows is made from the molecule's mrv text. In every other case, or when that
		// gives no bytes, MolExporter exports the document.
		byte[] data = null;
		if (format.equalsIgnoreCase("emf") && BasicEnvironment.isWindows()) {
			data = ImageExportUtil.createEMF(getMrvSourceString(m), params);
		}
		System.out.println(data);
		if (null == data || data.length == 0) {
			data = MolExporter.exportToBinFormat(m.getDocument(), params);
		}
		return data;
	}

	/**
	 * @param m
	 * @return Molecule to MRV string
	 */
	private String getMrvSourceString(final MoleculeGraph m) {
		// An IOException leaves the empty string.
		String mrvSource = "";
		try {
			mrvSource = MolExporter.exportToFormat(m.getDocument(), "mrv");
		}
		catch (IOException e) {

		}
		return mrvSource;
	}

	/**
	 * Connects data changes to the dialog, and dialog edits to a proportional handler that updates
	 * the data.
	 */
	private ImageExportDialog getProportionalDialog(final String format, final ImageExportData imageExportData, final Window parent) {
		final ImageExportDialog imageExportDialog = ImageExportDialogFactory.getImageExportDialogByExtension(format, parent);
		imageExportData.addPropertyChangeListener(imageExportDialog);
		final ImageExportDataHandler imageExportDataHandler = new ImageExportDataProportionalHandler(imageExportData);
		imageExportDialog.addPropertyChangeListener(imageExportDataHandler);

		return imageExportDialog;
	}

	/**
	 * Writes the image and stores the destination as the save location. I/O errors are printed
	 * rather than thrown, and the stream is closed in every case.
	 */
	private void writeImageToFile(final MoleculeGraph m, final File dest, final String format, final ImageExportData imageExportData) {
		FileOutputStream fos = null;
		try {
			try {
				byte[] data = getImageBytes(m, format, imageExportData);
				fos = new FileOutputStream(dest);
				fos.write(data);
				setSaveCwdToUserSettings(dest);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		finally {

			try {
				if (null != fos) {
					fos.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
