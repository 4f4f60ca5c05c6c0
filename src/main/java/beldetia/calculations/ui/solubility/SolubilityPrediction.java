/*
 * Coordinates solubility prediction for the molecule in a sketch panel and shows the results in
 * their own frame. predict validates the molecule through SolubilityCalculatorDisplay.check,
 * remembers it as lastMolecule and starts the background calculation, which later calls
 * displayResult to fill the SolubilityResultView and show the frame. A prediction runs again on
 * sketch selection or molecule changes while the viewer's automatic update is selected, on the
 * result view's update request, and on unit changes in the shared settings. The frame, menus and
 * PDF chooser are built lazily on first use, and the settings are saved when the user closes the
 * frame.
 */
package beldetia.calculations.ui.solubility;

import beldetia.calculations.ui.ReportPageFormatAccessory;
import beldetia.calculations.ui.solubility.result.SolubilityResult;
import beldetia.calculations.ui.solubility.result.SolubilityResultView;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.marvin.plugin.InputMoleculeSupplier;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.SolubilityCategory;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;

public class SolubilityPrediction {

    private static final String HELP_URL = "https://docs.beldetia.com/display/CALCPLUGS/Solubility+Predictor#SolubilityPredictor-MarvinSketch";
    /**
     * Referenced sketch pane.
     */
    private final SketchPanel pane;

    /**
     * Shared with the menus built here; each action calls back into this object or into the
     * settings.
     */
    private final SolubilityActions actions;

    private final SolubilityCalculatorDisplay calculator;

    private final SolubilityPredictionSettings settings;

    private final SolubilityResultView resultView;

    /**
     * Pane for viewing the results of the calculation
     */
    private JFrame solubilityFrame;

    /*
     * Used as save dialog
     */
    private JFileChooser pdfFileChooser;

    /**
     * Size of the report page
     */
    private Rectangle reportPageSize = PageSize.A4;

    /**
     * Set from the page-format accessory in the PDF chooser, as is reportPageSize; both go to the
     * next export.
     */
    private boolean keepSettingsInReport = false;

    /**
     * Unit menu
     */
    private JMenu unitMenu;

    /**
     * Molecule of the last accepted prediction, predicted again when the unit changes; null until
     * the first call to predict passes validation.
     */
    private Molecule lastMolecule;

