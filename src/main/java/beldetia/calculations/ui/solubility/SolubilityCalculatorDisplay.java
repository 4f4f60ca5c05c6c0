/*
 * Runs a solubility calculation for one molecule on background LicenseThreads and hands the
 * finished table to SolubilityPrediction. start clears the cancel flag, puts the close button and
 * progress bar into running mode, and then starts two threads: one that holds this object's lock
 * for PROGRESS_CHECK_DELAY milliseconds, and one that computes intrinsic solubility and a pH
 * curve. Cancelling only sets a volatile flag, from the close button or when the dialog closes;
 * the calculation still runs to the end but skips displayResult if the flag is set. Dialog widgets
 * are created lazily and reused, except the dialog itself, which hideDialog disposes and clears.
 */
package beldetia.calculations.ui.solubility;

import beldetia.calculator.CalculatorInputValidator;
import beldetia.license.LicenseException;
import beldetia.license.LicenseThread;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import com.beldetia.calculations.solubility.SolubilityCalculator;
import com.beldetia.calculations.solubility.SolubilityResult;
import com.google.common.primitives.Doubles;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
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
 * Calculator display support class. Shows calculation in progress dialog. The
 * attached {@link LicenseThread} runs the calculation in background.
 */
public class SolubilityCalculatorDisplay {

    private static final String DIALOG_TITLE = "Aqueous Solubility Prediction";

    /* Associated with the dialog */
    protected JPanel mainPanel = null;
    protected JProgressBar progressBar = null;
    protected JButton closeButton = null;

    /**
     * Created by getDialog and set back to null by hideDialog, so the next getDialog builds a new
     * one.
     */
    protected ProgressDialog dialog = null;

    protected final SketchPanel sketch;

    /**
     * True while a calculation runs; it decides whether the close button cancels and which label
     * it shows.
     */
    protected boolean runMode = true;

    /**
     * Volatile because the event thread writes it (button, window listener) and the calculation
     * thread reads it through isCanceled.
     */
    protected volatile boolean canceled = false;

    /**
     * Milliseconds the displayer runnable sleeps while it holds this object's lock.
     */
    protected final static int PROGRESS_CHECK_DELAY = 2000;
    protected final static int PROGRESS_CHECK_INTERVAL = 500;

    /**
     * Delay before displaying dialog. Non-thread safe, must be accessed
     * synchronized.
     */
    protected Runnable dialogDisplayerRunnable = null;

    private final SolubilityCalculator calculator;
    private final SolubilityPrediction prediction;
    private final SolubilityPredictionSettings settings;

    /**
     * These bounds define the pH grid that calculate builds: 141 points, 0.0, 0.1, 0.2 and so on
     * up to about 14.0.
     */
    private final static double MIN_PH = 0.0;
    private final static double MAX_PH = 14.0;
    private final static double STEP = 0.1;

    public SolubilityCalculatorDisplay(SketchPanel sketch,
                                       SolubilityPrediction prediction,
                                       SolubilityPredictionSettings settings) {
        this.sketch = sketch;
        this.settings = settings;
        this.calculator = new SolubilityCalculator();
        this.prediction = prediction;
    }

    /**
     * Start counting the calculation
     *
     * @param molecule Molecule for calculation
     */
    public synchronized void start(final Molecule molecule) {
        // Reset before any thread starts, so a cancel left over from the previous run does not
        // suppress this result.
        canceled = false;
        setRunMode(true);

        /* Start dialog */
        new LicenseThread(getDialogDisplayerRunnable()).start();
        /* Start calculation */
        new LicenseThread(getCalculatorRunnable(molecule)).start();
    }

    private Runnable getCalculatorRunnable(final Molecule molecule) {
        return new Runnable() {
            @Override
            public void run() {
                calculate(molecule);
            }
        };
    }


    /**
     * Set buttons to running mode
     *
     * @param runMode If set, running mode
     */
    protected void setRunMode(boolean runMode) {
        this.runMode = runMode;
        getCloseButton().setText(runMode ? "Cancel" : "Close");
        getProgressBar().setVisible(runMode);
    }

    /**
     * Stop counting the calculation
     */
    protected synchronized void stop() {
        // Synchronized, so a call waits while the displayer runnable is sleeping with the lock
        // held.
        hideDialog();
    }

    /**
     * Starts the dialog displayer with a delay.
     *
     * @return Dialog displayer runnable
     */
    protected Runnable getDialogDisplayerRunnable() {
        // Created once and reused by every start; start calls it while holding the lock, which
        // guards this lazy check.
        if (dialogDisplayerRunnable == null) {
            dialogDisplayerRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (SolubilityCalculatorDisplay.this) {
                        try {
                            // The lock is held for the whole sleep; an interrupt only ends the
                            // sleep early.
                            Thread.sleep(PROGRESS_CHECK_DELAY);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            };
        }

        return dialogDisplayerRunnable;
    }

    /**
     * Hides progress dialog
     */
    protected void hideDialog() {
        // A repeated call does nothing, because the field is cleared after disposal.
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();

            dialog = null;
        }
    }

