/*
 * Cross-fades between two stages on its own panel. Each call to animate resets the source opacity
 * to full and starts the base class animation thread. Each tick of that thread lowers the opacity,
 * while the panel paints the destination and then the source over it.
 */
package com.beldetia.alchemist.framework.features.workflow.ui;

import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.TransitionAnimation;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Fade {@link TransitionAnimation} implementation
 */
public class FadeTransition extends AbstractTransitionAnimation {
		
	/**
	 * The current alpha value of the source stage
	 */
	private float alpha = 1;
	
	/**
	 * The component displaying the image
	 */
	private final Component component = new JPanel() {
		
		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1741033861683600363L;

		@Override
		protected void paintComponent(Graphics g) {
			// The destination is drawn fully opaque underneath, so it shows through as the source
			// fades.
			if (destination != null) {
				Graphics2D gDest = (Graphics2D) g.create();
				destination.getComponent().paint(gDest);
				gDest.dispose();
			}
			
			if (source != null) {
				Graphics2D gSource = (Graphics2D) g.create();
				gSource.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				source.getComponent().paint(gSource);
				gSource.dispose();
			}
		};	
		
	};
	
	
	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#animate(com.beldetia.alchemist.framework.features.workflow.Stage, com.beldetia.alchemist.framework.features.workflow.Stage, com.beldetia.alchemist.framework.features.workflow.TransitionAnimation.Direction)
	 */
	@Override
	public synchronized void animate(Stage<?> source, Stage<?> destination, Direction direction) {
		// Reset before the thread starts, so a repeated call fades from full opacity again.
		alpha = 1;
		
		super.animate(source, destination, direction);
	}
	
	@Override
	protected boolean tick() {
		// Steps go 1, 0.7, about 0.4 and about 0.1, then fall below zero and are clamped. So three
		// ticks return true and the fourth ends the loop.
		alpha -= 0.3f;
		
		if (alpha < 0) {
			alpha = 0;
		}
		
		return alpha != 0;
	}
	
	@Override
	public Component getComponent() {
		return component;
	}

}
