package beldetia.marvin.util.codeassist;

import beldetia.jep.ChemContext;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.Configurer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.codeassist.toolbar.CodeAssistFavoritesHelper;
import beldetia.marvin.util.codeassist.toolbar.FavoritesManagerPanel;
import beldetia.marvin.util.codeassist.toolbar.FunctionSelectorPanel;
import beldetia.marvin.util.codeassist.toolbar.actions.CodeAssistAction;
import beldetia.nfunk.jep.ParseException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Factory that creates {@link JTextPane}s with code assist enabled.
 * Also provides an easy way to add functionality to these components with the
 * GUIModule structure.
 */
public class CodeAssistFactory {
    /**
     * Key for the instance property.
     */
    public static final String PROPERTY_KEY_FACTORY_INSTANCE = "AlchemistCodeAssistFactory_Instance";
    private static final String DEFAULT_TOOLBAR_CONFIG = "beldetia/marvin/util/codeassist/toolbar/DefaultToolbarConfiguration.xml";
    private static final String ERROR = "error";
    private static final String ERROR_MESSAGE = "The Chemical Terms you entered is invalid";
    private static final String MACROS_DIALOG_TITLE = "Manage Macros";
    private static final String FAVORITES_DIALOG_TITLE = "Manage Favorites";
    private static final String FUNCTIONS_DIALOG_TITLE = "Insert Function";
    /**
     * Registry from text pane to the factory that built it. Keys are held weakly, so a registered
     * pane is not kept alive by its key here. Every static accessor that takes a pane looks it up
     * in this map.
     */
    private static final Map<JTextPane, CodeAssistFactory> factoryMap
            = new WeakHashMap<JTextPane, CodeAssistFactory>();
    private static final Map<String, Icon> iconMap = new HashMap<String, Icon>();
    //local helpers
    private static final CodeAssistFavoritesHelper favoritesHelper = new CodeAssistFavoritesHelper();
    /**
     * The macros helper is also static and shared by all panes, which is why accepting macros
     * refreshes every instance.
     */
    private static final CodeAssistMacrosHelper macrosHelper = new CodeAssistMacrosHelper();
    private CodeAssist codeAssist = null;
    private JComboBox favoritesComboBox = null;
    private FavoritesManagerPanel favoritesPanel = null;
    private MacroManagerPanel macrosPanel = null;
    private FunctionSelectorPanel functionsPanel = null;
    private JLabel validationResultLabel = null;
    private JDialog macrosDialog = null;
    private JDialog favoritesDialog = null;
    private JDialog functionsDialog = null;
    private GUIModule guiModule = null;

    static {
        // The icon is resolved relative to the CodeAssist class's package and loaded once for all
        // instances.
        iconMap.put(ERROR, new ImageIcon(CodeAssist.class.getResource("images/error16.gif")));
    }

    /**
     * Creates a text pane with the given parameters.
     * @return the created text pane
     * @see #createChemicalTermsTextPane(boolean, CodeAssistDataProvider.Context)
     */
    public static JTextPane createChemicalTermsTextPane() {
        return createChemicalTermsTextPane(true);
    }

