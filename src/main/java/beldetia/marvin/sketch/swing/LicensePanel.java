/*
 * Shows the license error message as formatted HTML that opens links when clicked. Below it are a
 * button that runs the common license action and a Details button that reruns the license check
 * and reports its exception. Construction calls molInit, which sets the preferred size from an
 * optional detach parameter and only then builds the components, because the message box is sized
 * from that preferred size. Each other overridden panel method has an empty body or returns null,
 * an empty string, 0 or false.
 */
package beldetia.marvin.sketch.swing;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.SwingErrorDisplay;
import beldetia.marvin.common.swing.action.help.CommonLicenseAction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.NetUtil;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class LicensePanel extends MolPanel {

    private static final long serialVersionUID = 5002863215476313325L;

    /**
     * Action behind the Details button. It repeats the license check and, when the check throws,
     * passes the exception to the error display it was built with.
     */
    private class LicenseStackTraceAction extends AbstractAction {

        private static final long serialVersionUID = 6007977083017932556L;
        private static final String TEXT_STACK_TRACE = "Details";
        private ErrorDisplay display;

        public LicenseStackTraceAction(ErrorDisplay display) {
            super(TEXT_STACK_TRACE);
            this.display = display;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                LicenseHandler.getInstance().checkLicense("Marvin Beans");
            } catch (LicenseException ex) {
                display.error(ex);
            }
        }

    }

    /**
     * Used when the detach parameter carries no size; it is also the base from which the message
     * box size is derived.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(430, 350);
    /**
     * Read once when the class is initialized; getFormattedMessage builds the whole HTML text from
     * it.
     */
    private static final String TEXT_NO_LICENSE = LicenseManager.getLicenseExceptionMessage();
    private static final String TEXT_LINK = "This link &raquo;";

    public LicensePanel(Component parent, UserSettings settings) {
        super(parent, settings);
        molInit();
        errorDisplay = new SwingErrorDisplay(this);
    }

    /**
     * The preferred size must already be set, because getMessageBoxDimension derives the message
     * box size from it. The grid puts the message in row 0 spanning two columns and the button
     * panel in row 1 with a 15-pixel top gap.
     */
    private void createInfoPanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.VERTICAL;
        JTextPane message = new JTextPane();
        message.setContentType("text/html");
        message.setText(getFormattedMessage());
        message.setBackground(UIManager.getColor("JPanel"));
        message.setPreferredSize(getMessageBoxDimension());
        message.setEditable(false);
        message.addHyperlinkListener(new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(HyperlinkEvent ev) {
                // Only activation, that is a click, opens the link; hover enter and exit events
                // are ignored.
                if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    NetUtil.openURL(ev.getURL().toString());
                }
            }
        });
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        add(message, constraints);
        JButton addLicense = new JButton();
        // The license button uses the shared common license action, which receives this panel as
        // its component.
        MAction licenseAction = new CommonLicenseAction(this);
        addLicense.setAction(licenseAction);
        addLicense.setSize(new Dimension(100, 20));
        JButton stackTrace = new JButton();
        Action stackTraceAction = new LicenseStackTraceAction(errorDisplay);
        stackTrace.setAction(stackTraceAction);
        addLicense.setSize(new Dimension(100, 20));
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(addLicense);
        buttonPanel.add(stackTrace);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(15, 0, 0, 0);
        add(buttonPanel, constraints);
    }

    /**
     * Takes 90% of the panel's preferred width and 80% of its height, truncated to int. With the
     * default 430x350 this gives 387x280.
     */
    private Dimension getMessageBoxDimension() {
        Dimension dim = new Dimension();
        dim.width = (int) (getPreferredSize().width * 0.9);
        dim.height = (int) (getPreferredSize().height * 0.8);
        return dim;
    }

    private String getFormattedMessage() {
        StringBuilder messageBuilder = new StringBuilder("<h1 style=\"color: #CC4600; text-align: center; font-size: 16px;\">");
        String[] messageChunks = TEXT_NO_LICENSE.split("\\s+");
        boolean firstSentance = true;
        for (String chunk : messageChunks) {
            // This test runs before the sentence test, so a URL chunk that ends in a period
            // becomes a link and does not end the heading.
            if (chunk.matches("^http:\\/\\/.*")) {
                messageBuilder.append("<a href=\"").append(chunk).append("\"> ");
                messageBuilder.append(TEXT_LINK);
                messageBuilder.append("</a> ");
            } else if (chunk.matches(".*[\\.!\\?]$") && firstSentance) {
                messageBuilder.append(chunk).append("</h1><p style=\"font-size: 12px; text-align: left;\"> ");
                firstSentance = false;
            } else {
                messageBuilder.append(chunk).append(" ");
            }
        }
        messageBuilder.replace(messageBuilder.length() - 2, messageBuilder.length() - 1, "");
        messageBuilder.append("</p>");
        return messageBuilder.toString();
    }

    /**
     * Both init hooks do nothing, because all setup runs in the constructor through molInit.
     */
    @Override
    public void init() {
    }

    @Override
    public void init(int level) {
    }

    @Override
    protected void molInit() {

        // Matching runs on the lowercased detach value, which may carry size=WxH optionally
        // followed by a comma. For example, size=500x400 is cut at 'x' and at the next comma or
        // the end of the string, giving 500 by 400. If no 'x' follows size=, substring throws; a
        // non-numeric width or height makes parseInt throw.
        Dimension dimension = DEFAULT_SIZE;
        String s;

        if ((s = getParameter("detach")) != null) {
            s = StringUtil.toLowerCase(s);
            int i;
            if ((i = s.indexOf("size=")) != -1) {
                i += 5;
                int j;
                j = s.indexOf((int) 'x', i);
                int w = Integer.parseInt(s.substring(i, j));
                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }

                int h = Integer.parseInt(s.substring(j, i));
                dimension = new Dimension(w, h);
            }
        }
        setPreferredSize(dimension);
        createInfoPanel();
    }

    /**
     * From here down the panel hooks hold no state and do no work. Getters return null, an empty
     * string, 0 or false, and setters and do-commands ignore their arguments, so a caller that
     * queries this panel for documents, settings or cells gets no data back.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public String getAppletInfo() {
        return null;
    }

    @Override
    public int getMolCount() {
        return 0;
    }

    @Override
    public void updateBounds() {
    }

    /**
     * Returns null for any cell index, consistent with getMolCount reporting 0.
     */
    @Override
    public MDocument getDocument(int icell) {
        return null;
    }

    @Override
    public void repaintMolComponent(int icell) {
    }

    @Override
    public String getHelpZipName() {
        return "";
    }

    @Override
    protected String getHelpPropertyName() {
        return "";
    }

    @Override
    public void addRecentFileToUserSettings(File f) {
    }

    @Override
    public void removeRecentFile(File f) {
    }

    @Override
    public void setSaveCwdToUserSettings(File f) {
    }

    @Override
    public void setLoadCwdToUserSettings(File f) {
    }

    @Override
    public File getSaveCwdFromUserSettings() {
        return null;
    }

    @Override
    public File getLoadCwdFromUserSettings() {
        return null;
    }

    @Override
    public Color getDefaultMolbg() {
        return null;
    }

    @Override
    public void setDefaultMolbg(Color c) {
    }

    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "";
    }

    @Override
    public String getDefaultImplicitH() {
        return null;
    }

    @Override
    public void setDefaultImplicitH(String s) {
    }

    @Override
    public String getDefaultAnyBond() {
        return null;
    }

    @Override
    public String getDefaultAnyBondPropertyName() {
        return "";
    }

    @Override
    public void setCarbonVisibility(String s) {
    }

    @Override
    public String getCarbonVisibility() {
        return null;
    }

    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "";
    }

    @Override
    public String getDefaultCarbonVisibilityPropertyName() {
        return "";
    }

    @Override
    public Color getAtomSetColor(int i) {
        return null;
    }

    @Override
    protected void nextTransformMode() {
    }

    @Override
    protected void repaintMols() {
    }

    @Override
    public void doSaveImage() {
    }

    @Override
    public void doOpenMSpace() {
    }

    @Override
    public void doSource() {
    }

    @Override
    public void doCopy() {
    }

    @Override
    public void doCopySMILES() {
    }

    @Override
    public void doCopyAs() {
    }

    @Override
    public void doPaste() {
    }

    @Override
    public void doRegenBonds() {
    }

    @Override
    public void doHydrogenize(boolean v) {
    }

    @Override
    public void doExpandSgroup(Object ppo) {
    }

    @Override
    public void doContractSgroup(Object ppo) {
    }

    @Override
    public void doClean(int dim) {
    }

    @Override
    public void doClean2dWedgeBonds() {
    }

    @Override
    public void doResetView() {
    }

    @Override
    public void setDefaultNavmode(String s) {
    }

    @Override
    public String getDefaultRendering() {
        return null;
    }

    @Override
    public void setDefaultRendering(String s) {
    }

    @Override
    public String getDefaultRenderingPropertyName() {
        return "";
    }

    @Override
    public String getProgName() {
        return "";
    }

    @Override
    @Deprecated
    public String getAboutPath() {
        return "";
    }

    @Override
    public void makeHelpMenu(Container menu, boolean popup, Object target) {
    }

    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "";
    }

    @Override
    public String getDefaultColorScheme() {
        return null;
    }

    @Override
    public void setDefaultColorScheme(String c) {
    }

    @Override
    public void saveMolfile(File f, Molecule mol, String opts) {
    }

    @Override
    public void molLoaded(int idx, Molecule... mols) {
    }

    @Override
    protected boolean isValenceCheckEnabled() {
        return false;
    }

    @Override
    protected boolean getDefaultRgroupVisibility() {
        return false;
    }

    @Override
    protected void checkReadEnableActions(boolean v) {
    }

    @Override
    protected void setMarvinCursor(Cursor cursor) {
    }

    @Override
    protected void clean(int index) {
    }

    @Override
    public void setLigandOrderVisibility(String visibility) {
    }

    /**
     * Both image-related hooks return null, so this panel supplies no merged properties and no
     * molecule graph when an image is requested.
     */
    @Override
    protected Properties getMergedProperties(int cellindex) {
        return null;
    }

    @Override
    protected MoleculeGraph getMolForImage(int cellindex) {
        return null;
    }

}
