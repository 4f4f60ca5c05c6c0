package com.beldetia.alchemist.metabolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * J88: the Metabolizer GUI builds its menus from its action definitions, and
 * the tree actions expand computed paths only and collapse them again.
 */
public class MetabolizerApplicationTest {

    @Test
    public void menusAndTreeExpandCollapseActions() {
        MetabolizerApplication application = new MetabolizerApplication();
        try {
            assertEquals(5, application.getMenuBar().getMenuCount());
            ActionSupport actions = application.getFeature(ActionSupport.class);

            DefaultMutableTreeNode root = new DefaultMutableTreeNode("substrate");
            DefaultMutableTreeNode computed = new DefaultMutableTreeNode("metabolite 1");
            DefaultMutableTreeNode pending = new DefaultMutableTreeNode("metabolite 2");
            computed.add(new DefaultMutableTreeNode("metabolite 1.1"));
            pending.add(new VirtualNode());
            root.add(computed);
            root.add(pending);
            JTree tree = application.getTree();
            tree.setModel(new DefaultTreeModel(root));

            actions.getAction("expandall").actionPerformed(new ActionEvent(this, 0, "expandall"));
            assertTrue(tree.isExpanded(new TreePath(computed.getPath())));
            // a node whose children are not computed yet stays collapsed
            assertFalse(tree.isExpanded(new TreePath(pending.getPath())));

            actions.getAction("collapseall").actionPerformed(new ActionEvent(this, 0, "collapseall"));
            assertFalse(tree.isExpanded(new TreePath(computed.getPath())));
            assertTrue(tree.isExpanded(new TreePath(root.getPath())));
        } finally {
            application.dispose();
        }
    }
}