    /**
     * Creates a text pane with the given parameters.
     * 
     * @param context
     *            pane's context
     * @return the created text pane
     * @see #createChemicalTermsTextPane(boolean, CodeAssistDataProvider.Context)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(true, context);
    }

    /**
     * Creates a text pane with the given parameters.
     * @param helpText true to display helptext false to turn off
     * @return the created text pane
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    public static JTextPane createChemicalTermsTextPane(boolean helpText) {
        CodeAssistConfiguration config = new CodeAssistConfiguration();
        // A null help text means no help text is shown in the empty pane.
        if (!helpText) {
            config.setHelpText(null);
        }

        return createChemicalTermsTextPane(config);
    }

    /**
     * Creates a text pane with the given parameters.
     * 
     * @param helpText
     *            true to display helptext false to turn off
     * @param context
     *            pane's context
     * @return the created text pane
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(boolean helpText,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(null, helpText, context);
    }

    /**
     * Creates a text pane with the given parameters.
     * 
     * @param helpText
     *            true to display helptext false to turn off
     * @param autoPopup
     *            true to invoke popup automatically, false to turn off
     * @return the created text pane
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(boolean helpText, boolean autoPopup) {
        return createChemicalTermsTextPane(null, helpText, autoPopup);
    }

    /**
     * Creates a text pane with the given parameters.
     * 
     * @param helpText
     *            true to display helptext false to turn off
     * @param autoPopup
     *            true to invoke popup automatically, false to turn off
     * @param expertMode
     *            true to switch on experet completion mode
     * @return the created text pane
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(boolean helpText, boolean autoPopup, boolean expertMode) {
        return createChemicalTermsTextPane(null, helpText, autoPopup, expertMode);
    }

    /**
     * Creates a text pane with the given parameters.
     * 
     * @param helpText
     *            true to display helptext false to turn off
     * @param autoPopup
     *            true to invoke popup automatically, false to turn off
     * @param context
     *            pane's context
     * @return the created text pane
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(boolean helpText,
            boolean autoPopup,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(null, helpText, autoPopup, context);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * 
     * @param prefix
     *            the prefix
     * @return a {@link JTextPane} instance with helptext and no auto popup
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix) {
        return createChemicalTermsTextPane(prefix, true);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * 
     * @param prefix
     *            the prefix
     * @param context
     *            pane's context
     * @return a {@link JTextPane} instance with helptext and no auto popup
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(prefix, true, context);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * 
     * @param prefix the prefix
     * @param helpText true to display help text, false to turn it off
     * @return a {@link JTextPane} instance with no auto popup
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, boolean helpText) {
        return createChemicalTermsTextPane(prefix, helpText, false);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * 
     * @param prefix the prefix
     * @param context pane's context
     * @param helpText true to display help text, false to turn it off
     * @return a {@link JTextPane} instance with no auto popup
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, boolean helpText,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(prefix, helpText, false, context);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText true to display help text, false to turn it off
     * @param autoPopup if true the popup accurs automatically
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, boolean helpText,
            boolean autoPopup) {
        // true maps to the standard help text and false to null, which turns the help text off.
        return createChemicalTermsTextPane(prefix, (helpText ? "Type your Chemical Terms here.\n" + "Press <ctrl> and <space> "
                + "to get a list of available commands." : null), autoPopup);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText true to display help text, false to turn it off
     * @param autoPopup if true the popup accurs automatically
     * @param expertMode true to switch on expert completion mode
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix,
            boolean helpText,
            boolean autoPopup,
            boolean expertMode) {
        return createChemicalTermsTextPane(prefix, (helpText ? "Type your Chemical Terms here.\n" + "Press <ctrl> and " + "<space> to get a list of available commands." : null), autoPopup,
                expertMode);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText true to display help text, false to turn it off
     * @param autoPopup if true the popup accurs automatically
     * @param context pane's context
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix,
            boolean helpText,
            boolean autoPopup,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(prefix, (helpText ? "Type your Chemical Terms here.\n" + "Press <ctrl> and " + "<space> to get a list of available commands." : null), autoPopup,
                context);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText) {
        return createChemicalTermsTextPane(prefix, helpText, false);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @param autoPopup true to invoke popup automatically
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup) {
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, DEFAULT_TOOLBAR_CONFIG);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @param autoPopup true to invoke popup automatically
     * @param expertMode true to switch on expert completion mode
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            boolean expertMode) {
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, DEFAULT_TOOLBAR_CONFIG, expertMode);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @param autoPopup true to invoke popup automatically
     * @param context pane's context
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, DEFAULT_TOOLBAR_CONFIG, context);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @param autoPopup true to invoke popup automatically
     * @param toolbarConfigPath the path of the toolbar configuration
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            String toolbarConfigPath) {
        // Overloads without a context default to MOLECULE and expert mode off.
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, toolbarConfigPath, false,
                CodeAssistDataProvider.Context.MOLECULE);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @param autoPopup true to invoke popup automatically
     * @param toolbarConfigPath the path of the toolbar configuration
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            String toolbarConfigPath,
            boolean expertMode) {
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, toolbarConfigPath, expertMode,
                CodeAssistDataProvider.Context.MOLECULE);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * @param prefix the prefix
     * @param helpText null to turn off helptext
     * @param autoPopup true to invoke popup automatically
     * @param toolbarConfigPath the path of the toolbar configuration
     * @param context pane's context
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            String toolbarConfigPath,
            CodeAssistDataProvider.Context context) {
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, toolbarConfigPath, false, context);
    }

    /**
     * Returns the code assist enabled text pane that has predefined
     * chemical term prefix strings.
     * 
     * The term toolbar <strong>MUST</strong> be added to any container you
     * want to display. It is added to the Basis GUI Builder's GUI module
     * as "defaultToolbar".
     * 
     * @param prefix
     *            the prefix
     * @param helpText
     *            null to turn off helptext
     * @param autoPopup
     *            true to invoke popup automatically
     * @param toolbarConfigPath
     *            the path of the toolbar configuration
     * @param context
     *            pane's context
     * @return a {@link JTextPane} instance
     * @see #createChemicalTermsTextPane(String, String, boolean)
     */
    @Deprecated
    public static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            String toolbarConfigPath, boolean expertMode,
            CodeAssistDataProvider.Context context) {
        // The deprecated overloads always add services.
        return createChemicalTermsTextPane(prefix, helpText, autoPopup, toolbarConfigPath, expertMode, context, true);
    }

    /**
     * Returns the code assist enabled text pane that has predefined chemical term prefix strings.
     * 
     * @param config configuration
     * @return text area attached with code assist
     */
    public static JTextPane createChemicalTermsTextPane(CodeAssistConfiguration config) {
        // Every field of the configuration is passed through as is, including a null prefix or a
        // null help text.
        return createChemicalTermsTextPane(config.getPrefix(), config.getHelpText(), config.isAutoPopup(),
                config.getToolbarConfigPath(), config.isExpertMode(), config.getContext(), config.isAddServices());
    }

    /**
     * Creates the string expression text area.
     * 
     * @param prefix
     *            the prefix (optional)
     * @param helpText
     *            the helpText shown when the text area is empty
     * @param autoPopup
     *            true iff completion popup should be poped up each time the
     *            string in the text area changes
     * @param toolbarConfigPath
     *            the toolbar config path
     * @param expertMode
     *            true iff expert mode is on
     * @param context
     *            completion context
     * @return text area attached with code assist
     */
    protected static JTextPane createChemicalTermsTextPane(String prefix, String helpText, boolean autoPopup,
            String toolbarConfigPath, boolean expertMode,
            CodeAssistDataProvider.Context context, boolean addServices) {
        JTextPane pane = null;
        try {
            // Each pane gets its own factory, data provider and CodeAssist. A ParseException from
            // building them is rethrown as IllegalArgumentException.
            CodeAssistFactory factory = new CodeAssistFactory(new EvaluatorCodeAssistDataProvider(context, addServices),
                    prefix, helpText, autoPopup,
                    toolbarConfigPath, expertMode);
            pane = factory.getTextPane();
            // Registration is what lets getToolBar, getValidationResultLabel and the other static
            // accessors find this factory later. Without it, getFactory throws for this pane.
            factoryMap.put(pane, factory);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Can not create factory: "
                    + "parse error", e);
        }

        return pane;
    }

    /**
     * Returns the toolbar of a chemical term text pane.
     * 
     * @param textPane
     *            representing factory instance
     * @return the toolbar
     */
    public static JToolBar getToolBar(final JTextPane textPane) {
        // view favorites
        getFactory(textPane).updateFavoritesCombo();

        // The toolbar id "defaultToolbar" must exist in the loaded toolbar configuration. The
        // favorites combo is refreshed first, so the toolbar shows the current list.
        return getFactory(textPane).guiModule.getToolBar("defaultToolbar");
    }

    /**
     * Returns the operator toolbar of a chemical term text pane
     * 
     * @param textPane
     *            representing factory instance
     * @return the toolbar
     */
    public static JToolBar getOperatorToolBar(final JTextPane textPane) {
        // The id "operatorToolbar" must be defined in the toolbar configuration.
        return getFactory(textPane).guiModule.getToolBar("operatorToolbar");
    }

    /**
     * Returns the custom specified toolbar of a chemical term text pane
     * 
     * @param textPane
     *            representing factory instance
     * @param toolbarID id of toolbar
     * @return the toolbar
     */
    public static JToolBar getCusromToolBar(final JTextPane textPane, String toolbarID) {
        // The id is passed straight to the GUI module; no check is made here.
        return getFactory(textPane).guiModule.getToolBar(toolbarID);
    }

    /**
     * Returns a label can be displayed on the chemical term text pane to show
     * errors.
     * 
     * If it is shown, it has the function of updating the state of the chemical
     * term text pane in order to indicate if its content is valid.
     * 
     * @param textPane
     *            representing factory instance
     * @return the label
     */
    public static JLabel getValidationResultLabel(JTextPane textPane) {
        // The single-argument form uses the MOLECULE context.
        return getValidationResultLabel(textPane, CodeAssistDataProvider.Context.MOLECULE);
    }

    /**
     * Returns a label can be displayed on the chemical term text pane to show
     * errors in REACTION context.
     * 
     * @param textPane
     *            representing factory instance
     * @return the label
     * @see #getValidationResultLabel(JTextPane)
     * @see #getValidationResultLabel(JTextPane, beldetia.marvin.util.codeassist.CodeAssistDataProvider.Context)
     */
    public static JLabel getValidationResultLabelForReactionContext(JTextPane textPane) {
        // Uses the REACTION context.
        return getValidationResultLabel(textPane, CodeAssistDataProvider.Context.REACTION);
    }

    /**
     * Returns a label can be displayed on the chemical term text pane to show
     * errors.
     * 
     * If it is shown, it has the function of updating the state of the chemical
     * term text pane in order to indicate if its content is valid.
     * 
     * @param textPane
     *            representing factory instance
     * @param context pane's context
     * @return the label
     * @see #getValidationResultLabel(JTextPane)
     */
    public static JLabel getValidationResultLabel(JTextPane textPane,
            CodeAssistDataProvider.Context context) {
        switch (context) {
            case REACTION:
                return getFactory(textPane).getValidationResultLabel(ReactionContext.class);
            case MOLECULE: //fallthrough
            default:
                return getFactory(textPane).getValidationResultLabel(MolContext.class);
        }
    }

    /**
     * Returns Chemical Terms Factory instance tied to given text pane
     * 
     * @param textPane
     *            textpane associated with desired instance
     * @return Chemical Terms Factory instance
     */
    private static CodeAssistFactory getFactory(JTextPane textPane) {
        // A pane built elsewhere, or one whose entry has been dropped from the weak map, has no
        // factory. That is reported as an IllegalArgumentException rather than returning null.
        CodeAssistFactory factory = factoryMap.get(textPane);
        if (factory == null) {
            throw new IllegalArgumentException("textPane not created with " + "this factory.");
        }

        return factory;
    }

    /**
     * Update all open favorites comboBoxes
     */
    private static void updateAllFavoritesComboBoxes() {
        // Walks every registered pane so that a favorites change made in one dialog is reflected
        // in all combos.
        Iterator<Map.Entry<JTextPane, CodeAssistFactory>> it = factoryMap.entrySet().iterator();
        while (it.hasNext()) {
            CodeAssistFactory factoryInstance = it.next().getValue();
            factoryInstance.updateFavoritesCombo();
        }
    }

    /**
     * Update all macros in every instance
     */
    private static void updateAllMacros() {
        // The shared helper is re-read once, then every registered pane swaps its macro
        // completions for the freshly read set.
        macrosHelper.readMacros();
        Iterator<Map.Entry<JTextPane, CodeAssistFactory>> it = factoryMap.entrySet().iterator();
        while (it.hasNext()) {
            CodeAssistFactory factoryInstance = it.next().getValue();
            factoryInstance.updateMacrosCompletion();
        }
    }

    /**
     * Creates factory with desired parameters
     * 
     * @param dataProvider
     *            completion data provider
     * @param prefix
     *            prefix of the text area, optional
     * @param helpText
     *            help text, not null to display
     */
    private CodeAssistFactory(CodeAssistDataProvider dataProvider, String prefix, String helpText,
            boolean autoPopup, String toolbarConfigPath,
            boolean expertMode) {
        // toolbar
        try {
            // The path is resolved through the class loader, so it is a classpath resource path
            // without a leading slash.
            InputStream inputStream = CodeAssistFactory.class.getClassLoader().getResourceAsStream(toolbarConfigPath);
            guiModule = new GUIModule(new DefaultModuleConfiguration(inputStream));
            // pass the current instance to toolbar buttons as a property
            guiModule.addConfigurer(new ToolBarActionConfigurer(this));
        } catch (ConfigurationException e) {
            // On a configuration error only a message is printed and guiModule stays null. The
            // text pane is still created.
            System.err.println("Can not initialize toolbar.");
            e.printStackTrace();
        }

        // The text pane is owned by the CodeAssist instance, and getTextPane always returns that
        // same pane.
        codeAssist = new CodeAssist(dataProvider, prefix, helpText, expertMode);
        codeAssist.setAutoPopup(autoPopup);

        getTextPane().addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (e.isControlDown()) {
                    // Ctrl+wheel changes the font by one point per wheel notch and never goes
                    // below 5. For example, at size 6 two notches down give 5, not 4.
                    codeAssist.setFontSize(Math.max(codeAssist.getFontSize() + e.getWheelRotation(), 5));
                }
            }
        });
        getTextPane().addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isControlDown()) {
                    if (e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_PLUS || e.getKeyCode() == KeyEvent.VK_EQUALS) {
                        // Ctrl with plus, equals or keypad add grows the font by 2; minus shrinks
                        // it by 2 with a floor of 5. For example, 12 becomes 14, and 6 shrinks to
                        // 5.
                        codeAssist.setFontSize(Math.max(codeAssist.getFontSize() + 2, 5));
                    } else if (e.getKeyCode() == KeyEvent.VK_MINUS || e.getKeyCode() == KeyEvent.VK_SUBTRACT) {
                        codeAssist.setFontSize(Math.max(codeAssist.getFontSize() - 2, 5));
                    }
                }
            }
        });
    }

    /**
     * Gets the text pane from the factory. It MUST be a single instance.
     * 
     * @return the text pane
     */
    private JTextPane getTextPane() {
        return codeAssist.getTextPane();
    }

    /**
     * Gets the modular favorites combo box.
     * 
     * @return the favorites combo Box
     */
    public JComboBox getFavoritesComboBox() {
        // The combo is created lazily. The listener is attached only once, together with the
        // creation.
        if (favoritesComboBox == null) {
            favoritesComboBox = new JComboBox();
            favoritesComboBox.setRenderer(new CompletionItemCellRenderer());
            favoritesComboBox.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Index 0 is always the placeholder entry ("Pick a favorite..." or "Manage
                    // favorites..."), so selecting it does nothing.
                    if ((e.getStateChange() == ItemEvent.SELECTED) && (favoritesComboBox.getSelectedIndex() != 0)) {
                        getFunctionsPanel().updateFunctions(codeAssist.getDataProvider());
                        // The function panel is refreshed from this pane's data provider before it
                        // is preset with the chosen favorite.
                        getFunctionsPanel().set((Completable) favoritesComboBox.getSelectedItem());
                        getFunctionsDialog().pack();
                        getFunctionsDialog().setLocationRelativeTo(null);
                        getFunctionsDialog().setVisible(true);
                        // Jumping back to the placeholder lets the same favorite be picked again
                        // next time. The selection event this fires is ignored because it is index
                        // 0.
                        favoritesComboBox.setSelectedIndex(0);
                    }
                }
            });
        }

        return favoritesComboBox;
    }

    /**
     * ValidationResultLabel is created timer is started and an document listener
     * is added.
     * 
     * @param contextClass
     *            context of the text area
     * @return the validationResultLabel
     */
    private JLabel getValidationResultLabel(final Class<? extends ChemContext> contextClass) {
        // The label, its timer and its document listener are created only on the first call. Later
        // calls return the same label whatever context class is passed.
        if (validationResultLabel == null) {
            validationResultLabel = new JLabel() { //anonymous subclass for rounded decoration

                private static final long serialVersionUID = -604645898511661544L;

                @Override
                protected void paintComponent(Graphics g) {
                    // Rounded decoration is drawn when the "decorated" client property is absent
                    // or equals "true". Any other value leaves the default painting only.
                    if ((getClientProperty("decorated") == null) || getClientProperty("decorated").equals("true")) {
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(getBackground());
                        // Width and height are reduced by 1 so the outline stays inside the
                        // component bounds. The arc of 15 pixels gives the rounded corners.
                        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
                        g2.setColor(Color.GRAY);
                        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
                        g2.dispose();
                    }

                    // The superclass paints the icon and text after the background, so they sit on
                    // top of the rounded fill.
                    super.paintComponent(g);
                }
            };
            // The label always starts in the error state. The first validation decides whether it
            // stays visible.
            validationResultLabel.setIcon(iconMap.get(ERROR));
            validationResultLabel.setText(ERROR_MESSAGE);

            // One-shot validation. Every document change restarts this 500 ms timer, so a check
            // runs only after 500 ms without edits. Each check stops the timer again, so typing
            // "abc" quickly leads to a single compile.
            final Timer timer = new Timer(500, new ActionListener() {

                @Override
                public synchronized void actionPerformed(final ActionEvent e) {
                    // The timer is taken from the event so the runnable can stop it once the
                    // result is known.
                    final Timer tmr = (Timer) e.getSource();
                    final Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            boolean valid = true;
                            try {
                                Evaluator evaluator = new Evaluator();
                                evaluator.compile(codeAssist.getTextPane().getText(), contextClass);
                            } catch (Throwable e) {
                                valid = false;
                            } finally {
                                // The label is visible only while the text fails to compile. An
                                // expression that compiles hides it.
                                CodeAssistFactory.this.validationResultLabel.setVisible(!valid);
                                tmr.stop();
                            }
                        }
                    });

                    // run() is called directly, so the compile happens on the thread that fired
                    // the timer, not on a new thread.
                    thread.run();
                }
            });

            getTextPane().getDocument().addDocumentListener(new DocumentListener() {

                private void handleChanges(DocumentEvent e) {
                    timer.restart();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });

            // Starting the timer here validates the text already in the pane once, before any edit
            // arrives.
            timer.start();
        }

        return validationResultLabel;
    }

    /**
     * Gets the FavoritesManagerPanel. If it is null, creates first.
     * 
     * @return panel
     */
    private FavoritesManagerPanel getFavoritesPanel() {
        // Created lazily and reused. The accept and cancel actions are bound to this factory.
        if (favoritesPanel == null) {
            favoritesPanel = new FavoritesManagerPanel(favoritesHelper, ACCEPT_FAVORITES_ACTION, CANCEL_FAVORITES_ACTION);
        }
        return favoritesPanel;
    }

    /**
     * Gets the FunctionSelectorPanel. If it is null, creates first.
     * 
     * @return panel
     */
    private FunctionSelectorPanel getFunctionsPanel() {
        if (functionsPanel == null) {
            functionsPanel = new FunctionSelectorPanel(favoritesHelper, ACCEPT_FUNCTION_ACTION, CANCEL_FUNCTION_ACTION);
        }
        return functionsPanel;
    }

    /**
     * Gets the MacroManagerPanel. If it is null, creates first.
     * 
     * @return panel
     */
    private MacroManagerPanel getMacrosPanel() {
        if (macrosPanel == null) {
            macrosPanel = new MacroManagerPanel(macrosHelper, ACCEPT_MACROS_ACTION, CANCEL_MACROS_ACTION);
        }
        return macrosPanel;
    }

    /**
     * Gets the dialog with the macrosPanel as content. If it is null, creates
     * first.
     * 
     * @return dialog
     */
    private JDialog getMacrosDialog() {
        if (macrosDialog == null) {
            Component ancestor = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());

            // The dialog is modal and owned by the pane's window when that window is a Frame or
            // Dialog. A pane that is not yet in a window gets an ownerless dialog.
            if (ancestor instanceof Frame) {
                macrosDialog = new JDialog((Frame) ancestor, true);
            } else if (ancestor instanceof Dialog) {
                macrosDialog = new JDialog((Dialog) ancestor, true);
            } else {
                macrosDialog = new JDialog();
            }

            macrosDialog.setTitle(MACROS_DIALOG_TITLE);
            macrosDialog.setContentPane(getMacrosPanel());
        }

        return macrosDialog;
    }

    /**
     * Gets the dialog with the favoritesPanel as content. If it is null, creates
     * first.
     * 
     * @return dialog
     */
    private JDialog getFavoritesDialog() {
        if (favoritesDialog == null) {
            Component ancestor = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());

            if (ancestor instanceof Frame) {
                favoritesDialog = new JDialog((Frame) ancestor, true);
            } else if (ancestor instanceof Dialog) {
                favoritesDialog = new JDialog((Dialog) ancestor, true);
            } else {
                favoritesDialog = new JDialog();
            }

            favoritesDialog.setTitle(FAVORITES_DIALOG_TITLE);
            favoritesDialog.setContentPane(getFavoritesPanel());
        }

        return favoritesDialog;
    }

    /**
     * Gets the dialog with the functionsPanel as content. If it is null, creates
     * first.
     * 
     * @return dialog
     */
    private JDialog getFunctionsDialog() {
        if (functionsDialog == null) {
            Component ancestor = SwingUtilities.getWindowAncestor(codeAssist.getTextPane());

            if (ancestor instanceof Frame) {
                functionsDialog = new JDialog((Frame) ancestor, true);
            } else if (ancestor instanceof Dialog) {
                functionsDialog = new JDialog((Dialog) ancestor, true);
            } else {
                functionsDialog = new JDialog();
            }

            functionsDialog.setTitle(FUNCTIONS_DIALOG_TITLE);
            functionsDialog.setContentPane(getFunctionsPanel());
        }

        return functionsDialog;
    }

    /**
     * Refreshes the codeAssists macro completables with actual macros from
     * macrosHelper
     */
    private void updateMacrosCompletion() {
        // get macros from codeAssist
        List<Completable> macroList = new ArrayList<Completable>();
        Iterator<Completable> it = codeAssist.getDataProvider().getItemIterator();
        while (it.hasNext()) {
            Completable item = it.next();
            // Macros are recognised as user-defined completables of the UserDefinedCompletable
            // class. Other completables in the provider are left alone.
            if ((item.getType() == Completable.CompletableType.USER_DEFINED)
                    && (item instanceof UserDefinedCompletable)) {
                macroList.add(item);
            }
        }

        // remove them from codeAssists list
        for (Completable completable : macroList) {
            codeAssist.getDataProvider().removeItem(completable);
        }

        // After the old macros are removed, the current set from the shared helper is added.
        // Deleted macros therefore disappear and edited ones are replaced.
        for (Completable element : macrosHelper.getMacros()) {
            codeAssist.getDataProvider().addItem(element);
        }
    }

    /**
     * Refresh the drop down completion of the modular favorites combo box
     */
    private void updateFavoritesCombo() {
        List<Completable> list = favoritesHelper.getFavorites();
        ((DefaultComboBoxModel) getFavoritesComboBox().getModel()).removeAllElements();

        // The combo always has a placeholder at index 0. Its text depends on whether there are any
        // favorites, and real favorites follow from index 1.
        if (list.size() == 0) {
            getFavoritesComboBox().addItem("Manage favorites...");
        } else {
            getFavoritesComboBox().addItem("Pick a favorite...");
            for (Iterator<Completable> it = list.iterator(); it.hasNext();) {
                getFavoritesComboBox().addItem(it.next());
            }
        }
    }

    /**
     * Shows up the Manage Favorites dialog
     */
    public void showManageFavoritesDialog() {
        getFavoritesPanel().updateFunctions(codeAssist.getDataProvider());
        getFavoritesPanel().updateFavorites();
        // The favorites dialog gets a fixed size of 600 by 500, while the macros and functions
        // dialogs are packed to their content.
        getFavoritesDialog().setSize(600, 500);
        getFavoritesDialog().setLocationRelativeTo(null);
        getFavoritesDialog().setVisible(true);
    }

    /**
     * Shows up the Manage Macros dialog
     */
    public void showManageMacrosDialog() {
        getMacrosPanel().updateMacros();
        getMacrosDialog().pack();
        getMacrosDialog().setLocationRelativeTo(null);
        getMacrosDialog().setVisible(true);
    }

    /**
     * Shows up the Insert Function dialog
     */
    public void showInsertFunctionDialog() {
        getFunctionsPanel().updateFunctions(codeAssist.getDataProvider());
        getFunctionsPanel().reset();
        getFunctionsDialog().pack();
        getFunctionsDialog().setLocationRelativeTo(null);
        getFunctionsDialog().setVisible(true);
    }

    /**
     * Shows up the Manage Macros dialog to save the selected text as a macro
     */
    public void saveAsMacro() {
        getMacrosPanel().updateMacros();
        // getSelectedText returns null when nothing is selected. That value is passed on to the
        // panel unchanged.
        getMacrosPanel().saveAsMacro(codeAssist.getTextPane().getSelectedText());
        getMacrosDialog().pack();
        getMacrosDialog().setLocationRelativeTo(null);
        getMacrosDialog().setVisible(true);
    }

    /**
     * Adds text to expression area
     * @param text text without any spaces before or after the content 
     */
    public void insertText(String text) {
        JTextPane textPane = codeAssist.getTextPane();

        //we have some selected text, so remove them
        if ((textPane.getSelectionEnd() - textPane.getSelectionStart()) > 0) {
            try {
                textPane.getDocument().remove(textPane.getSelectionStart(),
                        textPane.getSelectionEnd()
                        - textPane.getSelectionStart());
            } catch (BadLocationException e) {
            }
        }

        StringBuffer buffer = new StringBuffer();

        // A space is prepended when the character before the caret is not whitespace, so the
        // inserted text does not fuse with the previous token. For example, "a|" plus "b" gives "a
        // b".
        if ((textPane.getCaretPosition() > 0)
                && !Character.isWhitespace(textPane.getText().charAt(
                        textPane.getCaretPosition() - 1))) {
            buffer.append(" ");
        }

        buffer.append(text);

        // A space is appended when the character at the caret is not whitespace, keeping the
        // inserted text apart from what follows.
        if ((textPane.getCaretPosition() < (textPane.getText().length() - 1))
                && !Character.isWhitespace(textPane.getText().charAt(textPane.getCaretPosition()))) {
            buffer.append(" ");
        }

        try {
            textPane.getDocument().insertString(textPane.getCaretPosition(), buffer.toString(),
                    null);
        } catch (BadLocationException e) {
        }
    }

    /**
     * Reloads completion data of every code assist instance.
     */
    public static void reloadCodeCompletionData() {
        // Reloads completion data in every pane still present in the registry.
        Iterator<Map.Entry<JTextPane, CodeAssistFactory>> it = factoryMap.entrySet().iterator();
        while (it.hasNext()) {
            CodeAssistFactory factoryInstance = it.next().getValue();
            factoryInstance.codeAssist.reloadCodeCompletionData();
        }
    }

    /**
     * Passes a factory instance to the buttons.
     */
    private static class ToolBarActionConfigurer implements Configurer {

        /** factory instante. */
        private CodeAssistFactory instance = null;

        /**
         * Constructor.
         * 
         * @param instance
         *            factory instance
         */
        public ToolBarActionConfigurer(CodeAssistFactory instance) {
            this.instance = instance;
        }

        /** {@inheritDoc} */
        @Override
        public void configure(Object action) {
            // Only CodeAssistAction instances receive the factory; other toolbar actions are left
            // untouched.
            if (action instanceof CodeAssistAction) {
                ((Action) action).putValue(PROPERTY_KEY_FACTORY_INSTANCE, instance);
            }
        }
    }

    /**
     * Code action for the functions
     */
    private final Action ACCEPT_FUNCTION_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6968705971254140706L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The function text is read before the dialog is disposed.
            String text = getFunctionsPanel().getFunctionText();
            if (functionsDialog != null) {
                functionsDialog.dispose();
            }
            // Clearing the field makes the next getFunctionsDialog call build a fresh dialog,
            // owned by the pane's current window.
            functionsDialog = null;
            try {
                codeAssist.getTextPane().getDocument().insertString(codeAssist.getTextPane().getCaretPosition(), text,
                        null);
            } catch (BadLocationException e1) {
            }
        }
    };

    /**
     * Code action for the functions
     */
    private final Action CANCEL_FUNCTION_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6493661092625267013L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (functionsDialog != null) {
                functionsDialog.dispose();
            }
            functionsDialog = null;
        }
    };

    /**
     * Code action for the favorites
     */
    private final Action ACCEPT_FAVORITES_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6493661092625267013L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (favoritesDialog != null) {
                favoritesDialog.dispose();
            }
            favoritesDialog = null;
            // Favorites are saved first and then every combo is refreshed, so all panes show the
            // saved list.
            favoritesHelper.writeFavorites();
            updateAllFavoritesComboBoxes();
        }
    };

    /**
     * Code action for the favorites
     */
    private final Action CANCEL_FAVORITES_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 8588342046522269230L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (favoritesDialog != null) {
                favoritesDialog.dispose();
            }
            favoritesDialog = null;
            // Cancel re-reads the stored favorites, discarding edits made in the shared helper
            // during the dialog.
            favoritesHelper.readFavorites();
        }
    };

    /**
     * Code action for the macros
     */
    private final Action ACCEPT_MACROS_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 8588342046522269230L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (macrosDialog != null) {
                macrosDialog.dispose();
            }
            macrosDialog = null;
            // Macros are saved before updateAllMacros re-reads them and pushes them into every
            // pane.
            macrosHelper.writeMacros();
            updateAllMacros();
        }
    };

    /**
     * Code action for the macros
     */
    private final Action CANCEL_MACROS_ACTION = new AbstractAction() {

        private static final long serialVersionUID = 6226861784531376856L;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (macrosDialog != null) {
                macrosDialog.dispose();
            }
            macrosDialog = null;
            // Cancel re-reads the stored macros so unsaved edits in the shared helper are dropped.
            macrosHelper.readMacros();
        }
    };
    
    /**
     * Configuration data of the code assisted text component.
     */
    public static class CodeAssistConfiguration {
    	private String prefix = null;
    	/**
    	 * This is the default help text. Setting it to null turns the help text off.
    	 */
    	private String helpText = "Type your Chemical Terms here.\n"
                + "Press <ctrl> and <space> to get a list of available commands.";
        private boolean autoPopup = false;
        /**
         * The default is the bundled toolbar configuration on the classpath.
         */
        private String toolbarConfigPath = DEFAULT_TOOLBAR_CONFIG;
        private boolean expertMode = false;
        private CodeAssistDataProvider.Context context = CodeAssistDataProvider.Context.MOLECULE;
        /**
         * Services are added by default; setAddServices(false) turns them off.
         */
        private boolean addServices = true;

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }
        public String getPrefix() {
            return prefix;
        }
        public void setHelpText(String helpText) {
            this.helpText = helpText;
        }
        public String getHelpText() {
            return helpText;
        }
        public void setAutoPopup(boolean autoPopup) {
            this.autoPopup = autoPopup;
        }
        public boolean isAutoPopup() {
            return autoPopup;
        }
        public void setToolbarConfigPath(String toolbarConfigPath) {
            this.toolbarConfigPath = toolbarConfigPath;
        }
        public String getToolbarConfigPath() {
            return toolbarConfigPath;
        }
        public void setExpertMode(boolean expertMode) {
            this.expertMode = expertMode;
        }
        public boolean isExpertMode() {
            return expertMode;
        }
        public void setContext(CodeAssistDataProvider.Context context) {
            this.context = context;
        }
        public CodeAssistDataProvider.Context getContext() {
            return context;
        }
        
        /**
         * Turns available services on or off
         * 
         * @param addServices
         */
        public void setAddServices(boolean addServices) {
        	this.addServices = addServices;
        }

        /**
         * Returns the status of available services
         * 
         * @return addServices true if it is on
         */
        public boolean isAddServices() {
        	return addServices;
        }
    }
}
