/*
 * Inverts the result tree selection by collecting each path from getAllPaths that is not currently
 * selected and making those the new selection, which replaces the old one.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * An action to invert the selection of the result tree of the application.
 */
public class InvertSelectionAction extends MetabolizerAction {

    private static final long serialVersionUID = -1869078297324253656L;

    @Override
    public void actionPerformed(final ActionEvent e) {
    	final JTree tree = getApplication().getTree();
        final TreePath[] paths = getApplication().getAllPaths();
        final List<TreePath> selectedPaths = new ArrayList<>(paths.length);

        for (int i = 0; i < paths.length; i++) {
            if (!tree.isPathSelected(paths[i])) {
                selectedPaths.add(paths[i]);
            }
        }
        
        // For example, with paths A, B and C and only B selected, the selection becomes A and C;
        // if all were selected, the empty array clears the selection.
        tree.setSelectionPaths(selectedPaths.toArray(new TreePath[selectedPaths.size()]));
    }
}
