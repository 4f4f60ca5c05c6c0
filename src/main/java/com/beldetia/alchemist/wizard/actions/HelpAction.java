package com.beldetia.alchemist.wizard.actions;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Action which will shows help if defined. 
 * 
 */

public class HelpAction extends WizardAction
{
	private static final long serialVersionUID = -2042071215409035772L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// if help could not be shown, a warning dialog is displayed
		if (!getApplication().getAppHelp().showHelp())
		{
			// The help component reports failure through its return value, so the user is warned
			// here instead of seeing nothing.
			JOptionPane.showMessageDialog(getApplication().getApplicationFrame(), "Can not access help documentation.", "Help not found", JOptionPane.WARNING_MESSAGE);
		}
	}
}
