/*
 * Delegates to showPreferences on the wizard application read from this action's properties, so
 * that property must be set before the action fires.
 */
package com.beldetia.alchemist.wizard.actions;

import com.beldetia.alchemist.wizard.WizardApplication;

import java.awt.event.ActionEvent;

/**
 * Action which knows how to show preferences dialog.
 * 
 */

public class PreferencesAction extends WizardAction
{
	private static final long serialVersionUID = 6903930963638017141L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		WizardApplication<?> wizard = getApplication();
		wizard.showPreferences();
	}
}
