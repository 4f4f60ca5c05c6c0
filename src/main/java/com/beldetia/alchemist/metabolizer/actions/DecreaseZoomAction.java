package com.beldetia.alchemist.metabolizer.actions;

import java.awt.event.ActionEvent;

/**
 * Action to decrease the zoom level by 0.1, down to a minimum of 0.1.
 *
 */
public class DecreaseZoomAction extends MetabolizerAction {

	private static final long serialVersionUID = -4309442630507814687L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Steps down by 0.1 but never below 0.1. Float rounding may leave values slightly off
		// multiples of 0.1.
		getApplication().setZoom(Math.max(getApplication().getZoom() - 0.1F, 0.1F));
	}
}
