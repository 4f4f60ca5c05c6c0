/*
 * Modal dialog that adds a molecular descriptor to an existing table. The user enters a name,
 * picks a descriptor type and chooses an XML descriptor file with the Browse button. Add starts a
 * new thread that runs addDescriptor, which gets a generator thread from MDUtilities and drives a
 * progress reporter sized to the table's row count until generation ends or is cancelled. In every
 * outcome past input validation, the generator is closed, a result message is shown and the dialog
 * is disposed; getDescriptorName then returns the name only after a successful run.
 */
package beldetia.jchem.gui;

import beldetia.descriptors.MDGeneratorException;
import beldetia.jchem.db.DBUtil;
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
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to add a molecular descriptor to an existing table
 */
public class AddDescriptorDialog extends JDialog {

    private static final long serialVersionUID = -3539874355374308429L;
    private ConnectionHandler conh;
    private String tableName;

    /**
     * Parallel to shortTypes: the index selected in the combo box picks the short code at the same
     * position, so an entry added to one array must be added to the other at the same position
     * (both hold 13 now).
     */
    private String[] componentTypes = {
            "Chemical Fingerprint",
            "ECFP Fingerprint",
            "Pharmacophore Fingerprint",
            "Reaction Fingerprint",
            "BCUT descriptors",
            "3D Shape descriptor",
            "Hydrogen bond Donor count",
            "Hydrogen bond Acceptor count",
            "octanol-water distribution coefficient",
            "octanol-water partition coefficient",
            "Topological Polar Surface Area",
            "Mass of molcule",
            "number of Heavy atoms"};
    private String[] shortTypes = {"CF", "ECFP", "PF", "RF", "BCUT",
    		"Shape", "HDon", "HAcc", "LogD", "LogP","TPSA","Mass",
    		"Heavy"};

    /**
     * Set before generation starts and cleared again on cancellation or error, so it is non-null
     * afterwards only when the descriptor was generated without error.
     */
    private String descriptorName;

