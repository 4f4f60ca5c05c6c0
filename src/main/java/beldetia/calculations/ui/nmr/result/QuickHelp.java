/*
 * Dialog of 1024 by 800 pixels that shows an HTML help page from the classpath in a scrolling
 * editor pane.
 */
package beldetia.calculations.ui.nmr.result;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class QuickHelp extends JDialog {

	private JEditorPane helpPane;

	public QuickHelp() {
		setSize(1024, 800);
		setTitle("Quick help");
		setLayout(new BorderLayout());
		add(new JScrollPane(getHelpPane()), BorderLayout.CENTER);
	}

	/**
	 * The pane is built once and cached; if loading the page throws IOException, the trace is
	 * printed and null is returned.
	 */
	private JEditorPane getHelpPane() {
		if (helpPane == null) {
			final URL quickHelp = QuickHelp.class.getResource("/beldetia/calculations/ui/nmr/resources/nmr_quickhelp.html");
			try {
				helpPane = new JEditorPane(quickHelp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return helpPane;
	}
}
