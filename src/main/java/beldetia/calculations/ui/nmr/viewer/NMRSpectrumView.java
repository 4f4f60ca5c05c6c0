/*
 * Shows a measured NMR spectrum, imported from a JCAMP-DX file, as a chart in a Swing window with
 * a menu bar, a toolbar and a status bar. Every widget and Action is built lazily by its getter
 * and cached in a field, so the menu and the toolbar share the same Action objects and stay in
 * step on enabled and selected state. An import runs through the file chooser and
 * SpectrumUtility.importJCAMP, then setSpectrum, then setUnit, then the title and status text. The
 * settings object is shared with the chart, reloaded in the constructor and saved when the window
 * closes. setSpectrum must follow the first getFrame call, because building the frame disables the
 * spectrum actions.
 */
package beldetia.calculations.ui.nmr.viewer;

import beldetia.calculations.nmr.MeasuredNMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.TextStatusBar;
import beldetia.calculations.ui.nmr.NMRPrediction;
import beldetia.calculations.ui.nmr.NMRPredictionSettings;
import beldetia.calculations.ui.nmr.result.NMRChartComponent;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

/**
 * Each getter below creates its component on the first call and returns the cached instance after
 * that, so calling a getter more than once never adds a second copy to the window.
 */
public class NMRSpectrumView {

    private JFrame mainFrame;
    private JFileChooser spectrumFileChooser;
    /**
     * The spectrum currently on screen. Each import replaces it, setUnit changes its unit in
     * place, and the mouse readout reads its unit.
     */
    private MeasuredNMRSpectrum base;
    private JMenuBar menuBar;
    private JMenu viewMenu, unitMenu;
    private TextStatusBar statusBar;
    private static final String HELP_URL = "http://help.example/calculations/nmrview.html";
    private Action hzAction;
    private Action ppmAction;
    private NMRChartComponent chart;
    private Action horizontalZoomOut;
    private Action horizontalZoomIn;
    private Action verticalZoomIn;
    private Action verticalZoomOut;
    private Action resetZoom;
    private JToolBar mainToolBar;
    private Action displayMaxes;
    private Action importAction;
    /**
     * The same instance is handed to the chart, so unit and reference-info choices made here are
     * also what the chart sees.
     */
    private final NMRPredictionSettings settings = new NMRPredictionSettings();

    /**
     * reloadSettings runs the hz, ppm and display-maxes getters, so those Action fields are
     * non-null from here on, and setUnit relies on that when it uses the fields directly.
     */
    public NMRSpectrumView() {
        reloadSettings();
    }

