/*
 * Enables the tree nodes currently selected in the application by passing them to its enableNodes
 * method.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action to enable the selected metabolites.
 *
 */
public class EnableMetaboliteAction extends MetabolizerAction {

    private static final long serialVersionUID = -3799188865288170155L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getApplication().enableNodes(getApplication().getSelectedNodes());
    }
}
