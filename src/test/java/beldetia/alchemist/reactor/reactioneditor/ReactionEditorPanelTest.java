package beldetia.alchemist.reactor.reactioneditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import beldetia.license.LicenseHandler;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

/** The reaction editor panel (run under Xvfb). */
public class ReactionEditorPanelTest {

    /** A library read on a background thread, as Open and Import do, fills the list on the event thread. */
    @Test
    public void readingALibraryFillsTheListOnTheEventThread() throws Exception {
        final ReactionEditorPanel[] panel = new ReactionEditorPanel[1];
        final AtomicBoolean offEventThread = new AtomicBoolean();
        // as the Reaction Editor's start does
        LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new ReactionEditorPanel();
            panel[0].getListModel().addListDataListener(new ListDataListener() {
                public void intervalAdded(ListDataEvent e) {
                    offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
                }
                public void intervalRemoved(ListDataEvent e) {
                    offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
                }
                public void contentsChanged(ListDataEvent e) {
                    offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread());
                }
            });
        });
        panel[0].readReactionFile(new File("src/test/resources/beldetia/metabolism/sample-library.rdf"), false);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(3, panel[0].getListModel().getSize());
        assertFalse(offEventThread.get());
    }
}
