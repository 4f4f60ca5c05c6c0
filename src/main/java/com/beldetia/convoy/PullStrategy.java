package com.beldetia.convoy;

import java.util.Collection;

/**
 * This strategy defines how the input data is pulled from input
 * <code>Ports</code>. A <code>PullStrategy</code> can be implemented in two
 * ways, by pulling data asynchronously (first-come-first-go) and
 * synchronously

 */
public interface PullStrategy {
	/**
	 * Pulls <code>Packets</code> from the collection of <code>InputPorts</code>.
	 *
	 * @param inputPorts All <code>InputPorts</code> which contains data.
	 * @return A <code>Payload</code> which contains all the
	 * <code>Packets</code> got from the <code>InputPorts</code>.
	 */
	Payload pullData(Collection<InputPort<?>> inputPorts);
}
