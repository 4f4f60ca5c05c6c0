package com.beldetia.alchemist.wizard.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * Action which knows how to show License Manager tool if defined. It uses 
 * reflection so this action has no compile dependencies on license manager dependencies.
 * 
 */

public class LicenseManagerAction extends WizardAction
{
	private static final long serialVersionUID = -2743478434037683327L;

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Loaded by name so this class compiles and loads without the license manager present.
			Class<?> licenseHelperClass = Class.forName("com.beldetia.alchemist.marvin.utils.LicenseManagerHelper");
			Method method = licenseHelperClass.getMethod("showLicenseManager", Component.class);
			// Null receiver because the method is static; it gets the frame as its parent
			// component.
			method.invoke(null, getApplication().getApplicationFrame());
		}
		catch (Exception e1)
		{
			// Any failure, including the class being absent, ends up in this single error dialog.
			JOptionPane.showMessageDialog(getApplication().getApplicationFrame(), "Can not show License Manager", "License Manager Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
