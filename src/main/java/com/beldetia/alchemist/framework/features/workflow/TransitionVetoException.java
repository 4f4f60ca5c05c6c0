package com.beldetia.alchemist.framework.features.workflow;

/**
 * TransitionVetoException is thrown when the enter of a stage or leave of a stage is vetoed. 
 */
public class TransitionVetoException
extends Exception {

	/**
	 * Checked exception thrown by Stage.enterStage or Stage.leaveStage to refuse a transition;
	 * setCurrentStage then returns false and the current stage stays.
	 */
	private static final long serialVersionUID = 6594990255399796656L;

	public TransitionVetoException() {
		super();
	}
	
	public TransitionVetoException(String message) {
		super(message);
	}
	
	public TransitionVetoException(Throwable cause) {
		super(cause);
	}
	
	public TransitionVetoException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
