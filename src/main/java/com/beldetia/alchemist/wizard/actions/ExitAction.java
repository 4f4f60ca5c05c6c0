/*
 * Closes the application after a yes/no confirmation. It hides the frame, cancels a running
 * progress and lets the current stage leave with the flow's state. It then closes the progress
 * views and disposes the wizard.
 */
package com.beldetia.alchemist.wizard.actions;

import com.beldetia.alchemist.framework.features.workflow.FlowControl;
import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.TransitionVetoException;
import com.beldetia.alchemist.wizard.WizardApplication;
import com.beldetia.alchemist.wizard.stages.AbstractProgressStage;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Action which knows how to close the entire application regarding whether there is any
 * progress running. 
 * 
 */

public class ExitAction extends WizardAction
{
	private static final long serialVersionUID = 6253871878507328588L;

	private static final String DEFAULT_CONFIRMATION_TITLE = "Exit Application";
	private static final String DEFAULT_CONFIRMATION_MESSAGE = "Do you want to exit?";

	/**
	 * Exits application and close all panels so the GC can destroy every views.
	 */
	protected <S, P> void performExit()
	{
		WizardApplication<S> wizard = getApplication();
		AbstractProgressStage<S> progressStage = wizard.getProgressStage();

		// These are optional overrides stored as action properties; a null value falls back to the
		// default title or message above.
		String confirmTitle = (String) getValue("confirmation-title");
		String confirmMessage = (String) getValue("confirmation-message");

		if (JOptionPane.showConfirmDialog(wizard.getApplicationFrame(), confirmMessage == null ? DEFAULT_CONFIRMATION_MESSAGE : confirmMessage, confirmTitle == null ? DEFAULT_CONFIRMATION_TITLE : confirmTitle, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			try
			{
				wizard.getApplicationFrame().setVisible(false);

				// Only a progress in the Progress state is cancelled; in any other state the code
				// goes straight to leaving the current stage.
				if (progressStage != null && AbstractProgressStage.ProgressState.Progress.equals(progressStage.getProgressState()))
				{
					progressStage.cancelProgress();
				}

				// The current stage may be null, and then no leaveStage call is made.
				FlowControl<S> flowControl = wizard.getWorkflow().getFlowControl();
				Stage<S> stage = flowControl.getCurrentStage();
				if (stage != null)
				{
					stage.leaveStage(flowControl.getState());
				}
			}
			catch (TransitionVetoException e)
			{
			}
			finally
			{
				// The nested finally blocks make disposal run even when leaving the stage is
				// vetoed or closing the views throws.
				try
				{
					if (progressStage != null)
					{
						progressStage.closeViews();
					}
				}
				finally
				{
					wizard.dispose();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		performExit();
	}
}