    /**
     * Returns dialog title
     *
     * @return Dialog title
     */
    protected String getDialogTitle() {
        return DIALOG_TITLE;
    }

    /**
     * Returns the actual dialog
     *
     * @return Dialog
     */
    protected JDialog getDialog() {
        if (dialog == null) {
            // The dialog is owned by the window that contains the sketch panel and is centred on
            // it.
            Window ancestor = SwingUtilities.getWindowAncestor(sketch);
            dialog = new ProgressDialog(ancestor, getDialogTitle());
            dialog.setContentPane(getMainPanel());
            dialog.forcePack();
            dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));

            // Modal, so making it visible blocks the caller until the dialog closes.
            dialog.setModal(true);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Closing the dialog in any way counts as a cancel, so a later isCanceled
                    // check drops the result.
                    canceled = true;
                }
            });
        }

        return dialog;
    }

    /**
     * Main panel of the dialog
     *
     * @return Main panel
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

    /**
     * Returns the progress bar
     *
     * @return Progress bar
     */
    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            // Range 0 to 100, with the percentage text painted on the bar.
            progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setAlignmentX(JProgressBar.CENTER_ALIGNMENT);
            progressBar.setStringPainted(true);
        }

        return progressBar;
    }

    /**
     * Returns the close and cancel button
     *
     * @return Close and cancel button
     */
    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only cancels while a run is active; after a run the same button just closes
                    // the dialog.
                    if (runMode) {
                        canceled = true;
                    }

                    stop();
                    // stop already calls hideDialog; this second call finds the dialog null and
                    // returns.
                    hideDialog();
                }
            });

            closeButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        }

        return closeButton;
    }


    /* Inner classes */

    /**
     * Progress dialog class
     */
    static class ProgressDialog extends JDialog {
        public ProgressDialog(Window ancestor, String dialogTitle) {
            super(ancestor);

            setTitle(dialogTitle);
        }

        /**
         * Forces dialog packing
         */
        public void forcePack() {
            super.pack();
        }
    }

    /**
     * Calculation in background.
     *
     * @param molecule molecule for calculation
     */
    private boolean calculate(Molecule molecule) {
        // Returns false only after showing a license or calculation error dialog; otherwise it
        // returns true, whether or not the result was displayed.
        try {
            SolubilityResult intrSolResult = calculator.calculateIntrinsicSolubility(molecule);
            // Intrinsic solubility is converted to whatever unit the settings hold at this moment.
            double intrinsicSolubility = intrSolResult.getSolubility(settings.getUnit());

            List<Double> pHs = new LinkedList<>();
            // 141 = (14.0 − 0.0) / 0.1 + 1 points; pH grows by repeated addition, so after 140
            // steps the last value is about 14.0.
            int length = 141;
            double pH = MIN_PH;
            for (int i = 0; i < length; i++) {
                pHs.add(pH);
                pH += STEP;
            }

            double[] pHArray = Doubles.toArray(pHs);
            // One result per pH, aligned by index with pHArray.
            SolubilityResult[] phDepResult = calculator.calculatePhDependentSolubility(molecule, pHArray);
            // Each row is a pair of pH and solubility, e.g. row 5 holds pH 0.5 and its solubility
            // in the settings unit.
            double[][] solubilities = new double[pHArray.length][2];

            for (int i = 0; i < solubilities.length; ++i) {
                solubilities[i][0] = pHArray[i];
                solubilities[i][1] = phDepResult[i].getSolubility(settings.getUnit());
            }

            hideDialog();


            // A cancel made during the calculation suppresses only the display; the computed
            // values are discarded.
            if (!isCanceled()) {
                prediction.displayResult(solubilities, intrinsicSolubility, intrSolResult.getSolubilityCategory(), molecule);
            }
        } catch (LicenseException exception) {
            // Error dialogs are parented to the sketch panel and are shown from the calculation
            // thread.
            JOptionPane.showMessageDialog(sketch, exception.getLocalizedMessage(), "License error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (IllegalArgumentException iae) {
            JOptionPane.showMessageDialog(sketch, iae.getMessage(), "Calculation error", JOptionPane.ERROR_MESSAGE);

            return false;
        }
        return true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * SolubilityPrediction calls this before start, so invalid molecules never reach the
     * background threads.
     */
    public List<CalculatorInputValidator.CalculatorError> check(Molecule molecule) {
        return calculator.check(molecule);
    }
}
