/*
 * Callbacks that report a process's start, phases, steps, finish and failure.
 */
package com.beldetia.markush.monitoring;

public interface ProgressMonitor {
	
	void start();
	
	void startPhase(String message, int stepCount);
	
	void nextStep();
	
	void finish();
	
	void abort(Exception e);
}
