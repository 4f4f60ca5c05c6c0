package beldetia.marvin.common.swing.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.common.swing.AboutDialog;
import beldetia.marvin.util.Environment;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class prepares and shows an About dialog.
 * The icon displayed next to the program name is loaded from the icon URL
 * if one is set, otherwise it is chosen based on the program name.
 * <p>
 * Setting System property "AboutDialogData" will result in
 * adding the whole  property to the end of the text (the individual fields must 
 * be separated by tab characters ( <code>'\t'</code> ).
 *
 */
public class AboutDialogImpl implements AboutDialog {
    /**
     * Classpath folder prefix for the bundled fallback icons that are picked by program name.
     */
    private static final String ICON_RESOURCE = "/com/beldetia/icons/products/";
    /**
     * Created anew on each show(), and both initComponents and the Close listener act on this
     * instance.
     */
    private JDialog dialog;

    private JButton closeButton;
    
    /**
     * Setter values are read only while show() builds the components, so changing them afterwards
     * leaves an open dialog unchanged.
     */
    private String programName;
    private String version;
    private Window parent;
    private String iconURL;
    
    
    /**
     * Row labels are picked by index in createEditorPane, and the table order differs from the
     * array order: index 7 (build id) is emitted third and index 8 (encoding) fifth.
     */
    String[] dataRows = new String[] {
        "Product Version:", "Build Date:", "Operating System:", 
        "Java:", "Memory:", "Environment:", "Browser:", "Internal build id:",
        "Character encoding:"
    };
    
    // "name = value" lines describing the graphics environment
    String graphicData = null;


    public void setParent(Window parent) {
        this.parent =parent;
    }

    public void setIconURL(String url) {
        this.iconURL = url;
    }

    public void setProgramName(String name) {
        this.programName = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Each well-formed line becomes an extra table row after the browser row.
     */
    public void setGraphicsData(String data){
        this.graphicData = data;
    }

    /**
     * The owner's type selects the JDialog constructor, and initComponents must run after that
     * because it sets the title and content on the new dialog; DISPOSE_ON_CLOSE makes the window's
     * close box release it just as the Close button does.
     */
    public void show() {
        if(parent instanceof Dialog){
            this.dialog = new JDialog((Dialog)parent);
        }
        if(parent instanceof Frame){
            this.dialog = new JDialog((Frame)parent);
        }
        initComponents();
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        
    }

    /**
     * An explicit icon URL is resolved as a classpath resource relative to this class; otherwise
     * the icon is chosen from the lower-cased program name.
     */
    private ImageIcon getIcon() {
        if (iconURL != null){
            return new ImageIcon(AboutDialogImpl.class.getResource(iconURL));                
        }

        return getIcon(StringUtil.toLowerCase(programName));
    }

    /**
     * Substring tests run in a fixed order and the first match wins, so "sketch viewer" gets the
     * sketch icon even though it also contains "view"; with no match, an empty ImageIcon shows no
     * image.
     */
    private static ImageIcon getIcon(final String progname) {
        Class<AboutDialogImpl> cl = AboutDialogImpl.class;
        if (progname.indexOf("sketch") != -1) {
            return new ImageIcon(cl.getResource(ICON_RESOURCE + "marvinsketch64.png"));
        }
        if (progname.indexOf("view") != -1) {
            return new ImageIcon(cl.getResource(ICON_RESOURCE + "marvinview64.png"));
        }
        if (progname.indexOf("space") != -1) {
            return new ImageIcon(cl.getResource(ICON_RESOURCE + "marvinspace64.png"));
        }
        return new ImageIcon();
    }
    
    /**
     * Byte counts are divided by 0x100000 (1,048,576) and shown with one decimal, e.g. 268435456
     * bytes gives "256.0M".
     */
    private String getMemoryInformation() {

        StringBuilder sb = new StringBuilder();
        Runtime rt = Runtime.getRuntime();

        DecimalFormat fmt = new DecimalFormat("0.0");

        long maxmem = rt.maxMemory();
        // maxMemory reports Long.MAX_VALUE when there is no inherent limit, and the "maximum" part
        // is then left out.
        if (Long.MAX_VALUE != maxmem) {
            sb.append(fmt.format(((double) maxmem) / 0x100000));
            sb.append("M maximum, ");
        }

        long freemem = rt.freeMemory();
        long totalmem = rt.totalMemory();
        sb.append(fmt.format(((double) totalmem) / 0x100000));
        sb.append("M total, ");
        sb.append(fmt.format(((double) freemem) / 0x100000));
        sb.append("M free");

        return sb.toString();
    }

    /**
     * Fills the dialog that show() created, and ends with pack and placement next to the parent.
     * The form has nine rows, of which rows 2, 4, 6 and 8 are 3dlu gaps; text goes in column 3 at
     * rows 1, 3, 7 and 9, and row 5 (the growing row) stays empty.
     */
    private void initComponents() {
        final DefaultComponentFactory compFactory =
            DefaultComponentFactory.getInstance();

        JPanel dialogPane = new JPanel();
        JPanel contentPanel = new JPanel();
        JLabel label1 = new JLabel();
        JLabel label2 = new JLabel();
        // Fixed 330x50 preferred size for the name label, which sets a minimum width for the text
        // column.
        label2.setPreferredSize(new Dimension(330, 50));
        // Created before the other labels because its font is the base font for the name label and
        // the details table.
        JLabel title1 = compFactory.createTitle("Copyright \u00a9 1998-2016 BeldeTia Ltd.");
        JEditorPane editorPane1 = new JEditorPane();;

        closeButton = new JButton();
        CellConstraints cc = new CellConstraints();

        //======== dialog ========
        {
            dialog.setTitle("About " + programName);
            dialog.setResizable(false);
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());

            //======== dialogPane ========
            {
                dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
                dialogPane.setLayout(new BorderLayout());

                contentPanel
                        .setLayout(new FormLayout(
                                "default, default, fill:pref:grow",
                                "fill:default, 3dlu, pref, 3dlu, center:default:grow, 3dlu, pref, 3dlu, pref"));

                    //---- label1 ----
                    label1.setIcon(getIcon());
                    contentPanel.add(label1, cc.xy(1, 1));

                    //---- label2 ----
                    label2.setText(programName);
                    // The int 18 widens to float, so this picks deriveFont(int style, float size)
                    // and gives a bold 18-point font.
                    label2.setFont(title1.getFont().deriveFont(Font.BOLD, 18));
                    contentPanel.add(label2, cc.xy(3, 1));

                    // TABLE
                    JEditorPane pane = createEditorPane();
                    pane.setFont(title1.getFont());
                    contentPanel.add(pane, cc.xy(3, 3));

                    //---- title1 ----
                    contentPanel.add(title1, cc.xy(3, 7));

                    //---- editorPane1 ----
                    editorPane1.setEditorKit(new HTMLEditorKit());
                    editorPane1.setOpaque(false);
                    // JEditorPane fires hyperlink events only when it is not editable, so this
                    // line is needed for the listener to react to clicks.
                    editorPane1.setEditable(false);
                    editorPane1
                            .setText("<html> <body> <a href=\"http://www.beldetia.com\">http://www.beldetia.com</a></body> </html>");
                    editorPane1.setBackground(SystemColor.window);
                    addHyperlinkListener(editorPane1);
                    contentPanel.add(editorPane1, cc.xy(3, 9));

                dialogPane.add(contentPanel, BorderLayout.CENTER);
                 
                // Create the button bar at the bottom
                dialogPane.add(createButtonBar(), BorderLayout.SOUTH);

                contentPane.add(dialogPane, BorderLayout.CENTER);
            }

            // Packing first gives the window its final size, so the placement relative to the
            // parent uses the right dimensions.
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
        }
    }

    /**
     * Acts only on ACTIVATED events and ignores hover enter/exit. Opening the link goes through
     * the desktop browser, and failures are printed to standard error while the dialog stays open.
     */
    private static void addHyperlinkListener(JEditorPane editorPane) {
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(final HyperlinkEvent e) {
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

    /**
     * Two-column GridBag: column 0 has weight 1 and absorbs the spare width, pushing Close to the
     * right into column 1, which is at least 80 pixels wide.
     */
    private JPanel createButtonBar() {
        final JPanel buttonBar = new JPanel();
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        buttonBar.setLayout(new GridBagLayout());
        ((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[]{0, 80};
        ((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[]{1.0, 0.0};
        closeButton.setText("Close");
        closeButton.setFocusCycleRoot(true);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        buttonBar.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                        0, 0, 0, 0), 0, 0));
        return buttonBar;
    }
    
    
    /**
     * Builds one HTML table string: nine fixed rows, then optional graphics rows, then optional
     * property rows, in that order.
     */
    private JEditorPane createEditorPane() {
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new HTMLEditorKit());

        // PRODUCT NAME
        String product = programName + " " + version;

        // JAVA VENDOR/VERSION
        String jvendor = System.getProperty("java.vendor");
        String jver = System.getProperty("java.version");
        String java1 = jvendor + " Java " + jver;

        String charset = Charset.defaultCharset().displayName();
        
        // OPERATING SYSTEM INFO
        String os = System.getProperty("os.arch");
        os += " " + System.getProperty("os.name");
        os += " " + System.getProperty("os.version");
        
        // BROWSER INFO
        String browser;
        // Reading a property may throw SecurityException under a security manager; that case
        // leaves the cell empty, while an unset property shows "-".
        try {
            browser = System.getProperty("browser");
            browser = browser == null ? "-" : browser
                    + " " + System.getProperty("browser.version");
        } catch (SecurityException sex) {
            browser = "";
        }
        
        
        // The applet check comes before the Web Start check, so only one label applies, and the
        // admin suffix can be added to any of them.
        String env = BasicEnvironment.isApplet() ? "Trusted Applet" : 
            (BasicEnvironment.isWebstart() ? "Java Web Start" : "Application");
        if (Environment.isAdmin()) {
            env += " (with administrator rights)";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<html><body><table>");
        
        insertData(builder, dataRows[0], product);
        insertData(builder, dataRows[1], VersionInfo.getBuildDate());
        insertData(builder, dataRows[7], VersionInfo.getInternalVersionId());
        insertData(builder, dataRows[2], os);
        insertData(builder, dataRows[8], charset);
        insertData(builder, dataRows[3], java1);
        insertData(builder, dataRows[4], getMemoryInformation());
        insertData(builder, dataRows[5], env);
        insertData(builder, dataRows[6], browser);
        // Set through setGraphicsData.
        if (graphicData != null){
            insertGraphicData(builder);
        }

        // A system property set when the JVM starts, e.g. with -DAboutDialogData=...
        String additionalData = System.getProperty("AboutDialogData");
        if (additionalData != null){
            insertAdditionalData(builder, additionalData);
        }
        
        builder.append("</table></body></html>");
        
        pane.setText(builder.toString());
        pane.setEditable(false);
        pane.setOpaque(false);
        return pane;
    }


    /**
     * Lines are split on the exact text " = ", and a line with no separator or more than one is
     * skipped; for example "a = b = c" splits into three parts.
     */
    private void insertGraphicData(StringBuilder builder) {
        String[] rows = graphicData.split("\n");
        for (int i = 0; i < rows.length; ++i){
            String[] s = rows[i].split(" = ");
            if (s != null && s.length == 2){
                insertData(builder, s[0], s[1]);
            }
        }        
    }

    /**
     * Elements are taken in name/value pairs, and an odd trailing name is dropped: "A\t1\tB"
     * yields one row, A with value 1.
     */
    private void insertAdditionalData(StringBuilder builder, String data) {
        String[] dataElements = data.split("\t");
        for (int i = 0; i + 1 < dataElements.length; i+=2) {
            insertData(builder, dataElements[i], dataElements[i + 1]);
        }
    }

    /**
     * Name and value are appended verbatim, so any markup in them is rendered as HTML by the pane.
     */
    private void insertData(StringBuilder builder, String name, String value) {
        builder.append("<tr><td><b>");
        builder.append(name);
        builder.append("</b></td><td>");
        builder.append(value);
        builder.append("</td></tr>");
    }

}
