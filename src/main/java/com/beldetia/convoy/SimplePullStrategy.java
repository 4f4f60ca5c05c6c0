package com.beldetia.convoy;

import java.util.Collection;

/**
 * A <code>PullStrategy</code> which pulls one <code>Packet</code> from each
 * input port in turn, waiting on each <code>InputPort</code> until it emits
 * data.

 */
public class SimplePullStrategy implements PullStrategy {

	@Override
	public Payload pullData(Collection<InputPort<?>> inputPorts) {
		final Payload payload = new Payload();

		// Pulls from the ports one by one in collection order; a port with no data holds up the
		// rest until it delivers or is stopped.
		for (InputPort<?> ip : inputPorts) {
			payload.push(ip.getId(), ip.pull());
		}
		// With several ports the default id stays "default", so callers must read each port by its
		// id.
		if (inputPorts.size() == 1) {
			// A single input port becomes the default one
			payload.setDefaultPortId(inputPorts.iterator().next().getId());
		}
		return payload;
	}
}
