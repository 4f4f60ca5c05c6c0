package beldetia.calculations.ui.nmr;

import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.license.LicenseException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Class responsible for handling NMR calculation.
 * Calculates NMR in background and display a modal dialog with a progress bar.
 * Displays the result in a spectrum if the calculation is successful or displays an error message.
 */
@SuppressWarnings("serial")
public class NMRCalculatorDisplay {

    private final static String DIALOG_TITLE = "NMR Prediction";

    protected JPanel mainPanel = null;
    protected JProgressBar progressBar = null;
    protected JButton closeButton = null;
    protected ProgressDialog dialog = null;
    protected final SketchPanel sketch;

    protected boolean runMode = true;
    protected volatile boolean canceled = false;

    protected static final int PROGRESS_CHECK_DELAY = 2000;
    protected static final int PROGRESS_CHECK_INTERVAL = 500;

    protected Runnable dialogDisplayerRunnable = null;
    private final NMRPredictionSettings settings;
    private volatile NMRCalculator calculator;
    private final NMRPrediction parent;

    public NMRCalculatorDisplay(final SketchPanel sketch, final NMRPredictionSettings settings, final NMRPrediction parent) {
        this.sketch = sketch;
        this.settings = settings;
        this.parent = parent;
    }

    /**
     * Runs the NMR calculation with the given parameters.
     *
     * @param molecule      to be calculated
     * @param nucleusToUse  atom where NMR should be predicted
     */
    public synchronized void start(final Molecule molecule, final NMRSpectrum.Nucleus nucleusToUse) {
        // The flag is reset before the threads start, so a cancel left over from the previous run
        // cannot suppress this run's dialog or result.
        canceled = false;
        setRunMode(true);
        getProgressBar().setValue(0);
        // Two threads start here. One waits and shows the modal dialog, and the other runs the
        // prediction. The calculation never waits on the dialog.
        new Thread(getDialogDisplayerRunnable()).start();
        new Thread(getCalculatorRunnable(molecule, nucleusToUse)).start();
    }

    private Runnable getCalculatorRunnable(final Molecule molecule, final NMRSpectrum.Nucleus nucleus) {
        return new Runnable() {
            @Override
            public void run() {
                calculate(molecule, nucleus);
            }
        };
    }

    /**
     * Sets the run mode.
     *
     * @param runMode if true, "cancel" will be displayed on the button else "close" will be displayed.
     */
    protected void setRunMode(final boolean runMode) {
        this.runMode = runMode;
        getCloseButton().setText(runMode ? "Cancel" : "Close");
        getProgressBar().setVisible(runMode);
    }

    /**
     * Immediately stops the calculation and closes the dialog to display.
     */
    protected synchronized void stop() {
        if (getCalculator() != null && getCalculator().isRunning()) {
            getCalculator().cancel();
        }
        hideDialog();
    }

