/*
 * Shows a progress dialog with one label and bar per nesting level, opened only when the work
 * looks slow enough. Level 0 is driven through this object and deeper levels through the chain of
 * Child monitors from getChild, all writing into per-level arrays owned by the outer instance.
 * initProgressMonitor must run before any progress or maximum call, since it allocates those
 * arrays. Each progress update throttles refreshes, decides from elapsed time and a projected
 * total whether to pop up, and reports cancellation. When level 0 reaches its maximum the dialog
 * closes, and building or closing it is posted to the Swing event thread.
 */
package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MDialogProgressMonitor implements MProgressMonitor {
    private Component parentComponent = null;
    private boolean progressCanceled = false;
    private int numLevels = 1;
    private Child childProgressMonitor = null;

    /**
     * Monitor for one nested level: each call forwards to the outer instance's level-indexed
     * methods with myLevel, so it shares the outer arrays, start time and cancel state.
     */
    public class Child implements MProgressMonitor {
        private int myLevel;
        private Child child;

        /**
         * Building level 1 builds the whole chain: with numLevels 3, Child(1) creates Child(2),
         * which stops because 3 - 1 > 2 is false.
         */
        private Child(int level) {
            this.myLevel = level;
            if (numLevels - 1 > level) {
                child = new Child(level + 1);
            }
        }

        public MProgressMonitor getChild() {
            return child;
        }

        public int getLevel() {
            return myLevel;
        }

        /**
         * Returns a fresh chain from this level down that still writes into the same outer arrays,
         * so its values overwrite this one's.
         */
        public MProgressMonitor newInstance() {
            return new Child(myLevel);
        }

        public void initProgressMonitor(String note, int min, int max) {
            initProgressMonitorAt(note, min, max, myLevel);
        }

        public boolean setProgressValue(int x) {
            return setProgressValueAt(x, myLevel);
        }

        /**
         * Reads the shared array directly, so initProgressMonitor must have been called first,
         * since that is where the array is allocated.
         */
        public int getMaximum() {
            return maximumValues[myLevel];
        }

        public void setMaximum(int v) {
            setMaximumValueAt(v, myLevel);
        }

        public boolean isCanceled() {
            return MDialogProgressMonitor.this.isCanceled();
        }

        public boolean isDialogVisible() {
            return MDialogProgressMonitor.this.isDialogVisible();
        }
    }

    public MDialogProgressMonitor(Component parent, Object msg) {
        this(parent, msg, 1);
    }

    /**
     * levels counts level 0 too, so a child chain exists only when levels exceeds 1; the cancel
     * option array has a single entry, which isCanceled compares against.
     */
    public MDialogProgressMonitor(Component parent, Object msg, int levels) {
        parentComponent = parent;
        theMessage = msg;
        cancelOption = new Object[1];
        cancelOption[0] = "Cancel";
        numLevels = levels;
        this.childProgressMonitor = levels > 1 ? new Child(1) : null;
    }

	private boolean modal = false;

	public void setModal(boolean v) {
	    this.modal = v;
	}

    /**
     * Copies the parent, message, level count and timing, but not the modal flag or any progress
     * state.
     */
    public MProgressMonitor newInstance() {
        MDialogProgressMonitor pmon = new MDialogProgressMonitor(parentComponent, theMessage, numLevels);
        pmon.setMillisToDecideToPopup(millisToDecideToPopup);
        pmon.setMillisToPopup(millisToPopup);
        return pmon;
    }

    public MProgressMonitor getChild() {
        return childProgressMonitor;
    }

    public int getLevel() {
        return 0;
    }

    /**
     * Option pane whose only button is the cancel option; its createDialog builds the dialog that
     * show() displays.
     */
    private class ProgressOptionPane extends JOptionPane {
        ProgressOptionPane(Object msglist) {
            super(msglist, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, cancelOption, null);
        }

        /**
         * Wraps long messages at 60 characters per line.
         */
        public int getMaxCharactersPerLineCount() {
            return 60;
        }

        public JDialog createDialog(Component parentComponent,
                java.lang.String title) {
            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            // Created non-modal and then switched to the outer modal flag as it stands at creation
            // time, so setModal only affects dialogs created after the call.
            final JDialog dialog = new JDialog(frame, title, false);
   	        dialog.setModal(modal);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {
                boolean gotFocus = false;

                // Closing the window counts as pressing Cancel, which isCanceled then detects.
                public void windowClosing(WindowEvent we) {
                    setValue(cancelOption[0]);
                }

                public void windowActivated(WindowEvent we) {
                    // Once window gets focus, set initial focus
                    if (!gotFocus) {
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev) {
                    Object src = ev.getSource();
                    String name = ev.getPropertyName();

                    // Any choice on this pane, including the cancel value set when the window
                    // closes, hides and disposes the dialog while it is showing.
                    if (dialog.isVisible() && (src == ProgressOptionPane.this) &&
                            (name.equals(JOptionPane.VALUE_PROPERTY) || name
                            .equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Clearing optionPane means isCanceled afterwards depends only on progressCanceled, and
     * clearing visible sends later updates back through the pop-up decision.
     */
    public void close() {
        Runnable doCloseProgressMonitor = new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    dialog = null;
                    optionPane = null;
                    progressBars = null;
                    visible = false;
                }
            }
        };
      	SwingUtilities.invokeLater(doCloseProgressMonitor);
    }

    /**
     * The latched progressCanceled wins; otherwise cancellation is read from the option pane
     * value, which is null until a choice is made.
     */
    public boolean isCanceled() {
        if (progressCanceled) {
            return true;
        }
        if (optionPane == null) {
            return false;
        }
        Object v = optionPane.getValue();
        if (v != null && cancelOption.length == 1 && v.equals(cancelOption[0])) {
            return true;
        } else {
            return false;
        }
    }

    private JDialog dialog;
    private JOptionPane optionPane;
    private boolean visible;
    private JProgressBar progressBars[];

    private int progressValues[];
    private JLabel noteLabels[];
    private String notes[];
    private Object theMessage;
    private Object cancelOption[] = null;

    private long startTime;
    /**
     * No pop-up is considered before millisToDecideToPopup has passed since level 0 was
     * initialised, and then only when the projected total run time reaches millisToPopup.
     */
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private int minimumValues[];
    private int maximumValues[];
    private int lastDisplayedValues[];
    private int reportDeltas[];

    public void setMillisToDecideToPopup(int millisToDecideToPopup) {
        this.millisToDecideToPopup = millisToDecideToPopup;
    }

    public int getMillisToDecideToPopup() {
        return this.millisToDecideToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    public int getMillisToPopup() {
        return this.millisToPopup;
    }

    public void initProgressMonitor(String note, int min, int max) {
        initProgressMonitorAt(note, min, max, 0);
    }

    /**
     * The arrays are allocated once, sized numLevels, on the first call at any level; each later
     * call only resets that level's entries, and only level 0 restarts the clock and clears the
     * cancel latch.
     */
    private void initProgressMonitorAt(String note, int min, int max, int l) {
        if (progressValues == null) {
            progressValues = new int[numLevels];
            minimumValues = new int[numLevels];
            maximumValues = new int[numLevels];
            lastDisplayedValues = new int[numLevels];
            reportDeltas = new int[numLevels];
            noteLabels = new JLabel[numLevels];
            notes = new String[numLevels];
        }
        progressValues[l] = 0;
        minimumValues[l] = min;
        maximumValues[l] = max;
        // Refresh step is one percent of the range with a floor of 1: min 0 and max 250 gives 2,
        // while max 50 gives 0, which is raised to 1.
        reportDeltas[l] = (max - min) / 100;
        if (reportDeltas[l] < 1) {
            reportDeltas[l] = 1;
        }
        notes[l] = note;
        if (l == 0) {
            startTime = System.currentTimeMillis();
            progressCanceled = false;
        }
    }

    public boolean setProgressValue(int x) {
        return setProgressValueAt(x, 0);
    }

    private boolean setProgressValueAt(int x, int l) {
        progressValues[l] = x;
        // Reaching the level-0 maximum closes the dialog; deeper levels reaching their maximum
        // only update.
        if ((l == 0) && (x >= maximumValues[0])) {
            close();
        } else if ((x >= (lastDisplayedValues[l] + reportDeltas[l])) || (x < lastDisplayedValues[l])) {
            // need to update bar
            lastDisplayedValues[l] = x;
            // Here x has moved at least one step past the last shown value, or gone backwards;
            // smaller moves only store the value.
            if (visible) {
                setNote(l);
                // The bar array exists as soon as show() runs, but its entries are filled later on
                // the event thread, so an entry can still be null.
                JProgressBar pbar = progressBars[l];
                if (pbar != null) {
                    pbar.setValue(x);
                }
            } else {
                long t = System.currentTimeMillis();
                long dt = (int) (t - startTime);
                if (dt >= millisToDecideToPopup) {
                    int dv = maximumValues[l] - minimumValues[l];
                    if (x > minimumValues[l]) {
                        // Projects total time from the rate so far: 600 ms elapsed at x 20 of
                        // 0..100 gives 600 * 100 / 20 = 3000 ms, which meets the default 2000 and
                        // shows the dialog.
                        if ((int) (dt * dv / (x - minimumValues[l])) >= millisToPopup) {
                            show();
                        }
                    } else {
                        // we should always show if we are less that or equal to the 0 point
                        // (because we cant predict)
                        show();
                    }
                }
            }
        }
        // Once cancel is seen it is latched in progressCanceled, so later calls keep returning
        // false even after close() clears the option pane.
        boolean canceled = isCanceled();
        if (canceled) {
            progressCanceled = true;
            return false;
        } else {
            return true;
        }
    }

    public int getMaximum() {
        return maximumValues[0];
    }

    public void setMaximum(int v) {
        setMaximumValueAt(v, 0);
    }

    /**
     * Only a changed value has any effect; the bar is updated only once it exists, and lowering
     * the level-0 maximum to or below the current value closes the dialog.
     */
    private void setMaximumValueAt(int v, int l) {
        if (maximumValues[l] != v) {
            maximumValues[l] = v;
            setNote(l);
            JProgressBar[] pbars = progressBars;
            if (pbars != null) {
                if (pbars[l] != null) {
                    pbars[l].setMaximum(v);
                    if (l == 0 && progressValues[0] >= v) {
                        close();
                    }
                }
            }
        }
    }

    /**
     * visible is set at once so later updates stop triggering show(), while the components are
     * built on the event thread. Slot 0 holds the message and each level takes a label and bar
     * pair, deepest level first, so level 0 appears at the bottom.
     */
    public void show() {
        Object[] comps = new Object[1 + 2 * numLevels + 1];
        comps[0] = theMessage;
        progressBars = new JProgressBar[numLevels];
        visible = true;
     	Runnable doShowProgressMonitor = new Runnable() {
 	        public void run() {
                for (int l = 0; l < numLevels; l++) {
                    progressBars[l] = new JProgressBar();
                    progressBars[l].setMinimum(minimumValues[l]);
                    progressBars[l].setMaximum(maximumValues[l]);
                    progressBars[l].setValue(progressValues[l]);

                    noteLabels[l] = new JLabel();
                    setNote(l);
                    comps[1 + 2 * (numLevels - 1 - l)] = noteLabels[l];
                    comps[2 + 2 * (numLevels - 1 - l)] = progressBars[l];
                }
                optionPane = new ProgressOptionPane(comps);
                // The title is fixed, and the dialog stays open until close() or a choice on the
                // pane.
                dialog = optionPane.createDialog(parentComponent, "Progress...");
                dialog.setVisible(true);
            }
        };
        SwingUtilities.invokeLater(doShowProgressMonitor);
    }

    /**
     * Expands %k to the level's current value and %M to its maximum, and copies any other % pair
     * and a trailing % unchanged: "Item %k of %M" at 3 of 10 becomes "Item 3 of 10". Does nothing
     * until show() has made the labels.
     */
    private void setNote(int l) {
        JLabel[] labels = noteLabels;
        if (labels != null) {
            if (labels[l] != null) {
                String fmt = notes[l];
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < fmt.length(); i++) {
                    char c = fmt.charAt(i);
                    if (c == '%' && i < fmt.length() - 1) {
                        c = fmt.charAt(i + 1);
                        if (c == 'k') {
                            sb.append(progressValues[l]);
                            i++;
                        } else if (c == 'M') {
                            sb.append(maximumValues[l]);
                            i++;
                        } else {
                            sb.append('%');
                            sb.append(c);
                        }
                    } else {
                        sb.append(c);
                    }
                }
                labels[l].setText(sb.toString());
            }
        }
    }

    public boolean isDialogVisible() {
        return (dialog != null && dialog.isVisible());
    }
}
