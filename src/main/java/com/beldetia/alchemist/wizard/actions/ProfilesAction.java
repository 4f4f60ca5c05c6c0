/*
 * Shows the profile editor dialog built by the profile support, sized to 80% of the application
 * frame and centered on it, and waits modally until it closes.
 */
package com.beldetia.alchemist.wizard.actions;

import com.beldetia.alchemist.wizard.WizardApplication;

import java.awt.event.ActionEvent;

import javax.swing.JDialog;

/**
 * Action which knows how to show edit wizard profiles dialog.
 * 
 */

public class ProfilesAction extends WizardAction
{
	private static final long serialVersionUID = 3370107723664338875L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		WizardApplication<?> wizard = getApplication();
		JDialog dialog = wizard.getProfileSupport().getProfileEditorDialog(wizard.getProfileEditor());

		// For example, a 1000 by 600 frame gives an 800 by 480 dialog, because the float product
		// is truncated by the int cast.
		int width = (int) (wizard.getApplicationFrame().getWidth() * 0.80f);
		int height = (int) (wizard.getApplicationFrame().getHeight() * 0.80f);
		
		dialog.setSize(width, height);
		dialog.setLocationRelativeTo(wizard.getApplicationFrame());
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModal(true);
		dialog.setVisible(true);
		dialog.dispose();
		dialog = null;
	}
}
