package beldetia.marvin.sketch.swing;
import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.StringUtil;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SketchPanel extends MolPanel implements AdjustmentListener,
        ComponentListener, WindowListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {

    public static final ResourceBundle RESOURCES;

    private SketchCanvas sketchCanvas = null;
    private transient KeyboardInput keyboardInput;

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
     * manager object for templates
     */
    private TemplateHandler templateHandler;

    /**
     * Actual sketcher menu bar.
     */
    private JMenuBar currentSketcherMenuBar = null;

    /**
     * Message popup text box handler.
     */
    private MObjectEditor textBoxEditor = null;

    private double sketchScale = 0;
    private double maxScale = 0;
    private double buttonMaxScale = 0;

    private JRootPane rootPane;

    private List<String> disabledGroupTypes;

    /**
     * Holds javascript source to evaluated onMolLoaderFinished event.
     */
    private String molLoaderFinishedJs = null;

    /**
     * Starting at -1000 ms keeps the first exit request outside the 100 ms reuse window in
     * isExitCanceled, so the dialog is always shown the first time.
     */
    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;

    /**
     * Whether to ask confirmation on exit when there are unsaved changes
     */
    private boolean confirmExit = true;

    private SketchGUIModule guiModule;

    private EditorTool currentTool;

    /**
     * Manager object of loaded docking modules.
     */
    private AloeDockHandler dockHandler;

    private String configurationURL = null;

    private String shortcutURL = null;

    private String customizationDirectory;

    /**
     * Whether to show yes-no dialog when a transfer to JavaScript is performed.
     */
    private boolean showTransferDialog;

    /**
     * Whether the toolbars can be detached or not.
     */
    private boolean toolbarFloatable = true;

    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;

    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;

    private Timer configurationSaveTimer;

    private String serializedConfigurationURL = null;

    /**
     * Actual value of valenceCheckEnabled applet/application attribute.
     */
    private boolean isValenceCheckEnabledParameter = true;

    private boolean transferSelection = true;

    private boolean useComponentActions = false;

    private AbbrevGroupStorage abbrevgroupStorage = null;

    private boolean isViewRotated = false;

    private MouseAdapter mouselistener;

    private boolean pseudoEnabled = true;

    @Override
    protected void molInit() throws Throwable {

        // This is the default when neither "scale" nor "mag" is given.
        sketchScale = MolPainterCommon.DEFAULT_PAINT_SCALE;

        super.molInit();

        // Defaults for the "stickdst" and "mergedst" parameters.
        double sr = 0.3, mr = 0.1;
        String s;

        if ((s = getParameter("experimental")) != null) {
            setAllowExperimentalFeatures(Boolean.parseBoolean(s));
            // The flag is also copied into a JVM-wide system property, which every component in
            // the process can see.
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

        if ((s = getParameter("terminalBondDeletionStyle")) != null) {
            // An explicit parameter wins and is also written to user settings; otherwise the
            // stored setting decides whether deleting a terminal bond removes its atom.
            getEditor().setDeleteRemovesTerminalAtoms(s.equals("withAtom"));
            userSettings.setTerminalBondDeletionStyle(s);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(userSettings.getTerminalBondDeletionStyle().equals("withAtom"));
        }

        if ((s = getParameter("useComponentActions")) != null) {
            useComponentActions = isTrue(s);
            updateModuleActionMap();
        }

        if ((s = getParameter("transferSelection")) != null) {
            transferSelection = isTrue(s);
        }

        // Parse failures here and in the other numeric parameters are not caught, so they
        // propagate out of molInit.
        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.parseDouble(s);
        }

        if ((s = getParameter("maxscale")) != null) {
            maxScale = Double.parseDouble(s);
            userSettings.setProperty("maxScale", s, false); // Make UserSettings update its own maxScale
        }

        if ((s = getParameter("menubar")) != null) {
            hasmenubar = isTrue(s);
            // The dock handler may not exist yet; in that case only hasmenubar records the choice,
            // and it is read again further down.
            if (dockHandler != null) {
                dockHandler.setHandleMenuBar(hasmenubar);
            }
        }

        if ((s = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(s);
        }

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

        int undo = 50;

        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        if ((s = getParameter("disabledGroupTypesOnUI")) != null) {
            // The greedy leading .* makes group 1 the last separator character in the string, and
            // only that character is used to split. For example "A,B;C" gives separator ";" and
            // the list ["A,B", "C"]. An empty value matches neither branch and leaves
            // disabledGroupTypes null.
            Matcher m = Pattern.compile(".*([,;:|/\\\\-]).*").matcher(s);
            if (m.matches() && m.groupCount() > 0) {
                String separator = m.group(1);
                disabledGroupTypes = Arrays.asList(s.split(separator));
            } else if (!s.isEmpty()) {
                disabledGroupTypes = Arrays.asList(new String[]{s});
            }
        }

        getEditor().initAllowedElements(getParameter("elements"));
        getEditor().initAllowedExtraBonds(getParameter("extraBonds"));
        // Any value of "anyatom", even "false", turns this option on, because only its presence is
        // tested.
        getEditor().initAllowedQueryAtoms(getParameter("queryAtoms"), getParameter("anyatom") != null);
        getEditor().initAllowedAtomStrings(getParameter("atomStrings"));
        // Turning off special nodes also clears pseudoEnabled.
        if ((s = getParameter("disableSpecialNodes")) != null && isTrue(s)) {
            getEditor().disableSpecialNode();
            pseudoEnabled = false;
        }

        if ((s = getParameter("reactionSupport")) != null) {
            getEditor().setReactionSupported(isTrue(s));
        }

        setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacingInCCLengthUnit());

        setStickdst(sr);
        setMergedst(mr);
        setUndo(undo);
        // The field is cleared before the call so setScale never gets the value already stored;
        // keep this order.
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
        if ((s = getParameter("detach")) != null) {
            s = StringUtil.toLowerCase(s);
            // "show" detaches and opens the window; both "show" and "hide" switch to button mode,
            // which is applied near the end of molInit.
            showwindow = s.indexOf("show") != -1;
            setDetached(showwindow);

            buttononly = showwindow || s.indexOf("hide") != -1;

            // "size=<width>x<height>" sets the preferred canvas size
            int i = s.indexOf("size=");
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

            // Everything after "maxscale=" is parsed as one number, so this item must come last in
            // the detach value, or parseDouble throws.
            String maxS = "maxscale=";
            i = s.indexOf(maxS);
            if (i != -1) {
                i += maxS.length();
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }

        }

        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }

        if ((s = getParameter("viewonly")) != null && isTrue(s)) {
            // Assigned after "menuconfig" is read, so view-only mode overrides a custom menu
            // configuration.
            configurationURL = SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }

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

        templateHandler.init();
        templateHandler.setProperties();

        boolean abbrevGroupsAllowed = true;
        if ((s = getParameter("abbrevgroupsAllowed")) != null) {
            // Boolean.valueOf gives false for any value other than "true", ignoring case.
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
            String corporateAbbrevGroupsFile = "";
            if ((s = getParameter("customAbbrevgroups")) != null) {
                corporateAbbrevGroupsFile = s;
            }

            if (!corporateAbbrevGroupsFile.isEmpty()) {
                // File names may be separated by commas or pipes and are trimmed, so "a.txt,
                // b.txt|c.txt" adds three files.
                for (String file : corporateAbbrevGroupsFile.split("[,|]")) {
                    abbrevgroupStorage.addCustomFile(file.trim());
                }
            }

            abbrevgroupStorage.setUserAbbreviationsAllowed(userAbbrevGroupsAllowed);

            // User templates are initialised only when abbreviated groups are allowed.
            initUserTemplates();
        }

        loadPersonalization();
        getGUIModule().bindComponent(this);

        // Only when saving is enabled do dock changes reach stateChanged and its save timer.
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }

        if (hasmenubar) {
            getDockHandler().setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null) {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }

        // Without a "defaultTool" parameter the sketcher starts in select mode.
        if ((s = getParameter("defaultTool")) != null) {
            setSketchMode(s);
        } else {
            setSketchMode(Mode.SELECT.toString());
        }

        if ((s = getParameter("zoomToScaffoldOnLoad")) != null) {
            userSettings.setZoomToScaffoldOnLoad(isTrue(s));
        }

        // Button mode is set after the menus, tool and key bindings are in place.
        setButtonmode(buttononly);
        if (showwindow) {
            setWinmode(true);
        }

        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

        if (applet != null) {
            // The checker configuration URL is read only when running as an applet.
            if ((s = getParameter("checkerConfigURL")) != null) {
                userSettings.setCheckerConfigURL(s);
            }
        }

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
        // False before the template handler exists.
        return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
    }

    public void setTemplateWindowVisible(boolean b) {
        beginHourglass();
        try {

            templateHandler.setTemplateLibraryManagerVisible(b);

            // notify listeners again when the opened window is closed
            if (b) {
                // The change event is fired now and fired again when the opened manager window
                // closes.
                templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(java.awt.event.WindowEvent e) {
                        fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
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
        // From here on the panel's resulting properties are used, not the argument.
        p = getProperties();

        templateHandler.setProperties(p);

        if (isAbbrevGroupLoadingEnabled()) {
            loadAbbrevGroups();
        }
    }

    @Override
    public String getFormat() {
        String fmt = super.getFormat();
        // A null format is treated as "DEFAULT", which resolves to the document's input format
        // when one is known.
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
        synchronized (getMolPanelLock()) {
            boolean undoSuccesful = false;
            // While the label editor shows an unfinished label, undo only discards that label and
            // leaves the document history alone. It still counts as successful so the view state
            // below is refreshed.
            if (currentTool instanceof LabelEditorSM && currentTool.isFloatingObjectPainted()) {
                resetCurrentTool();
                undoSuccesful = true;
            } else {
                undoSuccesful = getEditor().undo();
                resetCurrentTool();
            }
            // Scale, clean dimension and scrollbars are restored from the editor only after a
            // successful step; controls and canvas are refreshed either way.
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
        currentTool.reset();
    }

    /**
     * Does the action of the redo button.
     */
    public void redo() {
        synchronized (getMolPanelLock()) {
            boolean redoSuccessful = false;
            // Same rule as in undo: an unfinished label is discarded instead of redoing a document
            // step. Unlike undo, this does not clear isViewRotated.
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

        Molecule mol = getMol();
        if (mol != null) {
            setValenceCheckOptions(mol);
        }
    }

    @Override
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            super.startstop(stopped);
            // A null canvas means molInit has not run, so there is nothing to stop or save.
            if (sketchCanvas != null) { // was initialized
                if (stopped) {
                    // panel stop
                    sketchCanvas.popupHidden(); // hide actual popup window

                    configurationSaveTimer.stop();
                    savePersonalisation();
                    // The loaders are static and shared by every panel in the process, so stopping
                    // any one panel interrupts them for all. If interrupting is not permitted, the
                    // thread is demoted to minimum priority instead.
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
                        // A comma-separated list of module nicknames, each moved ahead of the
                        // default background modules.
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
     * Created once per class and filled with the default background modules; later panels reuse
     * the same scheduler, including priorities already set.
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
     * A new loader thread starts only when none is alive, so restarting a panel does not start a
     * second one.
     */
    private static synchronized void startBackgroundScheduledLoader(Scheduler schedule) {
        if (bgloader == null || !bgloader.isAlive()) {
            bgloader = new ScheduledLoader(6000, Thread.MIN_PRIORITY);
            bgloader.setScheduler(schedule);
            bgloader.start();
        }
    }

    private static synchronized void initPreloadscheduler() {
        if (preschedule == null) {
            preschedule = new Scheduler();
        }
    }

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
        return JOptionPane.showConfirmDialog(this,
                RESOURCES.getString("exitQuestion"),
                RESOURCES.getString("exitQuestionTitle"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    private int showConfirmTransferDialog() {
        // When confirmation is off, callers get YES and proceed without a prompt.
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
        // Applets, panels with confirmation turned off and panels embedded in a parent panel never
        // prompt.
        if (applet != null || !isConfirmExit() || getParentMolPanel() != null) {
            return false;
        }

        MolEditor med = getEditor();
        // An unedited or empty document never needs a prompt.
        if (!med.isDocumentEdited() || med.isEmpty()) {
            return false;
        }

        int r = JOptionPane.NO_OPTION;

        // a repeated request shortly after the dialog reuses its answer
        if (System.currentTimeMillis() - lastExitDialogTime < 100 || lastExitDialogAnswer <= JOptionPane.NO_OPTION) {
            return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
        }
        r = showIsSaveDialog();

        lastExitDialogTime = System.currentTimeMillis();
        lastExitDialogAnswer = r;

        if (r == JOptionPane.NO_OPTION) {
            return false; // User chooses "No" on the dialog box
        }

        if (r != JOptionPane.YES_OPTION) {
            return true; // exit canceled
        }

        // saved?
        saveMolfile(getFile(), med.getMol(), null);

        if (isSavedBeforeExit) {
            return false; // saved
        } // else - not saved

        // The save did not complete, so the stored answer becomes Cancel and the next exit request
        // asks again instead of reusing Yes.
        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
        return true; // "cancel" chosen in the save dialog box
    }

    @Override
    public void destroy() {
        if (applet != null) {
            rootPane = null;
            applet = null;
        }

        super.destroy();

        // The dock handler is disposed before the GUI module, and only when a GUI module exists.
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
        setEditorMode(0);

        UserSettings settings = getUserSettings();

        // The background is stored separately for 3D and 2D views, based on the current clean
        // dimension.
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }

        // The color scheme is saved only when it was changed from the GUI.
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
        // Layout is validated before every paint.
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
        markMenuDirty();
        // Restarting the timer on each change merges a burst of changes into one save after the
        // timer delay.
        configurationSaveTimer.restart();
    }

    @Override
    public void windowOpened(WindowEvent ev) {
    }

}