    public SolubilityPrediction(SketchPanel pane) {
        this.pane = pane;
        this.pane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reacts only to "selectionChanged" or "mol" events, and only while the viewer's
                // automatic update option is on.
                if (("selectionChanged".equals(evt.getPropertyName())
                        || "mol".equals(evt.getPropertyName()))
                        && resultView.getMoleculeViewer().isAutomaticUpdateSelected()) {
                    updateMolecule();
                }
            }
        });

        // Settings come first because the actions, the calculator display and the result view all
        // take them; the actions' constructor already reads the unit.
        settings = new SolubilityPredictionSettings();
        actions = new SolubilityActions(settings, this);

        calculator = new SolubilityCalculatorDisplay(pane, this, settings);
        resultView = new SolubilityResultView(settings);
        resultView.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("moleculeUpdatePropertyKey")) {
                    updateMolecule();
                }
            }
        });

        settings.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // A null property name means several properties changed at once, so that case also
                // predicts again in the current unit.
                if (evt.getPropertyName() == null || evt.getPropertyName().equals(SolubilityPredictionSettings.PROPERTY_KEY_UNIT)) {
                    predict(lastMolecule);
                }
            }
        });
    }

    public void predict(Molecule molecule) {
        try {
            // Memoized so the supplier builds the molecule once, and the same object is checked,
            // stored and calculated.
            final Supplier<Molecule> supplier = Suppliers.memoize(new InputMoleculeSupplier(molecule));

            List<CalculatorInputValidator.CalculatorError> errors =
                    calculator.check(supplier.get());
            // A null or empty list means there is nothing to report.
            if (errors != null && !errors.isEmpty()) {
                JOptionPane.showMessageDialog(pane, generateErrorText(errors),
                                              "Prediction Error", JOptionPane.ERROR_MESSAGE);

                return;
            }
            // Stored only after validation passes, so a rejected molecule does not replace the
            // previous one.
            lastMolecule = supplier.get();
            calculator.start(supplier.get());
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException from building or checking the molecule goes to the
            // sketch panel's error display instead of a dialog.
            pane.getErrorDisplay().error(iae.getMessage(), iae);
        }
    }

    public void updateMolecule() {
        // Predicts from the molecule currently in the sketch panel, via cloneMoleculeWithDocument.
        predict(pane.getMol().cloneMoleculeWithDocument());
    }

    /**
     * View the result of the prediction
     *
     * @param solubilities Prediction result
     */
    public void displayResult(double[][] solubilities, double intrinsicSolubility, SolubilityCategory cat, Molecule molecule) {
        // A null or empty table shows a warning and leaves any existing frame as it was.
        if (solubilities == null || solubilities.length == 0) {
            JOptionPane.showMessageDialog(pane, "Solubility prediction for this molecue is not possible!", "Error", JOptionPane.WARNING_MESSAGE);
        } else {
            // Replaces the view's content, then shows the frame, creating it with the first
            // result.
            resultView.setSolubility(new SolubilityResult(molecule, solubilities, intrinsicSolubility, cat));
            getFrame().setVisible(true);
        }
    }

    /**
     * Returns the frame for prediction result
     *
     * @return Frame
     */
    private JFrame getFrame() {
        if (solubilityFrame == null) {
            solubilityFrame = new JFrame("Aqueous Solubility Prediction");
            // Opens at 1024x768 and cannot shrink below 800x600.
            solubilityFrame.setSize(1024, 768);
            solubilityFrame.setMinimumSize(new Dimension(800, 600));
            solubilityFrame.setLayout(new BorderLayout());
            solubilityFrame.setJMenuBar(getMenuBar());
            solubilityFrame.setIconImage(new ImageIcon(SolubilityPrediction.class.getResource("icons/prediction_16.png")).getImage());
            solubilityFrame.add(resultView, BorderLayout.CENTER);
            solubilityFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // Settings are saved only on a user close request; the Exit action calls
                    // setVisible(false), which does not fire windowClosing.
                    settings.save();
                }
            });
        }
        return solubilityFrame;
    }


    /**
     * Returns PDF file chooser
     *
     * @return PDF file chooser
     */
    private JFileChooser getPDFFileChooser() {
        if (pdfFileChooser == null) {
            pdfFileChooser = new JFileChooser();

            pdfFileChooser.setFileFilter(new FileFilter() {
                @Override
                public String getDescription() {
                    return "Portable Document Format files (*.pdf)";
                }

                @Override
                public boolean accept(File f) {
                    // Directories pass so the user can navigate; files pass only with a lowercase
                    // ".pdf" ending, because endsWith is case-sensitive.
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

                    // The accessory reports the page size and whether the view settings are kept,
                    // and both are stored for the next export.
                    if (evt.getPropertyName().equals("pageSize")) {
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

    public void exportPDF() {
        getPDFFileChooser().setDialogTitle("Export prediction");
        // The dialog is parented to the result frame, which is still null if no result has been
        // shown.
        int result = getPDFFileChooser().showSaveDialog(solubilityFrame);

        if (result == JFileChooser.APPROVE_OPTION) {
            String path = getPDFFileChooser().getSelectedFile().getAbsolutePath();

            // Check if the extension is correct
            if (!path.endsWith(".pdf")) {
                path = path + ".pdf";
            }

            File target = new File(path);

            // Checking if the file is already exists
            boolean save = true;
            // An existing file is overwritten only after Yes; No or closing the prompt skips the
            // export.
            if (target.exists()) {
                int action = JOptionPane.showConfirmDialog(solubilityFrame,
                                                           "The target file exists already! Do you want to override?",
                                                           "Export error", JOptionPane.YES_NO_OPTION);
                if (action != JOptionPane.YES_OPTION) {
                    save = false;
                }
            }

            if (save) {
                resultView.exportPDF(target.getAbsolutePath(), reportPageSize, keepSettingsInReport);
            }

        }
    }

    public void exit() {
        // Only hides the frame; it stays cached and reappears on the next displayResult.
        solubilityFrame.setVisible(false);
    }

    public void restoreDefaultSettings() {
        settings.restoreDefaultSettings();
    }

    /* Menu */

    /**
     * Create the menubar.
     *
     * @return Menubar
     */
    private JMenuBar getMenuBar() {
        // Builds a new menu bar on each call; getFrame calls it once, when it creates the frame.
        JMenuBar result = new JMenuBar();

        result.add(getFileMenu());
        result.add(getOptionsMenu());
        result.add(getHelpMenu());

        return result;
    }

    /**
     * Build the file menu.
     *
     * @return File menu
     */
    private JMenu getFileMenu() {
        JMenu result = new JMenu("File");
        result.setMnemonic('f');

        result.add(actions.getExportPDF());
        result.add(actions.getExit());

        return result;
    }

    private JMenu getUnitMenu() {
        // Built once and cached, since a Swing component can have only one parent menu.
        if (unitMenu == null) {
            unitMenu = new JMenu("Measurement Unit");
            // The ButtonGroup makes the three unit items mutually exclusive; their selection
            // follows the SELECTED_KEY that reloadSettings sets on the actions.
            final ButtonGroup itemGroup = new ButtonGroup();

            JRadioButtonMenuItem logs = new JRadioButtonMenuItem(actions.getSetLogSUnit());
            JRadioButtonMenuItem mol = new JRadioButtonMenuItem(actions.getSetMolUnit());
            JRadioButtonMenuItem mg = new JRadioButtonMenuItem(actions.getSetMgUnit());

            itemGroup.add(logs);
            itemGroup.add(mol);
            itemGroup.add(mg);

            unitMenu.add(logs);
            unitMenu.add(mol);
            unitMenu.add(mg);
        }
        return unitMenu;
    }

    /**
     * Build the options menu.
     *
     * @return The options menu
     */
    private JMenu getOptionsMenu() {
        JMenu result = new JMenu("Options");
        result.setMnemonic('o');

        result.add(getUnitMenu());
        result.add(actions.getRestoreDefaultSettings());

        return result;
    }

    /**
     * Build thee help menu
     *
     * @return The help menu
     */
    private JMenu getHelpMenu() {
        JMenu result = new JMenu("Help");
        result.setMnemonic('h');

        result.add(actions.getShowHelp());

        return result;
    }

    public void showHelp() {
        try {
            // Opens the help page in the system browser; any failure, including a desktop without
            // browse support, is only printed to standard error.
            Desktop.getDesktop().browse(new URL(HELP_URL).toURI());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String generateErrorText(final List<CalculatorInputValidator.CalculatorError> errors) {
        // Builds HTML so JOptionPane renders each error message as its own bullet, e.g. two errors
        // give two list items under the heading text.
        StringBuilder builder = new StringBuilder("<html>");

        builder.append("Solubility prediction is not available for the given molecule.<br/>");
        builder.append("Error list:<br/><ul>");

        for (CalculatorInputValidator.CalculatorError error : errors) {
            builder.append("<li>");
            builder.append(error.getMessage());
            builder.append("</li>");
        }

        builder.append("</ul></html>");

        return builder.toString();
    }
}
