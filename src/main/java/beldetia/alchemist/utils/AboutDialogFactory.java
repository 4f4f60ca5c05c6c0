package beldetia.alchemist.utils;

import beldetia.marvin.util.Environment;

import com.beldetia.version.VersionInfo;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Factory for creating a dialog containing information about the algorithm.
 */
public final class AboutDialogFactory {

    /**
     * Disables constructor.
     */
    private AboutDialogFactory() {}

    /**
     * Creates a dialog containing information on the algorithm.
     * The image icon is on the left, followed by the product name, then the product version and everything under them
     * on the right-hand side.
     * 
     * @param productName the name of the product
     * @return the constructed dialog.
     */
    public static JDialog createAboutDialog(final String productName) {
    	return createAboutDialog(productName, null);
    }

    /**
     * Creates a dialog containing information on the algorithm.
     * The image icon is on the left, followed by the product name, then the product version and everything under them
     * on the right-hand side.
     * 
     * @param productName the name of the product
     * @param iconPath the path of the image stored in the resources
     * @return the constructed dialog.
     */
    public static JDialog createAboutDialog(
    	final String productName,
    	final String iconPath) {
    	// Takes the version from VersionInfo; callers that pass null to the three-argument
    	// overload get a "Product name" row instead of a version row.
    	return createAboutDialog(productName, iconPath, VersionInfo.getVersion());
    }

