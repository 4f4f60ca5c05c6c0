/*
 * Builds a two-tab options window for an MCS search and for clustering, and keeps every setting
 * only in the state of its Swing widgets. The constructor calls initGUI, which calls
 * createTabbedPane, and the two panel builders it calls create every spinner, radio button and
 * check box field. The getters and setters read or write those widgets directly, so they work only
 * after construction. initMCS and initClustering just call the setters in turn. No separate copy
 * of the settings is held, so whatever the widgets show when a getter runs is the value returned.
 */
package beldetia.clustering.gui;

import com.beldetia.search.mcs.SearchMode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

public class JKlustorOptionsDialog extends JKlustorDialog {

    JTabbedPane tabbedPane = new JTabbedPane();
    JPanel mcsPanel;

    private static final String ATOM_TYPE = "Atom type";
    private static final String BOND_TYPE = "Bond type";
    private static final String CHARGE = "Charge";
    private static final String RADICAL = "Radicals";
    private static final String ISOTOPES = "Isotopes";

    private static final String NORMAL_MODE = "Normal";
    private static final String FAST_MODE = "Fast";

    private static final String KEEP_RINGS = "Keep rings";

    /**
     * These two share one ButtonGroup, so at most one is selected. Neither is selected until
     * setMode runs.
     */
    private JRadioButton normalMode;
    private JRadioButton fastMode;
    /**
     * The models bound these spinners: minimal MCS size 1 to 40, required cluster count 1 to 50,
     * maximum level count 1 to 300.
     */
    private JSpinner minMCSSpinner;
    private JSpinner rccSpinner;
    private JSpinner mlcSpinner;
    private JCheckBox atomTypeCB;

    private JCheckBox bondTypeCB;
    private JCheckBox chargeCB;
    private JCheckBox radicalCB;

    private JCheckBox isotopeCB;
    private JCheckBox keepRingsCB;


    public JKlustorOptionsDialog(JPanel owner) {
        super(owner);
        setTitle("Options");
        initGUI();
    }

    /**
     * Fills the MCS tab in one call by passing each argument to its setter. A null mode fails in
     * setMode before any of the other fields are set.
     */
    public void initMCS(SearchMode mode, int minimalMCSSize,
                        boolean atomType, boolean bondType, boolean charge,
                        boolean radical, boolean isotopes) {
        setMode(mode);
        setMinimalMCSSize(minimalMCSSize);
        setAtomTypeMatch(atomType);
        setBondTypeMatch(bondType);
        setChargeMatch(charge);
        setRadicalMatch(radical);
        setIsotopeMatch(isotopes);
    }

    /**
     * Fills the clustering tab by passing each argument to its setter, in the order the tab shows
     * them.
     */
    public void initClustering(boolean keepRings, int rcc, int maxlc) {
        setKeepRings(keepRings);
        setRequiredClusterCount(rcc);
        setMaximumLevelCount(maxlc);
    }

    /**
     * Reads the mode from whichever radio button is selected. Since no button starts selected,
     * calling this before setMode ends in the IllegalStateException.
     */
    public SearchMode getMode() {
        if (normalMode.isSelected()) {
            return SearchMode.NORMAL;
        }
        if (fastMode.isSelected()) {
            return SearchMode.FAST;
        }
        throw new IllegalStateException("No search mode selected");
    }

    /**
     * Selecting a button deselects the other through their ButtonGroup. A null mode throws
     * NullPointerException at the switch. The default branch covers any SearchMode constant other
     * than NORMAL and FAST.
     */
    public void setMode(SearchMode mode) {
        switch(mode) {
          case NORMAL:
              normalMode.setSelected(true);
              break;
          case FAST:
              fastMode.setSelected(true);
              break;
          default:
            throw new AssertionError("Unhandled search mode");
        }
    }

    public int getMinimalMCSSize() {
        // getValue returns an Object; the cast to Number fits the Integer values these models
        // hold.
        return ((Number) minMCSSpinner.getValue()).intValue();
    }

    public void setMinimalMCSSize(int minimalMCSSize) {
        minMCSSpinner.setValue(new Integer(minimalMCSSize));
    }

    public boolean getAtomTypeMatch() {
        return atomTypeCB.isSelected();
    }

    public void setAtomTypeMatch(boolean atomType) {
        atomTypeCB.setSelected(atomType);
    }

    public boolean getBondTypeMatch() {
        return bondTypeCB.isSelected();
    }

