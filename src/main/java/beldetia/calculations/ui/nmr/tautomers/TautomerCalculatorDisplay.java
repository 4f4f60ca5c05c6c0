/*
 * Runs a tautomer calculation on a background thread and shows a modal progress dialog only if the
 * work is still going after a delay. start resets the state and launches two threads: one sleeps
 * PROGRESS_CHECK_DELAY ms and then shows the dialog if the monitor still reports running and
 * nothing was cancelled or finished, the other runs calculate. calculate runs the plugin, wraps
 * each resulting structure in a TautomerInfo named T1, T2 and so on, hides the dialog and, unless
 * cancelled, passes the list to the NMRPrediction target. Progress reaches the bar through the
 * inner monitor, while Cancel, Close or closing the window set canceled and stop the monitor. The
 * canceled flag, the monitor and finished are read and written from these different threads.
 */
package beldetia.calculations.ui.nmr.tautomers;

import beldetia.calculations.ui.nmr.NMRPrediction;
import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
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

public class TautomerCalculatorDisplay {

    private static final String DIALOG_TITLE = "Tautomer calculation";

    /**
     * The contents of the "tautomer calculation" dialog
     */
    protected JPanel mainPanel = null;
    /**
     * The Progress Bar in the "tautomer calculation" dialog
     */
    protected JProgressBar progressBar = null;
    /**
     * The "close" button in the "tautomer calculation" dialog
     */
    protected JButton closeButton = null;
    /**
     * The "tautomer calculation" dialog
     */
    protected ProgressDialog dialog = null;
    /**
     * The sketchPanel for drawing.
     */
    protected final SketchPanel sketch;
    /**
     * True while waiting for a calculation result.
     */
    protected boolean runMode = true;

    /**
     * True after the dialog has been cancelled.
     */
    protected volatile boolean canceled = false;

    /**
     * Milliseconds the displayer thread waits before deciding whether to show the dialog, so
     * calculations that end sooner never show one.
     */
    protected static final int PROGRESS_CHECK_DELAY = 2000;
    protected static final int PROGRESS_CHECK_INTERVAL = 500;

    /**
     * Built once by getDialogDisplayerRunnable and reused by every start call.
     */
    protected Runnable dialogDisplayerRunnable = null;
    private volatile TautomerizationPlugin calculator;
    /**
     * Replaced at the start of each calculate run on the calculation thread and read by the
     * displayer thread and Swing listeners, hence volatile.
     */
    private volatile TautomerProgressMonitor monitor;
    private final NMRPrediction target;
    /**
     * Set by hideDialog and cleared when calculate begins; the displayer checks it so the dialog
     * is not shown once the run has ended.
     */
    private boolean finished = false;

    /**
     * The plugin is configured once here, with a monitor ranging from 0 to 100 and both
     * dominant-tautomer options switched on; check and calculate reuse this same plugin.
     */
    public TautomerCalculatorDisplay(SketchPanel sketch, NMRPrediction target) {
        this.sketch = sketch;
        this.target = target;
        calculator = new TautomerizationPlugin();
        monitor = new TautomerProgressMonitor(0, 100);
        calculator.setProgressMonitor(monitor);
        calculator.setDominantTautomerDistributionCalculation(true);
        calculator.setTakeDominantTautomers(true);
    }

