/*
 * Builds the Swing Action objects that the NMR prediction view's menus and toolbars bind to, and
 * keeps their checked state in step with a shared settings object. Each getter creates its action
 * on the first call, stores it in a field and returns that same instance afterwards, so every
 * control bound through one getter shares one enabled and selected state. The actions come in two
 * kinds: commands that forward a single call to the NMRPrediction target, and switches that write
 * to NMRPredictionSettings. reloadSettings copies the current settings into each switch's
 * SELECTED_KEY. The constructor runs it once, and the restore-defaults action runs it again after
 * the target has reset its defaults.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.nmr.result.NMRChartComponent;

import com.beldetia.chart.dataset.DataSet;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class NMRActions {

    /**
     * The settings object that the switch actions read and write directly. It is the source that
     * reloadSettings mirrors into the actions' selected flags, so a setting and its action agree
     * only after a click through the action or after a reload.
     */
    private final NMRPredictionSettings settings;
    /**
     * Receives every command action. Each of those actions forwards to it with one call and no
     * arguments, so any behaviour beyond that call, such as zoom step sizes or file dialogs,
     * belongs to the target.
     */
    private final NMRPrediction target;

    /**
     * Each of these fields starts null and is filled by its getter on the first call. Other
     * methods of this class reach the actions only through the getters, so no code here reads a
     * field before its action exists.
     */
    private Action showQuickHelpInToolbar;
    private Action showQuickHelpInMenu;
    private Action showHelp;
    private Action switchCoupling;
    private Action switchImplicitHMode;
    private Action reloadMolecule;
    private Action switch1HIntegralDisplay;
    private Action switch13CIntegralDisplay;
    private Action switchIndividualMultipletSelection;
    private Action configureColors;
    private Action switchZoomFollowsSelection;
    private Action verticalZoomIn;
    private Action verticalZoomOut;
    private Action resetZoom;
    private Action ppmAction;
    private Action hzAction;
    private Action switchToRealisticDisplay;
    private Action switchToPeaksDisplay;
    private Action exportMolecule;
    private Action exportJCAMPDX;
    private Action importJCAMPDX;
    private Action removeImportedSpectrum;
    private Action exportPDF;
    private Action exit;
    private Action displayAtomNumbers;
    private Action displayShifts;
    private Action displayNone;
    private Action referenceDisplayShifts;
    private Action referenceDisplayNone;
    private Action switchDisplayLegend;
    private Action switchTextOrientation;
    private Action scaleUpReference;
    private Action scaleDownReference;
    private Action switchDisplayDifference;
    private Action horizontalZoomOut;
    private Action horizontalZoomIn;
    private Action displaySolventSelector;
    private Action restoreDefaultSettings;
    private Action displayTautomerSelector;
    private Action clearTautomers;

    /**
     * Creating the helper already builds every switch action, because the constructor ends by
     * calling reloadSettings. Command actions such as help, export or exit stay unbuilt until
     * their getter is first called.
     */
    public NMRActions(NMRPrediction target, NMRPredictionSettings settings) {
        this.target = target;
        this.settings = settings;

        // This must follow the two assignments above, because reloadSettings reads settings.
        // Calling it earlier would dereference a null field. The call also creates the eighteen
        // switch actions it touches and gives them their initial checked state.
        reloadSettings();
    }

    /**
     * Pushes every switch-related setting into the matching action's SELECTED_KEY, which toggle
     * buttons and check or radio menu items bound to the action display. The method is final, and
     * since the constructor calls it, a subclass cannot override it and have the override run
     * before the subclass's own fields are set. Call it again whenever settings change outside
     * these actions, or the checkmarks will show stale values.
     */
    public final void reloadSettings() {
        // Boolean settings map one-to-one onto the selected flag of their switch. The primitive is
        // autoboxed to Boolean, the type Swing expects under SELECTED_KEY.
        getSwitchCoupling().putValue(Action.SELECTED_KEY, settings.isCouplingNeeded());
        getSwitchImplicitHMode().putValue(Action.SELECTED_KEY, settings.isImplicitHMode());
        getSwitch1HIntegralDisplay().putValue(Action.SELECTED_KEY, settings.isDisplay1HIntegral());
        getSwitch13CIntegralDisplay().putValue(Action.SELECTED_KEY, settings.isDisplay13CIntegral());
        getSwitchSelectIndividualMultiplet().putValue(Action.SELECTED_KEY, settings.isSelectIndividualMultiplets());
        getSwitchZoomFollowsSelection().putValue(Action.SELECTED_KEY, settings.isZoomFollows());
        // Hz and ppm form a pair of which at most one ends up selected, each flag being an
        // equality test against the current unit. For example, with unit Hz the Hz action gets
        // true and ppm gets false. A unit value other than these two leaves both unselected.
        getSetHzUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == NMRSpectrum.Unit.Hz);
        getSetPpmUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == NMRSpectrum.Unit.ppm);
        // Render modes work the same way. LINE selects the realistic-spectrum action and LINEPEAKS
        // selects the line-spectrum action. Any other DataSet.ValueType leaves both unchecked.
        getSwitchToRealisticDisplay().putValue(Action.SELECTED_KEY, settings.getRenderMode() == DataSet.ValueType.LINE);
        getSwitchToPeaksDisplay().putValue(Action.SELECTED_KEY, settings.getRenderMode() == DataSet.ValueType.LINEPEAKS);
        // Three-way group for the peak labels. If the info type is SHIFT, only displayShifts is
        // true, and ATOM_NUMBER and NONE both get false.
        getDisplayAtomNumbers().putValue(Action.SELECTED_KEY, settings.getInfoType() == NMRChartComponent.InformationType.ATOM_NUMBER);
        getDisplayShifts().putValue(Action.SELECTED_KEY, settings.getInfoType() == NMRChartComponent.InformationType.SHIFT);
        getDisplayNone().putValue(Action.SELECTED_KEY, settings.getInfoType() == NMRChartComponent.InformationType.NONE);
        // The reference labels have only two choices. A reference info type other than
        // REFERENCE_MAXIMUMS or NONE, for example SHIFT, leaves both reference actions unselected.
        getReferenceDisplayShifts().putValue(Action.SELECTED_KEY, settings.getReferenceInfoType() == NMRChartComponent.InformationType.REFERENCE_MAXIMUMS);
        getReferenceDisplayNone().putValue(Action.SELECTED_KEY, settings.getReferenceInfoType() == NMRChartComponent.InformationType.NONE);
        getSwitchDisplayLegend().putValue(Action.SELECTED_KEY, settings.isDisplayLegend());
        getSwitchTextOrientation().putValue(Action.SELECTED_KEY, settings.isVerticalText());
        getSwitchDisplayDifference().putValue(Action.SELECTED_KEY, settings.isDisplayDifference());
    }

    /**
     * The toolbar version of quick help gets no name, so a button built from it shows just the
     * icon, with the fixed tooltip in place of text. The menu version below carries the name and
     * mnemonic instead. Both call the same target method, so they differ only in how they look.
     */
    public Action getShowQuickHelpInToolbar() {
        if (showQuickHelpInToolbar == null) {
            showQuickHelpInToolbar = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.showQuickHelp();
                }
            };
            // Every resource path in this class begins with a slash, so getResource resolves it
            // from the classpath root. The class used for the lookup, NMRActions here and
            // NMRPrediction in later getters, therefore does not change which file is found.
            showQuickHelpInToolbar.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRActions.class.getResource("/com/beldetia/icons/common/help24.png")));
            showQuickHelpInToolbar.putValue(Action.SMALL_ICON, new ImageIcon(NMRActions.class.getResource("/com/beldetia/icons/common/help16.png")));
            showQuickHelpInToolbar.putValue(Action.SHORT_DESCRIPTION, "Show Quick Help");
        }
        return showQuickHelpInToolbar;
    }

    /**
     * The menu version of quick help has the label "Quick Help" and mnemonic Q but no icon. It
     * shares its behaviour with the toolbar action but not its enabled state, because the two are
     * separate instances.
     */
    public Action getShowQuickHelpInMenu() {
        if (showQuickHelpInMenu == null) {
            showQuickHelpInMenu = new AbstractAction("Quick Help") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.showQuickHelp();
                }
            };
            showQuickHelpInMenu.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
            // The tooltip is copied from NAME once, at creation, so it equals the label. Changing
            // NAME later through putValue would not update SHORT_DESCRIPTION, and every getter
            // below copies its tooltip the same way.
            showQuickHelpInMenu.putValue(Action.SHORT_DESCRIPTION, showQuickHelpInMenu.getValue(Action.NAME));
        }
        return showQuickHelpInMenu;
    }

    /**
     * A plain command that forwards to target.showHelp. It changes no settings and manages no
     * selected state.
     */
    public Action getShowHelp() {
        if (showHelp == null) {
            showHelp = new AbstractAction("Help Contents") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.showHelp();
                }
            };
            showHelp.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            showHelp.putValue(Action.SHORT_DESCRIPTION, showHelp.getValue(Action.NAME));
        }
        return showHelp;
    }

    /**
     * A toggle that reads the current coupling flag from settings and writes its negation; it
     * never consults the action's own SELECTED_KEY. For example, if isCouplingNeeded is true, a
     * click sets it to false. The checkmark follows because Swing updates SELECTED_KEY on a toggle
     * control bound to the action, or because reloadSettings copies the value in.
     */
    public Action getSwitchCoupling() {
        if (switchCoupling == null) {
            switchCoupling = new AbstractAction("Spin-Spin Coupling") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setCouplingNeeded(!settings.isCouplingNeeded());
                }
            };
            switchCoupling.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            switchCoupling.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRActions.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_couple_24.png")));
            switchCoupling.putValue(Action.SMALL_ICON, new ImageIcon(NMRActions.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_couple_16.png")));
            switchCoupling.putValue(Action.SHORT_DESCRIPTION, switchCoupling.getValue(Action.NAME));
        }
        return switchCoupling;
    }

    /**
     * The same read-negate-write toggle for the implicit hydrogen flag. No icon is set, so a
     * toolbar button built from this action would show only its text.
     */
    public Action getSwitchImplicitHMode() {
        if (switchImplicitHMode == null) {
            switchImplicitHMode = new AbstractAction("Implicit Hydrogen Mode") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setImplicitHMode(!settings.isImplicitHMode());
                }
            };
            switchImplicitHMode.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            switchImplicitHMode.putValue(Action.SHORT_DESCRIPTION, switchImplicitHMode.getValue(Action.NAME));
        }
        return switchImplicitHMode;
    }

    /**
     * A command that forwards to target.updateMolecule. It reads and writes no settings, so
     * reloadSettings never touches it.
     */
    public Action getReloadMolecule() {
        if (reloadMolecule == null) {
            reloadMolecule = new AbstractAction("Update Molecule") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.updateMolecule();
                }
            };
            reloadMolecule.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
            reloadMolecule.putValue(Action.SHORT_DESCRIPTION, reloadMolecule.getValue(Action.NAME));
        }
        return reloadMolecule;
    }

    /**
     * Toggles the 1H integral display. It has the same label and icons as the 13C action below and
     * differs only in the flag it flips, so callers must choose the right getter for the spectrum
     * type; the two cannot be told apart by appearance.
     */
    public Action getSwitch1HIntegralDisplay() {
        if (switch1HIntegralDisplay == null) {
            switch1HIntegralDisplay = new AbstractAction("Integral Curve") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setDisplay1HIntegral(!settings.isDisplay1HIntegral());
                }
            };
            switch1HIntegralDisplay.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            switch1HIntegralDisplay.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_integral_2_24.png")));
            switch1HIntegralDisplay.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_integral_2_16.png")));
            switch1HIntegralDisplay.putValue(Action.SHORT_DESCRIPTION, switch1HIntegralDisplay.getValue(Action.NAME));
        }
        return switch1HIntegralDisplay;
    }

    /**
     * The 13C counterpart of the 1H integral switch. It flips isDisplay13CIntegral and keeps a
     * selected state independent of the 1H action, even though both read "Integral Curve".
     */
    public Action getSwitch13CIntegralDisplay() {
        if (switch13CIntegralDisplay == null) {
            switch13CIntegralDisplay = new AbstractAction("Integral Curve") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setDisplay13CIntegral(!settings.isDisplay13CIntegral());
                }
            };
            switch13CIntegralDisplay.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            switch13CIntegralDisplay.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_integral_2_24.png")));
            switch13CIntegralDisplay.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_integral_2_16.png")));
            switch13CIntegralDisplay.putValue(Action.SHORT_DESCRIPTION, switch13CIntegralDisplay.getValue(Action.NAME));
        }
        return switch13CIntegralDisplay;
    }

    /**
     * A read-negate-write toggle for whether individual multiplets can be selected. The field and
     * getter names differ slightly, which matters when searching for usages.
     */
    public Action getSwitchSelectIndividualMultiplet() {
        if (switchIndividualMultipletSelection == null) {
            switchIndividualMultipletSelection = new AbstractAction("Select Individual Multiplets") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setSelectIndividualMultiplets(!settings.isSelectIndividualMultiplets());
                }
            };
            switchIndividualMultipletSelection.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            switchIndividualMultipletSelection.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_selection_24.png")));
            switchIndividualMultipletSelection.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_selection_16.png")));
            switchIndividualMultipletSelection.putValue(Action.SHORT_DESCRIPTION, switchIndividualMultipletSelection.getValue(Action.NAME));
        }
        return switchIndividualMultipletSelection;
    }

    /**
     * Forwards to target.showConfigureColors. Colors are not among the values that reloadSettings
     * mirrors, so this action never carries a selected state.
     */
    public Action getConfigureColors() {
        if (configureColors == null) {
            configureColors = new AbstractAction("Set Colors...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.showConfigureColors();
                }
            };
            configureColors.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            configureColors.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/color24.png")));
            configureColors.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/color16.png")));
            configureColors.putValue(Action.SHORT_DESCRIPTION, configureColors.getValue(Action.NAME));
        }
        return configureColors;
    }

    /**
     * Toggles whether the zoom follows the selection, by negating the current settings value.
     * reloadSettings keeps its checkmark aligned with isZoomFollows.
     */
    public Action getSwitchZoomFollowsSelection() {
        if (switchZoomFollowsSelection == null) {
            switchZoomFollowsSelection = new AbstractAction("Zoom Follows Selection") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setZoomFollows(!settings.isZoomFollows());
                }
            };
            switchZoomFollowsSelection.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Z);
            switchZoomFollowsSelection.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_zoom_24.png")));
            switchZoomFollowsSelection.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_zoom_16.png")));
            switchZoomFollowsSelection.putValue(Action.SHORT_DESCRIPTION, switchZoomFollowsSelection.getValue(Action.NAME));
        }
        return switchZoomFollowsSelection;
    }

    /**
     * A command that forwards to target.verticalZoomIn with no arguments. The zoom factor and any
     * limits are decided by the target, not here.
     */
    public Action getVerticalZoomIn() {
        if (verticalZoomIn == null) {
            verticalZoomIn = new AbstractAction("Vertical Zoom In") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.verticalZoomIn();
                }
            };
            verticalZoomIn.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            verticalZoomIn.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_in_24.png")));
            verticalZoomIn.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_in_16.png")));
            verticalZoomIn.putValue(Action.SHORT_DESCRIPTION, verticalZoomIn.getValue(Action.NAME));
        }
        return verticalZoomIn;
    }

    /**
     * Vertical zoom out forwards to the target the same way. Its mnemonic O also appears on the
     * colors and horizontal-zoom-out actions, so the menu each is placed in decides which one the
     * key reaches.
     */
    public Action getVerticalZoomOut() {
        if (verticalZoomOut == null) {
            verticalZoomOut = new AbstractAction("Vertical Zoom Out") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.verticalZoomOut();
                }
            };
            verticalZoomOut.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            verticalZoomOut.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_out_24.png")));
            verticalZoomOut.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_out_16.png")));
            verticalZoomOut.putValue(Action.SHORT_DESCRIPTION, verticalZoomOut.getValue(Action.NAME));
        }
        return verticalZoomOut;
    }

    /**
     * Horizontal zoom in forwards to the target the same way as the vertical zoom commands.
     */
    public Action getHorizontalZoomIn() {
        if (horizontalZoomIn == null) {
            horizontalZoomIn = new AbstractAction("Horizontal Zoom In") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.horizontalZoomIn();
                }
            };
            horizontalZoomIn.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            horizontalZoomIn.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_in_24.png")));
            horizontalZoomIn.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_in_16.png")));
            horizontalZoomIn.putValue(Action.SHORT_DESCRIPTION, horizontalZoomIn.getValue(Action.NAME));
        }
        return horizontalZoomIn;
    }

    /**
     * Horizontal zoom out forwards to the target the same way as the vertical zoom commands.
     */
    public Action getHorizontalZoomOut() {
        if (horizontalZoomOut == null) {
            horizontalZoomOut = new AbstractAction("Horizontal Zoom Out") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.horizontalZoomOut();
                }
            };
            horizontalZoomOut.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            horizontalZoomOut.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_out_24.png")));
            horizontalZoomOut.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_out_16.png")));
            horizontalZoomOut.putValue(Action.SHORT_DESCRIPTION, horizontalZoomOut.getValue(Action.NAME));
        }
        return horizontalZoomOut;
    }

    /**
     * Forwards to target.resetZoom. It does not clear the zoom-follows setting, which stays as the
     * user left it.
     */
    public Action getResetZoom() {
        if (resetZoom == null) {
            resetZoom = new AbstractAction("Reset Zoom") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.resetZoom();
                }
            };
            resetZoom.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            resetZoom.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/view/zoom_all24.png")));
            resetZoom.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/view/zoom_all16.png")));
            resetZoom.putValue(Action.SHORT_DESCRIPTION, resetZoom.getValue(Action.NAME));
        }
        return resetZoom;
    }

    /**
     * A radio-style choice rather than a toggle: it always sets the unit to Hz, so clicking it
     * twice leaves Hz in place. It pairs with the ppm action, and reloadSettings checks whichever
     * of the two matches settings.getUnit().
     */
    public Action getSetHzUnit() {
        if (hzAction == null) {
            hzAction = new AbstractAction("Hz") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setUnit(NMRSpectrum.Unit.Hz);
                }
            };
            hzAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            hzAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_24.png")));
            hzAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_16.png")));
            hzAction.putValue(Action.SHORT_DESCRIPTION, hzAction.getValue(Action.NAME));
        }
        return hzAction;
    }

    /**
     * The ppm half of the unit pair. It sets the unit unconditionally and does not itself clear
     * the Hz action's selected flag; that comes from a shared button group or from reloadSettings.
     */
    public Action getSetPpmUnit() {
        if (ppmAction == null) {
            ppmAction = new AbstractAction("ppm") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setUnit(NMRSpectrum.Unit.ppm);
                }
            };
            ppmAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            ppmAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_ppm_24.png")));
            ppmAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_ppm_16.png")));
            ppmAction.putValue(Action.SHORT_DESCRIPTION, ppmAction.getValue(Action.NAME));
        }
        return ppmAction;
    }

    /**
     * Selects the LINE render mode, labelled "Realistic Spectrum". Like the unit actions, it sets
     * the value unconditionally instead of toggling it.
     */
    public Action getSwitchToRealisticDisplay() {
        if (switchToRealisticDisplay == null) {
            switchToRealisticDisplay = new AbstractAction("Realistic Spectrum") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setRenderMode(DataSet.ValueType.LINE);
                }
            };
            switchToRealisticDisplay.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            switchToRealisticDisplay.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_24_2.png")));
            switchToRealisticDisplay.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_16_2.png")));
            switchToRealisticDisplay.putValue(Action.SHORT_DESCRIPTION, switchToRealisticDisplay.getValue(Action.NAME));
        }
        return switchToRealisticDisplay;
    }

    /**
     * Selects the LINEPEAKS render mode, labelled "Line Spectrum", and uses the icons ending in _1
     * where the realistic action uses _2. Together the two form the render-mode pair checked by
     * reloadSettings.
     */
    public Action getSwitchToPeaksDisplay() {
        if (switchToPeaksDisplay == null) {
            switchToPeaksDisplay = new AbstractAction("Line Spectrum") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setRenderMode(DataSet.ValueType.LINEPEAKS);
                }
            };
            switchToPeaksDisplay.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            switchToPeaksDisplay.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_24_1.png")));
            switchToPeaksDisplay.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_realistic_16_1.png")));
            switchToPeaksDisplay.putValue(Action.SHORT_DESCRIPTION, switchToPeaksDisplay.getValue(Action.NAME));
        }
        return switchToPeaksDisplay;
    }

    /**
     * Forwards to target.exportMolecule. Any choice of file or writing of output happens in the
     * target.
     */
    public Action getExportMolecule() {
        if (exportMolecule == null) {
            exportMolecule = new AbstractAction("Export to Molfile...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.exportMolecule();
                }
            };
            exportMolecule.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            exportMolecule.putValue(Action.SHORT_DESCRIPTION, exportMolecule.getValue(Action.NAME));
        }
        return exportMolecule;
    }

    /**
     * Forwards to target.exportSpectrum, labelled as a JCAMP-DX export. It shares mnemonic P with
     * the ppm action.
     */
    public Action getExportJCAMPDX() {
        if (exportJCAMPDX == null) {
            exportJCAMPDX = new AbstractAction("Export to JCAMP-DX...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.exportSpectrum();
                }
            };
            exportJCAMPDX.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            exportJCAMPDX.putValue(Action.SHORT_DESCRIPTION, exportJCAMPDX.getValue(Action.NAME));
        }
        return exportJCAMPDX;
    }

    /**
     * Forwards to target.importSpectrum. The matching removal action below calls
     * removeReferenceSpectrum, so an imported spectrum is what the target handles as its
     * reference.
     */
    public Action getImportJCAMPDX() {
        if (importJCAMPDX == null) {
            importJCAMPDX = new AbstractAction("Import from JCAMP-DX...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.importSpectrum();
                }
            };
            importJCAMPDX.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            importJCAMPDX.putValue(Action.SHORT_DESCRIPTION, importJCAMPDX.getValue(Action.NAME));
        }
        return importJCAMPDX;
    }

    /**
     * Forwards to target.removeReferenceSpectrum. This helper does not disable it when nothing has
     * been imported; any such state must be set by whoever holds the returned instance.
     */
    public Action getRemoveImportedSpectrum() {
        if (removeImportedSpectrum == null) {
            removeImportedSpectrum = new AbstractAction("Remove Imported Spectrum") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.removeReferenceSpectrum();
                }
            };
            removeImportedSpectrum.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            removeImportedSpectrum.putValue(Action.SHORT_DESCRIPTION, removeImportedSpectrum.getValue(Action.NAME));
        }
        return removeImportedSpectrum;
    }

    /**
     * Forwards to target.exportPDF and carries both icon sizes, so it can appear on a toolbar as
     * well as in a menu.
     */
    public Action getExportPDF() {
        if (exportPDF == null) {
            exportPDF = new AbstractAction("Export to PDF...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.exportPDF();
                }
            };
            exportPDF.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            exportPDF.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_pdf_24.png")));
            exportPDF.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_pdf_16.png")));
            exportPDF.putValue(Action.SHORT_DESCRIPTION, exportPDF.getValue(Action.NAME));
        }
        return exportPDF;
    }

    /**
     * Forwards to target.exit. Both icon keys are loaded from the same file name.
     */
    public Action getExit() {
        if (exit == null) {
            exit = new AbstractAction("Exit") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.exit();
                }
            };
            exit.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
            exit.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png")));
            exit.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png")));
            exit.putValue(Action.SHORT_DESCRIPTION, exit.getValue(Action.NAME));
        }
        return exit;
    }

    /**
     * First of three radio-style label choices for the predicted peaks. Each one writes a fixed
     * InformationType, here ATOM_NUMBER, rather than toggling.
     */
    public Action getDisplayAtomNumbers() {
        if (displayAtomNumbers == null) {
            displayAtomNumbers = new AbstractAction("Atom Numbers") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setInfoType(NMRChartComponent.InformationType.ATOM_NUMBER);
                }
            };
            displayAtomNumbers.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
            displayAtomNumbers.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_number_24.png")));
            displayAtomNumbers.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_number_16.png")));
            displayAtomNumbers.putValue(Action.SHORT_DESCRIPTION, displayAtomNumbers.getValue(Action.NAME));
        }
        return displayAtomNumbers;
    }

    /**
     * Sets the peak labels to SHIFT. reloadSettings checks this action only while getInfoType
     * returns SHIFT.
     */
    public Action getDisplayShifts() {
        if (displayShifts == null) {
            displayShifts = new AbstractAction("Chemical Shifts") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setInfoType(NMRChartComponent.InformationType.SHIFT);
                }
            };
            displayShifts.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            displayShifts.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_shift_24.png")));
            displayShifts.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_shift_16.png")));
            displayShifts.putValue(Action.SHORT_DESCRIPTION, displayShifts.getValue(Action.NAME));
        }
        return displayShifts;
    }

    /**
     * Sets the peak labels to NONE. Its mnemonic is M, not N, and the reference-label "None"
     * action uses the same M.
     */
    public Action getDisplayNone() {
        if (displayNone == null) {
            displayNone = new AbstractAction("None") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setInfoType(NMRChartComponent.InformationType.NONE);
                }
            };
            displayNone.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            displayNone.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_none_24.png")));
            displayNone.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_none_16.png")));
            displayNone.putValue(Action.SHORT_DESCRIPTION, displayNone.getValue(Action.NAME));
        }
        return displayNone;
    }

    /**
     * One of two label choices for the reference spectrum. It writes REFERENCE_MAXIMUMS to the
     * separate reference info type, leaving the predicted peaks' info type alone.
     */
    public Action getReferenceDisplayShifts() {
        if (referenceDisplayShifts == null) {
            referenceDisplayShifts = new AbstractAction("Display Shifts") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setReferenceInfoType(NMRChartComponent.InformationType.REFERENCE_MAXIMUMS);
                }
            };
            referenceDisplayShifts.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            referenceDisplayShifts.putValue(Action.SHORT_DESCRIPTION, referenceDisplayShifts.getValue(Action.NAME));
        }
        return referenceDisplayShifts;
    }

    /**
     * Sets the reference labels to NONE, which shares its enum constant with the predicted-peak
     * "None" action but is stored in a different setting.
     */
    public Action getReferenceDisplayNone() {
        if (referenceDisplayNone == null) {
            referenceDisplayNone = new AbstractAction("None") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setReferenceInfoType(NMRChartComponent.InformationType.NONE);
                }
            };
            referenceDisplayNone.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            referenceDisplayNone.putValue(Action.SHORT_DESCRIPTION, referenceDisplayNone.getValue(Action.NAME));
        }
        return referenceDisplayNone;
    }

    /**
     * A read-negate-write toggle for the chart legend. It has icons, unlike the text-orientation
     * and difference toggles.
     */
    public Action getSwitchDisplayLegend() {
        if (switchDisplayLegend == null) {
            switchDisplayLegend = new AbstractAction("Display Legend") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setDisplayLegend(!settings.isDisplayLegend());
                }
            };
            switchDisplayLegend.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
            switchDisplayLegend.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/attach_data24.png")));
            switchDisplayLegend.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/attach_data16.png")));
            switchDisplayLegend.putValue(Action.SHORT_DESCRIPTION, switchDisplayLegend.getValue(Action.NAME));
        }
        return switchDisplayLegend;
    }

    /**
     * Toggles vertical label text by negating isVerticalText. reloadSettings restores its
     * checkmark from the same flag.
     */
    public Action getSwitchTextOrientation() {
        if (switchTextOrientation == null) {
            switchTextOrientation = new AbstractAction("Vertical Labels") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setVerticalText(!settings.isVerticalText());
                }
            };
            switchTextOrientation.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
            switchTextOrientation.putValue(Action.SHORT_DESCRIPTION, switchTextOrientation.getValue(Action.NAME));
        }
        return switchTextOrientation;
    }

    /**
     * Forwards to target.scaleUpReference. It is created disabled, and because the getter always
     * returns this one instance, a later setEnabled(true) on it enables every control bound to it
     * at once. Only the large icon is set.
     */
    public Action getScaleUpReference() {
        if (scaleUpReference == null) {
            scaleUpReference = new AbstractAction("Scale Up Reference") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.scaleUpReference();
                }
            };
            scaleUpReference.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
            scaleUpReference.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/scale_up_24.png")));
            // Disabled before first return, so a control built from this action starts greyed out
            // until some holder of the instance enables it.
            scaleUpReference.setEnabled(false);
            scaleUpReference.putValue(Action.SHORT_DESCRIPTION, scaleUpReference.getValue(Action.NAME));
        }
        return scaleUpReference;
    }

    /**
     * Forwards to target.scaleDownReference. Like scale up, it starts disabled and has only a
     * large icon.
     */
    public Action getScaleDownReference() {
        if (scaleDownReference == null) {
            scaleDownReference = new AbstractAction("Scale Down Reference") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.scaleDownReference();
                }
            };
            scaleDownReference.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            scaleDownReference.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/scale_down_24.png")));
            scaleDownReference.setEnabled(false);
            scaleDownReference.putValue(Action.SHORT_DESCRIPTION, scaleDownReference.getValue(Action.NAME));
        }
        return scaleDownReference;
    }

    /**
     * A read-negate-write toggle for showing the difference between spectra, mirrored by
     * reloadSettings through isDisplayDifference.
     */
    public Action getSwitchDisplayDifference() {
        if (switchDisplayDifference == null) {
            switchDisplayDifference = new AbstractAction("Display Difference") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    settings.setDisplayDifference(!settings.isDisplayDifference());
                }
            };
            switchDisplayDifference.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            switchDisplayDifference.putValue(Action.SHORT_DESCRIPTION, switchDisplayDifference.getValue(Action.NAME));
        }
        return switchDisplayDifference;
    }

    /**
     * Forwards to target.displaySolventSelector and holds no state of its own.
     */
    public Action getDisplaySolventSelector() {
        if (displaySolventSelector == null) {
            displaySolventSelector = new AbstractAction("Add Solvent Peaks...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.displaySolventSelector();
                }
            };
            displaySolventSelector.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            displaySolventSelector.putValue(Action.SHORT_DESCRIPTION, displaySolventSelector.getValue(Action.NAME));
        }
        return displaySolventSelector;
    }

    /**
     * Resets the defaults and then refreshes every switch's checkmark. Without the refresh,
     * controls would keep showing the values from before the reset.
     */
    public Action getRestoreDefaultSettings() {
        if (restoreDefaultSettings == null) {
            restoreDefaultSettings = new AbstractAction("Restore Default Settings") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.restoreDefaultSettings();
                    // Must run after target.restoreDefaultSettings, because it reads the settings
                    // object; run first, it would copy the old values into the actions.
                    reloadSettings();
                }
            };
            restoreDefaultSettings.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            restoreDefaultSettings.putValue(Action.SHORT_DESCRIPTION, restoreDefaultSettings.getValue(Action.NAME));
        }
        return restoreDefaultSettings;
    }

    /**
     * Forwards to target.displayTautomerSelector. Nothing here records whether tautomers are
     * selected.
     */
    public Action getDisplayTautomerSelector() {
        if (displayTautomerSelector == null) {
            displayTautomerSelector = new AbstractAction("Select Tautomers...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.displayTautomerSelector();
                }
            };
            displayTautomerSelector.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
            displayTautomerSelector.putValue(Action.SHORT_DESCRIPTION, displayTautomerSelector.getValue(Action.NAME));
        }
        return displayTautomerSelector;
    }

    /**
     * Forwards to target.clearTautomers. It is not disabled when there is nothing to clear, and
     * its mnemonic C is also used by the coupling and integral actions.
     */
    public Action getClearTautomers() {
        if (clearTautomers == null) {
            clearTautomers = new AbstractAction("Clear Tautomers") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    target.clearTautomers();
                }
            };
            clearTautomers.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            clearTautomers.putValue(Action.SHORT_DESCRIPTION, clearTautomers.getValue(Action.NAME));
        }
        return clearTautomers;
    }

}
