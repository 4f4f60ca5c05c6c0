package com.beldetia.convoy;

import java.util.Collection;
import java.util.List;

/**
 * <code>ForkNode</code> copies each <code>Packet</code> coming from an
 * <code>InputPort</code> to all connected <code>OutputPort</code>.
 * 
 */
public final class ForkNode<T> extends AbstractNode {

	/**
	 * Creates a <code>ForkNode</code> with given {@link InputPort} and
	 * <code>OutputPort</code>s.
	 */
	public ForkNode(InputPort<T> inputPort, Collection<OutputPort<T>> outputPorts) {
		super(new SimplePullStrategy());
		addInputPort(inputPort);
		for (OutputPort<T> op : outputPorts) {
			addOutputPort(op);
		}
	}

	@Override
	protected Payload processNode(final Payload input) {
		// Default id is unused here; packets are keyed by output port id.
		Payload output = new Payload();
		final List<Packet<?>> packetList = input.drain();
		for (OutputPort<?> op : getOutputPorts()) {
			// Every output port receives the same packet objects, not copies, so a property set
			// downstream is visible on all branches.
			output.push(op.getId(), packetList);
		}
		return output;
	}
}
