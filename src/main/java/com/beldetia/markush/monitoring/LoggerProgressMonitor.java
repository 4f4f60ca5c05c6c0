/*
 * Writes progress messages to a java.util.logging logger at one level, FINE unless another is
 * given; single steps are not logged, and a failure is logged at WARNING with its cause, then
 * rethrown wrapped in a RuntimeException.
 */
package com.beldetia.markush.monitoring;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerProgressMonitor implements ProgressMonitor {

	private final static Logger logger = Logger.getLogger(LoggerProgressMonitor.class.getName());
	
	private final Level level;
	
	public LoggerProgressMonitor() {
		this(Level.FINE);
	}
	
	public LoggerProgressMonitor(final Level level) {
		this.level = level;
	}
	
	@Override
	public void start() {
		logger.log(level, "Process started.");
	}

	@Override
	public void startPhase(String message, int stepCount) {
		// Message and step count fill the {0} and {1} placeholders.
		logger.log(level, "Phase started: {0} ({1} steps)", new Object[]{message, stepCount});
	}

	@Override
	public void nextStep() {
		// individual steps are not logged
	}

	@Override
	public void finish() {
		logger.log(level, "Process finished.");
	}
	
	@Override
	public void abort(final Exception e) {
		logger.log(Level.WARNING, "Process failed. " + e.getMessage(), e);
		throw new RuntimeException(e);
	}
}
