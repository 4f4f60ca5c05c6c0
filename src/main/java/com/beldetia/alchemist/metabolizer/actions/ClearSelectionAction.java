package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action to clear selected metabolites in the {@code MetabolizerTree} instance.
 *
 */
public class ClearSelectionAction extends MetabolizerAction {

    private static final long serialVersionUID = -4356787678921087795L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Clears only the tree selection and leaves the metabolites themselves unchanged.
        getApplication().getTree().getSelectionModel().clearSelection();
    }
}
