package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Action to select all nodes, which have the same parent with current selection,
 * including current selection.
 */
public class SelectSiblingsAction extends MetabolizerAction {

    private static final long serialVersionUID = 1936655434338096321L;

    @Override
    public void actionPerformed(final ActionEvent e) {
    	final JTree tree = getApplication().getTree();
        final TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths == null) {
            return;
        }
        // A set removes duplicates when several selected nodes share one parent.
        final Set<Integer> selectionSet = new HashSet<Integer>();
        for (int i = 0; i < selectionPaths.length; i++) {
            // A selected root has no parent path and no siblings; it stays selected.
            final TreePath pppath = selectionPaths[i].getParentPath();
            if (pppath == null) {
                selectionSet.add(tree.getRowForPath(selectionPaths[i]));
                continue;
            }
            final TreeNode ppnode = (TreeNode) pppath.getLastPathComponent();
            for (int j = 0; j < ppnode.getChildCount(); j++) {
                // Rows come from the parent's model children; a child under a collapsed parent
                // yields row -1.
                selectionSet.add(tree.getRowForPath(pppath.pathByAddingChild(ppnode.getChildAt(j))));
            }
        }
        tree.setSelectionRows(toIntArray(selectionSet));
    }
}
