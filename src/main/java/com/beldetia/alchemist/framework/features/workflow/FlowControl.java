package com.beldetia.alchemist.framework.features.workflow;

import java.beans.PropertyChangeListener;

/**
 * The FlowControl defines and controls the sequence of the stages of a wizard. 
 */
public interface FlowControl<T> {
	
	/** This is the name of the current stage property of the FlowControl */
	static final public String CURRENT_STAGE = "currentStage";
	
	/** Adds a stage for the FlowControl. */
	void addStage(final Stage<T> stage);
	
	/** Removes a stage from the FlowControl. */
	boolean removeStage(final Stage<T> stage);
	
	/** Returns the next stage. */
	Stage<T> getNextStage();
	
	/** Returns the previous stage. */
	Stage<T> getPreviousStage();
	
	/** Returns the current stage. */
	Stage<T> getCurrentStage();
	
	/** Sets the current stage. */
	boolean setCurrentStage(final Stage<T> stage);
	
	/** Returns the first stage. */
	Stage<T> getFirstStage();

	/** Returns the last stage. */
	Stage<T> getLastStage();
	
	/** Returns all the stages of the flow control. */
	Stage<T>[] getAllStages();
	
	/** Returns the state of the flow. */
	T getState();
	
	/** Indicates if the transition is a legal transition. */
	boolean isLegalTransition(final Stage<?> source, final Stage<?> target);
	
	/**
	 * Listeners registered with the CURRENT_STAGE name get old and new Stage values when the
	 * current stage changes.
	 */
	void addPropertyChangeListener(final PropertyChangeListener listener);
	
	void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener);
	
	void removePropertyChangeListener(final PropertyChangeListener listener);
	
	void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener);
	
}
