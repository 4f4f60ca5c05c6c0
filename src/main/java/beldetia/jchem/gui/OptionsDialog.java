/*
 * Lets the user edit two database import options, whether MOL, RXN and SDF structures are
 * compressed and the commit interval, on a single "Advanced" tab. A caller fills the controls with
 * setData, shows the dialog, and reads the result with getData once it is hidden. The OK handler
 * closes the dialog with RET_OK only when the commit interval is not 0; otherwise it shows an
 * error and the dialog stays open. Cancel records RET_CANCEL, and closing the window leaves
 * returnStatus unchanged. getData turns the controls back into a DatabaseOptions only when the
 * status is RET_OK.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class OptionsDialog extends JDialog {

    private static final long serialVersionUID = 2956221413293072155L;

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    /** Return status holder */
    private int returnStatus = RET_CANCEL;

    /** The connection handler */
    private ConnectionHandler conh;

    /**
     * Shown by okButtonActionPerformed when the commit interval field holds 0.
     */
    private static final String ILLEGAL_COMMIT_INTERVAL = "Error: commit interval must be 1 or greater";
    private JPanel westPanel_;
    private JPanel southPanel;
    private JButton okButton;
    private JTabbedPane tabbedPane;
    private JButton cancelButton;
    private JPanel eastPanel_;
    private JPanel advancedPanel;
    private JCheckBox compressCheckBox;
    private WholeNumberField commitIntervalTextBox;

    /** Creates new form OptionsDialog
     * @param parent The parent
     * @param modal If true the dialog will be modal
     * @param conh The connection handler
     */
    public OptionsDialog(Frame parent, boolean modal, ConnectionHandler conh) {
        super(parent, modal);
        this.conh = conh;
        initComponents();
        tabbedPane.setTitleAt(0, "Advanced");
        // Runs after every component has been added, so the dialog is sized to the preferred size
        // of the finished layout.
        pack();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        southPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        tabbedPane = new JTabbedPane();
        advancedPanel = new JPanel();
        eastPanel_ = new JPanel();
        westPanel_ = new JPanel();

        compressCheckBox = new JCheckBox();

        setTitle("Options");

        addWindowListener(
                new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent evt) {
                        closeDialog();
                    }
                });

        southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        okButton.setText("Ok");
        okButton.setSelected(true);
        okButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        okButtonActionPerformed();
                    }
                });
        southPanel.add(okButton);
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        cancelButtonActionPerformed();
                    }
                });

        southPanel.add(cancelButton);

        getContentPane().add(southPanel, BorderLayout.SOUTH);

        advancedPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.weightx = 0;
        gc.weighty = 0;
        gc.anchor = GridBagConstraints.WEST;
        // The 30-pixel top inset leaves a gap between the tab header and the first row.
        gc.insets = new Insets(30, 10, 10, 0);
        JLabel label1 = new JLabel("Compress MOL, RXN and SDF formats during import");
        String compressTooltip = "Some file formats are stored in a compressed form in the "
                + "cd_strcutre field (default)."
                + "\nUnchecking this box will disable this compression.";
        label1.setToolTipText(compressTooltip);
        compressCheckBox.setToolTipText(compressTooltip);
        advancedPanel.add(compressCheckBox, gc);
        gc.gridx = 1;
        gc.gridwidth = 2;
        gc.insets = new Insets(30, 5, 10, 10);
        advancedPanel.add(label1, gc);

        JLabel label3 = new JLabel("Commit interval:");
        String commitIntervalTooltip = "Commit interval";
        label3.setToolTipText(commitIntervalTooltip);
        commitIntervalTextBox = new WholeNumberField(50, 6);
        // Removes the field's drop target, so text cannot be dragged and dropped into it.
        commitIntervalTextBox.setDropTarget(null);
        commitIntervalTextBox.setToolTipText(commitIntervalTooltip);
        gc.gridx = 1;
        gc.gridwidth = 1;
        // gridy is still GridBagConstraints.RELATIVE (-1) here, so two increments put the commit
        // interval row at gridy 1, below the checkbox row.
        gc.gridy++;
        gc.gridy++;
        advancedPanel.add(label3, gc);
        gc.gridx = 2;
        gc.gridwidth = 1;
        advancedPanel.add(commitIntervalTextBox, gc);

        // Extreme value panel for correct layout:
        gc.gridx = 99;
        gc.gridy = 99;
        // With weights of 1 and fill BOTH, this empty box takes all spare space, which keeps the
        // real rows packed at the top-left instead of centred.
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1;
        gc.weighty = 1;
        advancedPanel.add(Box.createVerticalBox(), gc);

        tabbedPane.addTab("Advanced", null, advancedPanel, "");
        getContentPane().add(tabbedPane, BorderLayout.CENTER);

        // These empty panels pad both sides of the tab pane; eastPanel_ goes on the WEST side and
        // westPanel_ on the EAST side.
        getContentPane().add(eastPanel_, BorderLayout.WEST);
        getContentPane().add(westPanel_, BorderLayout.EAST);
    }

    private void cancelButtonActionPerformed() {
        doClose(RET_CANCEL);
    }

    private void okButtonActionPerformed() {
        // Only a value of 0 is rejected here; the error is shown over a new Frame, and the dialog
        // stays open with its status unchanged.
        if (commitIntervalTextBox.getValue() != 0) {
            doClose(RET_OK);
        } else {
            MessageDialog.showMessage(new Frame(), ILLEGAL_COMMIT_INTERVAL);
        }
    }

    /**
     * Hides and disposes without touching returnStatus, so a window close keeps whatever status
     * was last recorded.
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }

    /** For testing
     * @param args The arguments
     */
    public static void main(String args[]) {
        // Uses a fresh ConnectionHandler, so getData's attempt to read options through it may fall
        // back to the no-argument DatabaseOptions.
        new OptionsDialog(new JFrame(), true, new ConnectionHandler()).setVisible(true);
    }

    private void doClose(int retStatus) {
        // The status is stored before hiding; when the dialog is modal, setVisible(true) in the
        // caller returns only after this hide, so getData already sees the new status.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    /** Sets data in this dialog
     * @param dbOptions The new data
     */
    public void setData(DatabaseOptions dbOptions) {
        // The checkbox shows the inverse of the stored flag: checked means compression stays on.
        compressCheckBox.setSelected(!dbOptions.doNotCompressStructureField);
        this.commitIntervalTextBox.setValue(dbOptions.commitInterval);
    }

    /** Gets data from this dialog.
     * @return The entered data, or null if the OK button has not been pressed
     * or the commit interval is 0
     */
    public DatabaseOptions getData() {
        // Stays null unless OK closed the dialog, so a cancelled dialog yields null.
        DatabaseOptions dbOptions = null;
        if (returnStatus == RET_OK) {
            try {
                // Starts from options read through the connection; if that throws SQLException, it
                // falls back to the no-argument constructor, and in either case the two edited
                // fields are then overwritten.
                dbOptions = new DatabaseOptions(conh);
            } catch (SQLException e) {
                dbOptions = new DatabaseOptions();
            }
            dbOptions.doNotCompressStructureField = !compressCheckBox.isSelected();
            // A value of 0 returns null even with RET_OK, although the OK handler already keeps
            // the dialog open in that case.
            if (commitIntervalTextBox.getValue() == 0) {
                return null;
            } else {
                dbOptions.commitInterval = commitIntervalTextBox.getValue();
            }
        }
        return dbOptions;
    }

}
