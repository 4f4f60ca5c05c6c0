package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Action to select all nodes on path of selected items 
 */
public class SelectPathAction extends MetabolizerAction {
    
    private static final long serialVersionUID = 1852642406383845703L;

    @Override
    public void actionPerformed(final ActionEvent e) {
    	final JTree tree = getApplication().getTree();
        // The result is null when nothing is selected, and there is then nothing to do.
        final TreePath[] selectionPaths = tree.getSelectionPaths();
        if (selectionPaths == null) {
            return;
        }
        final List<Integer> selectionSet = new ArrayList<>(tree.getRowCount());
        for (int i = 0; i < selectionPaths.length; i++) {
            TreePath path = selectionPaths[i]; 
            // Each selected path is walked up to the root, adding every ancestor row; collapsed
            // ancestors never occur since a selected node's ancestors are visible.
            while (path != null) {
                selectionSet.add(tree.getRowForPath(path));
                path = path.getParentPath();
            }
        }
        // Duplicate rows from shared ancestors are kept in the list and passed on together.
        tree.setSelectionRows(toIntArray(selectionSet));
    }
    
}
