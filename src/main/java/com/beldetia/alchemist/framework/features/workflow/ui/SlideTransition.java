/*
 * Slides the destination stage in beside the source stage on its own panel. animate resets the
 * position, picks a step of -10 or +10 percent from the direction and clears both snapshots, then
 * starts the base class thread. Each tick moves the position and captures snapshots of the stage
 * components once they are displayable. It also decides whether the panel may draw those
 * snapshots. Until both exist, the panel paints the live source component instead.
 */
package com.beldetia.alchemist.framework.features.workflow.ui;

import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.TransitionAnimation;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Simple slide {@link TransitionAnimation} class
 */
public class SlideTransition extends AbstractTransitionAnimation {
		
	/**
	 * The current position of the animation in percent
	 */
	protected int position = 0;
	
	/**
	 * The offset of the animation in percent
	 */
	protected int offset = -10;
	
	/**
	 * The canvas the old stage is drawn on
	 */
	private BufferedImage sourceImage = null;
	
	/**
	 * The canvas the new stage is drawn on
	 */
	private BufferedImage destinationImage = null;
	
	/**
	 * Flag to indicate if the animation is currently paintable
	 */
	private volatile boolean paintable = false;
	
	/**
	 * The component displaying the image
	 */
	private final Component component = new JPanel() {
		
		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 8879933783928720838L;
		
		@Override
		protected void paintComponent(Graphics g) {			
			if (paintable) {
				Graphics2D g2 = (Graphics2D) g.create();
				// The source is shifted left by position percent of the destination image width;
				// at position 30 and width 400 it moves 120 pixels left.
				g2.translate(-(destinationImage.getWidth() / 100.0) * position, 0);								
				g2.drawImage(sourceImage, 0, 0, null);
				g2.dispose();
				
				g2 = (Graphics2D) g.create();
				
				// For Backward, First and Custom the destination sits one full width to the left
				// of the source, otherwise one width to the right, so the two images stay edge to
				// edge.
				if (Direction.Backward.equals(direction) || Direction.First.equals(direction) || Direction.Custom.equals(direction)) {
					g2.translate(-(destinationImage.getWidth() / 100.0) * (100 + position), 0);
				}
				else {
					g2.translate((destinationImage.getWidth() / 100.0) * (100 - position), 0);
				}
		
				g2.drawImage(destinationImage, 0, 0, null);
				g2.dispose();
			}
			else {
				if (source != null && source.getComponent().isDisplayable()) {
					source.getComponent().paint(g);
				}
			}
		};
		
	};
	
	
	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#animate(com.beldetia.alchemist.framework.features.workflow.Stage, com.beldetia.alchemist.framework.features.workflow.Stage, com.beldetia.alchemist.framework.features.workflow.TransitionAnimation.Direction)
	 */
	@Override
	public synchronized void animate(Stage<?> source, Stage<?> destination, Direction direction) {
		position = 0;
		// Clearing paintable and the snapshots keeps the panel from drawing images of an earlier
		// stage pair while the new ones are captured.
		paintable = false;
		
		// Backward and First move the position toward -100, and every other direction toward +100.
		if (Direction.Backward.equals(direction) || Direction.First.equals(direction)) {
			offset = -10;
		}
		else {
			offset = 10;
		}
		
		sourceImage = null;
		destinationImage = null;
		
		super.animate(source, destination, direction);
	}
	
	@Override
	protected boolean tick() {
		position += offset;
		
		if (sourceImage == null && source != null && source.getComponent().isDisplayable()) {
			sourceImage = new BufferedImage(source.getComponent().getWidth(), source.getComponent().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			
			try {				
				// Component painting is done on the event dispatch thread; from the animation
				// thread, invokeAndWait blocks until the snapshot is drawn.
				if (SwingUtilities.isEventDispatchThread()) {
					source.getComponent().paint(sourceImage.getGraphics());
				}
				else {
					SwingUtilities.invokeAndWait(new Runnable() {
						
						@Override
						public void run() {
							source.getComponent().paint(sourceImage.getGraphics());
						}
						
					});
				}				
			} catch (Exception e) {
				// A failed capture leaves the image null, so the next tick tries again.
				sourceImage = null;
			}
		}
		
		if (destinationImage == null && destination != null && destination.getComponent().isDisplayable()) {
			destinationImage = new BufferedImage(destination.getComponent().getWidth(), destination.getComponent().getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			
			try {				
				if (SwingUtilities.isEventDispatchThread()) {
					destination.getComponent().paint(destinationImage.getGraphics());
				}
				else {
					SwingUtilities.invokeAndWait(new Runnable() {
						
						@Override
						public void run() {
							destination.getComponent().paint(destinationImage.getGraphics());
						}
						
					});
				}				
			} catch (Exception e) {
				destinationImage = null;
			}
		}
		
		// True while the position is strictly between -100 and 100. With step 10, positions 10 to
		// 90 continue and 100 ends the loop, giving nine moving ticks.
		boolean ended = position > -100 && position < 100;
		
		// Both snapshots must exist before paintComponent dereferences them.
		paintable = ended && sourceImage != null && destinationImage != null;
		
		return ended;
	}
	
	@Override
	public Component getComponent() {
		return component;
	}

}
