/*
 * Extends the tree selection to every descendant of each selected node, walking the tree model
 * breadth first from the selected paths and then selecting the collected rows.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Action to select all child nodes of selected items
 */
public class SelectSubtreeAction extends MetabolizerAction {

    private static final long serialVersionUID = -3169007461367954223L;

    @Override
    public void actionPerformed(final ActionEvent e) {
    	final JTree tree = getApplication().getTree();
        // Null when nothing is selected, in which case there is nothing to do.
        final TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths == null) {
            return;
        }
        // A set is used because overlapping selections, such as a node selected together with one
        // of its children, reach the same rows more than once.
        final Set<Integer> selectionSet = new HashSet<Integer>();
        final List<TreePath> paths = new ArrayList<TreePath>();
        paths.addAll(Arrays.asList(selectionPaths));
        // Each dequeued path adds its row and enqueues one path per child, so a selected A with
        // children B and C yields rows for A, B and C, then their children.
        while (!paths.isEmpty()) {
            final TreePath path = paths.remove(0);
            selectionSet.add(tree.getRowForPath(path));
            final TreeNode node = (TreeNode) path.getLastPathComponent(); 
            for (int j = 0; j < node.getChildCount(); j++) {
                paths.add(path.pathByAddingChild(node.getChildAt(j)));
            }
        }
        tree.setSelectionRows(toIntArray(selectionSet));
    }
    
}
