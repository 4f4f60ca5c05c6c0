package com.beldetia.alchemist.framework.features.workflow.ui;

import com.beldetia.alchemist.framework.features.workflow.Stage;
import com.beldetia.alchemist.framework.features.workflow.TransitionAnimation;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Abstract {@link TransitionAnimation} class with basic property change handling and animating.
 */
public abstract class AbstractTransitionAnimation implements TransitionAnimation {
	
	/**
	 * The default animation interval
	 */
	private static final int DEFAULT_INTERVAL = 25;
	
	/**
	 * The source stage
	 */
	protected Stage<?> source = null;
	
	/**
	 * The destination Stage
	 */
	protected Stage<?> destination = null;
	
	/**
	 * The animation direction
	 */
	protected Direction direction = null;
	
	/**
	 * The property change support
	 */
	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	/**
	 * Whether the animation is running
	 */
	protected volatile boolean running = false;
	
	/**
	 * Animation delay interval in milliseconds
	 */
	protected int interval = DEFAULT_INTERVAL;
	
	/**
	 * The root window
	 */
	protected Window root = null;
	
	/**
	 * The thread running the current animation
	 */
	private volatile Thread animationThread = null;
	
	/**
	 * Performs the next tick
	 * 
	 * @return false if the animation has ended
	 * 
	 */
	protected abstract boolean tick();
	
	/**
	 * The animation background thread
	 */
	protected Runnable animationTask = new Runnable() {

		// Runs on a new thread started by animate, so tick and the repaint requests happen off the
		// event dispatch thread.
		@Override
		public void run() {
			// Set here rather than in animate, so isAnimating can still report false for a short
			// time after animate returns.
			running = true;
			
			// tick is called before running is checked, so one more tick still happens after
			// running is cleared from outside.
			while (animationThread == Thread.currentThread() && tick() && running) {
				
				// When the window is known, the whole window is validated and repainted; otherwise
				// only the animation component is repainted.
				final Window window = root;
				if (window != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							window.validate();
							window.repaint();
						}
					});
				}
				else {
					getComponent().repaint(); 
				}
			
				try {
					// Sleeps interval milliseconds between frames; with the default of 25 that is
					// at most about 40 frames per second.
					Thread.sleep(interval);
				}
				catch (InterruptedException e) {
					// An interrupt ends the loop after the current pass instead of leaving it
					// still running.
					running = false;
				}	
			}
			
			boolean current;
			synchronized (AbstractTransitionAnimation.this) {
				current = animationThread == Thread.currentThread();
				if (current) {
					running = false;
				}
			}
			
			// Fired from the animation thread, so listeners receive the end event off the event
			// dispatch thread.
			if (current) {
				propertyChangeSupport.firePropertyChange("animating", true, false);
			}
		}
		
	};
	
	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#isAnimating()
	 */
	@Override
	public boolean isAnimating() {
		return running;
	}
	
	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#animate(com.beldetia.alchemist.framework.features.workflow.Stage, com.beldetia.alchemist.framework.features.workflow.Stage, com.beldetia.alchemist.framework.features.workflow.TransitionAnimation.Direction)
	 */
	@Override
	public synchronized void animate(Stage<?> source, Stage<?> destination, Direction direction) {
		if (isAnimating()) {
			// Replacing animationThread below makes any earlier loop stop on its next check; it is
			// not waited for, so a tick already under way may still finish.
			running = false;
		}
		
		this.source = source;
		this.destination = destination;
		this.direction = direction;
		
		// The window is looked up from the source component, or from the destination when there is
		// no source; if neither exists, root stays null.
		JComponent component = source != null ? source.getComponent() : (destination != null ? destination.getComponent() : null);
		
		if (component != null) {
			root = SwingUtilities.getWindowAncestor(component);
		}
		else {
			root = null;
		}
		
		// The flag is set on the new thread, so the "animating" start event below can come before
		// or after the loop begins.
		animationThread = new Thread(animationTask);
		animationThread.start();
		
		propertyChangeSupport.firePropertyChange("animating", false, true);
	}
	
	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.beldetia.alchemist.framework.features.workflow.TransitionAnimation#removePropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

}
