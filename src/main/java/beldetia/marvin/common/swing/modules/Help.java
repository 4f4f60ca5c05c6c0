package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Help window of a Marvin panel: an HTML page shown in a browser pane whose links open in the same
 * window.
 */
public class Help {

    private final MolPanel panel;
    private final URL url;

    public Help(MolPanel panel, URL url) {
        this.panel = panel;
        this.url = url;
    }

    /** Opens the window; a page that cannot be read is reported by the panel's error display. */
    public void show() {
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        try {
            // The page is loaded before any window is built, so a page that cannot be read opens
            // no window.
            pane.setPage(url);
        } catch (IOException ex) {
            panel.getErrorDisplay().error("Cannot show help " + url, ex);
            return;
        }
        pane.addHyperlinkListener(e -> {
            // Reacts to clicks only, not to the pointer entering or leaving a link. The URL is
            // null when the link's target cannot be formed as a URL.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                try {
                    pane.setPage(e.getURL());
                } catch (IOException ex) {
                    // On failure the page shown so far stays.
                    panel.getErrorDisplay().error("Cannot show " + e.getURL(), ex);
                }
            }
        });
        JFrame f = new JFrame("Help");
        f.getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
        f.setSize(new Dimension(640, 560));
        f.setLocationRelativeTo(panel);
        panel.showWindow(f);
    }
}