    public void setBondTypeMatch(boolean bondType) {
        bondTypeCB.setSelected(bondType);
    }

    public boolean getChargeMatch() {
        return chargeCB.isSelected();
    }

    public void setChargeMatch(boolean charge) {
        chargeCB.setSelected(charge);
    }

    public boolean getRadicalMatch() {
        return radicalCB.isSelected();
    }

    public void setRadicalMatch(boolean radical) {
        radicalCB.setSelected(radical);
    }

    public boolean getIsotopeMatch() {
        return isotopeCB.isSelected();
    }

    public void setIsotopeMatch(boolean isotopes) {
        isotopeCB.setSelected(isotopes);
    }

    public boolean isKeepRings() {
        return keepRingsCB.isSelected();
    }

    public void setKeepRings(boolean keepRings) {
        keepRingsCB.setSelected(keepRings);
    }

    public int getRequiredClusterCount() {
        return ((Number) rccSpinner.getValue()).intValue();
    }

    public void setRequiredClusterCount(int requiredClusterCount) {
        rccSpinner.setValue(new Integer(requiredClusterCount));
    }

    public int getMaximumLevelCount() {
        return ((Number) mlcSpinner.getValue()).intValue();
    }

    public void setMaximumLevelCount(int maximumLevelCount) {
        mlcSpinner.setValue(new Integer(maximumLevelCount));
    }

