package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Base of the MarvinSpace dialogs: a dialog over the window of the 3D scene, placed over the scene
 * when shown.
 */
public class MSpaceDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** The scene the dialog belongs to. */
    private final GraphicScene scene;

    public MSpaceDialog(GraphicScene scene, String title, boolean modal) {
        // A null scene gives a dialog with no owner. A modal dialog blocks every window of the
        // application.
        super(owner(scene), title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.scene = scene;
    }

    private static Window owner(GraphicScene scene) {
        return scene == null ? null : SwingUtilities.getWindowAncestor(scene);
    }

    /** Shows the dialog centred over the scene (the first time) or hides it. */
    @Override
    public void setVisible(boolean b) {
        // The dialog is re-centred every time it goes from hidden to shown. A call while it is
        // already showing keeps wherever the user moved it.
        if (b && !isShowing()) {
            setLocationRelativeTo(scene);
        }
        super.setVisible(b);
    }
}
