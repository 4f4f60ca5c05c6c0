/*
 * Shows a modal dialog for picking a journal style, a properties file that sets font and bond
 * drawing attributes, and loads the chosen values into the formatting panel. Building the dialog
 * scans the style directory into three index-aligned lists sorted by display name, and preselects
 * the entry whose file is default.properties. The combo box updates the chosen display name.
 * Browse opens a LoadSaveJSDialog that is given this dialog, and setFileFromUser records a user
 * path that then takes precedence over the combo choice. show() blocks until the dialog is hidden,
 * and only an OK press makes it load the selected file and pass its six attributes to the panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LoadJournalStyleDialog implements ActionListener, FocusListener {
    private static final ResourceBundle RESOURCES;
    /**
     * Directory scanned for style files. It may be null, in which case the combo starts empty and
     * Browse starts in the dot directory instead.
     */
    private static File styleDir;

    private final SketchPanel sketchPanel;
    private final FormatMoleculePanel formatMoleculePanel;
    private final JDialog dialog;
    /**
     * Set to true just before the modal dialog opens; only the "ok" command clears it, so closing
     * the window or pressing Cancel leaves it true.
     */
    private boolean canceled;
    private JComboBox journalStyleCombo;
    /**
     * Display name of the current selection, matched back to a path in getStyleFileName. It stays
     * null if nothing could be preselected and the combo never fired.
     */
    private String journalStyleVal;
    /**
     * Full paths, kept at the same indexes as journalStyleValues and journalStyles, because all
     * three are inserted at one shared position in readDirectory.
     */
    private List<String> journalStyleFiles;
    /**
     * Path chosen through Browse. Once set, it wins over the combo selection in getStyleFileName.
     */
    private String usrDefJSFileName;
    private Action okAction;
    private Action cancelAction;
    private Action browseAction;
    private LoadSaveJSDialog loadsavejs;
    /**
     * Bare file names such as default.properties, index-aligned with the display names.
     */
    private List<String> journalStyles;
    private List<String> journalStyleValues;

    static {
        ResourceBundle rc = null;
        try {
            // A missing bundle only logs here, so RESOURCES is left null.
            rc = MolPanel.getResourceBundle(LoadJournalStyleDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("LoadJournalStyleDialog.properties not found");
        }
        RESOURCES = rc;

        styleDir = InstallStyles.getStyleDir();
    }

    public LoadJournalStyleDialog(SketchPanel sketchPanel, FormatMoleculePanel formatMoleculePanel) {
        this.sketchPanel = sketchPanel;
        this.formatMoleculePanel = formatMoleculePanel;
        // The dialog is application-modal, so setVisible(true) in show() does not return until one
        // of the actions hides it.
        dialog = new JDialog(SwingUtilities.getWindowAncestor(sketchPanel),
                             Dialog.ModalityType.APPLICATION_MODAL);
        // The ids match the commands that actionPerformed dispatches on.
        okAction = createAction("ok", "ok");
        cancelAction = createAction("cancel", "cancel");
        browseAction = createAction("browse", "browse");
        browseAction.setEnabled(true);
        buildDialog();
    }

    private Action createAction(String id, String labelKey) {
        DelegatingAction result = new DelegatingAction(id, MolPanel.GRESOURCES.getString(labelKey));
        result.addActionListener(this);
        return result;
    }

    public void show() {
        dialog.setLocationRelativeTo(sketchPanel);
        // Resetting before each opening means a dialog shown a second time does not reuse an
        // earlier OK.
        canceled = true;
        dialog.setVisible(true);
        if (!canceled)
            popUpLoadedAttributes();
    }

    private void popUpLoadedAttributes() {
        // Any failure, from no selection to an unreadable file or a missing key, arrives here as
        // MissingResourceException and is reported once.
        String fname = getStyleFileName();
        try {
            ResourceBundle rc = loadStyleFileResourceBoundle(fname);
            formatMoleculePanel.loadAttributePanel(rc.getString("FontName"),
                                                   rc.getString("FontStyle"),
                                                   new Double(rc.getString("FontSize")),
                                                   getColorFromString(rc.getString("FontColor")),
                                                   new Double(rc.getString("BondThickness")),
                                                   getColorFromString(rc.getString("BondColor")));
        } catch (MissingResourceException ex) {
            JOptionPane.showMessageDialog(sketchPanel,
                                          "The selected file is not an acceptable journal style",
                                          "Missing Resource",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Passes an event whose command is "close" to the OK action; actionPerformed handles that
     * command by hiding the dialog without clearing canceled.
     */
    public void setFileFromUser(File reFile)  {
        usrDefJSFileName = reFile.getPath();
        ActionEvent ev = new ActionEvent(this, 0, "close");
        okAction.actionPerformed(ev);
    }

    private void buildDialog() {
        ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("LoadJStyleDialog"));
        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx =1.0;
        gbc.weighty =1.0;
        gbc.insets.top = 10;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        // The journal panel takes the first row and stretches both ways; the button row below gets
        // weighty 0, so extra height goes only to the journal panel.
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // addJournalPanel adds the panel to the content pane itself; setting its constraints
        // afterwards still applies, because GridBagLayout reads them at layout time.
        gbl.setConstraints(addJournalPanel(dialog), gbc);

        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        gbc.weighty =0.0;
        gbc.gridy++;
        gbl.setConstraints(addOkCancelPanel(dialog), gbc);

        dialog.pack();
    }

    private JPanel addJournalPanel(JDialog dialog) {
        ResourceBundle rc = RESOURCES;

        JPanel journalpanel = new JPanel();
        GridBagLayout jgbl = new GridBagLayout();
        journalpanel.setLayout(jgbl);
        GridBagConstraints jgbc = SwingUtil.createTopLeftConstraints();
        jgbc.insets.left = 10;
        jgbc.fill = GridBagConstraints.BOTH;

        JLabel journalStyleLabel = new JLabel(rc.getString("JournalStyleLabel"));
        journalpanel.add(journalStyleLabel);
        jgbl.setConstraints(journalStyleLabel, jgbc);

        jgbc.gridx++;
        // readDirectory returns null when there is no usable style directory, so an empty list
        // stands in for it.
        journalStyleValues = readDirectory();
        if (journalStyleValues == null)
            journalStyleValues = new ArrayList<>();

        journalStyleCombo = new JComboBox<>(journalStyleValues.toArray());
        // With an index of -1, setSelectedIndex leaves the combo without a selection and
        // journalStyleVal stays unset.
        int j = findIndexOfPossibleSelection();
        journalStyleCombo.setSelectedIndex(j);
        if (j >= 0 && j < journalStyleValues.size())
            journalStyleVal = journalStyleValues.get(j);

        journalStyleCombo.setActionCommand("jstyle");
        journalStyleCombo.addActionListener(this);
        journalpanel.add(journalStyleCombo);
        jgbl.setConstraints(journalStyleCombo, jgbc);

        jgbc.gridx++;
        JPanel browsepanel = new JPanel();
        GridBagLayout bgbl = new GridBagLayout();
        browsepanel.setLayout(bgbl);
        GridBagConstraints bgbc = SwingUtil.createTopLeftConstraints();
        bgbc.insets.right = 10;
        bgbc.fill = GridBagConstraints.BOTH;
        JButton browseButton = new JButton(browseAction);
        browsepanel.add(browseButton);
        bgbl.setConstraints(browseButton, bgbc);
        journalpanel.add(browsepanel);
        jgbl.setConstraints(browsepanel, jgbc);

        dialog.getContentPane().add(journalpanel);
        return journalpanel;
    }

    /**
     * Picks the default.properties entry if one exists, otherwise the first entry, and -1 when the
     * list is empty. For example, files [a, default.properties] give k=1, which is selected; files
     * [a, b] give k=2, equal to the size, so index 0 is selected.
     */
    private int findIndexOfPossibleSelection() {
        int k = findIndexOfDefaultProperties();
        if (journalStyleValues.size() > 0 && k >= 0 && k < journalStyleValues.size())
            return k;
        else if (journalStyleValues.size() > 0 && k == journalStyleValues.size())
            return 0;
        else
            return -1;
    }

    /**
     * Returns the index of default.properties, or the list size when it is absent. The result is 0
     * when the list was never built.
     */
    private int findIndexOfDefaultProperties() {
        int k;
        for (k = 0; journalStyles != null && k < journalStyles.size(); k++) {
            if (journalStyles.get(k).equals("default.properties"))
                return k;
        }
        return k;
    }

    private List<String> readDirectory() {
        List<String> styles = null;
        // The three lists are only created when the directory exists, so on a missing directory
        // journalStyles stays null and the method returns null.
        if ((styleDir != null) && styleDir.isDirectory()) {
            PropertiesFileFilter pff = new PropertiesFileFilter();
            File[] flist = styleDir.listFiles();
            journalStyles = new ArrayList<>(flist.length);
            journalStyleFiles = new ArrayList<>();
            styles = new ArrayList<>(flist.length);
            for (int i = 0; i < flist.length; i++) {
                if ((flist[i].isFile()) && (pff.accept(flist[i]))) {
                    String fn = flist[i].getPath();
                    // Reading the StyleName entry opens each file. An unreadable file shows its
                    // error dialog during the scan and falls back to the file name.
                    String styleName = getStyleName(fn);
                    if (styleName == null) {
                        // no StyleName entry: use the file name without extension
                        String fni = flist[i].getName();
                        // A name without a dot, or one whose only dot is at the front, keeps
                        // styleName null. A null name is inserted at index 0.
                        int j = fni.lastIndexOf('.');
                        if (j > 0)
                            styleName = fni.substring(0, j);
                    }
                    // Using one insertion index for all three lists keeps path, display name and
                    // file name aligned while sorting.
                    int j = findIndexToInsertInAlphabeticOrder(styles, styleName);
                    journalStyleFiles.add(j, fn);
                    styles.add(j, styleName);
                    journalStyles.add(j, flist[i].getName());
                }
            }
        }
        return styles;
    }

    /**
     * Linear scan that returns the first position whose entry is not smaller than styleName under
     * case-sensitive String.compareTo, so equal names go before existing ones and uppercase names
     * sort first. For example, inserting "JACS" into [ACS, Nature] stops at index 1.
     */
    private int findIndexToInsertInAlphabeticOrder(List<String> styles, String styleName) {
        int j = 0;
        while ((j < styles.size())
                && (styleName != null)
                && (styleName.compareTo(styles.get(j).toString()) > 0)) {
            if (styleName.compareTo(styles.get(j)) <= 0) {
                break;
            }
            j++;
        }
        return j;
    }

    private String getStyleName(String fname) {
        String sn = null;
        ResourceBundle rc;
        try {
            rc = loadStyleFileResourceBoundle(fname);
        } catch (MissingResourceException ex) {
            return null;
        }
        if (rc == null) {
            return null;
        }
        try {
            sn = rc.getString("StyleName");
        } catch (MissingResourceException ex) {
            sn = null;
        }
        return sn;
    }

    private JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(new ActionButton(okAction));
        panel.add(new ActionButton(cancelAction));
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("ok")) {
            dialog.setVisible(false);
            canceled = false;
            // Only the OK path records editor history; Cancel and close do not.
            sketchPanel.getEditor().historize(false);
        } else if (cmd.equals("cancel")) {
            dialog.setVisible(false);
        } else if (cmd.equals("jstyle")) {
            // Maps the combo index back through journalStyleValues, which is the array the combo
            // was built from.
            journalStyleVal = journalStyleValues.get(journalStyleCombo.getSelectedIndex()).toString();
        } else if (cmd.equals("browse")) {
            loadsavejs = new LoadSaveJSDialog(sketchPanel);
            loadsavejs.setLoadJSDialog(this);
            // The file dialog gets this instance so that it can report a chosen file back through
            // setFileFromUser.
            loadsavejs.setFile((styleDir != null) ? styleDir : DotfileUtil.getDotDir());
            loadsavejs.openFile();
        } else if (cmd.equals("close")) {
            dialog.setVisible(false);
        }
    }

    private ResourceBundle loadStyleFileResourceBoundle(String fname) {

        ResourceBundle rc = null;
        if (fname != null) {
            File file = new File(fname);
            // try-with-resources closes the stream whether or not parsing succeeds.
            try (InputStream in = new FileInputStream(file)) {
                rc = new PropertyResourceBundle(in);
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(sketchPanel, "File " + fname + " not found",
                        "File not found", JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                sketchPanel.getErrorDisplay().error("Cannot import file " + fname, ex);
            } catch (MissingResourceException ex) {
                JOptionPane.showMessageDialog(sketchPanel, fname + " is not an acceptable journal style file ",
                        "Missing Resource", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Every failure is turned into MissingResourceException after its own message is shown, so
        // callers only need to catch that one type; a null fname reaches here with no earlier
        // message.
        if (rc == null) {
            throw new MissingResourceException("Style is not selected or invalid",
                    "LoadJournalStyleDialog", "Missing style");
        }
        return rc;
    }

    private String getStyleFileName() {
        String fname = null;
        // A browsed file takes precedence. Otherwise the display name is matched by exact
        // comparison, so with duplicate names the first sorted entry is used.
        if (journalStyleVal != null && usrDefJSFileName == null) {
            int n = journalStyleFiles.size();
            for (int i = 0; i < n && fname == null; i++) {
                if ((journalStyleValues.get(i).toString().compareTo(journalStyleVal) == 0))
                    fname = journalStyleFiles.get(i).toString();
            }
        } else if (usrDefJSFileName != null)
            fname = usrDefJSFileName;
        return fname;
    }

    /**
     * Turns "default" into null. A decimal integer becomes an RGB colour from its low 24 bits, for
     * example "16711680" gives 255,0,0. Any other text is looked up through Color.getColor as a
     * system property name, which gives null when no such property exists.
     */
    private Color getColorFromString(String color) {
        if ("default".equals(color))
            return null;

        try {
            return new Color(Integer.parseInt(color));
        } catch (NumberFormatException nfe) {
            return Color.getColor(color);
        }
    }

    @Override
    public void focusGained(FocusEvent ev) {
    }

    @Override
    public void focusLost(FocusEvent ev) {
    }
}