    /**
     * Constructor with parent frame, connection handler and table name
     *
     * @param parent    parent frame
     * @param conh      connection handler
     * @param tableName table name
     * @throws SQLException
     */
    public AddDescriptorDialog(final Frame parent, final ConnectionHandler conh, final String tableName) throws SQLException {
        super(parent, true);
        setTitle("Add molecular descriptor");
        setResizable(false);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                setVisible(false);
                dispose();
            }
        });

        this.conh = conh;
        this.tableName = tableName;

        displayAddDescriptorPanel();
        this.pack();
    }

    /**
     * Gets the name of the descriptor (null if adding the descriptor was unsuccessful)     
     * @return descriptor name
     */
    public String getDescriptorName() {
        return descriptorName;
    }

    /**
     * Displays Add descriptor panel
     * @throws SQLException
     */
    private void displayAddDescriptorPanel() throws SQLException {
        JPanel descPanel = new JPanel();

        GridBagConstraints gc = new GridBagConstraints();

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(20, 10, 5, 5);

        descPanel.setLayout(new GridBagLayout());

        JLabel nameLabel = new JLabel("Name:");
        descPanel.add(nameLabel, gc);

        gc.gridx = 1;
        gc.gridwidth = 3;

        JTextField nameTextField = new JTextField();
        nameTextField.setDropTarget(null);
        nameTextField.setName("NameTextField");
        nameTextField.setToolTipText("Name of the descriptor");
        nameTextField.setText("");
        nameTextField.setPreferredSize(new Dimension(190, 20));
        descPanel.add(nameTextField, gc);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 1;
        gc.insets = new Insets(10, 10, 5, 5);
        JLabel typeLabel = new JLabel("Type:");
        descPanel.add(typeLabel, gc);

        gc.gridx = 1;
        gc.gridwidth = 3;

        JComboBox descTypeComboBox = new JComboBox();
        descTypeComboBox.setName("DescTypeComboBox");
        descTypeComboBox.setToolTipText("Select type");
        descTypeComboBox.setPreferredSize(new Dimension(200, 25));
        for (String type : componentTypes) descTypeComboBox.addItem(type);
        descTypeComboBox.setSelectedItem(componentTypes[0]);
        descPanel.add(descTypeComboBox, gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 2;
        gc.insets = new Insets(20, 10, 5, 5);
        JLabel fileLabel = new JLabel("Descriptor XML file:");
        descPanel.add(fileLabel, gc);

        gc.insets = new Insets(5, 10, 5, 5);
        gc.gridy++;

        final JTextField fileNameTextField = new JTextField();
        fileNameTextField.setDropTarget(null);
        fileNameTextField.setName("FileNameTextField");
        fileNameTextField.setToolTipText("Path of molecular descriptor file");
        fileNameTextField.setText("");
        fileNameTextField.setPreferredSize(new Dimension(150, 20));
        // Disabled, so the path can only be filled in through the Browse button's file chooser.
        fileNameTextField.setEnabled(false);
        descPanel.add(fileNameTextField, gc);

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
                StructureFileFilter filter = new StructureFileFilter(new String[]{"xml"},
                        "Molecular descriptor files");
                fc.addChoosableFileFilter(filter);

                try {
                    fc.setAcceptAllFileFilterUsed(false);
                } catch (Exception e) {
                }

                fc.showOpenDialog(null);
                if (fc.getSelectedFile() != null) {
                    fileNameTextField.setText(fc.getSelectedFile().getPath());
                }
            }
        });
        descPanel.add(browseButton, gc);

        gc.gridy++;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(40, 5, 5, 5);
        JButton addButton = new JButton();
        addButton.setName("AddButton");
        addButton.setText("Add");
        addButton.setPreferredSize(new Dimension(60, 25));
        // addDescriptor runs on a separate thread so the event thread stays free to repaint the
        // progress reporter and handle its cancel action.
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                (new Thread(new Runnable() {
                    public void run() {
                        addDescriptor();
                    }
                })).start();
            }
        });
        descPanel.add(addButton, gc);

        getContentPane().add(descPanel, BorderLayout.NORTH);
    }

    /**
     * Checks the name and file path first; an empty value throws IllegalArgumentException before
     * descriptorName is set or the database is touched. It then sizes the progress reporter to the
     * row count, starts the generator thread and polls it, and finally closes the generator and
     * reports the outcome.
     */
    private void addDescriptor() {
        Component comp = JChemFrame.getComponentByName(this, "NameTextField");
        String descName = ((JTextField) comp).getText();
        if (descName.equals("")) {
            throw new IllegalArgumentException("Descriptor name is empty");
        }

        comp = JChemFrame.getComponentByName(this, "DescTypeComboBox");
        // The position in the combo box, not its label, selects the short code passed to
        // MDUtilities.
        int descType = ((JComboBox) comp).getSelectedIndex();

        comp = JChemFrame.getComponentByName(this, "FileNameTextField");
        String filePath = ((JTextField) comp).getText();
        if (filePath.equals("")) {
            throw new IllegalArgumentException("Descriptor file is not given");
        }

        descriptorName = descName;

        ProgressReporter pr = new ProgressReporter(this, "Adding Molecular Descriptors ...", "", true, 1L, 1L);
        MDUtilities.GeneratorThread gt = null;

        try {
            int molNumber = DBUtil.getRowCount(conh.getConnection(), tableName);

            pr.reset();
            // One progress step per table row, since the generator's counter counts processed
            // molecules.
            pr.setMaximum(molNumber);

            MDUtilities mdu = new MDUtilities(conh, tableName);
            gt = mdu.getThreadForAddingDescriptor(shortTypes[descType], descriptorName, filePath, pr);

            gt.start();
            // Polls the generator's counter until its thread stops running or the user cancels;
            // cancelling only ends this loop, and the finally block then treats the run as
            // cancelled.
            while (gt.isRunning && !pr.isCanceled()) {
                int count = gt.generator.getCounter(); //molecule count
                pr.setProgress(count);
                pr.setNote("Molecule count: " + count);
            }

        } catch (MDGeneratorException e) {
            e.printStackTrace();
            MessageDialog.showMessage(this, e.getMessage());
            return;
        } catch (SQLException e) {
            e.printStackTrace();
            MessageDialog.showMessage(this, e.getMessage());
            return;
        } finally {
            //close molecule generator;
            if (gt != null) {
                try {
                    gt.generator.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageDialog.showMessage(this, e.getMessage());
                }
            }
            // Cancellation is checked first, so a cancelled run reports cancellation even when the
            // thread finished without error; any other run without a clean finish counts as an
            // error and clears descriptorName.
            String msg = "";
            if (pr.isCanceled()) {
                descriptorName = null;
                msg = "Molecular Descriptor generation has been cancelled.";
            } else if (gt != null && !gt.wasError) {
                msg = "Molecular Descriptor has been generated successfully.";
            } else {
                descriptorName = null;
                msg = "Errors have occured during the descriptor generation. Please, check the console output.";
            }
            MessageDialog.showMessage(this, msg);
            pr.close();
            this.setVisible(false);
            this.dispose();
        }

    }


}
