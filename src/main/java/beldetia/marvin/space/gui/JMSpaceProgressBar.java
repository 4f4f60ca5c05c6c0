package beldetia.marvin.space.gui;

import beldetia.marvin.space.ProgressBarInterface;

import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The progress line at the bottom of the MarvinSpace window: a message, a bar (0..100 unless set
 * otherwise) and a Cancel button. {@link #progressPanel} is shown by {@link #start()} and hidden by
 * {@link #stop()}. May be called from any thread; the Swing parts are updated on the event thread.
 */
public class JMSpaceProgressBar implements ProgressBarInterface {

    /** The panel to put into the window; visible while an operation runs. */
    public final JPanel progressPanel = new JPanel(new BorderLayout(6, 0));

    private final JLabel label = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar(0, 100);
    private final JButton cancel = new JButton("Cancel");
    /**
     * Volatile because the Cancel button sets it on the event thread while the running operation
     * reads it from another thread.
     */
    private volatile boolean canceled;
    /**
     * Kept here so getMaximum can answer from any thread without touching the Swing bar.
     */
    private volatile int maximum = 100;

    public JMSpaceProgressBar() {
        progressPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        progressPanel.add(label, BorderLayout.WEST);
        progressPanel.add(bar, BorderLayout.CENTER);
        progressPanel.add(cancel, BorderLayout.EAST);
        progressPanel.setVisible(false);
        // Cancel only sets the flag. The operation has to poll isCanceled to stop.
        cancel.addActionListener(e -> canceled = true);
    }

    /** Shows the panel for a new operation, clearing the progress and the cancel request. */
    public void start() {
        // Cleared at once in the calling thread, not queued, so an isCanceled check right after
        // start sees false.
        canceled = false;
        onEdt(() -> {
            // Resets to the bar's minimum when the queued task runs. invokeLater keeps call order,
            // so an earlier setMinimum from the same thread has already been applied.
            bar.setValue(bar.getMinimum());
            cancel.setEnabled(true);
            progressPanel.setVisible(true);
        });
    }

    /** Hides the panel; the operation is over. */
    public void stop() {
        onEdt(() -> {
            progressPanel.setVisible(false);
            // A single space rather than empty text keeps the label's height.
            label.setText(" ");
        });
    }

    public void setMessage(String message) {
        onEdt(() -> label.setText(message));
    }

    public void setMinimum(int min) {
        onEdt(() -> bar.setMinimum(min));
    }

    public void setMaximum(int max) {
        maximum = max;
        onEdt(() -> bar.setMaximum(max));
    }

    public int getMaximum() {
        return maximum;
    }

    public void setProgress(int value) {
        onEdt(() -> bar.setValue(value));
    }

    public boolean isCanceled() {
        return canceled;
    }

    private static void onEdt(Runnable r) {
        // On the event thread the update runs at once. From any other thread it is queued, and the
        // call returns before the bar changes.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