    /**
     * Creates a dialog containing information on the algorithm.
     * The image icon is on the left, followed by the product name, then the product version and everything under that
     * on the right-hand side.
     * 
     * @param productName the name of the product
     * @param iconPath the path of the image stored in the resources
     * @param productVersion the version of the product
     * @return the constructed dialog.
     */
    public static JDialog createAboutDialog(
    	final String productName,
    	final String iconPath,
    	final String productVersion) {
    	final JDialog dialog = new JDialog();
        final DecimalFormat fmt = new DecimalFormat("0.0");
        dialog.setTitle("About " + productName);
        dialog.setResizable(false);
        dialog.getContentPane().setLayout(new BorderLayout());
        final JPanel panel = new JPanel();
        // Columns 2, 4, 6 and 7 hold the icon, row labels, row values and the Close button; rows 2
        // to 22 step by two with dlu gaps between them. Any new row needs its own spacer and
        // content row here, or cc.xy calls for it will point outside the grid.
        final FormLayout layout = new FormLayout(
            "10dlu, pref, 10dlu, pref, 4dlu, fill:pref:grow, pref, 10dlu",
            "10dlu, pref, 10dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, "
                + "pref, 4dlu, pref, 20dlu, pref, 4dlu, pref, 4dlu, pref, 10dlu"
        );
        CellConstraints cc = new CellConstraints();
        panel.setLayout(layout);
        if (iconPath != null) {
        	// Without an icon, column 2 stays empty but keeps its 10dlu spacers, so the text does
        	// not shift left.
        	panel.add(new JLabel(AlchemistIconFactory.getIcon(iconPath)), cc.xy(2, 2));
        }
        // The title spans columns 4 to 6, so it covers both the label column and the value column.
        panel.add(getLabel(productName, Font.BOLD, 18), cc.xyw(4, 2, 3));
        if (productVersion != null) {
        	panel.add(getLabel("Product version:", Font.BOLD, 11), cc.xy(4, 4));
            panel.add(getLabel(productName + " " + productVersion, Font.PLAIN, 11), cc.xy(6, 4));
        } else {
        	panel.add(getLabel("Product name:", Font.BOLD, 11), cc.xy(4, 4));
            panel.add(getLabel(productName, Font.PLAIN, 11), cc.xy(6, 4));
        }
        panel.add(getLabel("Build date:", Font.BOLD, 11), cc.xy(4, 6));
        // Reads the build date from VersionInfo even when the caller passed its own
        // productVersion, so the two rows can come from different sources.
        panel.add(getLabel(VersionInfo.getBuildDate(), Font.PLAIN, 11), cc.xy(6, 6));
        panel.add(getLabel("Operating System:", Font.BOLD, 11), cc.xy(4, 8));
        panel.add(
        	getLabel(System.getProperty("os.arch") + " " + System.getProperty("os.name") + " " 
                + System.getProperty("os.version"), Font.PLAIN, 11), cc.xy(6, 8));
        panel.add(getLabel("Java:", Font.BOLD, 11), cc.xy(4, 10));
        panel.add(
        	getLabel(System.getProperty("java.vendor") + " Java " + System.getProperty("java.version"), Font.PLAIN, 11), cc.xy(6, 10));
        panel.add(getLabel("Memory:", Font.BOLD, 11), cc.xy(4, 12));
        // The long division by 1048576 (bytes per MiB) truncates before formatting, so the "0.0"
        // pattern always shows ".0". For example, 3.9 MiB of free memory is shown as "3.0M".
        panel.add(getLabel(fmt.format(Runtime.getRuntime().maxMemory() / 1048576) + "M maximum, " 
                + fmt.format(Runtime.getRuntime().totalMemory() / 1048576) + "M total, " 
                + fmt.format(Runtime.getRuntime().freeMemory() / 1048576) + "M free", Font.PLAIN, 11), cc.xy(6, 12));
        panel.add(getLabel("Environment:", Font.BOLD, 11), cc.xy(4, 14));
        panel.add(getLabel((
            Environment.isApplet()?
            "Trusted Applet":
            (Environment.isWebstart()?"Java Web Start":"Application")) 
            + (Environment.isAdmin()?" (with Administrator rights)":""), Font.PLAIN, 11), cc.xy(6, 14)
        );
        panel.add(getLabel("Browser:", Font.BOLD, 11), cc.xy(4, 16));
        // Reading a system property can throw SecurityException under a security manager; the
        // catch then leaves the Browser value cell empty and the dialog is still built.
        try {
        	panel.add(getLabel(System.getProperty("browser") == null?"-":
        		System.getProperty("browser") + " " + System.getProperty("browser.version"), Font.PLAIN, 11), 
        		cc.xy(6, 16)
        	);
        } catch (final SecurityException ex) {}
        // Spans columns 4 to 6 and is centered, so it sits under both label and value columns.
        panel.add(getLabel("Copyright \u00a9 1998-2016 Example Vendor", Font.PLAIN, 11), 
        	cc.xyw(4, 18, 3, "center, fill")
        );
        final JEditorPane linkPane = new JEditorPane(
            "text/html", "<html><body><a href=\"http://www.vendor.example\">http://www.vendor.example</a></body></html>"
        );
        linkPane.setOpaque(false);
        linkPane.setEditable(false);
        linkPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
			public void hyperlinkUpdate(final HyperlinkEvent e) {
                // Only reacts to clicks; hover enter and exit events also arrive here and are
                // ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    AlchemistBrowserLauncher.launchBrowser(e.getURL().toString());
                }
            }
        });
        panel.add(linkPane, cc.xyw(4, 20, 3, "center, fill"));
        final JButton closeButton = new JButton(new AbstractAction() {
			/**
			 * Serial UID
			 */
			private static final long serialVersionUID = -3450038213981714765L;

			@Override
			public void actionPerformed(final ActionEvent e) {
                // Disposes instead of hiding, so the same dialog instance cannot be shown again
                // after Close.
                dialog.dispose();
            }
        });
        closeButton.setText("Close");
        panel.add(closeButton, cc.xy(7, 22));
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        // The dialog is packed before it is centered, because centering uses the packed size; with
        // a null argument it is centered on the screen.
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Modal is set but nothing is shown here; setVisible(true) is left to the caller and
        // blocks until Close.
        dialog.setModal(true);
        return dialog;
    }

    /**
     * Retrieves a {@code JLabel} with the specified text and font attributes.
     * The font name is "Tahoma".
     * 
     * @param labelText the label text
     * @param fontStyle the style of the font
     * @param fontSize the size of the font
     * @return the retrieved label
     */
    private static JLabel getLabel(
    	final String labelText,
    	final int fontStyle,
    	final int fontSize) {
    	final JLabel label = new JLabel(labelText);
    	// Uses a fixed font name; where it is not installed, AWT substitutes a default face with
    	// the same style and size.
    	label.setFont(new Font("Tahoma", fontStyle, fontSize));
    	return label;
    }

}
