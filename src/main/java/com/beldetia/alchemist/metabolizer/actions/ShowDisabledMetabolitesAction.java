package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action to toggle disabled metabolites/paths visible on the metabolizer UI.
 */
public class ShowDisabledMetabolitesAction extends MetabolizerAction {

    private static final long serialVersionUID = 8039587133182162773L;

    @Override
    public void actionPerformed(final ActionEvent e) {
        // SELECTED_KEY carries the toggle state already switched by the button or menu item before
        // this runs.
        getApplication().setDisabledNodesVisible((Boolean) getValue(Action.SELECTED_KEY));
    }
}
