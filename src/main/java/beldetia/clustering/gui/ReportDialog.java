/*
 * Shows a read-only summary of a clustering run: why it ended, the input file and its structure
 * count, and the time, level and cluster counts. The constructor builds every text field and its
 * titled group through initGUI. After that, each public setter replaces one field's text with a
 * string the caller has already formatted, and the dialog computes nothing itself. Fields show a
 * single space until they are set. Ok only hides the dialog, so the same instance can be filled
 * again and shown again.
 */
package beldetia.clustering.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReportDialog extends JKlustorDialog {

    /**
     * These three strings become the titles of the bordered groups, from top to bottom.
     */
    private String terminationGroup = "Termination information";
    private String structureGroup = "Structure information";
    private String clusteringGroup = "Clustering information";

    /**
     * These are the label texts. Each one sits to the left of the text field that shares its row.
     */
    private String importedS = "Input structure file:";
    private String importedCountS = "Number of input structures:";
    private String runningS = "Clustering time:";
    private String levelCountS = "Level count:";
    private String clusterCountS = "Top level cluster count:";
    private String totalClusterCountS = "Total custer count:";

    private JTextField termination;
    private JTextField imported;
    private JTextField importedCount;
    private JTextField running;
    private JTextField levelCount;
    private JTextField clusterCount;
    private JTextField totalClusterCount;
    
    /**
     * labelSize is applied only to the first label in each group. A GridBag column takes the
     * widest preferred width in it, so the other labels in that column line up as well.
     */
    Dimension labelSize = new Dimension(200, 25);
    Dimension tfSize = new Dimension(200, 25);

    public ReportDialog(JPanel owner) {
        super(owner);
        setTitle("Clustering Report");
        initGUI();
    }

    private void initGUI() {
        // termination does not go through setTextField, so it keeps the default left alignment.
        // The other six fields are right-aligned.
        termination = new JTextField(" ");
        termination.setEditable(false);
        termination.setPreferredSize(new Dimension(200, 25));
        imported = new JTextField(" ");
        setTextField(imported);
        importedCount = new JTextField(" ");
        setTextField(importedCount);
        running = new JTextField(" ");
        setTextField(running);
        levelCount = new JTextField(" ");
        setTextField(levelCount);
        clusterCount = new JTextField(" ");
        setTextField(clusterCount);
        totalClusterCount = new JTextField(" ");
        setTextField(totalClusterCount);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ReportDialog.this.setVisible(false);
            }
        });
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 9, 9));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(createTerminationPanel());
        mainPanel.add(Box.createVerticalStrut(11));
        mainPanel.add(createStructurePanel());
        mainPanel.add(Box.createVerticalStrut(11));
        mainPanel.add(createClusteringPanel());
        mainPanel.add(Box.createVerticalStrut(17));
        mainPanel.add(buttonPanel);


        getContentPane().add(mainPanel);
        // pack runs before setLocationRelativeTo, so the window is placed using its final size.
        pack();
        // Making Ok the default button lets Enter close the report, and the focus request puts the
        // keyboard focus on it.
        getRootPane().setDefaultButton(okButton);
        okButton.setFocusPainted(true);
        okButton.requestFocus();
        setLocationRelativeTo(owner);

    }

    /**
     * Makes a field read-only and right-aligned and gives it the shared 200x25 preferred size.
     */
    private void setTextField(JTextField t) {
        t.setEditable(false);
        t.setPreferredSize(tfSize);
        t.setHorizontalAlignment(JTextField.RIGHT);
    }

    /**
     * Builds a header strip with a bold label in the system highlight colours. The glue keeps the
     * label at the left.
     */
    private JPanel createLabelPanel(String s) {
        JPanel xpanel = new JPanel();
        xpanel.setLayout(new BoxLayout(xpanel, BoxLayout.X_AXIS));
        JLabel label = new JLabel(s);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setForeground(SystemColor.textHighlightText);
        xpanel.setBackground(SystemColor.textHighlight);
        xpanel.add(label);
        xpanel.add(Box.createHorizontalGlue());
        return xpanel;
    }


    /**
     * Holds only the termination field, stacked vertically inside the titled border.
     */
    private JPanel createTerminationPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(terminationGroup));
        panel.add(termination);
        return panel;
    }

    /**
     * Lays out two rows of label and field, each ending with REMAINDER. The insets leave a 5 px
     * gap under each row. Because c is reused, gridwidth has to go back to 1 before each new
     * label.
     */
    private JPanel createStructurePanel() {

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(structureGroup));

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gbl);
        c.insets = new Insets(0, 0, 5, 0);
        c.anchor = GridBagConstraints.WEST;

        JLabel l1 = new JLabel(importedS);
        l1.setPreferredSize(labelSize);
        gbl.setConstraints(l1, c);
        panel.add(l1);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(imported, c);
        panel.add(imported);
        
        JLabel l2 = new JLabel(importedCountS);
        c.gridwidth = 1;
        gbl.setConstraints(l2, c);
        panel.add(l2);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(importedCount, c);
        panel.add(importedCount);

        return panel;
    }

    /**
     * Uses the same shared-constraints pattern as createStructurePanel for four label and field
     * rows. The gridwidth switches between 1 and REMAINDER so that each field closes its row.
     */
    private JPanel createClusteringPanel() {

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(clusteringGroup));

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gbl);
        c.insets = new Insets(0, 0, 5, 0);
        c.anchor = GridBagConstraints.WEST;

        JLabel l1 = new JLabel(runningS);
        l1.setPreferredSize(labelSize);
        gbl.setConstraints(l1, c);
        panel.add(l1);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(running, c);
        panel.add(running);


        JLabel l2 = new JLabel(levelCountS);
        c.gridwidth = 1;
        gbl.setConstraints(l2, c);
        panel.add(l2);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(levelCount, c);
        panel.add(levelCount);

        JLabel l3 = new JLabel(clusterCountS);
        c.gridwidth = 1;
        gbl.setConstraints(l3, c);
        panel.add(l3);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(clusterCount, c);
        panel.add(clusterCount);


        JLabel l4 = new JLabel(totalClusterCountS);
        c.gridwidth = 1;
        gbl.setConstraints(l4, c);
        panel.add(l4);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(totalClusterCount, c);
        panel.add(totalClusterCount);

        return panel;
    }

    /**
     * This and the setters below only replace a field's text. They check nothing and reformat
     * nothing, so the caller supplies the final display string.
     */
    public void setTerminationCause(String s) {
        termination.setText(s);
    }

    public void setImportedStructures(String s) {
        imported.setText(s);
    }

    public void setImportedStructureCount(String s) {
        importedCount.setText(s);
    }

    public void setRunningTime(String s) {
        running.setText(s);
    }

    public void setLevelCount(String s) {
        levelCount.setText(s);
    }

    public void setTopLevelClusterCount(String s) {
        clusterCount.setText(s);
    }

    public void setTotalClusterCount(String s) {
        totalClusterCount.setText(s);
    }

}
