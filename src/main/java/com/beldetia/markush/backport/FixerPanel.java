/*
 * Shows the checker results of a fragment model in a one-column table and lets the user apply
 * fixers to the selected result or to all of them. setFragmentModel, which also runs when the
 * model reports that validation is done, refills the table from the model's checker runner and
 * shows a warning strip when the runner's configuration holds an invalid checker. Selecting a row
 * expands the Markush tree, selects a node whose R-group id carries an error of that result, and
 * passes the error map to the model's selection model. Both fix actions run later on the event
 * thread and then hand the runner's molecule back to the model, and a dirty flag disables both
 * actions.
 */
package com.beldetia.markush.backport;

import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.marvin.sketch.swing.modules.checker.CheckerResultWrapper;
import beldetia.marvin.sketch.swing.modules.checker.CheckerTable;
import beldetia.struc.RgMolecule;

import com.beldetia.icons.Icons;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FixerPanel extends JPanel {
    private static final String EMPTY_TABLE_MESSAGE = "There are no problems found.";
    private static final String FIXER_COLUMN_TITLE = "Problem list";
    private static final String TOOLTIP_EXTRA_FOR_NO_FIXERS = "<i>This problem can not be fixed</i>";
    private static final String TOOLTIP_EXTRA_FOR_FIXERS = "<i>You can apply a fix for this problem</i>";
    private static final String TOOLTIP_FIX_ALL = "Try to fix all problems in the list with the specified options.";
    private static final String TOOLTIP_FIX_SELECTED = "Try to fix the selected problem with the specified option.";

    private static final ImageIcon ERROR_ICON = Icons.getIcon("checker/statusbar_checker_warning16.png");

    /**
     * The components are created lazily by their getters and stay null until first requested;
     * initComponents requests all four during construction, and the rest of the class reaches them
     * through the getters.
     */
    private CheckerTable fixersTable = null;
    private JButton fixButton = null;
    private JButton fixAllButton = null;
    private JPanel errorPanel = null;

    /**
     * While true, updateButtons disables both fix actions whatever fixers exist; setFragmentModel
     * resets it to false on every call.
     */
    private boolean dirty = false;

    /**
     * Assigned only when setFragmentModel receives a model with a runner; a null model leaves the
     * previous runner in place.
     */
    private CheckerRunner runner = null;

    private GuiFragmentModel fragModel;

    /**
     * Fixes only the selected row's result. The work is deferred with invokeLater, so the
     * selection is read when the runnable runs rather than when the button is pressed.
     */
    private final Action fixAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    runner.fix(getSelectedResult().getResult());
                    // The molecule is taken from the model's current runner, the same object
                    // setFragmentModel stored in runner, and handed back to the model.
                    RgMolecule markush = fragModel.getCheckerRunner().getMolecule();
                    fragModel.setMarkushMolecule(markush);
                }
            });
        }
    };

    /**
     * Calls the runner's no-argument fix, then hands the molecule back to the model the same way
     * as fixAction.
     */
    private final Action fixAllAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    runner.fix();
                    RgMolecule markush = fragModel.getCheckerRunner().getMolecule();
                    fragModel.setMarkushMolecule(markush);
                }
            });
        }
    };

    /**
     * Only validation matters here: modelValidated rebinds the panel to the validated model, which
     * refills the table, while plain model changes are ignored.
     */
    private final FragmentModelCheckListener fragModelListener = new FragmentModelCheckListener() {

        @Override
        public void modelChanged(FragmentModelEvent fragmentModelEvent) {
        }

        @Override
        public void modelValidated(final GuiFragmentModel fragmentModel) {
            setFragmentModel(fragmentModel);
        }
    };

    /**
     * Added in the constructor next to the button-updating listener from getFixersTable; a change
     * that leaves no row selected (row -1) changes neither the tree nor the model selection.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            int selectedRow = fixersTable.getSelectedRow();
            if (selectedRow != -1) {
                // The tree is expanded fully and its selection cleared first, so the node found
                // below can be scrolled to and is the only selected path.
                MarkushTree markushTree = fragModel.getCorrespondingMarkushTree();
                markushTree.expandAllNodes();
                markushTree.clearSelection();
                // The cell holds a CheckerResultWrapper, so the result is unwrapped.
                StructureCheckerResult selectedCheckerResult = getSelectedResult().getResult();

                // The map is keyed by R-group id: its keys drive the tree selection and the whole
                // map goes to the model's selection model.
                Map<Integer, Set<Integer>> errorMap = collectErrorMap(selectedCheckerResult);
                Set<Integer> selectedRgroupIds = errorMap.keySet();
                selectTreeNodes(markushTree, selectedRgroupIds);

                fragModel.getSelectionModel().updateSelection(errorMap);
            }
        }

        // Wraps the single result in a list so the shared FragmentModelChecker routine can build
        // the map against the runner's current molecule.
        private Map<Integer, Set<Integer>> collectErrorMap(StructureCheckerResult selectedCheckerResult) {
            List<StructureCheckerResult> checkerResults = new ArrayList<StructureCheckerResult>();
            checkerResults.add(selectedCheckerResult);
            return FragmentModelChecker.collectCheckerErrorMap(fragModel.getCheckerRunner().getMolecule(), checkerResults);
        }

        // Walks the tree depth first and, because of the break, selects only the first node whose
        // R-group id is in the set; later matches stay unselected, and an empty set selects
        // nothing.
        private void selectTreeNodes(MarkushTree markushTree, Set<Integer> selectedRgroupIds) {
            MarkushTreeNode rootNode = (MarkushTreeNode) (markushTree.getModel().getRoot());
            for (Enumeration<MarkushTreeNode> enumeration = (Enumeration) rootNode.depthFirstEnumeration(); enumeration.hasMoreElements();) {
                MarkushTreeNode node = enumeration.nextElement();
                if (selectedRgroupIds.contains(node.getRGroupId())) {
                    TreeNode[] paths = node.getPath();
                    TreePath path = new TreePath(paths);
                    markushTree.scrollPathToVisible(path);
                    markushTree.addSelectionPath(path);
                    break;
                }
            }
        }
    };

    /**
     * initComponents runs first, so the table exists before the selection listener is attached.
     */
    public FixerPanel() {
        initComponents();
        getFixersTable().getSelectionModel().addListSelectionListener(selectionListener);
    }

    /**
     * Clears the table, then, when the model has a runner, stores it and adds one
     * CheckerResultWrapper row per result. A null model, or one without a runner, leaves the table
     * empty and the error panel's visibility unchanged. Clearing the dirty flag at the end also
     * recomputes the button states.
     */
    public void setFragmentModel(GuiFragmentModel fragModel) {
        this.fragModel = fragModel;
        getFixersTable().clear();
        if (fragModel != null && fragModel.getCheckerRunner() != null) {
            this.runner = fragModel.getCheckerRunner();
            if (runner.getResultList() != null) {
                for (StructureCheckerResult result : runner.getResultList()) {
                    getFixersTable().getModel().addRow(new Object[]{new CheckerResultWrapper(runner, result)});
                }
            }
            // Recomputed on each refill from the runner's checker configuration.
            getErrorPanel().setVisible(isErrorInConfiguration());
        }
        setDirty(false);
        getFixersTable().repaint();
    }

    public void clear() {
        setFragmentModel(null);
    }

    public FragmentModelCheckListener getFragmentModelListener() {
        return fragModelListener;
    }

    private void initComponents() {
        CellConstraints cc = new CellConstraints();
        // Columns 3 and 5 hold the two buttons and are grouped so both get the same width; the
        // table spans columns 2 to 5 in the growing row 2, and the error panel spans columns 3 to
        // 6 in row 4.
        FormLayout layout = new FormLayout("4dlu, fill:min:grow, min, 2dlu, min, 4dlu", "4dlu, fill:pref:grow, 2dlu, pref, 2dlu, pref, 4dlu");
        layout.setColumnGroups(new int[][] {{3, 5}});

        setLayout(layout);

        add(getFixersTable(), cc.xyw(2, 2, 4));
        add(getErrorPanel(), cc.xyw(3, 4, 4));
        add(getFixAllButton(), cc.xy(3, 6));
        add(getFixButton(), cc.xy(5, 6));

        // Hidden until a model with a runner is set whose configuration contains an invalid
        // checker.
        getErrorPanel().setVisible(false);
        updateButtons();
    }

    /**
     * Returns null when no row is selected or column 0 of that row does not hold a wrapper.
     */
    public CheckerResultWrapper getSelectedResult() {
        int row = getFixersTable().getSelectedRow();
        if (row != -1) {
            Object value = getFixersTable().getModel().getValueAt(row, 0);
            if (value instanceof CheckerResultWrapper) {
                return (CheckerResultWrapper) value;
            }
        }
        return null;
    }

    private CheckerTable getFixersTable() {
        if (fixersTable == null) {
            fixersTable = new CheckerTable(FIXER_COLUMN_TITLE, EMPTY_TABLE_MESSAGE);
            fixersTable.setTooltipExtraForEditorSupport(TOOLTIP_EXTRA_FOR_FIXERS);
            fixersTable.setTooltipExtraForNoEditorSupport(TOOLTIP_EXTRA_FOR_NO_FIXERS);
            fixersTable.setPreferredSize(new Dimension(200, 200));
            // Keeps the button states in step with the table selection.
            fixersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    updateButtons();
                }
            });
        }
        return fixersTable;
    }

    private JPanel getErrorPanel() {
        if (errorPanel == null) {
            errorPanel = new JPanel();
            errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.LINE_AXIS));

            JPanel contents = new JPanel(new BorderLayout());
            contents.add(new JLabel(ERROR_ICON), BorderLayout.WEST);
            JLabel errorText = new JLabel();
            errorText.setAlignmentX(Component.CENTER_ALIGNMENT);
            errorText.setText("Configuration contains invalid checkers!");
            contents.add(errorText, BorderLayout.CENTER);
            errorPanel.add(Box.createHorizontalGlue());
            errorPanel.add(contents);
            errorPanel.add(Box.createHorizontalGlue());
        }
        return errorPanel;
    }

    private JButton getFixButton() {
        if (fixButton == null) {
            fixButton = new JButton(fixAction);
            fixButton.setText("Fix Selected");
            fixButton.setToolTipText(TOOLTIP_FIX_SELECTED);
            fixButton.setIcon(Icons.getIcon("checker/fix24.png"));
        }
        return fixButton;
    }

    private JButton getFixAllButton() {
        if (fixAllButton == null) {
            fixAllButton = new JButton(fixAllAction);
            fixAllButton.setText("Fix All");
            fixAllButton.setToolTipText(TOOLTIP_FIX_ALL);
            fixAllButton.setIcon(Icons.getIcon("checker/fixall24.png"));
        }
        return fixAllButton;
    }

    /**
     * Needs runner to be set; setFragmentModel, its only caller, assigns runner before calling it.
     * Returns true as soon as one configured checker is an InvalidChecker.
     */
    private boolean isErrorInConfiguration() {
        for (StructureChecker checker : runner.getCheckerConfiguration()) {
            if (checker instanceof InvalidChecker) {
                return true;
            }
        }
        return false;
    }

    private boolean canFixSelected() {
        CheckerResultWrapper resultItem = getSelectedResult();
        return resultItem != null && runner != null && !runner.getFixers(resultItem).isEmpty();
    }

    /**
     * Stops at the first row whose wrapper has at least one fixer, through the !result loop
     * condition. For rows A with no fixers and B with fixers, the loop ends after B with true; an
     * empty table gives false.
     */
    private boolean canFixAny() {
        boolean result = false;
        for (int i = 0; i < getFixersTable().getModel().getRowCount() && !result; i++) {
            Object value = getFixersTable().getModel().getValueAt(i, 0);
            if (runner != null && value instanceof CheckerResultWrapper) {
                CheckerResultWrapper item = (CheckerResultWrapper) value;
                result |= !runner.getFixers(item).isEmpty();
            }
        }
        return result;
    }

    /**
     * Both buttons are built from these actions, so enabling or disabling an action updates its
     * button too.
     */
    private void updateButtons() {
        fixAction.setEnabled(!dirty && canFixSelected());
        fixAllAction.setEnabled(!dirty && canFixAny());
    }

    /**
     * Callers set true to block fixing until the panel is refilled by setFragmentModel.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        updateButtons();
    }
}
