/*
 * Builds and caches the Swing actions for the solubility result window's menus, each delegating to
 * a shared SolubilityPrediction or SolubilityPredictionSettings object. Each getter creates its
 * action on the first call and returns that same instance afterwards, so every menu item built
 * from it shares its enabled and selected state. The three unit actions write the chosen unit into
 * the settings, and reloadSettings copies the stored unit back into their SELECTED_KEY so the
 * radio items match the settings.
 */
package beldetia.calculations.ui.solubility;

import com.beldetia.calculations.solubility.SolubilityUnit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class SolubilityActions {
    /**
     * Shared settings object: the unit actions write to it and reloadSettings reads from it.
     */
    private final SolubilityPredictionSettings settings;
    private final SolubilityPrediction prediction;

    /**
     * Export PDF action.
     */
    private Action exportPDF;

    private Action restoreDefaultSettings;

    /**
     * Show help action.
     */
    private Action help;

    /**
     * Exit action.
     */
    private Action exit;

    /**
     * Change measuremet unit actions.
     */
    private Action setLogSUnit, setMolUnit, setMgUnit;

    /**
     * Ends with reloadSettings, which also forces creation of the three unit actions so they start
     * with the stored unit selected.
     */
    public SolubilityActions(SolubilityPredictionSettings settings, SolubilityPrediction prediction) {
        this.settings = settings;
        this.prediction = prediction;

        reloadSettings();
    }

    /**
     * Shows {@link SolubilityPredictionSettings} settings on the <code>UI</code>.
     */
    public final void reloadSettings() {
        // Exactly one of the three comparisons is true, because getUnit only returns one of these
        // three constants; the matching action becomes selected and the other two are cleared.
        getSetLogSUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == SolubilityUnit.LOGS);
        getSetMgUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == SolubilityUnit.MGPERML);
        getSetMolUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == SolubilityUnit.MOLPERL);
    }

    public Action getExportPDF() {
        // Lazy creation keeps a single instance per action, so repeated menu builds reuse it.
        if (exportPDF == null) {
            exportPDF = new AbstractAction("Export to PDF") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    prediction.exportPDF();
                }
            };
            // Icons are resolved relative to the SolubilityPrediction class, so the icons folder
            // must sit beside that class's package on the classpath.
            exportPDF.putValue(Action.LARGE_ICON_KEY, new ImageIcon(SolubilityPrediction.class.getResource(
                    "icons/pdf_24.png")));
            exportPDF.putValue(Action.SMALL_ICON, new ImageIcon(SolubilityPrediction.class.getResource("icons/pdf_16.png")));
        }

        return exportPDF;
    }

    public Action getExit() {
        if (exit == null) {
            exit = new AbstractAction("Exit") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    prediction.exit();
                }
            };
            exit.putValue(Action.LARGE_ICON_KEY, new ImageIcon(SolubilityPrediction.class.getResource(
                    "icons/close_app_16.png")));
            // Both icon keys use the same 16 pixel image here.
            exit.putValue(Action.SMALL_ICON, new ImageIcon(SolubilityPrediction.class.getResource("icons/close_app_16.png")));
        }
        return exit;
    }

    public Action getShowHelp() {
        if (help == null) {
            help = new AbstractAction("Help") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    prediction.showHelp();
                }
            };
        }
        return help;
    }

    /*Restore default settings action.*/
    public Action getRestoreDefaultSettings() {
        if (restoreDefaultSettings == null) {
            restoreDefaultSettings = new AbstractAction("Restore default settings") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    prediction.restoreDefaultSettings();
                }
            };
        }
        return restoreDefaultSettings;
    }

    /*
     * Unit actions.
     */
    public Action getSetLogSUnit() {
        if (setLogSUnit == null) {
            // The action's name comes from the unit's toString, so the menu label follows the
            // enum's text.
            setLogSUnit = new AbstractAction(SolubilityUnit.LOGS.toString()) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // setUnit fires a property change when the unit differs from the stored one,
                    // and SolubilityPrediction answers it by predicting the last molecule again in
                    // the new unit.
                    settings.setUnit(SolubilityUnit.LOGS);
                }
            };
        }
        return setLogSUnit;
    }

    public Action getSetMolUnit() {
        if (setMolUnit == null) {
            setMolUnit = new AbstractAction(SolubilityUnit.MOLPERL.toString()) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setUnit(SolubilityUnit.MOLPERL);
                }
            };
        }
        return setMolUnit;
    }

    public Action getSetMgUnit() {
        if (setMgUnit == null) {
            setMgUnit = new AbstractAction(SolubilityUnit.MGPERML.toString()) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setUnit(SolubilityUnit.MGPERML);
                }
            };
        }
        return setMgUnit;
    }
}
