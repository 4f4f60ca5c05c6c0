/*
 * Base for runnable tasks: run() calls start, then process(), then finish on success or abort with
 * any thrown exception; the monitor defaults to a logger monitor.
 */
package com.beldetia.markush.monitoring;

public abstract class ProgressMonitorSupport implements Runnable {
	
	protected ProgressMonitor progressMonitor = new LoggerProgressMonitor();
	
	public final void setProgressMonitor(ProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}
	
	protected abstract void process() throws Exception;
	
	@Override
	public final void run() {
		progressMonitor.start();
		try {
			process();
			progressMonitor.finish();
		} catch(Exception e) {
			progressMonitor.abort(e);
		}
	}
}
