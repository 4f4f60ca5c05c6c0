package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

import javax.swing.JTree;

/**
 * A simple action to select all results in the result tree of the application.
 */
public class SelectAllAction  extends MetabolizerAction {
    
    private static final long serialVersionUID = 1628267817415970621L;
    
    @Override
    public void actionPerformed(final ActionEvent e) {
    	final JTree tree = getApplication().getTree();
        // The application supplies the set of all result paths, so selection covers what it
        // enumerates rather than only the visible rows.
        tree.setSelectionPaths(getApplication().getAllPaths());
    }
}
