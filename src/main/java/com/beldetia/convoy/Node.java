package com.beldetia.convoy;

import java.util.Set;

/**
 * Each <code>Node</code> implements a data processing method. Therefore the
 * mechanisms which enable the <code>Node</code> to retrieve data from its
 * input <code>Ports</code> and to store results in the output
 * <code>Ports</code> are invisible to other <code>Nodes</code>. Moreover
 * <code>Ports</code> can also act as data buffers. Therefore this interface
 * defines only the protocol of control.
 * 
 */
public interface Node {
	/**
	 * Starts data processing from its input <code>Ports</code> to output
	 * <code>Ports</code>.
	 */
	public void start();

	/**
	 * Stops data processing. The thread of data processing is allowed to finish
	 * its work. If it is blocked, then the blocking is invalidated. After data
	 * processing is finished all its <code>OutputPorts</code> are set
	 * <code>DISCONNECTED</code>.
	 */
	public void stop();

	/**
	 * @return true if the control thread is alive, false otherwise.
	 */
	public boolean isRunning();

	/**
	 * Returns with <code>InputPort</code> identified by <tt>portId</tt>.
	 * @returns null if a <code>Port</code> with <tt>portId</tt> cannot be found.
	 */
	public InputPort<?> getInputPort(String portId);

	/**
	 * @return All <code>InputPort</code>s of this <code>Node</code>
	 */
	public Set<InputPort<?>> getInputPorts();

	/**
	 * Returns with <code>OutputPort</code> identified by <tt>portId</tt>.
	 * @returns null if a <code>Port</code> with <tt>portId</tt> cannot be found.
	 */
	public OutputPort<?> getOutputPort(String portId);

	/**
	 * @return All <code>OutputPort</code>s of this <code>Node</code>
	 */
	public Set<OutputPort<?>> getOutputPorts();
}
