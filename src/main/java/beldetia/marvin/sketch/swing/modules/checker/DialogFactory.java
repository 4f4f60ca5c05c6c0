package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * Makes the window of the checker results.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * @param owner the window of the sketch
     * @param panel the results panel shown
     * @param title the window title
     * @param sketchPanel the sketch the window is placed at
     * @param modeless true for a window that lets the user go on editing the sketch
     */
    public static JDialog createDialog(Window owner, FixerSelectionPanel panel, String title, SketchPanel sketchPanel,
            boolean modeless) {
        // A modal dialog blocks input to every window of the application until it is hidden; a
        // modeless one lets the user edit the sketch with the results open.
        JDialog d = new JDialog(owner, title,
                modeless ? java.awt.Dialog.ModalityType.MODELESS : java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        // Closing only hides the dialog, so the same dialog and panel can be shown again.
        d.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        d.getContentPane().add(panel, BorderLayout.CENTER);
        // The dialog starts at 420 by 300 pixels, centred over the sketch.
        d.setSize(420, 300);
        d.setLocationRelativeTo(sketchPanel);
        return d;
    }
}
