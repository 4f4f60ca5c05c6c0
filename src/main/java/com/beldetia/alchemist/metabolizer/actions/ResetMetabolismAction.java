package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action to reset the metabolism.
 */
public class ResetMetabolismAction extends MetabolizerAction {
    
    private static final long serialVersionUID = 1803890428379477917L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Resets immediately with no confirmation, even when the document is dirty.
        getApplication().resetDocument();
    }
}
