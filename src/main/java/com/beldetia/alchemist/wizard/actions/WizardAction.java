package com.beldetia.alchemist.wizard.actions;

import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.wizard.WizardApplication;

import javax.swing.AbstractAction;

/**
 * Base class for wizard actions.
 */

abstract class WizardAction extends AbstractAction
{
	private static final long serialVersionUID = -6897901615852114612L;

	/**
	 * Returns the current wizard application object was passed by the action property.
	 * 
	 * @param <T> the type of the workflow state
	 * @return the wizard application or the <b>null</b> if application is not found in the
	 *         action properties 
	 */
	@SuppressWarnings("unchecked")
    protected <T> WizardApplication<T> getApplication()
	{
		// The application is expected under the fully qualified Application class name as the
		// property key.
		Object application = getValue(Application.class.getName());
		// Any other or missing value yields null; the generic type is unchecked and trusted to
		// match the caller.
		return application instanceof WizardApplication ? (WizardApplication<T>) application : null;
	}
}
