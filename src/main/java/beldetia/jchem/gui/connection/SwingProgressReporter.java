package beldetia.jchem.gui.connection;

import beldetia.jchem.gui.ProgressReporter;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reports progress and messages for a database connection process
 * in a window.
 */
public class SwingProgressReporter extends ProgressReporter implements PropertyChangeListener {

    private final static Log log = LogFactory.getLog(SwingProgressReporter.class);
    /**
     * Stays null until setUp() runs. Until then every method that fires an event throws
     * NullPointerException.
     */
    private SwingPropertyChangeSupport swingSupport = null;

    /**
     * Creates a progress writer and opens a progress window.
     *
     * @param parent window for centering the progress window
     * @param msg title for the progress window
     * @param note message for the progress window
     * @param tExpNeeded true if the writer should display the time
     * needed to finish an item (and the remaining time as well)
     * @param min the beginning of the progress interval
     * @param max the end of the progress interval
     */
    public SwingProgressReporter(Component parent, String msg, String note, boolean tExpNeeded, long min, long max) {
        super(parent, msg, note, tExpNeeded, min, max);
    }

    public SwingProgressReporter(Component parent, String msg, String note, boolean tExpNeeded, long min, long max, boolean visible) {
        super(parent, msg, note, tExpNeeded, min, max, visible);
    }

    /**
     * The second argument makes listeners be notified on the event dispatch thread. That lets
     * background workers update the window safely.
     */
    public void setUp() {
        swingSupport = new SwingPropertyChangeSupport(this, true);
        swingSupport.addPropertyChangeListener(this);
    }

    /**
     * Sets the progress value displayed by the writer.
     *
     * @param nv (long) new progress value.
     */
    @Override
    public void setProgress(long nv) {
        // Fired with a null old value, so repeated equal values are still delivered.
        swingSupport.firePropertyChange("setProgress", null, nv);
    }

    /**
     * Increments progress.
     */
    @Override
    public void incProgress() {
        swingSupport.firePropertyChange("incProgress", null, true);
    }

    /**
     * Sets visibility of the progress window of the writer.
     *
     * @param visible (boolean) true if the progress indicators should be visible.
     */
    @Override
    public void setVisible(boolean visible) {
        // On the event thread the call is applied at once. Other threads route it through the
        // property event.
        if (SwingUtilities.isEventDispatchThread()) {
            super.setVisible(visible);
        } else {
            swingSupport.firePropertyChange("setVisible", null, visible);
        }
    }

    /**
     * Closes the progress window.
     */
    @Override
    public void close() {
        if (SwingUtilities.isEventDispatchThread()) {
            super.close();
        } else {
            swingSupport.firePropertyChange("close", null, true);
        }
    }

    /**
     * Sets the text displayed above the progress bar of the writer.
     *
     * @param note (String) new text (may contain HTML code)
     */
    @Override
    public void setNote(String note) {
        swingSupport.firePropertyChange("setNote", null, note);
    }

    /**
     * Sets the text displayed over the progress bar of the writer.
     *
     * @param text (String) new text
     */
    @Override
    public void setText(String text) {
        swingSupport.firePropertyChange("setText", null, text);
    }

    /**
     * Sets a new maximum value for progress.
     *
     * @param m (long) maximum value for progress to display on the progress bar.
     */
    @Override
    public void setMaximum(long m) {
        swingSupport.firePropertyChange("setMaximum", null, m);
    }

    /**
     * Resets progress bar and the average time for completing an item 
     * (in case the writer displays remaining time, too).
     */
    @Override
    public void reset() {
        swingSupport.firePropertyChange("reset", null, true);
    }

    /**
     * Resets the progress bar to 0, the average time to complete an item to 0,
     * and all the texts except the title.
     */
    @Override
    public void clear() {
        swingSupport.firePropertyChange("clear", null, true);
    }

    /**
     * Runs on the event thread and applies each queued call to the superclass. The value types
     * must match what the fire methods pass: Long, Boolean or String.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (log.isTraceEnabled()) {
            log.trace("Connector.ConnectionProgressWriter.propertyChange() : " + evt.getPropertyName() + " " + evt.getNewValue());
        }
        final String name = evt.getPropertyName();
        final Object value = evt.getNewValue();
        if (name.equals("setProgress")) {
            super.setProgress((Long) value);
        } else if (name.equals("incProgress")) {
            super.incProgress();
        } else if (name.equals("setVisible")) {
            super.setVisible((Boolean) value);
        } else if (name.equals("close")) {
            super.close();
        } else if (name.equals("setNote")) {
            super.setNote((String) value);
        } else if (name.equals("setText")) {
            super.setText((String) value);
        } else if (name.equals("setMaximum")) {
            super.setMaximum((Long) value);
        } else if (name.equals("reset")) {
            super.reset();
        } else if (name.equals("clear")) {
            super.clear();
        }
    }
}
