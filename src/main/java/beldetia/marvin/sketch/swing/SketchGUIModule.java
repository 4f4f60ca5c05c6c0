package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.command.NewCommand;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.swing.actions.RecentStyleSheetsAction;
import beldetia.marvin.sketch.swing.actions.RectangleSelectModeAction;
import beldetia.marvin.sketch.swing.actions.ToggleGuidesAction;
import beldetia.marvin.sketch.swing.actions.ZoomInAction;
import beldetia.marvin.sketch.swing.actions.ZoomOutAction;
import beldetia.marvin.sketch.swing.actions.ZoomToolAction;
import beldetia.marvin.sketch.swing.actions.calculation.CNMRAction;
import beldetia.marvin.sketch.swing.actions.calculation.HNMRAction;
import beldetia.marvin.sketch.swing.actions.calculation.SolubilityAction;
import beldetia.marvin.sketch.swing.actions.calculation.SpectrumViewAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertAnalysisBoxAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertArrowAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertBracesAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertChevronsAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertElectronFlow2Action;
import beldetia.marvin.sketch.swing.actions.graphics.InsertElectronFlowAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertEllipseAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertLineAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertPolyLineAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertRectangleAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertRoundBracketAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertRoundedRectangleAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertSquareBracketAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertTextBoxAction;
import beldetia.marvin.sketch.swing.actions.graphics.InsertTwoHeadedArrowAction;
import beldetia.marvin.sketch.swing.actions.group.EditSGroupAction;
import beldetia.marvin.sketch.swing.actions.group.ExpandSGroupAction;
import beldetia.marvin.sketch.swing.actions.object.RemoveObjectAction;
import beldetia.marvin.sketch.swing.actions.property.WireframeAndKnobsRenderingAction;
import beldetia.marvin.sketch.swing.actions.structure.EditMoleculePropertiesAction;
import beldetia.marvin.sketch.swing.actions.structure.ManualMapAction;
import beldetia.marvin.sketch.swing.actions.structure.MergeReactionFragsAction;
import beldetia.marvin.sketch.swing.actions.structure.SplitReactionFragsAction;
import beldetia.marvin.sketch.swing.modules.services.spi.ServicesStubAction;
import beldetia.marvin.sketch.tool.BoldModeSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.ChainSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.RubberSM;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;
import beldetia.util.DotfileUtil;
import beldetia.util.NetUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The sketcher's menus, toolbars, popup menus and named actions. The actions are registered in
 * the module under the names the panel and the key bindings use ("rectangleSelectMode",
 * "eraseMode", "insertChain", "bond.single" ... "bond.coord", "atom.C" ..., "zoomIn", "clean2D",
 * ...). The user's choices (visible toolbars, large icons, key shortcuts) are the
 * personalisation, kept as a properties file in the customization directory (the user's Marvin
 * directory by default).
 */
public class SketchGUIModule extends GUIModule implements CommonStatusBar.PageActionProvider {

    /**
     * The file name inside the personalisation directory, or of the dotfile when no directory is
     * set.
     */
    private static final String PERSONALISATION_FILE = "marvin.sketch.gui.properties";
    /**
     * This order sets the order of the atom actions, the atoms toolbar and the atom popup menu.
     */
    private static final String[] ELEMENTS = {"H", "C", "N", "O", "S", "P", "F", "Cl", "Br", "I"};

    private final SketchPanel panel;
    /**
     * Insertion order is kept, so the write and apply loops walk the actions in registration
     * order.
     */
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    private final Map<String, JToolBar> toolBars = new LinkedHashMap<String, JToolBar>();
    private final List<JPopupMenu> popups = new ArrayList<JPopupMenu>();
    private JMenuBar menuBar;
    private String personalizationDirectory;
    /**
     * Set after a load, even when no personalisation file existed.
     */
    private boolean configurationLoaded;
    private ActionMap actionMap;

    /**
     * @param panel the sketch panel
     * @param configurationURL a personalisation to start from (properties, see the class
     *        comment), or null
     * @throws ConfigurationException if that personalisation cannot be read
     */
    public SketchGUIModule(SketchPanel panel, String configurationURL) throws ConfigurationException {
        super();
        this.panel = panel;
        // Actions come first because the toolbars look them up by id. Toolbars come before the
        // personalisation because it sets their visibility.
        createActions();
        createToolBars();
        if (configurationURL != null) {
            try {
                loadPersonalisation(configurationURL, null);
            } catch (IOException e) {
                // The IOException is kept as the cause.
                throw new ConfigurationException("Cannot read the GUI configuration " + configurationURL, e);
            }
        }
    }

