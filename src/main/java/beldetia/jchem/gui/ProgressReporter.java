/*
 * Shows a ProgressWriter's state in a non-modal Swing window. The window is built from a
 * JOptionPane holding a message label, an optional note label, a progress bar, an optional
 * remaining-time label, and a single Cancel option. setProgress forwards each value to the base
 * class but moves the bar only after progress has advanced by at least diff, which is 0.1% of the
 * range and at least 1. Workers poll isCanceled, which reads the option pane's value. close tears
 * the window down on the event thread and then runs the base close.
 */
package beldetia.jchem.gui;

import beldetia.jchem.file.ProgressWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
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

public class ProgressReporter extends ProgressWriter {

    protected Component parent;
    protected JDialog dialog;
    protected JOptionPane pane;

    protected JProgressBar bar;
    protected JLabel tExpLabel = null, noteLabel = null, msgLabel = null;

    protected String msg; //the message of the dialog

    /**
     * Starts at 0 and is set back to 0 by reset.
     */
    protected long lastDisp; //the point of the last progress update that was displayed
    protected long diff; //the difference in progress to trigger display update
    protected boolean tExpNeeded;

    public ProgressReporter(Component parent, String msg, String note, boolean tExpNeeded, long min, long max) {
        this(parent, msg, note, tExpNeeded, min, max, true);
    }

    public ProgressReporter(Component parent, String msg, String note, boolean tExpNeeded, long min, long max, boolean visible) {
        super(note, min, max);
        this.parent = parent;
        this.tExpNeeded = tExpNeeded;
        // For example, min 0 and max 50000 give a diff of 50, while min 1 and max 1 give 0, which
        // is raised to 1.
        diff = (max - min) / 1000; //0.1% of max can be used
        if (diff < 1) {
            diff = 1;
        }
        this.msg = msg;
        createDialog(visible);

    }

    /**
     * A JOptionPane whose only option is "Cancel" and whose createDialog builds a non-modal
     * dialog, so the worker keeps running while the window is shown.
     */
    private static class MyOptionPane extends JOptionPane {

        private static final long serialVersionUID = -8893970025595975401L;

        MyOptionPane(Object messageList) {
            super(messageList, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[]{"Cancel"}, null);
        }

        @Override
        public JDialog createDialog(Component parent, String title) {
            JDialog dialog;

            // Owns the new dialog by the parent itself when the parent is a Dialog, otherwise by
            // the parent's Frame.
            if (parent instanceof Dialog) {
                dialog = new JDialog((Dialog) parent, title, false);
            } else {
                Frame frame = JOptionPane.getFrameForComponent(parent);
                dialog = new JDialog(frame, title, false);
            }
            Container contentPane = dialog.getContentPane();

            contentPane.setLayout(new BorderLayout());
            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);

            dialog.addWindowListener(new WindowAdapter() {
                boolean gotFocus = false;

                @Override
                public void windowClosing(WindowEvent event) {
                    // Closing the window sets the value to null, which isCanceled treats as a
                    // cancel.
                    setValue(null);
                }

                @Override
                public void windowActivated(WindowEvent event) {
                    // Selects the initial value only on the first activation, so focus is not
                    // reset each time the window is reactivated.
                    if (!gotFocus) {
                        selectInitialValue();
                        gotFocus = true;
                    }
                }
            });
            addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    // Pressing Cancel changes the pane's value, which hides and disposes the
                    // dialog; the worker learns of this only through isCanceled.
                    if (dialog.isVisible()
                            && event.getSource() == MyOptionPane.this
                            && (event.getPropertyName().equals(VALUE_PROPERTY)
                            || event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
            return dialog;
        }

        @Override
        public int getMaxCharactersPerLineCount() {
            // Wraps string messages at 60 characters per line; the label components in the message
            // array are not split.
            return 60;
        }

    }

    protected void createDialog(boolean visible) {
        bar = new JProgressBar();
        // A range with both min and max at 0 is treated as an unknown total and shows an
        // indeterminate bar.
        if (min == 0 && max == 0) {
            bar.setIndeterminate(true);
        } else {
            bar.setMinimum((int) min);
            bar.setMaximum((int) max);
            bar.setValue(0);
        }

        msgLabel = new JLabel(msg + " ");
        if (tExpNeeded) {
            tExpLabel = new JLabel(note);
            // The long placeholder gives the label its width before the dialog is packed; it is
            // blanked after createDialog, so later remaining-time strings fit without resizing.
            tExpLabel.setText("Remaining time: XXXXXX minute   XXXXXX seconds");
        }
        if (note != null) {
            noteLabel = new JLabel(note);
            // A single space keeps the note row at full height before any note is set.
            noteLabel.setText(" ");
        }
        pane = new MyOptionPane(new Object[]{msgLabel, noteLabel, bar, tExpLabel});
        dialog = pane.createDialog(parent, "Progress...");

        if (tExpNeeded) {
            tExpLabel.setText(" ");
        }
        dialog.setVisible(visible);
    }

    public JDialog getDialog() {
        return dialog;
    }

    @Override
    public void setProgress(long nv) {
        super.setProgress(nv);
        // For example, with diff 50 and lastDisp 0, a value of 49 leaves the bar alone and 50
        // moves it and sets lastDisp to 50; values at or above max never move the bar. The time
        // label is still refreshed on every call.
        if (nv < max && (nv >= lastDisp + diff)) {
            lastDisp = nv;
            if (bar != null) {
                bar.setValue((int) nv);
            }
        }
        if (tExpNeeded) {
            tExpLabel.setText(getExpTimeString());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    @Override
    public void close() {
        // Deferred to the event thread, so disposal happens after already queued UI updates; the
        // base close runs afterwards on that thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    dialog = null;
                    pane = null;
                    bar = null;
                }
                ProgressReporter.super.close();
            }
        });
    }

    @Override
    public boolean isCanceled() {
        // After close has cleared the pane, this always reports not cancelled, so callers read it
        // before closing.
        if (pane == null) {
            return false;
        }
        Object v = pane.getValue();
        // JOptionPane starts with UNINITIALIZED_VALUE, so any chosen option, or null from closing
        // the window, counts as cancelled.
        return v == null || v != JOptionPane.UNINITIALIZED_VALUE;
    }

    @Override
    public void setNote(String note) {
        super.setNote(note);
        if (noteLabel != null) {
            noteLabel.setText(note);
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        if (msgLabel != null) {
            msgLabel.setText(text);
        }
    }

    @Override
    public void setMaximum(long m) {
        super.setMaximum(m);
        if (bar != null) {
            bar.setMaximum((int) m);
        }
    }

    @Override
    public void reset() {
        super.reset();
        if (bar != null) {
            bar.setValue(0);
        }
        lastDisp = 0;
        // diff is recalculated because setMaximum may have changed the range since construction.
        diff = (max - min) / 1000; //0.1% of max can be used
        if (diff < 1) {
            diff = 1;
        }
    }

    @Override
    public void clear() {
        super.clear();
        if (tExpNeeded) {
            tExpLabel.setText(" ");
        }
    }

}
