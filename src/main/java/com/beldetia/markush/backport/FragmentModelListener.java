package com.beldetia.markush.backport;

import java.util.EventListener;

/**
 * An object that wants to listen for {@link FragmentModel} changes has to
 * implement this interface or one of its subinterfaces.
 */
interface FragmentModelListener extends EventListener {
	
	/**
	 * Called by the {@link FragmentModel} when the model is changed.
	 * @param e object encapsulating the changes
	 */
	void modelChanged(FragmentModelEvent e);
}