    /**
     * Stacks the tab pane and the button row vertically, with fixed gaps of 7 px above, 17 px
     * between and 11 px below. The tab pane sits in its own horizontal panel so it gets 7 px
     * margins on the left and right. pack comes last so the window is sized from all of its parts.
     */
    private void initGUI() {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        // createTabbedPane creates every widget field, so it must run before any getter or setter
        // can be used.
        createTabbedPane();
        JPanel tabbedPanel = new JPanel();
        tabbedPanel.setLayout(new BoxLayout(tabbedPanel, BoxLayout.X_AXIS));
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        tabbedPanel.add(tabbedPane);
        tabbedPanel.add(Box.createRigidArea(new Dimension(7, 0)));
        getContentPane().add(Box.createRigidArea(new Dimension(0, 7)));
        getContentPane().add(tabbedPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 17)));
        getContentPane().add(createButtonPane());
        getContentPane().add(Box.createRigidArea(new Dimension(0, 11)));

        pack();
    }

    /**
     * Builds three buttons but places only one in the returned panel. The Ok button is made the
     * root pane's default button, so Enter triggers it.
     */
    protected JPanel createButtonPane() {
        JButton cancelButton = new JButton("Cancel");
        // Cancel and Ok both only hide the dialog. Neither one copies values out or restores
        // earlier ones, so the getters return whatever the widgets hold at that moment.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JKlustorOptionsDialog.this.setVisible(false);
            }
        });

        JButton setButton = new JButton("Ok");
        setButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JKlustorOptionsDialog.this.setVisible(false);
            }
        });
        setButton.setActionCommand("Ok");

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            }
        });

        getRootPane().setDefaultButton(setButton);

        // only the Ok button is shown
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        // The glue pushes Ok to the right edge, and the 11 px rigid area keeps a margin after it.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(setButton);
        buttonPane.add(Box.createRigidArea(new Dimension(11, 0)));
        return buttonPane;
    }

    /**
     * The tabs are added in this order, so MCS Options is the first tab and is shown first.
     */
    protected void createTabbedPane() {
        JComponent vPanel = createMCSPanel();
        tabbedPane.addTab("MCS Options", vPanel);

        JComponent lPanel = createClusteringPanel();
        tabbedPane.addTab("Clustering Options", lPanel);
    }


    /**
     * Lays out two columns side by side. The left column holds the minimal size spinner above the
     * titled mode group, and the right column holds the titled box of matching check boxes. Struts
     * of 12 and 11 px separate them.
     */
    protected JComponent createMCSPanel() {
        JComponent vPanel = new JPanel(false);
        vPanel.setLayout(new BoxLayout(vPanel, BoxLayout.Y_AXIS));

        JLabel label1 = new JLabel("Minimal MCS Size: ");
        // The model starts at 1 and steps by 1. The preferred and maximum sizes are both 50x20, so
        // the horizontal BoxLayout cannot stretch the spinner across the row.
        minMCSSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 40, 1));
        minMCSSpinner.setPreferredSize(new Dimension(50, 20));
        minMCSSpinner.setMaximumSize(new Dimension(50, 20));

        normalMode = new JRadioButton(NORMAL_MODE);
        fastMode = new JRadioButton(FAST_MODE);
        ButtonGroup rbg = new ButtonGroup();
        rbg.add(normalMode);
        rbg.add(fastMode);

        JPanel rbPanel = new JPanel();
        rbPanel.setLayout(new BoxLayout(rbPanel, BoxLayout.Y_AXIS));

        rbPanel.add(normalMode);
        rbPanel.add(fastMode);

        JPanel rbxPanel = new JPanel();
        rbxPanel.setBorder(BorderFactory.createTitledBorder("MCS Mode"));
        rbxPanel.setLayout(new BoxLayout(rbxPanel, BoxLayout.X_AXIS));
        rbxPanel.add(rbPanel);
        // The glue takes up spare width, keeping the radio buttons at the left of the titled box.
        rbxPanel.add(Box.createHorizontalGlue());

        JPanel sPanel = new JPanel();
        sPanel.setLayout(new BoxLayout(sPanel, BoxLayout.X_AXIS));
        sPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        sPanel.add(label1);
        sPanel.add(minMCSSpinner);
        sPanel.add(Box.createHorizontalGlue());
        vPanel.add(Box.createVerticalStrut(12));
        vPanel.add(sPanel);
        vPanel.add(Box.createVerticalStrut(11));
        vPanel.add(rbxPanel);
        vPanel.add(Box.createVerticalStrut(11));

        atomTypeCB = new JCheckBox(ATOM_TYPE);
        bondTypeCB = new JCheckBox(BOND_TYPE);
        chargeCB = new JCheckBox(CHARGE);
        radicalCB = new JCheckBox(RADICAL);
        isotopeCB = new JCheckBox(ISOTOPES);

        JPanel cPanel = new JPanel();
        cPanel.setLayout(new BoxLayout(cPanel, BoxLayout.Y_AXIS));
        // The outer empty border adds 12 px above and 11 px below the titled box. This lines it up
        // vertically with the spacing in the left column.
        cPanel.setBorder(BorderFactory.createCompoundBorder(
           BorderFactory.createEmptyBorder(12, 0, 11, 0),
           BorderFactory.createTitledBorder("Matching")));

        cPanel.add(atomTypeCB);
        cPanel.add(bondTypeCB);
        cPanel.add(chargeCB);
        cPanel.add(radicalCB);
        cPanel.add(isotopeCB);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(12));
        panel.add(vPanel);
        panel.add(Box.createHorizontalStrut(11));
        panel.add(cPanel);
        panel.add(Box.createHorizontalStrut(11));

        return panel;
    }

    /**
     * Uses a GridBagLayout with one shared GridBagConstraints object. Every field that is set
     * stays in force for later cells, so anchor WEST and weighty 2 apply to all five components,
     * and gridwidth and weightx are reset for each cell.
     */
    protected JComponent createClusteringPanel() {
        JComponent vPanel = new JPanel(false);
        vPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        vPanel.setLayout(gbl);

        keepRingsCB = new JCheckBox(KEEP_RINGS);
        c.anchor = GridBagConstraints.WEST;
        c.weighty = 2;
        c.weightx = 4;
        // REMAINDER ends the row, so the check box sits alone on the first row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(keepRingsCB, c);
        vPanel.add(keepRingsCB);


        JLabel l1 = new JLabel("Required cluster count");
        rccSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 50, 1));
        rccSpinner.setPreferredSize(new Dimension(50, 20));
        rccSpinner.setMaximumSize(new Dimension(50, 20));

        // gridwidth 1 puts the label in the first column. The spinner that follows uses REMAINDER
        // to close that row, which gives two label and spinner rows.
        c.gridwidth = 1;
        c.weightx = 3;
        gbl.setConstraints(l1, c);
        vPanel.add(l1);

        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(rccSpinner, c);
        vPanel.add(rccSpinner);

        JLabel l2 = new JLabel("Maximum level count");
        // Starting at 1 with a step of 5, the arrows move through 1, 6, 11 and so on, up to the
        // maximum of 300.
        mlcSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 300, 5));
        mlcSpinner.setPreferredSize(new Dimension(50, 20));
        mlcSpinner.setMaximumSize(new Dimension(50, 20));

        c.gridwidth = 1;
        c.weightx = 3;
        gbl.setConstraints(l2, c);
        vPanel.add(l2);

        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(mlcSpinner, c);
        vPanel.add(mlcSpinner);



        return vPanel;
    }

}
