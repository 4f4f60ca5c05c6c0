package com.beldetia.alchemist.framework.features.workflow;

/**
 * SimpleFlowControl is a simple implementation of FlowControl.
 * It uses a List to hold the stages and by default it allows to choose any stage.
 * It doesn't allow to make transitions between stages those validation return false.  
 */
public class SimpleFlowControl<T>
extends AbstractFlowControl<T> {

	public SimpleFlowControl() {
		this(null);
	}
	
	public SimpleFlowControl(T state) {
		super(state);
	}
	
	/** Inserts the specified stage at the specified position. */
	public void addStage(int index, Stage<T> stage) {
		// Unlike addStage(Stage), stages inserted here get no property change forwarding.
		stages.add(index, stage);
	}
	
	/** Removes the stage at the specified position. */
	public Stage<T> removeStage(int index) {
		return stages.remove(index);
	}
	
	@Override
	public Stage<T> getNextStage() {
		// With no current stage the flow has not started yet, so the next stage is the first one.
		if(currentStage != null) {
			int index = stages.indexOf(currentStage);
			if(0 <= index && index+1 < stages.size())
				return stages.get(index+1);
			else
				return null;
		} else {
			return getFirstStage();
		}
	}

	@Override
	public Stage<T> getPreviousStage() {
		// A current stage that is null or not in the list gives index -1, and the first stage
		// gives 0; both mean there is no previous stage.
		int index = stages.indexOf(currentStage);
		if(index > 0) {
			return stages.get(index-1);
		} else {
			return null;
		}
	}

	@Override
	public Stage<T> getFirstStage() {
		return stages.isEmpty() ? null : stages.get(0);
	}

	@Override
	public Stage<T> getLastStage() {
		return stages.isEmpty() ? null : stages.get(stages.size()-1);
	}

	@Override
	public boolean isLegalTransition(final Stage<?> source, final Stage<?> target) {
		// Moving backwards is always allowed. Moving forward requires every stage from the source
		// up to, but not including, the target to be valid. Staying on the same stage requires the
		// current stage to be valid.
		if(target == null) return false;
		int sourceIndex = stages.indexOf(source), targetIndex = stages.indexOf(target);
		if(targetIndex < sourceIndex) {
			return true;
		} else if(targetIndex == sourceIndex) {
			// If both indexes are -1, for example before the first transition with an unknown
			// target, this runs with a null current stage.
			return getCurrentStage().isValid();
		} else {
			// An unknown source is treated as starting at the first stage, so moving from no stage
			// to index 0 checks nothing.
			if(sourceIndex == -1) sourceIndex = 0;
			for(int i = sourceIndex; i < targetIndex; i++) {
				if(!stages.get(i).isValid())
					return false;
			}
			return true;
		}
	}

}
