/*
 * Starts a new metabolism document: if the current one is dirty the user is asked whether to save
 * it, then a sketch dialog asks for the substrate, and only an accepted sketch replaces the
 * document. The sketch dialog handler is created on first use and reused afterwards, and the
 * current substrate, if any, is offered as the starting drawing.
 */
package com.beldetia.alchemist.metabolizer.actions;

import beldetia.struc.Molecule;

import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.marvin.utils.ui.SketchDialogHandler;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Creates a new document.
 */
public class NewAction extends MetabolizerAction {
	
	private static final long serialVersionUID = -7896995702740683755L;
	
	private static final String DEFAULT_CONFIRMATION_TITLE = "New Metabolism";
	private static final String DEFAULT_CONFIRMATION_MESSAGE = "The current metabolism is not saved.\nDo you want to save it?";
	
	private SketchDialogHandler dialogHandler = null;

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (getApplication().isDirty()) {
			// Action values under these keys override the default title and message when set; a
			// null value falls back to the constants.
			final String confirmTitle = (String)getValue("confirmation-title");
			final String confirmMessage = (String)getValue("confirmation-message");
			final int confirmation = JOptionPane.showConfirmDialog(
			        getApplication().getApplicationFrame(),
			        confirmMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmMessage,
			        confirmTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmTitle,
                    JOptionPane.YES_NO_CANCEL_OPTION);
			// YES runs the registered "save" action and continues, NO continues without saving,
			// and any other result, such as cancel or closing the prompt, aborts.
			switch (confirmation) {
			case JOptionPane.YES_OPTION:
				getApplication().getFeature(ActionSupport.class).getAction("save").actionPerformed(e);
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				return;
			}
		}

		// Cancelling or dismissing the sketch dialog leaves the current document unchanged.
		if (SketchDialogHandler.Operation.Accept.equals(
		        getDialogHandler().showSketchDialog(
                        "Draw Substrate", 
                        getApplication().getSubstrate() == null ? new Molecule() : getApplication().getSubstrate()))) {
            getApplication().newDocument();
            getApplication().setSubstrate(getDialogHandler().getMolecule());
		}
	}

	private SketchDialogHandler getDialogHandler() {
		if (dialogHandler == null) {
			dialogHandler = new SketchDialogHandler(getApplication().getApplicationFrame());
		}
		
		return dialogHandler;
	}
}
