package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action for resetting the zoom value to default.
 */
public class ResetZoomAction extends MetabolizerAction {

    private static final long serialVersionUID = 7944901345735864342L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        // 1 is the default zoom, undoing every increase or decrease.
        getApplication().setZoom(1f);
    }
}
