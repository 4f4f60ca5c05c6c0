package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The menu actions every Marvin panel has, labelled from this class's resource bundle
 * ({@code saveImage}: "Save as image").
 */
public class CommonActions extends Collaction {

    private final MAction saveImageAction;

    public CommonActions(MolPanel panel) {
        ResourceBundle rc = BasicActions.getResourceBundle();
        // Label and other properties come from the bundle's saveImage keys; the action only hands
        // the work to the panel.
        saveImageAction = add(new MAction(rc, "saveImage", null) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                panel.doSaveImage();
            }
        });
    }

    /** Saves the panel's (selected) structure as an image. */
    public MAction getSaveImageAction() {
        return saveImageAction;
    }
}
