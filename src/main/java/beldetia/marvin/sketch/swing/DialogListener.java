package beldetia.marvin.sketch.swing;

import javax.swing.JDialog;

/** Told when a sketcher dialog is shown and when it is being closed. */
public interface DialogListener {

    /**
     * Called for every sketcher dialog, with the dialog itself.
     */
    void dialogShowing(JDialog dialog);

    void dialogClosing(JDialog dialog);
}