    /**
     * Copies the stored choices into SELECTED_KEY, which Swing buttons bound to these actions use
     * as their checked state. Exactly one of Hz and ppm ends up selected because the two tests
     * compare the same stored unit.
     */
    public final void reloadSettings() {
        getSetHzUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == NMRSpectrum.Unit.Hz);
        getSetPpmUnit().putValue(Action.SELECTED_KEY, settings.getUnit() == NMRSpectrum.Unit.ppm);
        getDisplayMaxes().putValue(Action.SELECTED_KEY, settings.getReferenceInfoType() == NMRChartComponent.InformationType.REFERENCE_MAXIMUMS);
    }

    /**
     * Stores the spectrum, hands it to the chart and then turns on the actions that need data. It
     * does not touch the unit toggles or the status bar; importSpectrum does that afterwards.
     */
    public void setSpectrum(MeasuredNMRSpectrum spectrum) {
        base = spectrum;
        getChart().setReferenceSpectrum(spectrum);
        setSpectrumActionsEnabled(true);
    }

    /**
     * On the first call this builds the 640 by 480 frame: status bar at the bottom, toolbar at the
     * top, chart in the center. Later calls return the same frame, so menu handlers can call it
     * freely.
     */
    public JFrame getFrame() {
        if (mainFrame == null) {
            mainFrame = new JFrame("NMR Spectrum Viewer");
            mainFrame.setSize(640, 480);
            mainFrame.setIconImage(new ImageIcon(NMRSpectrumView.class.getResource("/beldetia/icons/marvin/calculations/nmr/predictor_48.png")).getImage());
            mainFrame.setLayout(new BorderLayout());
            mainFrame.add(getStatusBar(), BorderLayout.SOUTH);
            mainFrame.setJMenuBar(getMenuBar());
            mainFrame.add(getMainToolbar(), BorderLayout.NORTH);
            mainFrame.add(getChart(), BorderLayout.CENTER);
            // Zoom, unit and maxima controls stay disabled until setSpectrum supplies data.
            // Calling setSpectrum before this first build would have its enabling undone here.
            setSpectrumActionsEnabled(false);
            // Only a real window close writes the settings. The Exit item just hides the frame,
            // which does not fire windowClosing.
            mainFrame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    settings.save();
                }
            });
        }
        return mainFrame;
    }

    /**
     * Toggles every control that needs a loaded spectrum. Import, Exit and Help are left alone.
     * Disabling the View menu greys out all of its items at once.
     */
    private void setSpectrumActionsEnabled(boolean enabled) {
        getHorizontalZoomIn().setEnabled(enabled);
        getHorizontalZoomOut().setEnabled(enabled);
        getVerticalZoomIn().setEnabled(enabled);
        getVerticalZoomOut().setEnabled(enabled);
        getResetZoom().setEnabled(enabled);
        getDisplayMaxes().setEnabled(enabled);
        getSetHzUnit().setEnabled(enabled);
        getSetPpmUnit().setEnabled(enabled);
        getViewMenu().setEnabled(enabled);
    }

    private NMRChartComponent getChart() {
        if (chart == null) {
            chart = new NMRChartComponent(settings);
            chart.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    // Only mouse-position events from the chart are handled. The new value is cast
                    // to Point2D.Double, and the text comes out as "X = <x> <unit>; Y = <y>".
                    if ("mouseLocation".equals(evt.getPropertyName())) {
                        final Point2D.Double point = (Point2D.Double) evt.getNewValue();
                        final StringBuilder builder = new StringBuilder("X = ");
                        builder.append(SpectrumUtility.formatter.format(point.getX()));
                        builder.append(" ");
                        builder.append(base.getUnit().toString());
                        builder.append("; Y = ");
                        builder.append(SpectrumUtility.formatter.format(point.getY()));
                        // Slot 4 of the status bar is kept for the cursor readout. Slots 0 to 3
                        // are filled by importSpectrum.
                        getStatusBar().setComponentAt(4, builder.toString());
                    }
                }
            });
        }
        return chart;
    }

    private TextStatusBar getStatusBar() {
        if (statusBar == null) {
            // Six slots are created, at indices 0 to 5; the array gives one entry per slot.
            statusBar = new TextStatusBar(new int[]{5, 20, 20, 20, -1, 5});
        }

        return statusBar;
    }

    /**
     * Menu order is File, View, Help. The file and help menus are built fresh here, and this runs
     * only once because menuBar is cached.
     */
    private JMenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = new JMenuBar();
            menuBar.add(getFileMenu());
            menuBar.add(getViewMenu());
            menuBar.add(getHelpMenu());
        }
        return menuBar;
    }

    private JMenu getHelpMenu() {
        final JMenu result = new JMenu("Help");
        result.setMnemonic('h');
        final Action helpContent = new AbstractAction("Help Contents") {

            public void actionPerformed(ActionEvent e) {
                try {
                    // Opens the help page in the default browser. Any failure, including an
                    // unsupported desktop or a malformed address, is only printed to standard
                    // error.
                    Desktop.getDesktop().browse(new URL(HELP_URL).toURI());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        helpContent.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
        helpContent.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/help24.png")));
        helpContent.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/help16.png")));
        result.add(helpContent);
        return result;
    }

    /**
     * Import uses the same cached Action as the toolbar button, so both entries share one enabled
     * state.
     */
    private JMenu getFileMenu() {
        final JMenu result = new JMenu("File");
        result.setMnemonic('f');

        result.add(getImport());

        final Action exit = new AbstractAction("Exit") {

            public void actionPerformed(ActionEvent e) {
                // Hides the frame without disposing it, so a later getFrame call can show the same
                // window again with its state intact.
                getFrame().setVisible(false);
            }
        };

        exit.putValue(Action.SHORT_DESCRIPTION, "Exit the Application");
        exit.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
        exit.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png")));
        exit.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_close_app_16.png")));
        result.add(exit);
        return result;
    }

    /**
     * Cached because setSpectrumActionsEnabled enables and disables this very menu instance.
     */
    private JMenu getViewMenu() {
        if (viewMenu == null) {
            viewMenu = new JMenu("View");
            viewMenu.setMnemonic('v');
            viewMenu.add(getUnitMenu());
            viewMenu.add(new JCheckBoxMenuItem(getDisplayMaxes()));
            viewMenu.addSeparator();
            viewMenu.add(getHorizontalZoomIn());
            viewMenu.add(getHorizontalZoomOut());
            viewMenu.add(getVerticalZoomIn());
            viewMenu.add(getVerticalZoomOut());
            viewMenu.add(getResetZoom());
        }
        return viewMenu;
    }

    private JToolBar getMainToolbar() {
        if (mainToolBar == null) {
            mainToolBar = new JToolBar();
            mainToolBar.setRollover(true);
            mainToolBar.add(getImport());
            // A JToggleButton bound to the action follows its SELECTED_KEY, so the toolbar button
            // and the View menu check box always show the same state.
            JToggleButton maxes = new JToggleButton(getDisplayMaxes());
            maxes.setHideActionText(true);
            mainToolBar.add(maxes);
            mainToolBar.addSeparator();

            // These toolbar toggles are not in a ButtonGroup, so clicking the selected one would
            // uncheck it. setUnit then sets both keys explicitly to restore exactly one selection.
            JToggleButton ppm = new JToggleButton(getSetPpmUnit());
            ppm.setHideActionText(true);
            JToggleButton hz = new JToggleButton(getSetHzUnit());
            hz.setHideActionText(true);

            mainToolBar.add(ppm);
            mainToolBar.add(hz);

            mainToolBar.addSeparator();

            mainToolBar.add(getHorizontalZoomIn());
            mainToolBar.add(getHorizontalZoomOut());
            mainToolBar.add(getVerticalZoomIn());
            mainToolBar.add(getVerticalZoomOut());
            mainToolBar.add(getResetZoom());
        }
        return mainToolBar;
    }

    private JMenu getUnitMenu() {
        if (unitMenu == null) {
            unitMenu = new JMenu("Measurement Unit");
            // Inside the menu, the ButtonGroup keeps just one unit radio item selected at a time.
            final ButtonGroup itemGroup = new ButtonGroup();
            final JRadioButtonMenuItem hz = new JRadioButtonMenuItem(getSetHzUnit());
            final JRadioButtonMenuItem ppm = new JRadioButtonMenuItem(getSetPpmUnit());
            itemGroup.add(hz);
            itemGroup.add(ppm);
            unitMenu.add(hz);
            unitMenu.add(ppm);
        }
        return unitMenu;
    }

    /**
     * Updates both toggle states, the stored setting and the spectrum's unit, and then rescales
     * the chart. The domain maximum must be read before base.setUnit and again after it, so the
     * order of these lines matters.
     */
    private void setUnit(NMRSpectrum.Unit unit) {
        if (unit == NMRSpectrum.Unit.Hz) {
            ppmAction.putValue(Action.SELECTED_KEY, false);
            hzAction.putValue(Action.SELECTED_KEY, true);
        } else {
            ppmAction.putValue(Action.SELECTED_KEY, true);
            hzAction.putValue(Action.SELECTED_KEY, false);
        }
        settings.setUnit(unit);
        // rescale the chart by the ratio of the domain maxima before and after the unit change
        double multiplier = base.getDomainMax();
        base.setUnit(unit);
        multiplier /= base.getDomainMax();
        // reload receives the new maximum over the old one. For example, an old maximum of 10 and
        // a new one of 4000 give a multiplier of 0.0025 and a factor of 400.
        getChart().reload(1.0 / multiplier, true);
    }

    /**
     * Cancelling the dialog does nothing. A missing file brings up a warning, and an IOException
     * from the import brings up an error dialog; other exceptions are not caught here.
     */
    private void importSpectrum() {
        final int result = getSpectrumFileChooser().showOpenDialog(getFrame());
        if (result == JFileChooser.APPROVE_OPTION) {
            final File target = getSpectrumFileChooser().getSelectedFile();
            if (!target.exists()) {
                JOptionPane.showMessageDialog(getFrame(), "The target file does not exist!",
                        "Warning",
                        JOptionPane.WARNING_MESSAGE);
            } else {
                try {
                    // The spectrum is read from the absolute path, and 100.0 is passed through to
                    // the importer as given.
                    setSpectrum(SpectrumUtility.importJCAMP(target.getAbsolutePath(), 100.0));
                    // Brings the Hz/ppm toggles and the saved setting into line with the unit the
                    // file was read in, replacing any unit chosen earlier.
                    setUnit(base.getUnit());

                    // The window title uses the spectrum's own title when it has one, and
                    // otherwise the file's full path.
                    if (base != null && base.getTitle() != null)
                    {
                            getFrame().setTitle(base.getTitle() + " - NMR Spectrum Viewer");
                    }
                    else if (base != null)
                    {
                                    getFrame().setTitle(target.getAbsolutePath() + " - NMR Spectrum Viewer");
                    }

                    // Slots 0, 1 and 3 are rewritten on every import, while slot 2 is written only
                    // when the owner is non-empty and otherwise keeps its earlier text.
                    getStatusBar().setComponentAt(0, "Nucleus: " + base.getNucleus());
                    getStatusBar().setComponentAt(1, "Frequency: " + base.getFrequency() + " MHz");
                    if (base.getOwner() != null && !base.getOwner().isEmpty()) {
                        getStatusBar().setComponentAt(2, "Owner: " + base.getOwner());
                    }
                    getStatusBar().setComponentAt(3, "File: " + target.getName());

                } catch (IOException e) {
                    JOptionPane.showMessageDialog(getFrame(),
                            "The selected file could not be imported!", "Import error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Built once, so the chooser remembers the last folder between imports.
     */
    private JFileChooser getSpectrumFileChooser() {
        if (spectrumFileChooser == null) {
            spectrumFileChooser = new JFileChooser();
            spectrumFileChooser.setFileFilter(new FileFilter() {

                @Override
                public String getDescription() {
                    return "JCAMP-DX spectrum files (*.jdx)";
                }

                @Override
                public boolean accept(final File f) {
                    // Directories are always accepted so the user can browse into them.
                    if (f.isDirectory()) {
                        return true;
                    } else {
                        final String filename = f.getName();
                        // The match is case-sensitive, so a file named "DATA.JDX" is not listed
                        // under this filter.
                        return filename.endsWith(".jdx");
                    }
                }

            });
        }

        return spectrumFileChooser;
    }

    /**
     * Shared by the File menu and the toolbar; choosing it runs the whole import sequence in
     * importSpectrum.
     */
    private Action getImport() {
        if (importAction == null) {
            importAction = new AbstractAction("Import from JCAMP-DX...") {

                public void actionPerformed(ActionEvent e) {
                    importSpectrum();
                }
            };
            importAction.putValue(Action.SHORT_DESCRIPTION, "Import a spectrum from JCAMP-DX file.");
            importAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            importAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/open24.png")));
            importAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/common/open16.png")));
        }
        return importAction;
    }

    /**
     * The four zoom actions and Reset Zoom only pass the click on to the chart. They are public so
     * outside code can place the same instances in its own menus and keep their enabled state in
     * step.
     */
    public Action getVerticalZoomIn() {
        if (verticalZoomIn == null) {
            verticalZoomIn = new AbstractAction("Vertical Zoom In") {

                public void actionPerformed(ActionEvent e) {
                    getChart().verticalZoomIn();
                }
            };
            verticalZoomIn.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
            verticalZoomIn.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_in_24.png")));
            verticalZoomIn.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_in_16.png")));
        }
        return verticalZoomIn;
    }

    public Action getVerticalZoomOut() {
        if (verticalZoomOut == null) {
            verticalZoomOut = new AbstractAction("Vertical Zoom Out") {

                public void actionPerformed(ActionEvent e) {
                    getChart().verticalZoomOut();
                }
            };
            verticalZoomOut.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            verticalZoomOut.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_out_24.png")));
            verticalZoomOut.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/vertical_zoom_out_16.png")));
        }
        return verticalZoomOut;
    }

    public Action getHorizontalZoomIn() {
        if (horizontalZoomIn == null) {
            horizontalZoomIn = new AbstractAction("Horizontal Zoom In") {

                public void actionPerformed(ActionEvent e) {
                    getChart().horizontalZoomIn();
                }
            };
            horizontalZoomIn.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            horizontalZoomIn.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_in_24.png")));
            horizontalZoomIn.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_in_16.png")));
        }
        return horizontalZoomIn;
    }

    public Action getHorizontalZoomOut() {
        if (horizontalZoomOut == null) {
            horizontalZoomOut = new AbstractAction("Horizontal Zoom Out") {

                public void actionPerformed(ActionEvent e) {
                    getChart().horizontalZoomOut();
                }
            };
            horizontalZoomOut.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            horizontalZoomOut.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_out_24.png")));
            horizontalZoomOut.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/horizontal_zoom_out_16.png")));
        }
        return horizontalZoomOut;
    }

    /**
     * When chosen, it calls setUnit, which updates both unit actions together. The VK_H mnemonic
     * applies inside the unit submenu.
     */
    public Action getSetHzUnit() {
        if (hzAction == null) {
            hzAction = new AbstractAction("Hz") {

                public void actionPerformed(ActionEvent e) {
                    setUnit(NMRSpectrum.Unit.Hz);
                }
            };
            hzAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
            hzAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_24.png")));
            hzAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_16.png")));
        }
        return hzAction;
    }

    public Action getSetPpmUnit() {
        if (ppmAction == null) {
            ppmAction = new AbstractAction("ppm") {

                public void actionPerformed(ActionEvent e) {
                    setUnit(NMRSpectrum.Unit.ppm);
                }
            };
            ppmAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            ppmAction.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_ppm_24.png")));
            ppmAction.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_ppm_16.png")));
        }
        return ppmAction;
    }

    public Action getResetZoom() {
        if (resetZoom == null) {
            resetZoom = new AbstractAction("Reset Zoom") {

                public void actionPerformed(ActionEvent e) {
                    getChart().resetZoom();
                }
            };
            resetZoom.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            resetZoom.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/view/zoom_all24.png")));
            resetZoom.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/com/beldetia/icons/view/zoom_all16.png")));
        }
        return resetZoom;
    }

    /**
     * Shared by the View menu check box and the toolbar toggle, so checking either one updates
     * both.
     */
    private Action getDisplayMaxes() {
        if (displayMaxes == null) {
            displayMaxes = new AbstractAction("Display Local Maximum Places") {

                public void actionPerformed(ActionEvent e) {
                    // Flips between NONE and REFERENCE_MAXIMUMS. Any other stored value also
                    // becomes NONE, because only NONE leads to the maximums branch.
                    settings.setReferenceInfoType(settings.getReferenceInfoType() == NMRChartComponent.InformationType.NONE
                       ? NMRChartComponent.InformationType.REFERENCE_MAXIMUMS
                       : NMRChartComponent.InformationType.NONE);
                }
            };
            displayMaxes.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
            displayMaxes.putValue(Action.LARGE_ICON_KEY, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_shift_24.png")));
            displayMaxes.putValue(Action.SMALL_ICON, new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/peak_shift_16.png")));
        }
        return displayMaxes;
    }
}
