/*
 * Runs an NMR prediction window for one nucleus. A molecule taken from the sketch panel is stored
 * in an NMRPredictionTarget, and that target's change events trigger input checks, an optional
 * size warning and a start call on NMRCalculatorDisplay, which hands the spectrum back through
 * displayResult. The frame, menu bar and toolbar are built lazily on the first getFrame call, and
 * many menu items and toolbar buttons share the Action objects of one NMRActions instance that
 * calls back into the public methods here. A translucent glass pane is shown while a prediction or
 * tautomer generation runs, and hidden when a result, an error or a cancel arrives.
 */
package beldetia.calculations.ui.nmr;

import beldetia.calculations.ElementalAnalyser;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.InputDialog;
import beldetia.calculations.ui.ReportPageFormatAccessory;
import beldetia.calculations.ui.ValidatedInputDialog;
import beldetia.calculations.ui.nmr.result.NMRChartColorPicker;
import beldetia.calculations.ui.nmr.result.NMRResultView;
import beldetia.calculations.ui.nmr.result.QuickHelp;
import beldetia.calculations.ui.nmr.solvents.SolventSelector;
import beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay;
import beldetia.calculations.ui.nmr.tautomers.TautomerInfo;
import beldetia.calculations.ui.nmr.tautomers.TautomerTable;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.plugin.InputMoleculeSupplier;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.ColorUIResource;

public class NMRPrediction {
    
    /**
     * Result panel placed in the frame's center; it receives each spectrum in displayResult and
     * carries out the zoom, clipboard, import and export calls forwarded from this class.
     */
    private final NMRResultView nmrView;
    private JFileChooser fileChooser;
    private JFileChooser spectrumFileChooser;
    private JMenu unitMenu;
    private JFrame nmrFrame;
    /**
     * Opened in the system browser by showHelp; any failure there is only printed.
     */
    private final static String HELP_URL = "http://docs.example/marvin/help/calculations/nmr.html";
    private final QuickHelp quickHelp = new QuickHelp();
    private JFileChooser pdfFileChooser;
    /**
     * Page size passed to nmrView.exportPDF; starts as A4 and is replaced whenever the PDF
     * chooser's accessory fires a pageSize change.
     */
    private Rectangle reportPageSize = PageSize.A4;
    /**
     * Passed with reportPageSize to nmrView.exportPDF; it starts false and is updated from the
     * accessory's keepView event.
     */
    private boolean keepSettingsInReport = false;
    private final SketchPanel pane;
    private final NMRActions actions;
    private JToolBar mainToolBar;
    private JMenuItem referenceMenu;
    private final NMRCalculatorDisplay calculator;
    private final NMRPredictionSettings settings;
    /**
     * Last spectrum handed to displayResult. The queued EDT task reads this field rather than its
     * own argument, so if two results arrive before the first task runs, both tasks show the later
     * spectrum.
     */
    private NMRSpectrum result;
    /**
     * Assigned only when the Edit menu is built during the first getFrame call; the coupling
     * branch of the settings listener enables or disables it from then on.
     */
    private Action couplingAction;
    private JMenu frequencyMenu;
    /**
     * Holds the molecule, solvents and tautomers being predicted; its moleculeChanged,
     * tautomersChanged and selectionChanged events each rerun the private predict().
     */
    private final NMRPredictionTarget target;
    /**
     * Limit for a 1H run on the total atom count minus atomCount(1), the number the warning text
     * calls heavy atoms; above it the user must confirm before prediction starts.
     */
    private final static int ATOM_COUNT_GATE = 300;

