package com.beldetia.alchemist.wizard.actions;

import java.awt.event.ActionEvent;

/**
 * Action which knows how to navigate back to the previous stage using the defined
 * workflow.
 * 
 */

public class BackAction extends WizardAction
{
	private static final long serialVersionUID = -97352075876236658L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Navigation rules, including whether going back is allowed, are left to the workflow.
		getApplication().getWorkflow().back();
	}
}
