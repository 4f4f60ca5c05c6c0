/*
 * Base for an ordered sequence of stages that share one state object: it keeps the stage list and
 * the current stage, and passes every stage's property change events on to its own listeners.
 * setCurrentStage checks the move with the two-argument isLegalTransition, which subclasses
 * supply. It then asks the current stage to leave and the target to enter, and only then updates
 * currentStage and fires CURRENT_STAGE. Either stage can refuse by throwing
 * TransitionVetoException.
 */
package com.beldetia.alchemist.framework.features.workflow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.SwingPropertyChangeSupport;

public abstract class AbstractFlowControl<T>
implements FlowControl<T> {
	
	protected final List<Stage<T>> stages = new ArrayList<Stage<T>>();
	protected T state;
	protected Stage<T> currentStage = null;
	
	/**
	 * The Swing variant delivers events on the event dispatch thread.
	 */
	protected final PropertyChangeSupport propertyChangeSupport = new SwingPropertyChangeSupport(this);
	/**
	 * Re-fires stage events unchanged. It is attached in addStage and detached in removeStage.
	 */
	protected final PropertyChangeListener propertyChangeProxy = new PropertyChangeListener(){
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			propertyChangeSupport.firePropertyChange(evt);
		}
	};
	
	protected AbstractFlowControl() {
		this(null);
	}
	
	protected AbstractFlowControl(T state) {
		this.state = state;
	}
	
	@Override
	public void addStage(Stage<T> stage) {
		stage.addPropertyChangeListener(propertyChangeProxy);
		stages.add(stage);
	}
	
	@Override
	public boolean removeStage(Stage<T> stage) {
		if(stages.remove(stage)) {
			stage.removePropertyChangeListener(propertyChangeProxy);
			return true;
		}
		return false;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Stage<T>[] getAllStages() {
		// Uses a raw Stage array because generic arrays cannot be created.
		return stages.toArray(new Stage[stages.size()]);
	}
	
	@Override
	public boolean setCurrentStage(Stage<T> target) {
		if(isLegalTransition(target)) {
			if(getCurrentStage() != null) {
				try {
					getCurrentStage().leaveStage(state);
				} catch (TransitionVetoException e) { return false; }
			}
			Stage<?> oldValue = currentStage;
			try {
				// A veto here returns false after the old stage has already run leaveStage, and
				// currentStage stays unchanged.
				target.enterStage(state);
			} catch (TransitionVetoException e) { return false; }
			currentStage = target;
			// No event fires when old and new are equal and non-null, so re-selecting the current
			// stage notifies nobody.
			propertyChangeSupport.firePropertyChange(CURRENT_STAGE, oldValue, target);
			return true;
		}
		return false;
	}

	@Override
	public Stage<T> getCurrentStage() {
		return currentStage;
	}

	public boolean isLegalTransition(Stage<?> target) {
		return isLegalTransition(getCurrentStage(), target);
	}
	
	@Override
	public T getState() {
		return state;
	}
	
	public void setState(final T state) {
		this.state = state;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
		
	}

	@Override
	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		
	}

}