    /**
     * Settings are created first because NMRResultView, NMRActions and NMRCalculatorDisplay all
     * receive them. The listeners are registered before any frame or menu exists, so anything they
     * touch later is reached through lazy getters or fields filled in while the frame is built.
     */
    public NMRPrediction(SketchPanel pane, NMRSpectrum.Nucleus nucleus) {
        this.pane = pane;
        settings = new NMRPredictionSettings();
        settings.setNucleus(nucleus);
        settings.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A coupling event enables or disables the Copy Coupling Table action from the
                // event's new Boolean value.
                if(evt.getPropertyName() != null && evt.getPropertyName().equals("coupling")) {
                    couplingAction.setEnabled((Boolean)evt.getNewValue());
                } else if (evt.getPropertyName() == null || evt.getPropertyName().equals("frequency")) {
                    double[] freqs = NMRSpectrum.getMeaningfulFrequencies();
                    for (int i = 0; i < freqs.length; i++) {
                        // Matching works by index because getFrequencyMenu adds one item per entry
                        // of getMeaningfulFrequencies in the same order. Equality is exact on
                        // doubles, so a frequency not in the list leaves the previous item
                        // selected.
                        if (settings.getFrequency() == freqs[i]) {
                            ((JMenuItem) getFrequencyMenu().getMenuComponent(i)).setSelected(true);
                            break;
                        }
                    }
                }
            }
        });
        target = new NMRPredictionTarget();
        // Any of these three target events starts a full prediction run on the target's current
        // molecule; other property names are ignored.
        target.getSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if("moleculeChanged".equals(evt.getPropertyName())
                        || "tautomersChanged".equals(evt.getPropertyName())
                        || "selectionChanged".equals(evt.getPropertyName())) {
                    predict();
                }
            }
        });
        nmrView = new NMRResultView(settings, target);
        // The result view asks for a fresh molecule with moleculeUpdatePropertyKey, and
        // updateMolecule then reads the sketch panel's current structure.
        nmrView.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if("moleculeUpdatePropertyKey".equals(evt.getPropertyName())) {
                    updateMolecule();
                }
            }
        });
        actions = new NMRActions(this, settings);
        // The calculator receives this instance; displayResult is package-private, so callers in
        // this package can deliver the finished spectrum back here.
        calculator = new NMRCalculatorDisplay(pane, nmrView.getSettings(), this);
        // UIManager defaults are global, so this pale yellow tooltip background applies to every
        // Swing tooltip created afterwards in the application, not only to this window.
        UIManager.put("ToolTip.background", new ColorUIResource(255, 255, 200));
    }

    public void updateMolecule() {
        // Reads the structure currently shown in the sketch panel through
        // cloneMoleculeWithDocument and sends it through the public predict path.
        predict(pane.getMol().cloneMoleculeWithDocument());
    }
    
    /**
     * Wraps the molecule in a memoizing InputMoleculeSupplier and reads it once. If preparation
     * throws IllegalArgumentException, the message goes to the sketch panel's error display and
     * the target keeps its previous molecule. Whether a run follows a successful setMolecule
     * depends on the target firing moleculeChanged, which the constructor's listener turns into
     * predict().
     */
    public void predict(Molecule molecule) {
        try {
            Supplier<Molecule> supplier = Suppliers.memoize(new InputMoleculeSupplier(molecule));
            target.setMolecule(supplier.get());
        } catch(IllegalArgumentException e) {
            this.pane.getErrorDisplay().error(e.getMessage(), e);
        }
    }

    /**
     * Shows the busy overlay first, then validates, warns and starts. Each path that does not
     * start the calculator hides the overlay again before returning; after a start, displayResult
     * hides it once the spectrum arrives.
     */
    private void predict() {
        getFrame().getRootPane().getGlassPane().setVisible(true);
        List<CalculatorInputValidator.CalculatorError> errors = calculator.check(target.getMolecule());
        // A null or empty error list means the molecule passed the calculator's checks; otherwise
        // the listed reasons are shown and nothing starts.
        if (errors != null && !errors.isEmpty()) {
            JOptionPane.showMessageDialog(pane, generateErrorText(errors), "Prediction Error", JOptionPane.ERROR_MESSAGE);
            getFrame().getRootPane().getGlassPane().setVisible(false);
            return;
        }
        // Defaults to YES so 13C runs and molecules under the gate start without a dialog.
        // JOptionPane.OK_OPTION and YES_OPTION are both 0, so pressing OK in the OK/Cancel dialog
        // passes the check below; Cancel or closing the dialog hides the overlay instead.
        int result = JOptionPane.YES_OPTION;
        ElementalAnalyser analyzer = new ElementalAnalyser();
        analyzer.setMolecule(target.getMolecule());
        // Example: 350 atoms in total with 40 counted by atomCount(1) gives 310, which is above
        // 300, so the dialog appears; with 80 counted it gives 270 and the run starts directly.
        if(settings.getNucleus() == NMRSpectrum.Nucleus.H1 && analyzer.atomCount() - analyzer.atomCount(1) > ATOM_COUNT_GATE) {
            result = JOptionPane.showConfirmDialog(pane, "The number of heavy atoms in the molecule is above 300. Depending on the speed of your computer,\n"
                    + "the prediction and the user interface might be slow.\n"
                    + "Do you really want to predict?", "Warning", JOptionPane.OK_CANCEL_OPTION);
        }
        if(result == JOptionPane.YES_OPTION) {
            calculator.start(target.getMolecule(), settings.getNucleus());
        } else {
            getFrame().getRootPane().getGlassPane().setVisible(false);
        }
    }

    /**
     * Builds HTML for the error dialog: a heading that names the nucleus with a superscript mass
     * number, then one list item per validator error in list order. Any nucleus other than C13 is
     * labelled 1H.
     */
    private String generateErrorText(List<CalculatorInputValidator.CalculatorError> errors) {
        StringBuilder builder = new StringBuilder("<html>");
        builder.append(settings.getNucleus() == NMRSpectrum.Nucleus.C13 ? "<sup>13</sup>C" : "<sup>1</sup>H");
        builder.append(" NMR prediction is not available for the given molecule.<br/>");
        builder.append("Error list:<br/><ul>");
        for (CalculatorInputValidator.CalculatorError error : errors) {
            builder.append("<li>");
            builder.append(error.getMessage());
            builder.append("</li>");
        }
        builder.append("</ul></html>");
        return builder.toString();
    }

    /**
     * Stores the spectrum and defers the view update with invokeLater, so the view, overlay and
     * frame are touched on the event dispatch thread whatever thread calls this.
     */
    void displayResult(NMRSpectrum result) {
        this.result = result;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                nmrView.setSpectrum(NMRPrediction.this.result, true);
                getFrame().getRootPane().getGlassPane().setVisible(false);
                // The window is first made visible here, so it appears only once a result exists;
                // a hidden frame is shown again the same way.
                getFrame().setVisible(true);
            }
        });
    }

    /**
     * Creates the window once and caches it in nmrFrame. Building it also builds the menu bar,
     * which assigns couplingAction and creates the cached frequency, unit and reference menus. A
     * C13 view gives the title "CNMR Prediction", any other nucleus "HNMR Prediction". JFrame's
     * default close operation only hides the window, so the same instance is reused, and closing
     * it saves the settings.
     */
    private JFrame getFrame() {
        if (nmrFrame == null) {
            nmrFrame = new JFrame((NMRSpectrum.Nucleus.C13.equals(nmrView.getNucleusType())? "C" : "H") + "NMR Prediction");
            // Installed before anything else so predict(), displayResult and the tautomer methods
            // can toggle the overlay through the root pane.
            nmrFrame.getRootPane().setGlassPane(getGlassPane());
            nmrFrame.setSize(1024, 768);
            nmrFrame.setMinimumSize(new Dimension(800, 600));
            nmrFrame.setLayout(new BorderLayout());
            nmrFrame.setJMenuBar(getMenuBar());
            nmrFrame.setIconImage(new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_16.png")).getImage());
            nmrFrame.add(nmrView, BorderLayout.CENTER);
            nmrFrame.add(getMainToolbar(), BorderLayout.NORTH);
            nmrFrame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    settings.save();
                }

            });
        }
        return nmrFrame;
    }

    // Semi-transparent dark overlay shown while a calculation is running.
    private Component getGlassPane() {
        // The fill draws on a copy of the Graphics that is disposed afterwards, so the 0.15 alpha
        // composite does not carry over to later painting. With 0.15 black over white, a 255
        // channel comes out near 217.
        JPanel glassPanel = new JPanel() {
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2d = (Graphics2D)g.create();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f));
                g2d.setColor(Color.BLACK);
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
         };
        // Non-opaque so the panel's background is not painted under the translucent fill.
        glassPanel.setOpaque(false);
        return glassPanel;
    }

    private JMenuBar getMenuBar() {
        // Menus appear left to right in the order they are added.
        JMenuBar result = new JMenuBar();
        result.add(getFileMenu());
        result.add(getEditMenu());
        result.add(getOptionsMenu());
        result.add(getViewMenu());
        result.add(getHelpMenu());
        return result;
    }

    private JMenu getEditMenu() {
        // Each copy action sends one NMRResultView component type to the clipboard. Mnemonic
        // characters are cast to int because MNEMONIC_KEY expects an Integer key code.
        JMenu result = new JMenu("Edit");
        result.setMnemonic('e');
        Action spectrumAction = new AbstractAction("Copy Spectrum") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.SPECTRUM);
            }
        };
        spectrumAction.putValue(AbstractAction.MNEMONIC_KEY, (int)'S');
        Action guideAction = new AbstractAction("Copy Spectrum Preview") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.GUIDE);
            }
        };
        guideAction.putValue(AbstractAction.MNEMONIC_KEY, (int)'G');
        Action moleculeAction = new AbstractAction("Copy Molecule") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.MOLECULE);
            }
        };
        moleculeAction.putValue(AbstractAction.MNEMONIC_KEY, (int)'M');
        Action multipletAction = new AbstractAction("Copy Multiplet Table") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.MULTIPLET);
            }
        };
        multipletAction.putValue(AbstractAction.MNEMONIC_KEY, (int)'U');
        Action atomAction = new AbstractAction("Copy Atom Table") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.ATOMINFO);
            }
        };
        atomAction.putValue(AbstractAction.MNEMONIC_KEY, (int)'A');
        couplingAction = new AbstractAction("Copy Coupling Table") {
            @Override
            public void actionPerformed(ActionEvent e) {
                nmrView.copyToClipBoard(NMRResultView.ComponentType.COUPLINGINFO);
            }
        };
        couplingAction.putValue(AbstractAction.MNEMONIC_KEY, (int)'C');
        // Enabled only when couplings are requested and the nucleus is 1H; afterwards the
        // constructor's listener updates it from coupling events alone, without checking the
        // nucleus again.
        couplingAction.setEnabled(settings.isCouplingNeeded() && settings.getNucleus() == NMRSpectrum.Nucleus.H1);
        result.add(new JMenuItem(spectrumAction));
        result.add(new JMenuItem(guideAction));
        result.add(new JMenuItem(moleculeAction));
        result.add(new JMenuItem(multipletAction));
        result.add(new JMenuItem(atomAction));
        result.add(new JMenuItem(couplingAction));
        result.addSeparator();
        result.add(actions.getReloadMolecule());
        return result;
    }

    private JMenu getHelpMenu() {
        JMenu result = new JMenu("Help");
        result.setMnemonic('h');
        result.add(actions.getShowQuickHelpInMenu());
        result.add(actions.getShowHelp());
        return result;
    }

    private JMenu getOptionsMenu() {
        JMenu result = new JMenu("Options");
        result.setMnemonic('o');
        Action switchCoupling = actions.getSwitchCoupling();
        result.add(new JCheckBoxMenuItem(switchCoupling));
        // The implicit hydrogen switch and its separator are added only when the view's nucleus
        // type is H1.
        if (NMRSpectrum.Nucleus.H1 == nmrView.getNucleusType()) {
            Action switchImplicitHMode = actions.getSwitchImplicitHMode();
            result.add(new JCheckBoxMenuItem(switchImplicitHMode));
            result.addSeparator();
        }
        result.add(getFrequencyMenu());
        result.addSeparator();
        result.add(actions.getDisplaySolventSelector());
        result.add(actions.getDisplayTautomerSelector());
        result.add(actions.getClearTautomers());
        result.addSeparator();
        result.add(actions.getRestoreDefaultSettings());
        return result;
    }

    private JMenu getViewMenu() {
        JMenu result = new JMenu("View");
        result.setMnemonic('v');
        result.add(getRenderMenu());
        result.add(getDisplayInfromationMenu());
        result.add(getUnitMenu());
        result.addSeparator();
        // One integral toggle is added for C13 or H1; any other nucleus value gets none.
        if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
            result.add(new JCheckBoxMenuItem(actions.getSwitch13CIntegralDisplay()));
        } else if (settings.getNucleus() == NMRSpectrum.Nucleus.H1) {
            result.add(new JCheckBoxMenuItem(actions.getSwitch1HIntegralDisplay()));
        }
        result.add(new JCheckBoxMenuItem(actions.getSwitchDisplayLegend()));
        result.addSeparator();
        // getReferenceMenu returns the cached submenu, which stays disabled until
        // setReferenceLoaded(true) runs after an import.
        result.add(getReferenceMenu());
        result.addSeparator();
        result.add(actions.getConfigureColors());
        result.addSeparator();
        result.add(new JCheckBoxMenuItem(actions.getSwitchZoomFollowsSelection()));
        result.add(new JCheckBoxMenuItem(actions.getSwitchSelectIndividualMultiplet()));
        result.addSeparator();
        result.add(actions.getHorizontalZoomIn());
        result.add(actions.getHorizontalZoomOut());
        result.add(actions.getVerticalZoomIn());
        result.add(actions.getVerticalZoomOut());
        result.add(actions.getResetZoom());
        result.addSeparator();
        result.add(actions.getScaleUpReference());
        result.add(actions.getScaleDownReference());
        return result;
    }

    /**
     * Built once and cached, because the settings listener addresses its items by index. The radio
     * items share one ButtonGroup, so selecting one clears the others, and each item writes its
     * own frequency into settings, which fires the frequency event that reselects by index.
     */
    private JMenu getFrequencyMenu() {
        if (frequencyMenu == null) {
            final double[] freqs = NMRSpectrum.getMeaningfulFrequencies();
            frequencyMenu = new JMenu("NMR Prediction Frequency");
            frequencyMenu.setIcon(new ImageIcon(NMRPrediction.class.getResource("/beldetia/icons/marvin/calculations/nmr/nmr_hz_16.png")));
            ButtonGroup itemGroup = new ButtonGroup();
            for (int i = 0; i < freqs.length; i++) {
                final int index = i;
                final JRadioButtonMenuItem item = new JRadioButtonMenuItem(getFrequencyText(freqs[i]));
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        item.setSelected(true);
                        settings.setFrequency(freqs[index]);
                    }
                });
                frequencyMenu.add(item);
                itemGroup.add(item);
                // The initial selection follows the stored frequency by exact equality; if nothing
                // matches, no item starts selected.
                item.setSelected(settings.getFrequency() == freqs[i]);
            }
        } 
        return frequencyMenu;
    }

    /**
     * For C13 the label becomes a two-cell HTML row with a quarter of the frequency in brackets;
     * for other nuclei it is plain text. Example: 400.0 gives "400.0 MHz" for 1H, and for 13C the
     * cells "400.0 MHz" and "[100.0 MHz]".
     */
    private String getFrequencyText(double frequency) {
        StringBuilder result = new StringBuilder();
        if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
            result.append("<html><tr><td width=100>");
        }
        result.append(frequency);
        result.append(" MHz");
        if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
            result.append("</td><td>[");
            result.append(frequency/4);
            result.append(" MHz]</td></tr></html>");
        }
        return result.toString();
    }

    /**
     * Cached so repeated calls return the same submenu; the Hz and ppm items share one
     * ButtonGroup, so at most one of them is selected.
     */
    private JMenu getUnitMenu() {
        if (unitMenu == null) {
            unitMenu = new JMenu("Measurement Unit");
            ButtonGroup itemGroup = new ButtonGroup();
            JRadioButtonMenuItem hz = new JRadioButtonMenuItem(actions.getSetHzUnit());
            JRadioButtonMenuItem ppm = new JRadioButtonMenuItem(actions.getSetPpmUnit());
            itemGroup.add(hz);
            itemGroup.add(ppm);
            unitMenu.add(hz);
            unitMenu.add(ppm);
        }
        return unitMenu;
    }

    private JMenu getRenderMenu() {
        // A new submenu each call; the realistic and peak items share one ButtonGroup so one
        // display mode is marked at a time.
        JMenu result = new JMenu("Spectrum Display");
        ButtonGroup itemGroup = new ButtonGroup();
        JRadioButtonMenuItem real = new JRadioButtonMenuItem(actions.getSwitchToRealisticDisplay());
        JRadioButtonMenuItem peaks = new JRadioButtonMenuItem(actions.getSwitchToPeaksDisplay());
        result.add(real);
        result.add(peaks);
        itemGroup.add(real);
        itemGroup.add(peaks);
        return result;
    }

    private JMenu getFileMenu() {
        JMenu result = new JMenu("File");
        result.setMnemonic('f');
        result.add(actions.getExportPDF());
        result.add(actions.getExportJCAMPDX());
        result.add(actions.getExportMolecule());
        result.addSeparator();
        result.add(actions.getImportJCAMPDX());
        result.add(actions.getRemoveImportedSpectrum());
        result.addSeparator();
        result.add(actions.getExit());
        return result;
    }

    private JMenu getDisplayInfromationMenu() {
        // Shifts, atom numbers and no labels form one exclusive group; the text orientation action
        // sits below the separator, outside that group.
        JMenu result = new JMenu("Spectrum Labels");
        ButtonGroup itemGroup = new ButtonGroup();
        JRadioButtonMenuItem shiftItem = new JRadioButtonMenuItem(actions.getDisplayShifts());
        JRadioButtonMenuItem numberItem = new JRadioButtonMenuItem(actions.getDisplayAtomNumbers());
        JRadioButtonMenuItem noneItem = new JRadioButtonMenuItem(actions.getDisplayNone());
        result.add(shiftItem);
        result.add(numberItem);
        result.add(noneItem);
        itemGroup.add(shiftItem);
        itemGroup.add(numberItem);
        itemGroup.add(noneItem);
        result.addSeparator();
        result.add(actions.getSwitchTextOrientation());
        return result;
    }

    private JMenu getReferenceSpectrumMenu() {
        // Wrapped by getReferenceMenu, which caches it and controls its enabled state.
        JMenu result = new JMenu("Reference Spectrum");
        ButtonGroup itemGroup = new ButtonGroup();
        JRadioButtonMenuItem shiftItem = new JRadioButtonMenuItem(actions.getReferenceDisplayShifts());
        JRadioButtonMenuItem noneItem = new JRadioButtonMenuItem(actions.getReferenceDisplayNone());
        result.add(shiftItem);
        result.add(noneItem);
        itemGroup.add(shiftItem);
        itemGroup.add(noneItem);
        return result;
    }

    private JFileChooser getMoleculeFileChooser() {
        // Adds every filter from createSaveFileFilters in sorted order and preselects the last one
        // whose description contains "mrv"; the chooser is cached, so later dialogs open with the
        // user's last filter.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            final FileFilter[] filters = createSaveFileFilters();
            FileFilter mrvFilter = null;
            for (FileFilter filter : filters) {
                fileChooser.addChoosableFileFilter(filter);
                if (filter.getDescription().contains("mrv")) {
                    mrvFilter = filter;
                }
            }
            fileChooser.setFileFilter(mrvFilter);
        }
        return fileChooser;
    }

    private JFileChooser getSpectrumFileChooser() {
        // One cached chooser serves both import and export, so each caller sets the dialog title
        // before showing it. Directories are accepted so the user can navigate, and the ".jdx"
        // suffix test is case-sensitive.
        if (spectrumFileChooser == null) {
            spectrumFileChooser = new JFileChooser();
            spectrumFileChooser.setFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "JCAMP-DX spectrum files (*.jdx)";
                }
                @Override
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    String filename = f.getName();
                    return filename.endsWith(".jdx");
                }
            });
        }
        return spectrumFileChooser;
    }

    private JFileChooser getPDFFileChooser() {
        // The page format accessory reports changes through property events, which update
        // reportPageSize and keepSettingsInReport for the next exportPDF call. The ".pdf" test is
        // case-sensitive, like the JCAMP filter.
        if (pdfFileChooser == null) {
            pdfFileChooser = new JFileChooser();
            pdfFileChooser.setFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "Portable Document Format files (*.pdf)";
                }
                @Override
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    String filename = f.getName();
                    return filename.endsWith(".pdf");
                }
            });
            ReportPageFormatAccessory rpfa = new ReportPageFormatAccessory(pdfFileChooser);
            pdfFileChooser.setAccessory(rpfa);
            rpfa.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("pageSize")){
                        reportPageSize = ((ReportPageFormatAccessory.PageInfo) evt.getNewValue()).getSize();
                    }
                    if (evt.getPropertyName().equals("keepView")) {
                        keepSettingsInReport = (Boolean) evt.getNewValue();
                    }
                }
            });
        }
        return pdfFileChooser;
    }

    /**
     * Looks up the sdf and mrv formats with the same two numeric arguments, wraps each in a
     * MolFileFilter and sorts all filters by description using String.compareTo, so uppercase
     * letters sort before lowercase ones.
     */
    public static final FileFilter[] createSaveFileFilters() {
        final MFileFormat[] formatSDF = MFileFormatUtil.findFormats("sdf", 1, 385);
        final MFileFormat[] formatMRV = MFileFormatUtil.findFormats("mrv", 1, 385);
        List<FileFilter> filters = new ArrayList<FileFilter>();
        for (int i = 0; i < formatSDF.length; i++) {
            filters.add(new MolFileFilter(formatSDF[i]));
        }
        for (int i = 0; i < formatMRV.length; i++) {
            filters.add(new MolFileFilter(formatMRV[i]));
        }
        Collections.sort(filters, new Comparator<FileFilter>() {
            @Override
            public int compare(FileFilter o1, FileFilter o2) {
                return o1.getDescription().compareTo(o2.getDescription());
            }
        });
        return filters.toArray(new FileFilter[]{});
    }

    public void showQuickHelp() {
        quickHelp.setVisible(true);
    }

    public void showHelp() {
        try {
            // Any failure, including a malformed URL or a desktop that cannot browse, is only
            // printed to standard error.
            Desktop.getDesktop().browse(new URL(HELP_URL).toURI());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showConfigureColors() {
        // The picker is wrapped in a scroll pane inside an InputDialog owned by the frame; the
        // dialog's return value is not used.
        NMRChartColorPicker picker = new  NMRChartColorPicker(settings);
        InputDialog dialog = new InputDialog(new JScrollPane(picker));
        dialog.showDialog(getFrame(), "Chart color selector");
    }
    
    public void verticalZoomIn() {
        nmrView.verticalZoomIn();
    }

    public void verticalZoomOut() {
        nmrView.verticalZoomOut();
    }

    public void horizontalZoomIn() {
        nmrView.horizontalZoomIn();
    }

    public void horizontalZoomOut() {
        nmrView.horizontalZoomOut();
    }

    public void resetZoom() {
        nmrView.resetZoom();
    }

    /**
     * Removes the reference from the view and disables the reference submenu and both scale
     * actions again.
     */
    public void removeReferenceSpectrum() {
        nmrView.removeReferenceSpectrum();
        setReferenceLoaded(false);
    }

    /**
     * Reference controls are enabled only as far as importJCAMP reports success; a nonexistent
     * file name typed into the dialog produces a warning and leaves them unchanged.
     */
    public void importSpectrum() {
        getSpectrumFileChooser().setDialogTitle("Import spectrum");
        int result = getSpectrumFileChooser().showOpenDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            File target = getSpectrumFileChooser().getSelectedFile();
            if (!target.exists()) {
                JOptionPane.showMessageDialog(nmrFrame, "The target file dose not exist!", "Import error", JOptionPane.WARNING_MESSAGE);
            } else {
                setReferenceLoaded(nmrView.importJCAMP(target.getAbsolutePath()));
            }
        }
    }

    /**
     * Keeps the reference submenu and the two scale actions in one enabled state; the toolbar
     * scale buttons share those actions and follow them.
     */
    private void setReferenceLoaded(boolean loaded) {
        getReferenceMenu().setEnabled(loaded);
        actions.getScaleDownReference().setEnabled(loaded);
        actions.getScaleUpReference().setEnabled(loaded);
    }

    private JMenuItem getReferenceMenu() {
        // Created on first use and disabled until a reference spectrum is loaded.
        if (referenceMenu == null) {
            referenceMenu = getReferenceSpectrumMenu();
            referenceMenu.setEnabled(false);
        }
        return referenceMenu;
    }

    /**
     * Only a MolFileFilter selection leads to an export; the extension comes from that filter, not
     * from the typed name.
     */
    public void exportMolecule() {
        getMoleculeFileChooser().setDialogTitle("Export molecule and spectrum data");
        final int result = getMoleculeFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            final FileFilter filter = getMoleculeFileChooser().getFileFilter();
            if (filter instanceof MolFileFilter) {
                MolFileFilter mfilter = (MolFileFilter) filter;
                final String fileName = getMoleculeFileChooser().getSelectedFile().getAbsolutePath();
                final String ext = mfilter.getExtension();
                final File file;
                // The extension is added when ".ext" appears nowhere in the path. Example: "data"
                // with ext "mrv" becomes "data.mrv"; "data.mrv" is kept; "a.mrv.old" is also kept,
                // since ".mrv" occurs inside it.
                if (fileName.lastIndexOf("."+ext) == -1) {
                    file = new File(fileName+"."+ext);
                } else {
                    file = getMoleculeFileChooser().getSelectedFile();
                }
                boolean save = true;
                if(file.exists()) {
                    // Declining the overwrite prompt leaves the existing file untouched and skips
                    // the export.
                    final int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Export error", JOptionPane.YES_NO_OPTION);
                    if (action != JOptionPane.YES_OPTION) {
                        save = false;
                    }
                }
                if (save) {
                    nmrView.export(file.getAbsolutePath(), ext, "NMR Spectrum");
                }
            }
        }
    }

    public void exportSpectrum() {
        getSpectrumFileChooser().setDialogTitle("Export spectrum");
        int result = getSpectrumFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = getSpectrumFileChooser().getSelectedFile().getAbsolutePath();
            // Example: "spec" becomes "spec.jdx"; because the check is case-sensitive, "spec.JDX"
            // becomes "spec.JDX.jdx".
            if (!path.endsWith(".jdx")) {
                path = path.concat(".jdx");
            }
            File target = new File(path);
            boolean save = true;
            if (target.exists()) {
                final int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Export error", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }
            if (save) {
                nmrView.exportJCAMP(target.getAbsolutePath());
            }
        }
    }

    /**
     * Same naming and overwrite rules as exportSpectrum, with ".pdf"; the page size and keep-view
     * flag come from the chooser accessory's latest events.
     */
    public void exportPDF() {
        getPDFFileChooser().setDialogTitle("Export prediction");
        int result = getPDFFileChooser().showSaveDialog(nmrFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            String path = getPDFFileChooser().getSelectedFile().getAbsolutePath();
            if (!path.endsWith(".pdf")) {
                path = path.concat(".pdf");
            }
            File target = new File(path);
            boolean save = true;
            if (target.exists()) {
                final int action = JOptionPane.showConfirmDialog(nmrFrame, "The target file exists already! Do you want to override?", "Export error", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }
            if (save) {
                nmrView.exportPDF(target.getAbsolutePath(), reportPageSize, keepSettingsInReport);
            }
        }
    }

    public void exit() {
        // Only hides the frame; it stays cached in nmrFrame, and the next displayResult shows the
        // same window again.
        nmrFrame.setVisible(false);
    }

    private JToolBar getMainToolbar() {
        // Built once. Toggle buttons share the menu Actions, and separate ButtonGroups make
        // display mode, label type and unit each exclusive within the toolbar.
        if (mainToolBar == null) {
            mainToolBar = new JToolBar();
            mainToolBar.setRollover(true);
            mainToolBar.add(actions.getExportPDF());
            mainToolBar.addSeparator();
            final JToggleButton realistic = new JToggleButton(actions.getSwitchToRealisticDisplay());
            realistic.setHideActionText(true);
            final JToggleButton peaks = new JToggleButton(actions.getSwitchToPeaksDisplay());
            peaks.setHideActionText(true);
            mainToolBar.add(realistic);
            mainToolBar.add(peaks);
            mainToolBar.addSeparator();
            ButtonGroup group = new ButtonGroup();
            group.add(realistic);
            group.add(peaks);
            final JToggleButton shifts = new JToggleButton(actions.getDisplayShifts());
            shifts.setHideActionText(true);
            final JToggleButton indexes = new JToggleButton(actions.getDisplayAtomNumbers());
            indexes.setHideActionText(true);
            final JToggleButton none = new JToggleButton(actions.getDisplayNone());
            none.setHideActionText(true);
            group = new ButtonGroup();
            group.add(shifts);
            group.add(indexes);
            group.add(none);
            mainToolBar.add(shifts);
            mainToolBar.add(indexes);
            mainToolBar.add(none);
            mainToolBar.addSeparator();
            JToggleButton integral = null;
            final JToggleButton coupling = new JToggleButton(actions.getSwitchCoupling());
            coupling.setHideActionText(true);
            mainToolBar.add(coupling);
            // The integral button is chosen by nucleus, matching the View menu's choice of
            // integral switch.
            if (settings.getNucleus() == NMRSpectrum.Nucleus.C13) {
                integral = new JToggleButton(actions.getSwitch13CIntegralDisplay());
            } else if (settings.getNucleus() == NMRSpectrum.Nucleus.H1) {
                integral = new JToggleButton(actions.getSwitch1HIntegralDisplay());
            }
            integral.setHideActionText(true);
            mainToolBar.add(integral);
            mainToolBar.addSeparator();
            final JToggleButton ppm = new JToggleButton(actions.getSetPpmUnit());
            ppm.setHideActionText(true);
            final JToggleButton hz = new JToggleButton(actions.getSetHzUnit());
            hz.setHideActionText(true);
            mainToolBar.add(ppm);
            mainToolBar.add(hz);
            group = new ButtonGroup();
            group.add(ppm);
            group.add(hz);
            mainToolBar.addSeparator();
            final JToggleButton follows = new JToggleButton(actions.getSwitchZoomFollowsSelection());
            follows.setHideActionText(true);
            mainToolBar.add(follows);
            final JToggleButton individual = new JToggleButton(actions.getSwitchSelectIndividualMultiplet());
            individual.setHideActionText(true);
            mainToolBar.add(individual);
            mainToolBar.addSeparator();
            mainToolBar.add(actions.getHorizontalZoomIn());
            mainToolBar.add(actions.getHorizontalZoomOut());
            mainToolBar.add(actions.getVerticalZoomIn());
            mainToolBar.add(actions.getVerticalZoomOut());
            mainToolBar.add(actions.getResetZoom());
            mainToolBar.addSeparator();
            mainToolBar.add(actions.getScaleUpReference());
            mainToolBar.add(actions.getScaleDownReference());
            // Horizontal glue pushes the quick help button to the far end of the toolbar.
            mainToolBar.add(Box.createHorizontalGlue());
            mainToolBar.add(actions.getShowQuickHelpInToolbar());
        }
        return mainToolBar;
    }

    public void scaleDownReference() {
        nmrView.scaleDownReference();
    }

    public void scaleUpReference() {
        nmrView.scaleUpReference();
    }

    public void displaySolventSelector() {
        // Preloads the selector with the target's solvents when any are set, so reopening the
        // dialog shows the current choice.
        SolventSelector selector = new SolventSelector();
        if(target.getSolvents() != null) {
            selector.setSelectedSolvents(target.getSolvents());
        }
        InputDialog dialog = new InputDialog(new JScrollPane(selector.getComponent()));
        // Only a return value of 0 from showDialog applies the selection; any other value discards
        // what was picked.
        if(0 == dialog.showDialog(getFrame(), "Select solvents of NMR Prediction")) {
            target.setSolvents(selector.getSelectedSolvents());
        }
    }

    public void restoreDefaultSettings() {
        settings.restoreDefaultSettings();
    }

    /**
     * Tautomers are generated once and then kept on the target, so later calls reuse them until
     * clearTautomers resets the list to null. Generation runs under the overlay, and a failed
     * check shows the reason and hides the overlay again.
     */
    public void displayTautomerSelector() {
        if(target.getTautomers() == null) {
            getFrame().getRootPane().getGlassPane().setVisible(true);
            TautomerCalculatorDisplay display = new TautomerCalculatorDisplay(pane, this);
            final String error = display.check(target.getMolecule());
            if(error != null) {
                JOptionPane.showMessageDialog(getFrame(),
                        "Tautomer generation for the current molecule is not possible. Cause:\n"+error,
                        "Tautomer generation error", JOptionPane.ERROR_MESSAGE);
                getFrame().getRootPane().getGlassPane().setVisible(false);
            } else {
                // The display receives this instance; displayTautomers is public, so the display
                // can hand back its list, and that method hides the overlay.
                display.start(target.getMolecule());
            }
        } else {
            displayTautomers(target.getTautomers());            
        }
    }
    
    /**
     * Hides the overlay first on every call, including a null list, which shows nothing. The list
     * goes to the target only when the dialog ends with OK; a tautomersChanged event from the
     * target then reruns the prediction.
     */
    public void displayTautomers(List<TautomerInfo> tautomers) {
        getFrame().getRootPane().getGlassPane().setVisible(false);
        if(tautomers != null) {
            TautomerTable selector = new TautomerTable();
            selector.setTautomers(tautomers);
            ValidatedInputDialog dialog = new ValidatedInputDialog(getFrame(), selector);
            dialog.setVisible(true);
            if(dialog.getResult() == JOptionPane.OK_OPTION) {
                target.setTautomers(tautomers);
            }
        }
    }
    
    /**
     * Setting null makes the next displayTautomerSelector call generate tautomers afresh.
     */
    public void clearTautomers() {
        target.setTautomers(null);
    }
}
