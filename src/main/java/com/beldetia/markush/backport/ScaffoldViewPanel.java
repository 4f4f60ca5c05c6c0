/*
 * Shows the model's scaffold in a MoleculePanel, with a label underneath giving the estimated
 * library size, or a grey note when the scaffold is empty. The panel registers itself as a
 * fragment-model listener in its constructor and also accepts tree-selection events. Both routes
 * end in updateDisplay, which redraws from a fresh clone of the scaffold. When selection display
 * is on, atoms whose R-group matches a top-level node selected in the model's MarkushTree are
 * flagged as selected. A left double-click opens the shared editor frame on the model, and on an
 * editable model the popup trigger offers editing or clearing the scaffold.
 */
package com.beldetia.markush.backport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.icons.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public final class ScaffoldViewPanel extends JPanel implements TreeSelectionListener, FragmentModelListener {

    private final GuiFragmentModel fragModel;
    /**
     * When false, updateDisplay never reads the MarkushTree selection, so no scaffold atoms are
     * flagged.
     */
    private final boolean showSelection;

    private final MoleculePanel molPanel;
    private final JLabel enumCountLabel;

    /**
     * Fetched once when the panel is built; both the double-click and the popup's edit item go
     * through this one instance.
     */
    private final EditorFrame editorFrame = EditorFrame.getInstance();

    /**
     * Defaults to showing the tree selection on the scaffold.
     */
    public ScaffoldViewPanel(final GuiFragmentModel fragModel) {
        this(fragModel, true);
    }

    public ScaffoldViewPanel(final GuiFragmentModel fragModel, final boolean showSelection) {
        this.fragModel = fragModel;
        this.showSelection = showSelection;
        setLayout(new BorderLayout());
        molPanel = new MoleculePanel(fragModel.getScaffold());
        add(molPanel, BorderLayout.CENTER);
        enumCountLabel = new JLabel("");
        enumCountLabel.setOpaque(true);
        enumCountLabel.setBackground(Color.WHITE);
        enumCountLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        add(enumCountLabel, BorderLayout.SOUTH);
        // Listener registration and the first updateDisplay come after molPanel and the label
        // exist, because updateDisplay writes to both.
        fragModel.addFragmentModelListener(this);
        addMouseListener(new MouseListenerImpl());
        updateDisplay();
    }

    private void updateDisplay() {
        // The selection flags below are set on this clone, which is the molecule handed to
        // molPanel.
        final Molecule scaffold = fragModel.getScaffold().clone();
        HitColoringController.createDocumentFor(scaffold);
        molPanel.setMolecule(scaffold);
        if (scaffold.isEmpty() == true) {
            enumCountLabel.setText("Markush structure is empty.");
            enumCountLabel.setForeground(new Color(160, 160, 160));
        } else {
            enumCountLabel.setText("Estimated library size: " + fragModel.getEnumerationCountString());
            enumCountLabel.setForeground(Color.BLACK);
        }
        if (showSelection) {
            final MarkushTree markushTree = fragModel.getCorrespondingMarkushTree();
            final TreePath[] paths = markushTree.getSelectionPaths();
            // getSelectionPaths returns null when nothing is selected, hence the check.
            if (paths != null) {
                for (final TreePath path : paths) {
                    final Object[] pathArray = path.getPath();
                    // Only the second element of each path is read, because index 0 is the tree
                    // root. Selecting a deeper node therefore still highlights its top-level
                    // R-group, and a path holding the root alone is skipped. Example: the path
                    // [root, R2 node, fragment] flags every atom whose getRgroup() equals R2's id.
                    if (pathArray.length > 1) {
                        final MarkushTreeNode node = (MarkushTreeNode) pathArray[1];
                        final MolAtom[] atomArray = scaffold.getAtomArray();
                        for (final MolAtom atom : atomArray) {
                            if (atom.getRgroup() == node.getRGroupId()) {
                                atom.setSelected(true);
                            }
                        }
                    }
                }
            }
        }
        repaint();
    }

    @Override
    public void valueChanged(final TreeSelectionEvent e) {
        // Selection events from any other source are ignored; only a MarkushTree change triggers a
        // redraw.
        if (e.getSource() instanceof MarkushTree) {
            updateDisplay();
        }
    }

    @Override
    public void modelChanged(final FragmentModelEvent e) {
        updateDisplay();
    }

    private class MouseListenerImpl extends MouseAdapter {

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Only a left-button double click opens the editor; single clicks and other buttons do
            // nothing here.
            if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
                editorFrame.editScaffold(fragModel);
            }
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            // The popup is checked on both press and release because platforms differ on which of
            // the two events reports isPopupTrigger.
            doPopup(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            doPopup(e);
        }
    }

    private void doPopup(final MouseEvent e) {
        // Non-editable models get no popup. The editor frame is hidden before the menu is shown.
        if (fragModel.isEditable() && e.isPopupTrigger()) {
            editorFrame.setVisible(false);
            final ScaffoldPopup scaffoldPopup = new ScaffoldPopup();
            scaffoldPopup.show(this, e.getX(), e.getY());
        }
    }

    private class ScaffoldPopup extends JPopupMenu {

        ScaffoldPopup() {
            final JMenuItem editScaffold = new JMenuItem("Edit scaffold...", Icons.getIcon("marvin/sketch_mode16.png"));
            final JMenuItem clearScaffold = new JMenuItem("Clear scaffold", Icons.getIcon("common/delete16.png"));
            add(editScaffold);
            add(clearScaffold);

            editScaffold.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    editorFrame.editScaffold(fragModel);
                }
            });

            clearScaffold.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Clearing replaces the scaffold with a new empty Molecule. If the model
                    // notifies its listeners, modelChanged redraws and the label switches to the
                    // empty message.
                    fragModel.setScaffold(new Molecule());
                }
            });
        }
    }
}
