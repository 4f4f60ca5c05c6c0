package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action to cancel the running calculation in the application.
 *
 */
public class CancelCalculationAction extends MetabolizerAction {

    private static final long serialVersionUID = -3150088515350082651L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only forwards the request, and any ongoing calculation is handled by the application.
        getApplication().cancelCalculation();
    }
}
