/*
 * Builds the Swing frame of the reaction editor around a single ReactionEditorPanel and ties that
 * panel to the application's life cycle. The constructor creates the panel and calls its enterPage
 * with the application state. frameClosing calls leavePage with that state before the base class
 * handles the close. Both main and launch schedule createAndShowGUI on the event-dispatch thread.
 * As a property change listener, the frame puts the file name reported by the panel into its
 * title.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.MarvinBasedAlchemistApplication;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.license.LicenseHandler;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

public class ReactionEditorAlchemist extends AlchemistApplication implements AlchemistLaunchable, PropertyChangeListener {

    private static final String APP_TITLE = "Reaction Editor " + VersionInfo.getVersion();
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactioneditor";

    /**
     * Set once in initialize and used again in frameClosing.
     */
    private ReactionEditorPanel editor = null;

    public ReactionEditorAlchemist() {
        super(APP_TITLE, AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor.png"));
        initialize();
    }

    private void initialize() {
        editor = new ReactionEditorPanel(this);
        // The panel receives the application state before it is placed into the frame.
        editor.enterPage(getApplicationState());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(editor, BorderLayout.CENTER);
    }

    @Override
    protected boolean frameClosing() {
        // Runs before super.frameClosing, so the panel gets the state object while the frame is
        // still open; the base class result is returned unchanged.
        editor.leavePage(getApplicationState());
        return super.frameClosing();
    }

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event-dispatching thread.
     */
    public static void createAndShowGUI() {
        // set license environment
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        // The license environment and the look and feel are set before the frame is built, so its
        // components are created under them.
        MarvinBasedAlchemistApplication.setLookAndFeel();
        try {
            final ReactionEditorAlchemist rea = new ReactionEditorAlchemist();
            rea.show();
        } catch (Exception e) {
            // Any exception from building or showing the frame ends in an error dialog instead of
            // reaching the caller.
            AlchemistErrorDialog.showError(e);
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    protected String getPropertyFilePath() {
        // The dotfile location is resolved again on every call and returned as an absolute path.
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
    }

    @Override
    public void launch() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the panel's file-changed event is handled: with the new value x.mrv, the title
        // becomes APP_TITLE followed by " - x.mrv".
        if (evt.getPropertyName().equals("ReactionEditorPanel_FileChanged")) {
            getApplicationFrame().setTitle(APP_TITLE + " - " + evt.getNewValue());
        }
    }
}
