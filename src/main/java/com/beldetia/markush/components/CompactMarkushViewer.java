/*
 * Wraps a ViewerComponent in a panel with a row of four 32-pixel icon buttons above it. The
 * buttons collapse or expand the viewer's tree and flip its scaffold and tree-structure display
 * flags, and every listener reaches the viewer through getMarkushViewer at click time rather than
 * holding a reference. The molecule and editability methods forward straight to that viewer, so
 * callers can use this panel in its place.
 */
package com.beldetia.markush.components;

import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class CompactMarkushViewer extends JPanel {

    private static final long serialVersionUID = 7195022463289257330L;

    private ViewerComponent markushViewer;
    private JButton collapseTreeButton;
    private JButton expandTreeButton;
    private JToggleButton alwaysShowScaffoldButton;
    private JToggleButton molsInTreeButton;
    private JPanel tools;

    // Image resources for the buttons
    private static final String COLLAPSE_TREE = "common/collapseall24.png";
    private static final String EXPAND_TREE = "common/expandall24.png";
    private static final String AUTOSHOW_SCAFFOLD = "markush/markush_show_scaffold24.png";
    private static final String SHOW_MOLECULES_IN_TREE = "markush/markush_tree_node24.png";


    /**
     * Sets up the Markush viewer panel with default buttons
     */
    public CompactMarkushViewer() {
        // create toolbar
        createToolBar();

        // arrange components
        setLayout(new BorderLayout());
        // Replaces the viewer that createToolBar created lazily when it read the toggles' starting
        // states; from here on this instance is the one shown in the centre and reached by every
        // listener and public method.
        this.markushViewer = new ViewerComponent();
        this.add(getMarkushViewer(), BorderLayout.CENTER);
        // The toolbar goes north so the viewer takes all remaining space in the centre.
        this.add(getTools(), BorderLayout.NORTH);
    }

    private void createToolBar() {
        collapseTreeButton = new JButton(Icons.getIcon(COLLAPSE_TREE));
        expandTreeButton = new JButton(Icons.getIcon(EXPAND_TREE));
        // Each toggle's initial selection is copied from the viewer's current flag.
        alwaysShowScaffoldButton = new JToggleButton(Icons.getIcon(AUTOSHOW_SCAFFOLD), getMarkushViewer()
            .isAlwaysShowScaffold());
        molsInTreeButton = new JToggleButton(Icons.getIcon(SHOW_MOLECULES_IN_TREE), getMarkushViewer().isNodeMoleculeVisible());

        // Listeners, sizes and tooltips are set first; addButtons runs last and adds the buttons
        // left to right in the order listed there.
        addActions();
        setSizes();
        setToolTips();
        addButtons();

    }

    private void setSizes() {
        setButtonSize(collapseTreeButton);
        setButtonSize(expandTreeButton);
        setButtonSize(alwaysShowScaffoldButton);
        setButtonSize(molsInTreeButton);
    }

    private void addActions() {
        collapseTreeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getMarkushViewer().collapseTree();
            }
        });

        expandTreeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getMarkushViewer().expandTree();
            }
        });
        alwaysShowScaffoldButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Flips the viewer's own flag rather than reading the toggle's selection; Swing
                // flips the button's selection separately on the same click.
                getMarkushViewer().setAlwaysShowScaffold(!getMarkushViewer().isAlwaysShowScaffold());
            }
        });

        molsInTreeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same flip as above, applied to the tree's display-structures setting.
                getMarkushViewer().setNodeMoleculeVisible(!getMarkushViewer().isNodeMoleculeVisible());
            }
        });
    }

    /**
     * Returns the Markush Viewer Component, in order to allow users to set more detailed display properties.
     */
    public ViewerComponent getMarkushViewer() {
        // Created on first use so the toolbar code can query a viewer before the constructor
        // assigns its own instance.
        if (markushViewer == null) {
            markushViewer = new ViewerComponent();
        }
        return markushViewer;
    }

    private void setButtonSize(JComponent comp) {
        // Minimum, maximum, preferred and current size are all pinned to 32 by 32, so the
        // horizontal BoxLayout neither stretches nor shrinks the buttons.
        comp.setMinimumSize(new Dimension(32, 32));
        comp.setMaximumSize(comp.getMinimumSize());
        comp.setPreferredSize(comp.getMinimumSize());
        comp.setSize(comp.getMinimumSize());
    }


    private JPanel getTools() {
        if (tools == null) {
            tools = new JPanel();
            // Laid out along the X axis so the buttons sit in one row in the order they are added.
            tools.setLayout(new BoxLayout(tools, BoxLayout.X_AXIS));
        }
        return tools;
    }

    /**
     * Displays a list of molecules in the Markush viewer.
     */
    public void setMolecule(final List<Molecule> moleculeList) {
        // The list is handed over as is; the viewer wraps any entry that is not an RgMolecule and
        // updates its selector later on the event thread.
        getMarkushViewer().setMolecules(moleculeList);
    }

    /**
     * Displays a Molecule in the Markush viewer.
     */
    public void setMolecule(Molecule molecule) {
        getMarkushViewer().setMolecule(molecule);
    }

    /**
     * Returns the molecules displayed in the Markush viewer.
     *
     * @return The molecules currently being displayed.
     */
    public List<Molecule> getMolecule() {
        // The viewer builds a new list from its root molecules, so changing the returned list does
        // not change what is shown.
        return getMarkushViewer().getMolecules();
    }

    private void setToolTips() {
        collapseTreeButton.setToolTipText("Collapse molecule tree.");
        expandTreeButton.setToolTipText("Expand all calculated nodes.");
        alwaysShowScaffoldButton.setToolTipText("Always display Scaffold in Fragments.");
        molsInTreeButton.setToolTipText("Display Molecules in tree.");
    }

    private void addButtons() {
        getTools().add(collapseTreeButton);
        getTools().add(expandTreeButton);
        getTools().add(alwaysShowScaffoldButton);
        getTools().add(molsInTreeButton);
    }

    public void setEditable(boolean editable) {
        getMarkushViewer().setEditable(editable);
    }
}