    /**
     * Returns a runnable that can be executed on another thread.
     * After a certain delay the dialog will be displayed until the background calculation has finished.
     *
     * @return runnable responsible for displaying ProgressDialog
     */
    protected Runnable getDialogDisplayerRunnable() {
        if (dialogDisplayerRunnable == null) {
            dialogDisplayerRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean show = false;
                    // The monitor is held through the whole delay, so stop() and start() on this
                    // instance block for up to PROGRESS_CHECK_DELAY while this thread sleeps.
                    synchronized (NMRCalculatorDisplay.this) {
                        try {
                            // The dialog appears only if the calculation is still running after
                            // 2000 ms, so short predictions finish without any dialog showing.
                            Thread.sleep(PROGRESS_CHECK_DELAY);
                        } catch (InterruptedException ex) { //CHECKSTYLE IGNORE THIS LINE
                        } finally {
                            // The check sits in finally, so an interrupt still leads to this
                            // decision. It reads the calculator field set by the other thread, and
                            // that field is null if calculate() has not built it yet.
                            if (calculator.isRunning() && !isCanceled()) {
                                show = true;
                            }
                        }
                    }
                    if (show) {
                        // The dialog is modal, so this call blocks this thread until the
                        // dialog is hidden by stop(), hideDialog() or the close button.
                        getDialog().setVisible(true);
                    }
                }
            };
        }
        return dialogDisplayerRunnable;
    }

    protected void hideDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
            // The dialog is disposed and its reference cleared, so the next getDialog() builds a
            // fresh one. Only windowClosing sets the canceled flag, not a plain hide.
            dialog.dispose();
            dialog = null;
        }
    }

    protected String getDialogTitle() {
        return DIALOG_TITLE;
    }

    protected JDialog getDialog() {
        if (dialog == null) {
            final Window ancestor = SwingUtilities.getWindowAncestor(sketch);
            dialog = new ProgressDialog(ancestor, getDialogTitle());
            dialog.setContentPane(getMainPanel());
            dialog.forcePack();
            dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
            // The dialog is made modal only after packing and placement. A modal setVisible(true)
            // then blocks the displayer thread, not the calculation.
            dialog.setModal(true);

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent e) {
                    // Closing the window counts as a cancel. The finished result is then not
                    // passed to displayResult.
                    canceled = true;
                }
            });
        }
        return dialog;
    }

    private NMRCalculator getCalculator() {
        return calculator;
    }

    /**
     * Returns the main JPanel used as the content pane of the dialog.
     *
     * @return main dialog panel.
     */
    protected JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.add(getProgressBar());
            mainPanel.add(Box.createVerticalStrut(10));
            mainPanel.add(getCloseButton());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        return mainPanel;
    }

    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setAlignmentX(0.5f);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The canceled flag is set only while a calculation runs. In "Close" mode the
                    // button just dismisses the dialog.
                    if (runMode) {
                        canceled = true;
                    }
                    stop();
                    hideDialog();
                }
            });
            closeButton.setAlignmentX(0.5f);
        }
        return closeButton;
    }

    /**
     * Displays progress in the dialog.
     *
     * @param result float value between 0 and 1.
     */
    protected void progressResult(final Float result) {
        if (getCalculator() != null) {
            if (getCalculator().isRunning()) {
                // The progress fraction runs from 0 to 1 and maps to the 0..100 bar range. For
                // example, 0.374 becomes 37, because the cast truncates.
                final int percent = (int) (result * 100);
                getProgressBar().setValue(percent);
            } else {
                // A progress event that arrives after the calculator stopped running closes the
                // dialog.
                stop();
            }
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    static class ProgressDialog extends JDialog {
        public ProgressDialog(final Window ancestor, final String dialogTitle) {
            super(ancestor);
            setTitle(dialogTitle);
        }

        public void forcePack() {
            super.pack();
        }
    }

    private boolean calculate(final Molecule molecule, final NMRSpectrum.Nucleus nucleus) {
        settings.setNucleus(nucleus);
        try {
            final NMRCalculator.Builder builder = new NMRCalculator.Builder();
            settings.applySettings(builder);
            // The calculator is rebuilt on every run, so settings changes made since the last run,
            // such as the nucleus, take effect.
            calculator = builder.build();

            calculator.addPropertyChangeListener("Progress", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    progressResult((Float) evt.getNewValue());
                }
            });

            final NMRSpectrum result = calculator.calculate(molecule);
            // The dialog is hidden before the result is shown, so the modal progress window does
            // not cover the spectrum.
            hideDialog();

            // The result is dropped if the user cancelled or closed the dialog while the
            // calculation ran.
            if (!isCanceled()) {
                parent.displayResult(result);
            }
        } catch (LicenseException exception) {
            JOptionPane.showMessageDialog(sketch, exception.getLocalizedMessage(), "License error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public List<CalculatorInputValidator.CalculatorError> check(final Molecule molecule) {
        final NMRCalculator.Builder builder = new NMRCalculator.Builder();
        settings.applySettings(builder);
        // This replaces the calculator field that the running calculation and the progress
        // callbacks also read.
        calculator = builder.build();

        return calculator.check(molecule);
    }
}
