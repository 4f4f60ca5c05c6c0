package com.beldetia.alchemist.wizard.actions;

import java.awt.event.ActionEvent;

/**
 * Action which shows the about dialog of the application.
 * 
 */

public class AboutAction extends WizardAction
{
	private static final long serialVersionUID = -2122843866582738624L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Fails with NullPointerException if no wizard application is stored in the action
		// properties.
		getApplication().getAppAbout().showAboutDialog();
	}

}
