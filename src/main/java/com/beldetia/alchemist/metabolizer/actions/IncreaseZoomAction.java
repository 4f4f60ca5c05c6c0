/*
 * Raises the application zoom by a fixed step of 0.1 on each invocation, so 1.0 becomes 1.1, then
 * 1.2.
 */
package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action for increasing the zoom value.
 */
public class IncreaseZoomAction extends MetabolizerAction {

    private static final long serialVersionUID = -4826428826942051627L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        getApplication().setZoom(getApplication().getZoom() + 0.1f);
    }
}
