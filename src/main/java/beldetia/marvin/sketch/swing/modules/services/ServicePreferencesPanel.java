/*
 * Lets a user view and edit an ordered list of service descriptors and choose where that list is
 * loaded from or saved to. A CardLayout switches between a list card and an editor card. The list
 * card holds the services list, a vertical toolbar and a source label. A double click or Enter
 * opens the editor, and Accept writes its result back at editedItemIndex or appends it. The source
 * is kept in serviceConfigurationURL, which getConfigurationFile turns into a local file, or into
 * null for a remote URL; updateActions and updateServiceConfigurationSource both read it, so the
 * paths that change it call them afterwards.
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

@SuppressWarnings("serial")
public class ServicePreferencesPanel extends JPanel {

    private static final long serialVersionUID = -7130351847011872809L;

    /**
     * Property name used by setEditable when it fires a change event, so listeners can follow
     * switches into and out of read-only mode.
     */
    public static final String EDITABLE = "editable";

    /**
     * Card names used with the CardLayout to switch between the list view and the descriptor
     * editor.
     */
    private static final String LIST_PANEL = "listPanel";
    private static final String EDITOR_PANEL = "addPanel";

    /**
     * Renders each descriptor as a two-line HTML label. The top line is the name, bold if the
     * service is available and gray bold italic if not. The bottom line is the simple name in gray
     * italics. The tooltip and icon come from the descriptor. Values that are not descriptors keep
     * the default rendering.
     */
    private static final class ServiceDescriptorListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // Starting from the default renderer keeps its selection colors; only the text,
            // border, tooltip and icon are replaced below.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof ServiceDescriptor) {

                StringBuilder labelBuilder = new StringBuilder("<html><body>");
                if (((ServiceDescriptor) value).isAvailable()) {
                    labelBuilder.append("<b>");
                } else {
                    labelBuilder.append("<i><b><font color=\"gray\">");
                }
                labelBuilder.append(((ServiceDescriptor) value).getName());
                if (((ServiceDescriptor) value).isAvailable()) {
                    labelBuilder.append("</b>");
                } else {
                    labelBuilder.append("</b></i></font>");
                }
                labelBuilder.append("<br/><i><font color=\"gray\">");
                labelBuilder.append(((ServiceDescriptor) value).getSimpleName());
                labelBuilder.append("</font></i></body></html>");

                label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                label.setText(labelBuilder.toString());
                label.setToolTipText(((ServiceDescriptor) value).getDescription());
                label.setIcon(((ServiceDescriptor) value).getIcon());

            }
            return label;
        }

    }

    private JToolBar toolbar = null;

    private JButton moveUpButton = null;

    private JButton moveDownButton = null;

    private JButton addButton = null;

    private JButton removeButton = null;

    private JButton importButton = null;

    private JButton exportButton = null;

    private JButton urlButton = null;

    private JLabel serviceLocationLabel = null;

    private JList servicesList = null;

    private JPanel listPanel = null;

    private ServiceDescriptorEditorPanel editorPanel = null;

    private JFileChooser fileChooser = null;

    private final ServiceDescriptorReader serviceDescriptorReader;

    private final ServiceDescriptorWriter serviceDescriptorWriter;

    /**
     * Index of the entry being edited, or -1 when the editor was opened to add a new entry.
     * ACCEPT_ACTION uses it to choose between replacing and appending.
     */
    private int editedItemIndex = -1;

    /**
     * Current configuration source: null or blank for the default dotfile, a URL string for a
     * remote source, or a plain file path. getConfigurationFile interprets it.
     */
    private String serviceConfigurationURL = null;

    /**
     * When false, the editing actions are disabled, a double click and Enter no longer open the
     * editor, clear does nothing, and the label reports read-only mode.
     */
    private boolean editable = true;

    @SuppressWarnings("serial")
    private final Action MOVE_UP_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/up_arrow24.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The selection is one contiguous block, so moving it up means taking the item just
            // above it and reinserting that item right after the block. Example: a selection of
            // 2..3 gives pos 2 and length 2; the item at 1 is removed and added at 2 + 2 - 1 = 3,
            // and the selected items now sit at 1..2.
            DefaultListModel model = (DefaultListModel) getServicesList().getModel();
            int pos = getServicesList().getSelectedIndex();
            int length = getServicesList().getSelectedIndices().length;
            if (pos > 0) {
                Object item = model.remove(pos - 1);
                model.add(pos + length - 1, item);
            }

            updateActions();
        }
    };

    @SuppressWarnings("serial")
    private final Action MOVE_DOWN_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/down_arrow24.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Mirror of moving up: the item just below the block is taken out and put in front of
            // it, then the selection is shifted down by one. Example: with size 6 and a selection
            // of 2..3, the test 3 < 5 holds; the item at 4 is removed and added at 2, and the
            // selection becomes 3..4.
            DefaultListModel model = (DefaultListModel) getServicesList().getModel();
            int pos = getServicesList().getSelectedIndex();
            int length = getServicesList().getSelectedIndices().length;
            if (pos + length - 1 < model.getSize() - 1) {
                Object item = model.remove(pos + length);
                model.add(pos, item);
                getServicesList().setSelectionInterval(pos + 1, pos + length);
            }

            updateActions();
        }
    };

    @SuppressWarnings("serial")
    private final Action ACCEPT_ACTION = new AbstractAction("Accept") {

        @Override
        public void actionPerformed(ActionEvent e) {

            // A null descriptor from the editor adds nothing, but the list card is still shown,
            // just as after Cancel.
            ServiceDescriptor descriptor = getEditorPanel().getDescriptor();
            if (descriptor != null) {
                // -1 means the editor was opened through Add, or with nothing selected, so the
                // result is appended; otherwise it replaces the entry that was edited.
                if (editedItemIndex == -1) {
                    ((DefaultListModel) getServicesList().getModel()).addElement(descriptor);
                } else {
                    ((DefaultListModel) getServicesList().getModel()).setElementAt(descriptor, editedItemIndex);
                }
            }
            ((CardLayout) getLayout()).show(ServicePreferencesPanel.this, LIST_PANEL);
        }
    };

    @SuppressWarnings("serial")
    private final Action CANCEL_ACTION = new AbstractAction("Cancel") {

        @Override
        public void actionPerformed(ActionEvent e) {
            ((CardLayout) getLayout()).show(ServicePreferencesPanel.this, LIST_PANEL);
        }
    };

    @SuppressWarnings("serial")
    private final Action ADD_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/add24.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Reset before opening the editor so that Accept appends instead of overwriting the
            // entry edited last.
            editedItemIndex = -1;
            editDescriptor(null);
        }
    };

    @SuppressWarnings("serial")
    private final Action REMOVE_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/remove24.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Asks once for the whole selection; the question uses the plural when more than one
            // entry is selected.
            if (getServicesList().getSelectedIndex() != -1) {
                Object[] values = getServicesList().getSelectedValues();
                if (JOptionPane.showConfirmDialog(ServicePreferencesPanel.this, "Do you want to remove selected "
                        + (values.length > 1 ? "Services?" : "Service?"), "Remove Service Configuration",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    // removeElement drops the first model entry equal to each selected value.
                    for (Object value : values) {
                        ((DefaultListModel) getServicesList().getModel()).removeElement(value);
                    }

                }
            }
        }
    };

    @SuppressWarnings("serial")
    private final Action IMPORT_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/open24.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {

            // Nothing happens when no chooser could be created, no reader was given, or the dialog
            // is cancelled.
            if (getFileChooser() != null && serviceDescriptorReader != null
                    && getFileChooser().showOpenDialog(ServicePreferencesPanel.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    // The source is recorded only after the load returns, so a missing file keeps
                    // the previous source. The finally block refreshes the label on either path.
                    loadConfiguration(serviceDescriptorReader, new FileInputStream(getFileChooser().getSelectedFile()));
                    serviceConfigurationURL = getFileChooser().getSelectedFile().getAbsolutePath();
                } catch (FileNotFoundException e1) {
                    return;
                } finally {
                    updateServiceConfigurationSource();
                }
            }

        }
    };

    @SuppressWarnings("serial")
    private final Action EXPORT_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/save24.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (getFileChooser() != null && serviceDescriptorWriter != null
                    && getFileChooser().showSaveDialog(ServicePreferencesPanel.this) == JFileChooser.APPROVE_OPTION) {
                try {
                    File file = getFileChooser().getSelectedFile();
                    // With an extension filter active, its first extension is appended when the
                    // chosen name lacks it, compared case-insensitively. With the xml filter,
                    // "services" becomes "services.xml" and "A.XML" is kept. Any other filter
                    // gives an empty extension, which every name ends with, so the name is used as
                    // typed.
                    String extension = getFileChooser().getFileFilter() instanceof FileNameExtensionFilter ? "."
                            + ((FileNameExtensionFilter) getFileChooser().getFileFilter()).getExtensions()[0] : "";
                    if (!file.getAbsolutePath().toLowerCase().endsWith(extension)) {
                        file = new File(file.getAbsolutePath() + extension);
                    }

                    saveConfiguration(serviceDescriptorWriter, new FileOutputStream(file));
                    // A successful export also makes the saved file the current source.
                    serviceConfigurationURL = file.getAbsolutePath();
                } catch (FileNotFoundException e1) {
                    return;
                } finally {
                    updateServiceConfigurationSource();
                }
            }
        }
    };

    @SuppressWarnings("serial")
    private final Action URL_ACTION = new AbstractAction("", new ImageIcon(getClass().getResource(
            "/com/beldetia/icons/common/url24.png"))) {

        private static final long serialVersionUID = 3495713264146435101L;

        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog is prefilled with the current source only if that source parses as a URL;
            // a plain path or null leaves the field empty.
            String urlString = null;
            try {
                URL test = new URL(serviceConfigurationURL);
                urlString = test.toString();
            } catch (MalformedURLException e1) {
            }

            urlString = JOptionPane.showInputDialog(ServicePreferencesPanel.this,
                    "Specifiy URL for Service Configuration", urlString);
            // null means the dialog was cancelled; the source and the list stay as they were.
            if (urlString == null) {
                return;
            }

            InputStream stream = null;
            try {
                URL url = new URL(urlString);
                // For file URLs the stored source is the bare path from the URL. Because that path
                // no longer parses as a URL, getConfigurationFile later reads it as a plain file
                // path. Example: "file:/home/u/services.xml" is stored as "/home/u/services.xml".
                // Other protocols keep the full URL string, which marks the source as remote.
                if ("file".equalsIgnoreCase(url.getProtocol())) {
                    stream = new FileInputStream(new File(url.getFile()));
                    serviceConfigurationURL = url.getFile();
                } else {
                    stream = url.openStream();
                    serviceConfigurationURL = urlString;
                }
                // The source is stored once the stream has opened, before loading. The finally
                // block restores the default cursor and refreshes the label on every path,
                // including both error dialogs.
                ServicePreferencesPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                loadConfiguration(serviceDescriptorReader, stream);
            } catch (MalformedURLException e1) {
                JOptionPane.showMessageDialog(ServicePreferencesPanel.this, urlString + "\nis not a valid URL.",
                        "Invalid URL specified", JOptionPane.ERROR_MESSAGE);
            } catch (IOException e2) {
                JOptionPane.showMessageDialog(ServicePreferencesPanel.this, "Failed to download configuration from\n"
                        + urlString, "Could not access remote configuration", JOptionPane.ERROR_MESSAGE);
            } finally {
                ServicePreferencesPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                updateServiceConfigurationSource();
            }
        }
    };

    /**
     * The source shown in the label comes from user settings, read in initialize. The
     * configuration stream given here fills the list, and only when both the stream and the reader
     * are non-null.
     */
    public ServicePreferencesPanel(ServiceDescriptorReader reader, ServiceDescriptorWriter writer,
            InputStream configuration) {

        this.serviceDescriptorReader = reader;
        this.serviceDescriptorWriter = writer;

        initialize();

        if (configuration != null && reader != null) {
            loadConfiguration(reader, configuration);
        }
    }

    private void initialize() {

        // The CardLayout is set before the cards are added, because the show calls throughout the
        // class cast getLayout to CardLayout.
        setLayout(new CardLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(getListPanel(), LIST_PANEL);
        add(getEditorPanel(), EDITOR_PANEL);

        ((CardLayout) getLayout()).show(this, LIST_PANEL);
        // The initial source comes from user settings; the label and the button states are derived
        // from it right away.
        serviceConfigurationURL = new UserSettings().getServicesConfigURL();
        updateServiceConfigurationSource();
        updateActions();

    }

    private JPanel getListPanel() {
        if (listPanel == null) {
            listPanel = new JPanel(new BorderLayout());
            listPanel.add(new JScrollPane(getServicesList(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
            listPanel.add(getToolbar(), BorderLayout.EAST);
            listPanel.add(getServiceLocationLabel(), BorderLayout.SOUTH);

        }
        return listPanel;
    }

    /**
     * Describes the current source in the label. An unset source is the default file. When
     * getConfigurationFile returns null the source is a remote URL. Otherwise the label shows the
     * resolved file's absolute path. Read-only mode overrides all of these.
     */
    private void updateServiceConfigurationSource() {

        if (isEditable()) {
            if (serviceConfigurationURL == null || serviceConfigurationURL.trim().isEmpty()) {
                getServiceLocationLabel().setText("Using default configuration file.");
            } else {
                File file = getConfigurationFile();
                if (file == null) {
                    try {
                        URL test = new URL(serviceConfigurationURL);
                        getServiceLocationLabel().setText("Remote configuration file: " + test.toString());
                        // This return leaves before the updateActions call at the end of the
                        // method, so the remote case does not refresh the button states here.
                        return;
                    } catch (MalformedURLException e) {
                        getServiceLocationLabel().setText("Invalid Configuration file setting.");
                    }
                } else {
                    getServiceLocationLabel().setText("Configuration file: " + file.getAbsolutePath());
                }
            }
        } else {
            getServiceLocationLabel().setText("Configuration is read-only.");
        }

        updateActions();
    }

    /**
     * Created once and reused; its Accept and Cancel buttons run this panel's actions, which
     * switch back to the list card.
     */
    public ServiceDescriptorEditorPanel getEditorPanel() {
        if (editorPanel == null) {
            editorPanel = new ServiceDescriptorEditorPanel(ACCEPT_ACTION, CANCEL_ACTION);
        }
        return editorPanel;
    }

    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            try {
                fileChooser = new JFileChooser();
                // The xml filter is the default, and export uses it to append .xml to names typed
                // without it.
                fileChooser.setFileFilter(new FileNameExtensionFilter("Marvin Services Configuration (*.xml)", "xml"));
            } catch (Exception e) {
                // chooser stays unavailable; import and export then do nothing
            }
        }
        return fileChooser;
    }

    private JList getServicesList() {
        if (servicesList == null) {
            servicesList = new JList(new DefaultListModel());
            servicesList.setCellRenderer(new ServiceDescriptorListCellRenderer());
            // Single-interval selection keeps the selection contiguous. The move actions and
            // updateActions rely on this when they treat the first selected index plus the
            // selection count as one block.
            servicesList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            servicesList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Every selection change recomputes which toolbar actions are enabled.
                    updateActions();
                }
            });

            servicesList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double click edits the selected entry. With nothing selected, the
                    // index is -1 and the value is null, so the editor opens as it does for a new
                    // entry.
                    if (isEditable() && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        editedItemIndex = servicesList.getSelectedIndex();
                        editDescriptor((ServiceDescriptor) servicesList.getSelectedValue());
                    }
                }
            });

            servicesList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Enter behaves like the left double click above.
                    if (isEditable() && e.getKeyCode() == KeyEvent.VK_ENTER) {
                        editedItemIndex = servicesList.getSelectedIndex();
                        editDescriptor((ServiceDescriptor) servicesList.getSelectedValue());
                    }
                }
            });
        }
        return servicesList;
    }

    /**
     * Loads service descriptors to the panel from a configuration stream.<br/>
     * The list handled by this panel will be cleared and populated with the descriptors from the specified
     * configuration
     * 
     * @param reader the reader used to parse the configuration stream
     * @param input the configuration stream to read
     */
    public void loadConfiguration(ServiceDescriptorReader reader, InputStream input) {

        // Descriptors are read before the list is cleared, so if the reader throws, the existing
        // entries remain. An empty result leaves an empty list.
        List<ServiceDescriptor> descriptors = reader.readServiceDescriptors(input);
        ((DefaultListModel) getServicesList().getModel()).clear();
        for (ServiceDescriptor descriptor : descriptors) {
            ((DefaultListModel) getServicesList().getModel()).addElement(descriptor);
        }
    }

    /**
     * Saves service descriptors displayed by the panel with the given writer and output stream
     * 
     * @param writer the writer use to serialize the service descriptors
     * @param output stream used to write serialized content
     */
    public void saveConfiguration(ServiceDescriptorWriter writer, OutputStream output) {
        // Only ServiceDescriptor entries are collected, in list order, and handed to the writer in
        // one call.
        List<ServiceDescriptor> descriptors = new ArrayList<ServiceDescriptor>(getServicesList().getModel().getSize());
        for (int i = 0; i < getServicesList().getModel().getSize(); i++) {
            if (getServicesList().getModel().getElementAt(i) instanceof ServiceDescriptor) {
                descriptors.add((ServiceDescriptor) getServicesList().getModel().getElementAt(i));
            }
        }
        writer.writeServiceDescriptors(descriptors, output);
    }

    private JLabel getServiceLocationLabel() {
        if (serviceLocationLabel == null) {
            serviceLocationLabel = new JLabel();
            serviceLocationLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }
        return serviceLocationLabel;
    }

    /**
     * Returns the service configuration URL displayed by the panel
     * 
     * @return the service configuration URL displayed by the panel
     */
    public String getServiceConfigurationURL() {
        return serviceConfigurationURL;
    }

    /**
     * Sets the service configuration URL displayed by the panel and loads the content of the URL to the list.
     * 
     * @param urlString the service configuration URL displayed by the panel
     */
    public void setServiceConfigurationURL(String urlString) {
        // The new value is stored first because getConfigurationFile reads the field. A local
        // file, including the default dotfile for null or blank input, is opened directly;
        // otherwise the string is opened as a URL. Any failure to open leaves the stream null, and
        // the list is then cleared, which clear does only in editable mode.
        serviceConfigurationURL = urlString;
        File file = getConfigurationFile();
        InputStream inputStream = null;
        if (file != null) {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
            }
        } else {
            try {
                inputStream = new URL(urlString).openStream();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
        }

        if (inputStream != null) {
            loadConfiguration(serviceDescriptorReader, inputStream);
        } else {
            clear();
        }
        updateServiceConfigurationSource();
    }

    /**
     * Resolves the source to a local file or to null. Null or blank gives the servicesconfig.xml
     * dotfile, and a file: URL gives its path. Any other URL gives null, which callers treat as
     * remote. A string that is not a URL at all is taken as a file path. A non-null result does
     * not mean the file exists.
     */
    public File getConfigurationFile() {
        if (serviceConfigurationURL == null || serviceConfigurationURL.trim().isEmpty()) {

            return DotfileUtil.getDotFile("servicesconfig.xml");
        }
        URL url = null;
        File file = null;
        try {
            url = new URL(serviceConfigurationURL);
            if ("file".equalsIgnoreCase(url.getProtocol())) {

                file = new File(url.getFile());
            } else {
                file = null;
            }
        } catch (MalformedURLException e1) {
            file = new File(serviceConfigurationURL);
        }
        return file;
    }

    private JToolBar getToolbar() {
        if (toolbar == null) {
            toolbar = new JToolBar(JToolBar.VERTICAL);
            toolbar.add(getMoveUpButton());
            toolbar.add(getMoveDownButton());
            toolbar.add(getAddButton());
            toolbar.add(getRemoveButton());
            toolbar.add(getURLButton());
            toolbar.add(getImportButton());
            toolbar.add(getExportButton());

            toolbar.setFloatable(false);
            toolbar.setRollover(true);
            toolbar.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        }
        return toolbar;
    }

    /**
     * Add, remove and move need editable mode and a local source; URL, import and export need only
     * editable mode. Example for move down: size 5 with a selection of 3..4 gives 3 + 2 - 1 = 4,
     * which is not below 4, so the action is disabled.
     */
    private void updateActions() {
        boolean isFile = getConfigurationFile() != null;
        int index = getServicesList().getSelectedIndex();
        REMOVE_ACTION.setEnabled(isEditable() && isFile && index != -1);
        MOVE_UP_ACTION.setEnabled(isEditable() && isFile && index > 0);
        MOVE_DOWN_ACTION.setEnabled(isEditable() && isFile && index > -1
                && index + getServicesList().getSelectedIndices().length - 1 < getServicesList().getModel().getSize() - 1);
        ADD_ACTION.setEnabled(isEditable() && isFile);
        URL_ACTION.setEnabled(isEditable());
        IMPORT_ACTION.setEnabled(isEditable());
        EXPORT_ACTION.setEnabled(isEditable());

    }

    private JButton getMoveUpButton() {
        if (moveUpButton == null) {
            moveUpButton = new JButton(MOVE_UP_ACTION);
            moveUpButton.setToolTipText("Move selected Service upwards in list");

        }
        return moveUpButton;
    }

    private JButton getMoveDownButton() {
        if (moveDownButton == null) {
            moveDownButton = new JButton(MOVE_DOWN_ACTION);
            moveDownButton.setToolTipText("Move selected Service downwards in list");

        }
        return moveDownButton;
    }

    private JButton getAddButton() {
        if (addButton == null) {
            addButton = new JButton(ADD_ACTION);
            addButton.setToolTipText("Add new Service...");

        }
        return addButton;
    }

    private JButton getRemoveButton() {
        if (removeButton == null) {

            removeButton = new JButton(REMOVE_ACTION);
            removeButton.setToolTipText("Remove selected Service");
        }
        return removeButton;
    }

    private JButton getImportButton() {
        if (importButton == null) {

            importButton = new JButton(IMPORT_ACTION);
            importButton.setToolTipText("Open Service Configuration from file");
        }
        return importButton;
    }

    private JButton getExportButton() {
        if (exportButton == null) {

            exportButton = new JButton(EXPORT_ACTION);
            exportButton.setToolTipText("Save Service Configuration to file");
        }
        return exportButton;
    }

    private JButton getURLButton() {
        if (urlButton == null) {

            urlButton = new JButton(URL_ACTION);
            urlButton.setToolTipText("Open Service Configuration from URL");
        }
        return urlButton;
    }

    /**
     * Does nothing for a remote source. If the editor rejects the descriptor with
     * IllegalArgumentException, the list card stays visible.
     */
    private void editDescriptor(ServiceDescriptor descriptor) {
        if (getConfigurationFile() == null) {
            return;
        }
        try {
            getEditorPanel().setDescriptor(descriptor);
            ((CardLayout) getLayout()).show(this, EDITOR_PANEL);
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    /**
     * In read-only mode the list is kept, including when setServiceConfigurationURL fails to open
     * a source.
     */
    public void clear() {
        if (isEditable()) {
            ((DefaultListModel) getServicesList().getModel()).clear();
        }
    }

    /**
     * Switches the service configuration panel to editable/noneditable mode
     * 
     * @param editable switches the service configuration panel to editable/noneditable mode
     */
    public void setEditable(boolean editable) {
        // The label and actions are refreshed before the event is fired, so listeners see the
        // panel already in its new state. firePropertyChange sends no event when the value is
        // unchanged.
        boolean oldValue = isEditable();
        this.editable = editable;
        updateServiceConfigurationSource();
        firePropertyChange(EDITABLE, oldValue, editable);
    }

    /**
     * Returns if the service configuration panel switched to editable mode
     * 
     * @return <code>true</code> if the service configuration panel is switched to editable mode.
     */
    public boolean isEditable() {
        return editable;
    }

}
