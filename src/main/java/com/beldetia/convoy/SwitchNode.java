package com.beldetia.convoy;

import java.util.Collection;
import java.util.Set;

/**
 * <code>SwitchNode</code> processes each <code>Packet</code> and evaluates
 * whether it can be forwarded based on the property of a single
 * <code>Packet</code>. This <code>Node</code> waits until a <code>Payload</code>
 * is received and processes it in a single thread.
 * 
 */
public final class SwitchNode<T> extends AbstractNode {

	/**
	 * Input <code>Packet</code> is forwarded to <code>OutputPorts</code>
	 * whose id is in the returned set.
	 */
	public interface Condition<V> {
		Set<String> evaluate(Packet<V> packet);
	}

	private final Condition<T> condition;

	/**
	 * Creates a <code>SwitchNode</code> with the given {@link InputPort},
	 * <code>Condition</code> and {@link OutputPort}s.
	 */
	public SwitchNode(InputPort<T> inputPort, Condition<T> condition,
			Collection<OutputPort<T>> outputPorts) {
		super(new SimplePullStrategy());
		this.condition = condition;
		addInputPort(inputPort);
		for (OutputPort<T> op : outputPorts) {
			addOutputPort(op);
		}
	}

  @Override
	protected Payload processNode(final Payload input) {
		Payload output = new Payload();

		@SuppressWarnings("unchecked")
		final Packet<T> packet = (Packet<T>) input.pop();
		// The end packet goes to every output port regardless of the condition, so every branch
		// learns the stream ended.
		if (EndPacket.<T> getInstance().equals(packet)) {
			// Pushing data into all output ports
			for (OutputPort<?> op : getOutputPorts()) {
				output.push(op.getId(), packet);
			}
		} else {
			// An empty set drops the packet; ids that match no output port still get a payload
			// entry with nobody to receive it.
			for (String portId : condition.evaluate(packet)) {
				output.push(portId, packet);
			}
		}

		return output;
	}
}
