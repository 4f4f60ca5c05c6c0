/*
 * Disables the tree nodes currently selected in the application by passing them to its
 * disableNodes method.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action to disable the selected metabolites.
 *
 */
public class DisableMetaboliteAction extends MetabolizerAction {

    private static final long serialVersionUID = -5428778127313792685L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getApplication().disableNodes(getApplication().getSelectedNodes());
    }
}