    /**
     * Starts the tautomer calculation in a new Thread.
     */
    public synchronized void start(final Molecule molecule) {
        // default values
        canceled = false;
        // Done before the threads start, so the button reads Cancel and the bar is visible and at
        // zero by the time the dialog can appear.
        setRunMode(true);
        getProgressBar().setValue(0);

        // run calculation in separate threads.
        new Thread(getDialogDisplayerRunnable()).start();
        // The two threads run independently; if the calculation has ended by the end of the delay,
        // the displayer sees finished set and shows nothing.
        new Thread(getCalculatorRunnable(molecule)).start();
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
     * Sets the calculation state (and GUI as well).
     *
     * @param runMode Specify true if the dialog is currently running a calculation (not all GUI element
     * are visible then).
     */
    protected void setRunMode(boolean runMode) {
        // runMode also decides whether closing counts as a cancel: in run mode the button reads
        // Cancel and the bar is shown, otherwise it reads Close and the bar is hidden.
        this.runMode = runMode;
        getCloseButton().setText(runMode ? "Cancel" : "Close");
        getProgressBar().setVisible(runMode);
    }

    /**
     * Stops the calculation and hides the dialog.
     */
    protected synchronized void stop() {
        // stop calculation
        if (monitor != null && monitor.isRunning()) {
            monitor.setCanceled(true);
        }
        hideDialog();
    }

    /**
     * Returns a Runnable which has the task to display the dialog.
     *
     */
    protected Runnable getDialogDisplayerRunnable() {
        if (dialogDisplayerRunnable == null) {
            dialogDisplayerRunnable = new Runnable() {

                @Override
                public void run() {
                    // The lock on this object is held for the whole sleep, so a start or stop call
                    // made meanwhile waits up to PROGRESS_CHECK_DELAY ms.
                    synchronized (TautomerCalculatorDisplay.this) {
                        try {
                            Thread.sleep(PROGRESS_CHECK_DELAY);
                        } catch (InterruptedException e) {
                        } finally {
                            // Checked in finally, so an interrupted sleep still leads to the same
                            // decision about showing the dialog.
                            if (monitor != null && monitor.isRunning()
                                    && !isCanceled() && !finished) {
                                getDialog().setVisible(true);
                            }
                        }
                    }
                }
            };
        }
        return dialogDisplayerRunnable;
    }

    /**
     * Hides the actual dialog.
     *
     */
    protected void hideDialog() {
        // finished is set before the null check, so it is recorded even when no dialog was ever
        // built; dropping the dialog makes the next getDialog build a fresh one.
        finished = true;
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Returns the title of the "tautomer calculation" dialog
     *
     */
    protected String getDialogTitle() {
        return DIALOG_TITLE;
    }

    /**
     * Lazily builds the modal dialog over the sketch's window, sized by forcePack; closing its
     * window counts as a cancel only while in run mode.
     */
    protected JDialog getDialog() {
        if (dialog == null) {
            Window ancestor = SwingUtilities.getWindowAncestor(sketch);
            dialog = new ProgressDialog(ancestor, getDialogTitle());
            dialog.setContentPane(getMainPanel());

            // size and location
            dialog.forcePack();

            dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
            dialog.setModal(true);

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    if (runMode) {
                        canceled = true;
                    }
                    stop();
                }
            });
        }
        return dialog;
    }

    /**
     * Returns the contents of the dialog
     *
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
     * Returns the progressBar of the current tautomer calculation.
     *
     */
    protected JProgressBar getProgressBar() {
        if (progressBar == null) {
            // The range 0 to 100 matches the range given to the monitors, so reported progress
            // values can be shown as they are.
            progressBar = new JProgressBar(0, 100);
            progressBar.setValue(0);
            progressBar.setAlignmentX(0.5f);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    /**
     * Returns the close button to stop the calculation and close the dialog.
     *
     */
    protected JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // stop already hides the dialog and clears it, so the following hideDialog
                    // call finds no dialog and only sets finished again.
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
     * Called by the monitor from the calculation thread: it moves the bar while the monitor is
     * running, and calls stop once the monitor reaches its maximum or is cancelled.
     */
    protected void progressResult(int x) {
        if (monitor != null) {
            if (monitor.isRunning()) {
                getProgressBar().setValue(x);
            } else {
                stop();
            }
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    static class ProgressDialog extends JDialog {
        public ProgressDialog(Window ancestor, String dialogTitle) {
            super(ancestor);
            setTitle(dialogTitle);
        }

        public void forcePack() {
            super.pack();
        }
    }

    private boolean calculate(Molecule molecule) {
        try {
            // Cleared for this run so that the displayer may show the dialog.
            this.finished = false;
            List<TautomerInfo> result = new ArrayList<>();
            monitor = new TautomerProgressMonitor(0, 100);
            calculator.setMolecule(molecule);
            calculator.run();
            // One entry per structure returned by the plugin, indexed from 0 and named from T1;
            // each starts as not needed, and setDistribution copies the distribution into the
            // multiplier as well.
            for (int i = 0; i < calculator.getStructureCount(); ++i) {
                TautomerInfo entry = new TautomerInfo();
                entry.setIndex(i);
                entry.setTautomer(calculator.getStructure(i));
                entry.setNeeded(false);
                entry.setDistribution(calculator.getDominantTautomerDistribution(i));
                entry.setName("T" + (i + 1));
                result.add(entry);
            }
            // The dialog is hidden before the result is handed over; a cancelled run drops the
            // result but still returns true.
            hideDialog();
            if (!canceled) {
                target.displayTautomers(result);
            }
            return true;
        } catch (LicenseException exception) {
            JOptionPane.showMessageDialog(sketch,
                    exception.getLocalizedMessage(),
                    "License error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (PluginException exception) {
            JOptionPane.showMessageDialog(sketch,
                    exception.getLocalizedMessage(),
                    "License error",
                    JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Returns the plugin's message when it rejects the molecule, or null when the molecule passes
     * the check.
     */
    public String check(Molecule m) {
        try {
            calculator.checkMolecule(m);
        } catch (PluginException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Monitor fed by the plugin: it stores each reported value and forwards it to progressResult,
     * and it counts as running while the value is below max and no cancel was set.
     */
    private class TautomerProgressMonitor implements MProgressMonitor {

        int max = 100;
        int min = 0;
        int value = min;
        boolean cancelled;

        public TautomerProgressMonitor(int min, int max) {
            initProgressMonitor("", min, max);
        }

        @Override
        public boolean setProgressValue(int x) {
            value = x;
            progressResult(x);
            return true;
        }

        @Override
        public void setMaximum(int v) {
            max = v;
        }

        @Override
        public MProgressMonitor newInstance() {
            return new TautomerProgressMonitor(min, max);
        }

        @Override
        public boolean isDialogVisible() {
            return false;
        }

        @Override
        public boolean isCanceled() {
            return cancelled;
        }

        public void setCanceled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void initProgressMonitor(String string, int min, int max) {
            this.max = max;
            this.min = min;
        }

        @Override
        public int getMaximum() {
            return max;
        }

        /**
         * Reports a flat monitor at level 0 that has no child monitor.
         */
        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public MProgressMonitor getChild() {
            return null;
        }

        /**
         * Example: with max 100, a reported value of 100 ends the run, and so does
         * setCanceled(true) from stop.
         */
        public boolean isRunning() {
            return value < max && !isCanceled();
        }
    }
}
