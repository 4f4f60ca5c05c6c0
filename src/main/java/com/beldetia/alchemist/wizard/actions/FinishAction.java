/*
 * Starts the progress stage's run, first asking for a yes/no confirmation when the stage is in
 * PostProgress; without a progress stage the action does nothing.
 */
package com.beldetia.alchemist.wizard.actions;

import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.stages.AbstractProgressStage;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Action which starts the progress, asking for confirmation when the progress
 * has already been run.
 * 
 */

public class FinishAction extends WizardAction
{
	private static final long serialVersionUID = -7089181449868063385L;

	private static final String DEFAULT_CONFIRMATION_TITLE = "Execute again";
	private static final String DEFAULT_CONFIRMATION_MESSAGE = "Do you want to run progress again?";

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		WizardApplication<?> wizard = getApplication();
		AbstractProgressStage<?> progressStage = wizard.getProgressStage();

		if (progressStage != null)
		{
			// These are optional property overrides for the dialog text; null values fall back to
			// the class defaults.
			String confirmationTitle = (String) getValue("confirmation-title");
			String confirmationMessage = (String) getValue("confirmation-message");
			
			if (AbstractProgressStage.ProgressState.PostProgress.equals(progressStage.getProgressState()))
			{
				// Any answer other than Yes, including closing the dialog, returns before
				// startProgress is called.
				if (JOptionPane.showConfirmDialog(wizard.getApplicationFrame(), confirmationMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmationMessage, confirmationTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmationTitle, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				{
					return;
				}
			}
			// This is reached in every state except a declined PostProgress confirmation,
			// including a state that is already Progress.
			progressStage.startProgress();
		}
	}
}
