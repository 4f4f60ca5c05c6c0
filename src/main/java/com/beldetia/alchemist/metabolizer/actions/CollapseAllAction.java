package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Action for collapsing every reaction path of the result tree, leaving the
 * root's children visible.
 */
public class CollapseAllAction extends MetabolizerAction {

    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        final JTree tree = getApplication().getTree();
        // Only trees of DefaultMutableTreeNode are walked; other models are left unchanged.
        if (!(tree.getModel().getRoot() instanceof DefaultMutableTreeNode)) {
            return;
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // Deepest nodes first, so each collapsed path is not hidden under a collapsed ancestor
        // yet; the root itself stays expanded.
        for (Enumeration<TreeNode> nodes = root.depthFirstEnumeration(); nodes.hasMoreElements();) {
            TreeNode node = nodes.nextElement();
            // Leaves are skipped because they have nothing to collapse. A node whose only child is
            // a VirtualNode is not a leaf, so it is collapsed.
            if (node != root && node instanceof DefaultMutableTreeNode && !node.isLeaf()) {
                tree.collapsePath(new TreePath(((DefaultMutableTreeNode) node).getPath()));
            }
        }
    }
}
