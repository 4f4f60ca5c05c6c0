/*
 * Swing action that runs an aqueous solubility prediction on the sketch panel's molecule, unless
 * the license handler reports demo mode for the Solubility Plugin. In that case it shows an error
 * dialog instead, holding an HTML panel that states the license problem and offers links. Clicking
 * a link opens it in the system browser.
 */
package beldetia.marvin.sketch.swing.actions.calculation;

import beldetia.calculations.ui.solubility.SolubilityPrediction;
import beldetia.license.LicenseExceptionHandler;
import beldetia.license.LicenseHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.SketchPanelAware;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

@SuppressWarnings("serial")
public class SolubilityAction extends AbstractAction implements SketchPanelAware {
    
    private SketchPanel parent;
    
    public SolubilityAction(SketchPanel parent) {
        super("Aqueous Solubility");
        this.parent = parent;
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
    }

    public SolubilityAction() {
        this(null);
    }
    
    @Override
    public void setSketchPanel(SketchPanel parent) {
        this.parent = parent;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The license check runs on each invocation rather than once at construction.
        if (LicenseHandler.getInstance().isDemoModePluginOnly("Solubility Plugin")) {
        	JPanel ep = getInformationPanel("Solubility Plugin");
			JOptionPane.showMessageDialog(parent, ep, "Error", JOptionPane.ERROR_MESSAGE);
    	} else {
    		SolubilityPrediction sp = new SolubilityPrediction(parent);
    		sp.predict(parent.getMol());
    	}
    }
    
    
    /**
     * Builds the message panel: a read-only, non-opaque HTML editor pane, so the dialog background
     * shows through, holding the problem text from LicenseExceptionHandler followed by the product
     * name in bold.
     */
    private JPanel getInformationPanel(String product) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JEditorPane editorPane1 = new JEditorPane();
		editorPane1.setEditorKit(new HTMLEditorKit());
		editorPane1.setOpaque(false);
		editorPane1.setEditable(false);
		editorPane1.setText(
						"<html>" + LicenseExceptionHandler.getInstance().getProblemMessage()
								+ " for <b>" + product + "</b>.<br>" + "To disable this dialog "
								+ "<a href=\"http://www.vendor.example/contact-us/\">contact us</a> "
								+ "to obtain the corresponding license.<br><br>" 
								+ "If you would like to try Solubility Calculator please visit our "
								+ "<a href=\"https://demo.vendor.example/apps/calculations-examples/solubility-predictor.html\">demo page</a>.<br>"
								+ "<b> Please do not upload confidential structures to our public server! </b></html>");
		
		// A JEditorPane does not follow links by itself; without this listener the links would
		// render but clicking them would do nothing.
		addHyperlinkListener(editorPane1);

		// Fixed preferred size of 550 by 135 pixels, which the dialog sizes itself around.
		editorPane1.setPreferredSize(new Dimension(550, 135));
		panel.add(editorPane1, BorderLayout.CENTER);
		return panel;
	}
    
    /**
     * Opens an activated link in the default browser through Desktop; entered and exited events
     * are ignored, and a failed browse or a URL that cannot become a URI only prints a stack
     * trace.
     */
    private static void addHyperlinkListener(JEditorPane editorPane) {
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (IOException ex) {
						ex.printStackTrace();
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

}