    // ------------------------------------------------------------------ actions

    private void createActions() {
        add("rectangleSelectMode", "Select", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
                new RectangleSelectModeAction(panel));
        add("eraseMode", "Erase", null, new ModeAction(panel) {
            private static final long serialVersionUID = 1L;

            @Override
            protected EditorTool createSketchMode() {
                return new RubberSM(getEditor(), getPanel(), getPanel().getCanvas());
            }
        });
        add("insertChain", "Chain", null, new ModeAction(panel) {
            private static final long serialVersionUID = 1L;

            @Override
            protected EditorTool createSketchMode() {
                return new ChainSM(getEditor(), getPanel(), false);
            }
        });
        bond("bond.single", "Single bond", MolBond.SINGLE);
        bond("bond.double", "Double bond", MolBond.DOUBLE);
        bond("bond.triple", "Triple bond", MolBond.TRIPLE);
        bond("bond.aromatic", "Aromatic bond", MolBond.AROMATIC);
        // The bond type and the stereo flags are OR-ed into one int for BondSM.createBond.
        bond("bond.singleUp", "Single up (wedge)", MolBond.SINGLE | StereoConstants.UP);
        bond("bond.singleDown", "Single down (hash)", MolBond.SINGLE | StereoConstants.DOWN);
        bond("bond.singleEither", "Single up or down", MolBond.SINGLE | StereoConstants.WAVY);
        bond("bond.doubleCT", "Double cis or trans", MolBond.DOUBLE | StereoConstants.CTUNSPEC);
        bond("bond.doubleCTU", "Double cis/trans unspecified", MolBond.DOUBLE | StereoConstants.CTUNSPEC
                | StereoConstants.STEREO_CARE);
        bond("bond.singleOrDouble", "Single or double", MolBond.SINGLE_OR_DOUBLE);
        bond("bond.singleOrAromatic", "Single or aromatic", MolBond.SINGLE_OR_AROMATIC);
        bond("bond.doubleOrAromatic", "Double or aromatic", MolBond.DOUBLE_OR_AROMATIC);
        bond("bond.any", "Any bond", MolBond.ANY);
        bond("bond.coord", "Coordinate bond", MolBond.COORDINATE);
        for (String s : ELEMENTS) {
            // The atomic number is looked up once per element here, and the tool factory below
            // captures it.
            final int z = PeriodicSystem.findAtomicNumber(s);
            add("atom." + s, s, null, new ModeAction(panel) {
                private static final long serialVersionUID = 1L;

                @Override
                protected EditorTool createSketchMode() {
                    return new beldetia.marvin.sketch.tool.AtomSM(getEditor(), getPanel(), new MolAtom(z));
                }
            });
        }
        add("boldMode", "Bold bond", null, new ModeAction(panel) {
            private static final long serialVersionUID = 1L;

            @Override
            protected EditorTool createSketchMode() {
                return new BoldModeSM(getEditor(), getPanel());
            }
        });
        add("reactionArrow0", "Reaction arrow", null, new InsertArrowAction(panel));
        add("insertElectronFlow", "Electron flow", null, new InsertElectronFlowAction(panel));
        add("addAnalysisBox", "Analysis box", null, new InsertAnalysisBoxAction(panel));
        add("insertTextBox", "Text", null, new InsertTextBoxAction(panel));
        // VK_ADD and VK_SUBTRACT are the numeric keypad plus and minus keys.
        add("zoomIn", "Zoom in", KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK),
                new ZoomInAction(panel));
        add("zoomOut", "Zoom out", KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK),
                new ZoomOutAction(panel));
        // The lambda runs each time the action fires, not now.
        add("new", "New", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), run(() -> panel.execute(new NewCommand())));
        add("open", "Open...", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), run(panel::doOpen));
        add("save", "Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), run(panel::doSave));
        add("saveAs", "Save As...", null, run(panel::doSaveAs));
        add("print", "Print...", KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK), run(panel::doPrint));
        add("undo", "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), run(panel::undo));
        add("redo", "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), run(panel::redo));
        add("cut", "Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), run(panel::doCut));
        add("copy", "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), run(panel::doCopy));
        add("copyAs", "Copy As...", null, run(panel::doCopyAs));
        add("paste", "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), run(panel::doPaste));
        add("selectAll", "Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK),
                run(panel::doSelectAll));
        // The argument follows the action name: 2 for clean2D, 3 for clean3D.
        add("clean2D", "Clean 2D", KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK),
                run(() -> panel.doClean(2)));
        add("clean3D", "Clean 3D", KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK),
                run(() -> panel.doClean(3)));
        add("periodicTable", "Periodic Table...", null, run(() -> panel.setPeriodicSystemVisible(true)));
        add("abbrevGroups", "Abbreviated Groups...", null, run(panel::doAbbrevGroups));
        add("genericAtoms", "Generic Atoms...", null, run(panel::doGenerics));
        add("format", "Format...", null, run(panel::doFormatMolecule));
        add("documentSettings", "Document Settings...", null, run(panel::doDocumentSettings));
        add("rlogic", "R-logic...", null, run(panel::doRlogic));
        add("source", "Source...", null, run(panel::doSource));
        add("resetView", "Reset View", null, run(panel::doResetView));
        add("insertLine", "Line", null, new InsertLineAction(panel));
        add("insertTwoHeadedArrow", "Two-headed arrow", null, new InsertTwoHeadedArrowAction(panel));
        add("insertPolyline", "Polyline", null, new InsertPolyLineAction(panel));
        add("insertRectangle", "Rectangle", null, new InsertRectangleAction(panel));
        add("insertRoundedRectangle", "Rounded rectangle", null, new InsertRoundedRectangleAction(panel));
        add("insertEllipse", "Ellipse", null, new InsertEllipseAction(panel));
        add("insertElectronFlow2", "Electron pair flow", null, new InsertElectronFlow2Action(panel));
        add("bracket.round", "Round brackets", null, new InsertRoundBracketAction(panel));
        add("bracket.square", "Square brackets", null, new InsertSquareBracketAction(panel));
        add("bracket.braces", "Braces", null, new InsertBracesAction(panel));
        add("bracket.chevrons", "Chevrons", null, new InsertChevronsAction(panel));
        add("removeObject", "Remove Object", null, new RemoveObjectAction(panel));
        add("editSGroup", "Edit S-group...", null, new EditSGroupAction(panel));
        add("expandSGroup", "Expand S-group", null, new ExpandSGroupAction(panel));
        add("manualMap", "Map Atoms Manually", null, new ManualMapAction(panel));
        add("mergeReactionFrags", "Merge Reaction Fragments", null, new MergeReactionFragsAction(panel));
        add("splitReactionFrags", "Split Reaction Fragments", null, new SplitReactionFragsAction(panel));
        // This action is built without the panel, which is set separately before it is registered.
        EditMoleculePropertiesAction props = new EditMoleculePropertiesAction();
        props.setSketchPanel(panel);
        add("moleculeProperties", "Molecule Properties...", null, props);
        add("zoomTool", "Zoom", null, new ZoomToolAction(panel));
        add("guides", "Guides", null, new ToggleGuidesAction(panel));
        add("wireframeKnobs", "Wireframe with Knobs", null, new WireframeAndKnobsRenderingAction(panel));
        // Each firing flips the current status bar visibility.
        add("statusBar", "Status Bar", null, run(() -> panel.doSetStatusBarVisible(!panel.isStatusBarVisible())));
        add("recentStyleSheets", "Recent Style Sheets", null, new RecentStyleSheetsAction(panel));
        add("preferences", "Preferences...", null, run(panel::doPreferences));
        add("services", "Services", null, new ServicesStubAction(panel));
        add("cnmr", "CNMR Prediction", null, new CNMRAction(panel));
        add("hnmr", "HNMR Prediction", null, new HNMRAction(panel));
        add("spectrumView", "NMR Spectrum Viewer", null, new SpectrumViewAction(panel));
        add("solubility", "Aqueous Solubility", null, new SolubilityAction(panel));
        add("close", "Close", null, run(panel::doClose));
    }

    /**
     * The flags are captured by the tool factory, so each bond action always builds bonds of the
     * same kind.
     */
    private void bond(String id, String name, final int flags) {
        add(id, name, null, new ModeAction(panel) {
            private static final long serialVersionUID = 1L;

            @Override
            protected EditorTool createSketchMode() {
                return new BondSM(getEditor(), getPanel(), BondSM.createBond(flags));
            }
        });
    }

    /**
     * The display name serves as both menu text and tooltip, and the id is the action command.
     * Adding an id twice replaces the earlier entry in the map.
     */
    private void add(String id, String name, KeyStroke key, Action a) {
        a.putValue(Action.NAME, name);
        a.putValue(Action.SHORT_DESCRIPTION, name);
        a.putValue(Action.ACTION_COMMAND_KEY, id);
        if (key != null) {
            a.putValue(Action.ACCELERATOR_KEY, key);
        }
        actions.put(id, a);
        getActions().addAction(id, a);
    }

    private static Action run(final Runnable r) {
        return new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                r.run();
            }
        };
    }

    /** A tool action that may be fired without an event (the panel preloads the bond tools so). */
    private abstract static class ModeAction extends AbstractSketchModeAction {
        private static final long serialVersionUID = 1L;

        ModeAction(SketchPanel p) {
            super(p);
        }
    }

    // ------------------------------------------------------------------ menus and toolbars

    private void createToolBars() {
        // A null entry in the id list becomes a separator.
        toolBar("general", "new", "open", "save", null, "undo", "redo", null, "cut", "copy", "paste", null,
                "zoomIn", "zoomOut", null, "clean2D");
        toolBar("tools", "rectangleSelectMode", "eraseMode", "insertChain", null, "bond.single", "bond.double",
                "bond.triple", "bond.singleUp", "bond.singleDown", null, "reactionArrow0", "insertTextBox");
        // One slot per element plus one for the periodic table at the end.
        String[] atoms = new String[ELEMENTS.length + 1];
        for (int i = 0; i < ELEMENTS.length; i++) {
            atoms[i] = "atom." + ELEMENTS[i];
        }
        atoms[ELEMENTS.length] = "periodicTable";
        toolBar("atoms", atoms);
    }

    private void toolBar(String id, String... ids) {
        JToolBar tb = new JToolBar(id);
        tb.setName(id);
        tb.setRollover(true);
        for (String a : ids) {
            if (a == null) {
                tb.addSeparator();
            } else {
                // Every id used here must already be registered. The buttons are made
                // non-focusable, so clicking one does not take keyboard focus.
                tb.add(actions.get(a)).setFocusable(false);
            }
        }
        toolBars.put(id, tb);
        addToolBar(id, tb);
    }

    private JMenu menu(String name, String... ids) {
        JMenu m = new JMenu(name);
        for (String a : ids) {
            if (a == null) {
                m.addSeparator();
            } else {
                JMenuItem item = menuItem(actions.get(a));
                // Uses the action name when the item built from the action has no text.
                if (item.getText() == null || item.getText().isEmpty()) {
                    item.setText((String) actions.get(a).getValue(Action.NAME));
                }
                m.add(item);
            }
        }
        return m;
    }

    /**
     * The sketcher's menu bar: File, Edit, View, Structure, Insert, Tools (the plugins found, the
     * NMR predictions and spectrum viewer, aqueous solubility), Services and Help.
     */
    @Override
    public synchronized JMenuBar getMenuBar() {
        // Built once and cached; synchronized so that concurrent callers share one bar. dispose
        // clears it, so the next call builds it again.
        if (menuBar == null) {
            menuBar = new JMenuBar();
            menuBar.add(menu("File", "new", "open", "save", "saveAs", null, "print", null, "close"));
            menuBar.add(menu("Edit", "undo", "redo", null, "cut", "copy", "copyAs", "paste", "removeObject", null,
                    "selectAll", null, "format", "documentSettings", "recentStyleSheets", "source", null,
                    "preferences"));
            menuBar.add(menu("View", "zoomIn", "zoomOut", "zoomTool", "resetView", null, "wireframeKnobs", "guides",
                    "statusBar"));
            menuBar.add(menu("Structure", "clean2D", "clean3D", null, "rlogic", "moleculeProperties", null,
                    "editSGroup", "expandSGroup", null, "manualMap", "mergeReactionFrags", "splitReactionFrags"));
            menuBar.add(menu("Insert", "periodicTable", "abbrevGroups", "genericAtoms", null, "reactionArrow0",
                    "insertTwoHeadedArrow", "insertElectronFlow2", "insertTextBox", null, "insertLine",
                    "insertPolyline", "insertRectangle", "insertRoundedRectangle", "insertEllipse", null,
                    "bracket.round", "bracket.square", "bracket.braces", "bracket.chevrons"));
            JMenu tools = panel.createToolsMenu();
            JMenu nmr = menu("NMR", "cnmr", "hnmr", "spectrumView");
            nmr.setMnemonic('N');
            // The separator is added only when the tools menu already has items, so it never leads
            // the menu.
            if (tools.getItemCount() > 0) {
                tools.addSeparator();
            }
            tools.add(nmr);
            tools.add(menuItem(actions.get("solubility")));
            menuBar.add(tools);
            // This cast relies on "services" being registered as a ServicesStubAction in
            // createActions.
            menuBar.add(((ServicesStubAction) actions.get("services")).getMenuItem());
            JMenu help = new JMenu("Help");
            populateHelpMenu(help);
            menuBar.add(help);
        }
        return menuBar;
    }

    /** The small menu bar of the view button (panel in button mode): the View menu. */
    public JMenuBar getViewButtonMenuBar() {
        // A new bar on every call; it is not cached, unlike getMenuBar.
        JMenuBar mb = new JMenuBar();
        mb.add(menu("View", "zoomIn", "zoomOut", "resetView"));
        return mb;
    }

    /** Adds the help items to a menu. */
    public void populateHelpMenu(Container menu) {
        JMenuItem help = new JMenuItem("MarvinSketch Help");
        help.addActionListener(e -> NetUtil.openURL("https://docs.example/sketch-help"));
        menu.add(help);
    }

    /**
     * Shows the popup menu of an object kind ("atom", "bond", "object" or "edit") where the mouse
     * event happened.
     * @return the menu shown
     */
    public JPopupMenu showPopup(String id, MouseEvent e) {
        // A new popup on each call. It is kept so that updateUI reaches it, and the list only
        // grows until dispose.
        JPopupMenu p = new JPopupMenu();
        if ("bond".equals(id)) {
            for (String a : new String[] {"bond.single", "bond.double", "bond.triple", "bond.aromatic",
                "bond.singleUp", "bond.singleDown"}) {
                p.add(new JMenuItem(actions.get(a)));
            }
        } else if ("atom".equals(id)) {
            for (String s : ELEMENTS) {
                p.add(new JMenuItem(actions.get("atom." + s)));
            }
            p.addSeparator();
            p.add(new JMenuItem(actions.get("periodicTable")));
        } else {
            for (String a : new String[] {"undo", "redo", "cut", "copy", "paste", "selectAll"}) {
                p.add(new JMenuItem(actions.get(a)));
            }
        }
        popups.add(p);
        Component c = e.getComponent();
        // Coordinates are relative to the component that received the mouse event.
        p.show(c, e.getX(), e.getY());
        return p;
    }

    /** Lets the user drag the toolbars out of their dock, or not. */
    public void setToolbarFloatable(boolean b) {
        for (JToolBar tb : toolBars.values()) {
            tb.setFloatable(b);
        }
    }

    /** Enables or disables every item of a toolbar. */
    public ToolBarController getToolBarController(String id) {
        // The controller does nothing when given a null toolbar.
        return new ToolBarController(getToolBar(id));
    }

    /** Switches the items of one toolbar on and off together. */
    public static class ToolBarController {
        private final JToolBar toolBar;

        ToolBarController(JToolBar tb) {
            toolBar = tb;
        }

        public void setEnabled(boolean b) {
            if (toolBar != null) {
                // Disabling the toolbar alone leaves its buttons enabled, so each component is set
                // too.
                toolBar.setEnabled(b);
                for (Component c : toolBar.getComponents()) {
                    c.setEnabled(b);
                }
            }
        }
    }

    /** Applies the current look and feel to the menus, toolbars and popups. */
    public void updateUI() {
        if (menuBar != null) {
            SwingUtilities.updateComponentTreeUI(menuBar);
        }
        for (JToolBar tb : toolBars.values()) {
            SwingUtilities.updateComponentTreeUI(tb);
        }
        for (JPopupMenu p : popups) {
            SwingUtilities.updateComponentTreeUI(p);
        }
    }

    /**
     * Puts the module's actions into a component's action map (under their names), or, with null,
     * takes them out of the map they were put in.
     */
    public void setActionMap(ActionMap map) {
        // Removes the actions from the previous map first, by name, so the module does not stay in
        // a map it was moved out of. An entry that someone else put under the same name is removed
        // as well.
        if (actionMap != null) {
            for (String id : actions.keySet()) {
                actionMap.remove(id);
            }
        }
        actionMap = map;
        if (map != null) {
            for (Map.Entry<String, Action> e : actions.entrySet()) {
                map.put(e.getKey(), e.getValue());
            }
        }
    }

    // ------------------------------------------------------------------ personalisation

    public void setPersonalizationDirectory(String dir) {
        personalizationDirectory = dir;
    }

    @Override
    public boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    private File personalisationFile() {
        // Without a directory, the file is the dotfile of the same name.
        return personalizationDirectory != null ? new File(personalizationDirectory, PERSONALISATION_FILE)
                : DotfileUtil.getDotFile(PERSONALISATION_FILE);
    }

    /** Reads the user's personalisation, if there is one. */
    public void loadPersonalisation() throws IOException {
        File f = personalisationFile();
        // A missing file is not an error; the module still counts as loaded.
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                apply(read(in));
            }
        }
        configurationLoaded = true;
    }

    /**
     * Reads a personalisation and a key shortcut list ("name=keystroke" lines, e.g.
     * "clean2D=ctrl shift C") from URLs or files; either may be null.
     */
    public void loadPersonalisation(String configurationURL, String shortcutURL) throws IOException {
        if (configurationURL != null) {
            try (InputStream in = open(configurationURL)) {
                apply(read(in));
            }
        }
        if (shortcutURL != null) {
            try (InputStream in = open(shortcutURL)) {
                Properties keys = read(in);
                // In this file the keys are bare action ids, without the "key." prefix the
                // personalisation file uses.
                for (String name : keys.stringPropertyNames()) {
                    Action a = actions.get(name);
                    KeyStroke k = KeyStroke.getKeyStroke(keys.getProperty(name));
                    // Names that are not actions and strings that KeyStroke.getKeyStroke cannot
                    // parse (it returns null) are skipped.
                    if (a != null && k != null) {
                        a.putValue(Action.ACCELERATOR_KEY, k);
                    }
                }
            }
        }
        configurationLoaded = true;
    }

    /** Writes the visible toolbars, the icon size and the key shortcuts. */
    public void writePersonalisation() throws IOException {
        Properties p = new Properties();
        for (Map.Entry<String, JToolBar> e : toolBars.entrySet()) {
            // For example "toolbar.tools.visible=false".
            p.setProperty("toolbar." + e.getKey() + ".visible", Boolean.toString(e.getValue().isVisible()));
        }
        p.setProperty("largeIcons", Boolean.toString(getUseLargeIcons()));
        for (Map.Entry<String, Action> e : actions.entrySet()) {
            Object k = e.getValue().getValue(Action.ACCELERATOR_KEY);
            if (k != null) {
                // KeyStroke.toString gives a form that getKeyStroke parses back, for example
                // "key.save=ctrl pressed S".
                p.setProperty("key." + e.getKey(), k.toString());
            }
        }
        File f = personalisationFile();
        // The absolute path ensures the parent is not null for a bare file name. A failed mkdirs
        // shows up as the stream failing to open.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "MarvinSketch GUI");
        }
    }

    private static InputStream open(String location) throws IOException {
        File f = new File(location);
        // An existing local path is read as a file, and anything else is parsed as a URL. A
        // malformed URL throws MalformedURLException, which is an IOException.
        return f.exists() ? new FileInputStream(f) : new URL(location).openStream();
    }

    private static Properties read(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        return p;
    }

    private void apply(Properties p) {
        for (Map.Entry<String, JToolBar> e : toolBars.entrySet()) {
            // Toolbars with no entry keep their current visibility.
            String v = p.getProperty("toolbar." + e.getKey() + ".visible");
            if (v != null) {
                e.getValue().setVisible(Boolean.parseBoolean(v));
            }
        }
        if (p.getProperty("largeIcons") != null) {
            setUseLargeIcons(Boolean.parseBoolean(p.getProperty("largeIcons")));
        }
        for (Map.Entry<String, Action> e : actions.entrySet()) {
            String k = p.getProperty("key." + e.getKey());
            // An unparsable keystroke leaves the action's current accelerator in place.
            if (k != null && KeyStroke.getKeyStroke(k) != null) {
                e.getValue().putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(k));
            }
        }
    }

    @Override
    public void dispose() {
        // Takes the actions out of the component's action map before the module's references are
        // dropped.
        setActionMap(null);
        popups.clear();
        menuBar = null;
        super.dispose();
    }

    // ------------------------------------------------------------------ pages

    public Action getNextPageAction() {
        // Each call returns a new action that calls the panel when fired.
        return run(panel::doNextPage);
    }

    public Action getPreviousPageAction() {
        return run(panel::doPreviousPage);
    }

    public Action getFirstPageAction() {
        return run(panel::doFirstPage);
    }

    public Action getLastPageAction() {
        return run(panel::doLastPage);
    }

    public Action getGoToPageAction() {
        return run(panel::doGoToPage);
    }
}
