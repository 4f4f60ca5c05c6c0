/*
 * Reports progress on the console with a line per phase and a dot per step; a failure is printed
 * with its stack trace, then rethrown wrapped.
 */
package com.beldetia.markush.monitoring;

public final class ConsoleProgressMonitor implements ProgressMonitor {
	
	private int totalCount;
	
	private int currentCount = 0;

	@Override
	public void start() {
		System.out.println("Process started.");
	}

	@Override
	public void startPhase(String message, int stepCount) {
		System.out.println(message + "... (" + stepCount + " steps)");
		totalCount = stepCount;
		currentCount = 0;
	}

	@Override
	public void nextStep() {
		System.out.print(".");
		currentCount++;
		// Ends the dot row once the phase's step count is reached.
		if (currentCount >= totalCount) {
			System.out.println();
		}
	}
	
	@Override
	public void finish() {
		System.out.println("Process finished.");
	}

	@Override
	public void abort(final Exception e) {
		System.err.println("Process failed:");
		e.printStackTrace();
		throw new RuntimeException(e);
	}
}
