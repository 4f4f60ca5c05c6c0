/*
 * Opens the license manager dialog through LicenseManagerHelper, with the application frame as its
 * parent; the action keeps no state of its own.
 */
package com.beldetia.alchemist.metabolizer.actions;

import com.beldetia.alchemist.marvin.utils.LicenseManagerHelper;

import java.awt.event.ActionEvent;

/**
 * Shows license manager dialog.
 */
public class LicenseManagerAction extends MetabolizerAction {
	
	private static final long serialVersionUID = -2743478434037683327L;
	
	@Override
	public void actionPerformed(final ActionEvent ae) {
		LicenseManagerHelper.showLicenseManager(getApplication().getApplicationFrame());
	}

}
