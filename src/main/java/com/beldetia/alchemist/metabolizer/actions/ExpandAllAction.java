package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.metabolizer.VirtualNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Action for expanding all reaction paths in the result tree.
 */
public class ExpandAllAction extends MetabolizerAction {

    private static final long serialVersionUID = -336342885632515211L;

    /**
     * Expands each possible node of the result tree.
     * @param e A press action event to trigger the action.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
    	// Nothing to expand without a model root, so the walk is skipped entirely.
    	final JTree tree = getApplication().getTree();
        if (tree.getModel().getRoot() == null) {
            return;
        }
        final List<DefaultMutableTreeNode> parents = new ArrayList<>();
        parents.add((DefaultMutableTreeNode) tree.getModel().getRoot());
        
        // Breadth-first walk: parents are expanded before their children, so each expandPath call
        // targets a path whose ancestors are already expanded.
        while (!parents.isEmpty()) {
            final DefaultMutableTreeNode parent = parents.remove(0);
            // nodes whose only child is a virtual placeholder are left collapsed
            if (parent.getChildCount() == 1 && parent.getChildAt(0) instanceof VirtualNode) {
                continue;
            }
            // A node with no children is still passed here, and JTree ignores expanding a leaf
            // path.
            tree.expandPath(new TreePath(parent.getPath()));
            for (int i = 0; i < parent.getChildCount(); i++) {
                final TreeNode child = parent.getChildAt(i);
                // Only DefaultMutableTreeNode children are queued, because getPath is needed to
                // build the TreePath; other node types are not descended into.
                if (child instanceof DefaultMutableTreeNode) {
                    parents.add((DefaultMutableTreeNode) child);
                }
            }
        }
    }
}
