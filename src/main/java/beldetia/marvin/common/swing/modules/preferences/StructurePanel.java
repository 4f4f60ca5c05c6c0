/*
 * Builds a preferences page of check boxes and three-way radio groups for the structure display
 * options of a MolPanel, and writes the choices back to it. createAndInitializeComponent stores
 * the UserSettings, registers the dialog's action handlers and builds the form. The check boxes
 * start from the panel's own UserSettings, and the radio groups start from its carbon and
 * ligand-order visibility strings. OK pushes every control into MolPanel setters, plus one
 * UserSettings setter; Cancel and Restore Defaults reload the controls from the "all" and
 * "default" property sets. These handlers use the fields filled during component creation, so that
 * must run first.
 */
package beldetia.marvin.common.swing.modules.preferences;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.view.swing.ViewPanel;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StructurePanel extends AbstractConfigurationPanel {

    private static final ResourceBundle RESOURCES;

    static {
        // A local is used so the final field is assigned exactly once whichever way the try ends;
        // on MissingResourceException the message goes to standard error and RESOURCES stays null.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(StructurePanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        }
        RESOURCES = rc;
    }

    /**
     * Set in createAndInitializeComponent; read by the cancel and restore-defaults handlers and by
     * handleOkAction for the S-group validation flag.
     */
    private UserSettings userSettings;
    /**
     * Supplies the initial radio-button states and receives almost every value on OK; whether it
     * is a ViewPanel decides which property keys setGUIStateFrom reads.
     */
    private final MolPanel molPanel;
    private JRadioButton carbonAlwaysRB;
    private JRadioButton carbonNeverRB;
    private JRadioButton carbonVisibleRB;
    private JRadioButton ligandOrderAlwaysRB;
    private JRadioButton ligandOrderNeverRB;
    private JRadioButton ligandOrderWithDefinitionRB;
    private JCheckBox sketchValenceErrCB;
    private JCheckBox viewValenceErrCB;
    private JCheckBox lonePairAutoCalcCB;
    private JCheckBox automaticReactionCalculation;
    private JCheckBox validateSgroupsAtCreationCB;
    private JCheckBox chargeWithCircleCB;
    private JCheckBox lonePairsAsLineCB;

    public StructurePanel(MolPanel panel) {
        molPanel = panel;
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "Structure";
    }

    @Override
    public String getVisibleName() {
        // The internal name "Structure" doubles as the resource key for the label shown to the
        // user.
        return RESOURCES.getString(getName());
    }

    @Override
    public JComponent createAndInitializeComponent(UserSettings settings, Map<Integer, DelegatingAction> uiActions) {
        userSettings = settings;
        registerActionHandlers(uiActions);
        return createStructurePanel();
    }

    /**
     * Adds the carbon label settings.
     *
     * @param panel      the panel
     * @param cc         the cell constraints for the layout manager
     */
    private void addCarbonLabelSettings(JPanel panel, CellConstraints cc) {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        JComponent title1 = compFactory.createTitle(RESOURCES.getString("carbonLabel"));
        // Titles go in column 1 and controls in column 3; the carbon group takes rows 15, 17 and
        // 19 of the form built in createStructurePanel.
        panel.add(title1, cc.xy(1, 15));

        carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways"));
        panel.add(carbonAlwaysRB, cc.xy(3, 15));

        carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever"));
        panel.add(carbonNeverRB, cc.xy(3, 17));

        carbonVisibleRB = new JRadioButton(RESOURCES.getString("carbonVisible"));
        panel.add(carbonVisibleRB, cc.xy(3, 19));

        String cv = null;
        cv = molPanel.getCarbonVisibility();
        // Any value other than "on" or "off" selects the third button, which handleOkAction writes
        // back as "inChain"; for example "inChain" selects carbonVisibleRB.
        if (cv.equals("on")) {
            carbonAlwaysRB.setSelected(true);
        } else if (cv.equals("off")) {
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }

        // Grouping after the initial selection is enough, since exactly one button was selected
        // above; from here on the group keeps the three choices mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(carbonAlwaysRB);
        group.add(carbonNeverRB);
        group.add(carbonVisibleRB);
    }

    /**
     * Adds the ligand order label settings.
     *
     * @param panel      the panel
     * @param cc         the cell constraints for the layout manager
     */
    private void addLigandOrderLabelSettings(JPanel panel, CellConstraints cc) {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        JComponent title1 = compFactory.createTitle(RESOURCES.getString("ligandOrderLabel"));
        panel.add(title1, cc.xy(1, 21));

        ligandOrderAlwaysRB = new JRadioButton(RESOURCES.getString("ligandOrderAlways"));
        panel.add(ligandOrderAlwaysRB, cc.xy(3, 21));

        ligandOrderNeverRB = new JRadioButton(RESOURCES.getString("ligandOrderNever"));
        panel.add(ligandOrderNeverRB, cc.xy(3, 23));

        ligandOrderWithDefinitionRB = new JRadioButton(RESOURCES.getString("ligandOrderWithDefinition"));
        panel.add(ligandOrderWithDefinitionRB, cc.xy(3, 25));

        String cv = molPanel.getLigandOrderVisibility();
        // Constant-first equals tolerates a null value. Unlike the carbon group, an unrecognised
        // value selects no button at all, and handleOkAction then writes "off".
        if ("on".equals(cv)) {
            ligandOrderAlwaysRB.setSelected(true);
        } else if ("off".equals(cv)) {
            ligandOrderNeverRB.setSelected(true);
        } else  if ("showOnlyWithDefinition".equals(cv)) {
            ligandOrderWithDefinitionRB.setSelected(true);
        }

        ButtonGroup group = new ButtonGroup();
        group.add(ligandOrderAlwaysRB);
        group.add(ligandOrderNeverRB);
        group.add(ligandOrderWithDefinitionRB);
    }

    /**
     * Creates the structure panel for the preferences dialog.
     */
    private JPanel createStructurePanel() {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        JPanel panel = new JPanel();
        panel.setName("structure");
        panel.setBorder(Borders.TABBED_DIALOG);
        // Three columns, with titles in column 1, a default-width column 2 and the growing control
        // column 3. The 25 rows alternate pref rows for content (odd numbers 1 to 23) with 3dlu
        // gaps; row 25 is default-sized and holds the last ligand-order button.
        panel.setLayout(new FormLayout(
                "fill:default, default, fill:default:grow",
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, default"
        ));

        // Initial check-box states come from the panel's UserSettings rather than the settings
        // argument kept in userSettings.
        UserSettings settings = molPanel.getUserSettings();

        JLabel sketchTitle = compFactory.createTitle(RESOURCES.getString("MarvinSketch"));
        panel.add(sketchTitle, cc.xy(1, 1));

        sketchValenceErrCB = new JCheckBox(
                RESOURCES.getString("ValenceErrors"), settings.isValenceErrorVisible());
        panel.add(sketchValenceErrCB, cc.xy(3, 1));

        lonePairAutoCalcCB = new JCheckBox(
                RESOURCES.getString("LonePairsAutoCalc"), settings.isLonePairAutoCalc());
        panel.add(lonePairAutoCalcCB, cc.xy(3, 3));

        automaticReactionCalculation = new JCheckBox(
                RESOURCES.getString("ReactionAutoCalc"),
                settings.isAutomaticReactionEnabled());
        panel.add(automaticReactionCalculation, cc.xy(3, 5));

        validateSgroupsAtCreationCB = new JCheckBox(
                RESOURCES.getString("validateSgroupsAtCreation"),
                settings.isvalidateSgroupsAtCreation());
        panel.add(validateSgroupsAtCreationCB, cc.xy(3, 7));

        JLabel viewTitle = compFactory.createTitle(RESOURCES.getString("MarvinView"));
        panel.add(viewTitle, cc.xy(1, 9));

        viewValenceErrCB = new JCheckBox(
                RESOURCES.getString("ValenceErrorsView"),
                settings.isValenceErrorVisibleInView());
        panel.add(viewValenceErrCB, cc.xy(3, 9));

        JLabel generalTitle = compFactory.createTitle(RESOURCES.getString("General"));
        panel.add(generalTitle, cc.xy(1, 11));

        lonePairsAsLineCB = new JCheckBox(RESOURCES.getString("lonePairsAsLine"));
        // These two boxes are created unselected and then set, and they also carry an action
        // command string; the boxes above pass their state to the constructor.
        lonePairsAsLineCB.setActionCommand("lonePairsAsLine");
        lonePairsAsLineCB.setSelected(molPanel.getUserSettings().isDisplayLonePairsAsLine());
        panel.add(lonePairsAsLineCB, cc.xy(3, 11));

        chargeWithCircleCB = new JCheckBox(RESOURCES.getString("chargeWithCircle"));
        chargeWithCircleCB.setActionCommand("chargeWithCircle");
        chargeWithCircleCB.setSelected(molPanel.getUserSettings().isDisplayChargeWithCircle());
        panel.add(chargeWithCircleCB, cc.xy(3, 13));

        // Sections are added top to bottom: sketch options in rows 1 to 7, view in 9, general in
        // 11 and 13, carbon in 15 to 19, ligand order in 21 to 25.
        addCarbonLabelSettings(panel, cc);

        addLigandOrderLabelSettings(panel, cc);

        return panel;
    }

    @Override
    protected void handleRestoreDefaultsAction() {
        // The superclass handling runs first, and only then are the controls reloaded from the
        // "default" property set.
        super.handleRestoreDefaultsAction();
        setGUIStateFrom(userSettings.asProperties("default"));
    }

    @Override
    protected void handleCancelAction() {
        super.handleCancelAction();
        // Discards unsaved edits by reloading the controls from the full "all" property set, so
        // they show the stored values again.
        setGUIStateFrom(userSettings.asProperties("all"));
    }

    /**
     * Sets the GUI state according to the properties given.
     * @param properties   the properties to set
     */
    private void setGUIStateFrom(Properties properties) {
        // Boolean.parseBoolean gives true only for "true" ignoring case, so a missing key or any
        // other text leaves the box unchecked.
        sketchValenceErrCB.setSelected(Boolean.parseBoolean(properties.getProperty("valenceErrorVisible")));
        viewValenceErrCB.setSelected(Boolean.parseBoolean(properties.getProperty("valenceErrorVisibleInView")));
        validateSgroupsAtCreationCB.setSelected(Boolean.parseBoolean(
                    properties.getProperty("validateSgroupsAtCreation")));
        // These four checkboxes also read the properties passed in.
        lonePairAutoCalcCB.setSelected(Boolean.parseBoolean(
                properties.getProperty("lonePairsAutoCalc")));
        automaticReactionCalculation.setSelected(Boolean.parseBoolean(
                properties.getProperty("automaticReactionEnabled")));
        lonePairsAsLineCB.setSelected(Boolean.parseBoolean(
                properties.getProperty("lonePairsAsLine")));
        chargeWithCircleCB.setSelected(Boolean.parseBoolean(
                properties.getProperty("chargeWithCircle")));

        String cv;
        // View panels and sketch panels keep separate carbon and ligand-order keys; this choice
        // selects which pair is read.
        if (molPanel instanceof ViewPanel) {
            cv = properties.getProperty("viewCarbonVisibility");
        } else {
            cv = properties.getProperty("sketchCarbonVisibility");
        }

        // Same mapping as addCarbonLabelSettings: anything but "on" or "off" selects the third
        // button.
        if (cv.equals("on")) {
            carbonAlwaysRB.setSelected(true);
        } else if (cv.equals("off")) {
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }

        String lo;
        if (molPanel instanceof ViewPanel) {
            lo = properties.getProperty("viewLigandOrderVisibility");
        } else {
            lo = properties.getProperty("sketchLigandOrderVisibility");
        }

        // Here any value other than "on" or "off" selects the definition button, whereas
        // addLigandOrderLabelSettings selects nothing for unknown values.
        if (lo.equals("on")) {
            ligandOrderAlwaysRB.setSelected(true);
        } else if (lo.equals("off")) {
            ligandOrderNeverRB.setSelected(true);
        } else {
            ligandOrderWithDefinitionRB.setSelected(true);
        }
    }

    @Override
    protected void handleOkAction() {
        super.handleOkAction();
        // The third carbon choice is encoded as "inChain"; with "always" and "never" both
        // unselected that string is written.
        String cv = carbonAlwaysRB.isSelected() ? "on" : (carbonNeverRB.isSelected() ? "off" : "inChain");
        // Starting at "off" means that with no ligand button selected, "off" is written; "on" and
        // "showOnlyWithDefinition" need their buttons selected.
        String ligandSettings = "off";
        if (ligandOrderAlwaysRB.isSelected()) {
            ligandSettings = "on";
        } else if (ligandOrderNeverRB.isSelected()) {
            ligandSettings = "off";
        } else if (ligandOrderWithDefinitionRB.isSelected()) {
            ligandSettings = "showOnlyWithDefinition";
        }
        // Values go straight to MolPanel setters, so the panel applies them directly rather than
        // through the userSettings field.
        molPanel.setLigandOrderVisibility(ligandSettings);
        molPanel.setCarbonVisibility(cv);
        molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
        // This option is the only one written to the stored UserSettings instead of the MolPanel.
        userSettings.setvalidateSgroupsAtCreation(validateSgroupsAtCreationCB.isSelected());
        molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
        molPanel.setLonePairsAutoCalc(lonePairAutoCalcCB.isSelected());
        molPanel.setAutomaticReactionEnabled(automaticReactionCalculation.isSelected());
        molPanel.setDisplayLonePairsAsLine(lonePairsAsLineCB.isSelected());
        molPanel.setDisplayChargeWithCircle(chargeWithCircleCB.isSelected());
    }

}
