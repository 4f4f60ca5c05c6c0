package com.beldetia.alchemist.wizard.actions;

import java.awt.event.ActionEvent;

/**
 * Actions which knows how to navigate next stage.
 * 
 */

public class NextAction extends WizardAction
{
	private static final long serialVersionUID = -3714519477861934429L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Stage validation and whether a next stage exists are handled by the workflow.
		getApplication().getWorkflow().next();
	}
}
