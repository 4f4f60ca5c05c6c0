/*
 * Shows a modal form that registers a named descriptor configuration, read from an XML file, for
 * one descriptor of one table. The constructor stores the connection, table and descriptor, then
 * builds the panel and packs it. Browse fills a read-only path field from a file chooser. Add
 * looks both text fields up by component name, checks they are non-empty and hands them to
 * MDUtilities. After the dialog closes, the caller reads getConfigurationName, which stays null
 * unless the add succeeded.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.MDUtilities;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * Form to add configuration for a descriptor to a table.
 */
public class AddMDConfigDialog extends JDialog {

    private static final long serialVersionUID = 5067775309073114562L;

    /**
     * Connection passed to MDUtilities when the configuration is written; the dialog only holds it
     * and does not close it.
     */
    private ConnectionHandler conh;

    private String tableName;

    private String descName;

    /**
     * Set only at the end of a successful addConfiguration, so null after closing means nothing
     * was stored.
     */
    private String confName;

    public AddMDConfigDialog(Frame parent, ConnectionHandler conh, String tableName, String descName) throws SQLException {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden, and
        // getConfigurationName can be read right after it returns.
        super(parent, true);
        setTitle("Add configuration");
        setResizable(false);
        // Closing the window only hides and disposes it, leaving confName null.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                AddMDConfigDialog.this.setVisible(false);
                AddMDConfigDialog.this.dispose();
            }
        });

        this.conh = conh;
        this.tableName = tableName;
        this.descName = descName;
        // The panel must be built before pack(), because pack sizes the dialog from the preferred
        // sizes of its components.
        displayAddConfigPanel();
        pack();
    }

    /**
     * Call this method after successful closing of the dialog (when the configuration
     * was added) to get the name of the new configuration.
     *
     * @return the configuration name, or null if nothing was added
     */
    public String getConfigurationName() {
        return confName;
    }

    /**
     * Lays the form out on a GridBagLayout: row 0 has the name label and a name field three cells
     * wide, row 1 the file label, row 2 the path field in columns 0–1 with Browse at column 2, and
     * row 3 the Add button anchored east. The shared constraints object is changed in place
     * between adds, so each add uses whatever values were set last.
     */
    private void displayAddConfigPanel() throws SQLException {
        JPanel addConfigPanel = new JPanel();
        GridBagConstraints gc = new GridBagConstraints();
        addConfigPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        addConfigPanel.setLayout(new GridBagLayout());

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth  = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(5, 5,5, 5);

        gc.insets = new Insets(20, 10, 5, 5);
        JLabel confNameLabel = new JLabel("Configuration Name:");
        addConfigPanel.add(confNameLabel, gc);

        gc.gridx = 1;
        gc.gridwidth  = 3;
        JTextField nameTextField = new JTextField();
        nameTextField.setDropTarget(null);
        // addConfiguration finds this field by this exact name, so renaming it breaks the lookup.
        nameTextField.setName("ConfigNameTextField");
        nameTextField.setToolTipText("Name of the configuration");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(130, 20));
        addConfigPanel.add(nameTextField, gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth  = 2;

        gc.insets = new Insets(10, 10, 5, 5);
        JLabel fileLabel = new JLabel("Configuration XML file:");
        addConfigPanel.add(fileLabel, gc);

        gc.insets = new Insets(5, 10, 5, 5);

        gc.gridy++;

        JTextField fileNameTextField = new JTextField();
        fileNameTextField.setDropTarget(null);
        // Also looked up by name in addConfiguration.
        fileNameTextField.setName("ConfigFileNameTextField");
        fileNameTextField.setToolTipText("Path of configuration file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(150, 20));
        // Disabled, so a path can only come from the Browse chooser, not from typing.
        fileNameTextField.setEnabled(false);
        addConfigPanel.add(fileNameTextField, gc);

        // gridwidth is still 2 from the file label row, so the Browse button also spans two
        // columns from column 2.
        gc.gridx = 2;
        gc.anchor = GridBagConstraints.WEST;
        JButton browseButton = new JButton();
        browseButton.setName("BrowseButton");
        browseButton.setText("Browse");
        browseButton.setPreferredSize(new Dimension(80, 25));

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                //-- Use only *.xml as extension
                StructureFileFilter filter = new StructureFileFilter(
                                                new String[]{"xml"},
                                                "Molecular descriptor configurtation files");
                fc.addChoosableFileFilter(filter);
                try {
                    // Removing the accept-all filter leaves the XML filter as the only choice.
                    fc.setAcceptAllFileFilterUsed(false);
                } catch (Exception exc) {}

                fc.showOpenDialog(null);
                // If no file is chosen, the field keeps its previous text.
                if (fc.getSelectedFile() != null) {
                    fileNameTextField.setText(fc.getSelectedFile().getPath());
                }
            }
        });
        addConfigPanel.add(browseButton, gc);

        gc.gridy++;
        gc.gridwidth   = 3;
        gc.anchor      = GridBagConstraints.EAST;
        gc.insets = new Insets(25, 5, 5, 5);

        JButton addButton = new JButton();
        addButton.setName("AddButton");
        addButton.setText("Add");
        addButton.setPreferredSize(new Dimension(60, 25));

        // On success the dialog reports and closes itself; on any failure it stays open with its
        // input, so the user can correct it and press Add again.
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    addConfiguration();
                    MessageDialog.showMessage(
                            AddMDConfigDialog.this.getParent(),
                                    "Configuration has been added successfully.");
                    AddMDConfigDialog.this.setVisible(false);
                    AddMDConfigDialog.this.dispose();
                } catch (MDGeneratorException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(
                            AddMDConfigDialog.this.getParent(),
                            e.getMessage());
                } catch (SQLException e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(
                            AddMDConfigDialog.this.getParent(),
                            e.getMessage());
                } catch (java.lang.IllegalArgumentException e) {
                    MessageDialog.showMessage(
                            AddMDConfigDialog.this.getParent(),
                            e.getMessage());
                } catch (Exception e) {
                    MessageDialog.showErrorMessage(
                                                              AddMDConfigDialog.this.getParent(), e);
                }
            }
        });
        addConfigPanel.add(addButton, gc);

        getContentPane().add(addConfigPanel, BorderLayout.NORTH);
    }

    /**
     * Reads both fields, rejects an empty name or path with IllegalArgumentException, then stores
     * the configuration through MDUtilities. Because the value is compared with equals(""), a name
     * made only of spaces passes the check.
     */
    private void addConfiguration() throws MDGeneratorException, SQLException, IOException {
        Component comp = JChemFrame.getComponentByName(this, "ConfigNameTextField");
        String configName = ((JTextField) comp).getText();

        if (configName.equals("")) {
            throw new IllegalArgumentException("Configuration name is empty");
        }

        comp = JChemFrame.getComponentByName(this, "ConfigFileNameTextField");
        String filePath = ((JTextField) comp).getText();

        if (filePath.equals("")) {
            throw new IllegalArgumentException("Descriptor file is not given");
        }

        //-- Add this configuration to the table
        MDUtilities mdu = new MDUtilities(conh, tableName);
        mdu.addConfiguration(descName, configName, filePath);

        confName = configName;
    }

}
