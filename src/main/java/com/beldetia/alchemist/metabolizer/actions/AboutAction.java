/*
 * Opens the About dialog through the application's AppAbout feature whenever the action fires.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.framework.features.appabout.AppAbout;

import java.awt.event.ActionEvent;

/**
 * Action to display the About dialog.
 *
 */
public class AboutAction extends MetabolizerAction {

    private static final long serialVersionUID = -2122843866582738624L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        getApplication().getFeature(AppAbout.class).showAboutDialog();
    }
}
