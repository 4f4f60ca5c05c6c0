package com.beldetia.alchemist.wizard.actions;

import com.beldetia.alchemist.wizard.stages.AbstractProgressStage;

import java.awt.event.ActionEvent;

/**
 * Action which tries to cancel current progress from toolbar button or from progress popup menu.
 * 
 */

public class CancelAction extends WizardAction
{
	private static final long serialVersionUID = -5555449156622761806L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		AbstractProgressStage<?> progressStage = getApplication().getProgressStage();
		if (progressStage != null)
		{
			// Cancelling is attempted only while progress is actually running; other states are
			// ignored.
			if (AbstractProgressStage.ProgressState.Progress.equals(progressStage.getProgressState()))
			{
				// The stage may refuse the request, in which case progress continues.
				if (progressStage.requestCancel())
				{
					progressStage.cancelProgress();
				}
			}
		}
	}

}
