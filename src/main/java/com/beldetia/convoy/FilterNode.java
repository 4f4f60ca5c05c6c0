package com.beldetia.convoy;

import java.util.Collection;

/**
 * <code>FilterNode</code> processes each <code>Packet</code> and evaluates
 * whether it can be forwarded.
 * 
 */
public class FilterNode<T> extends LinearNode<T, T> {

	/**
	 * Input <code>Packet</code> is forwarded if
	 * {@link Filter#isAllowed(Packet) isAllowed(Packet)} returns
	 * <code>true</code>.
	 */
	public interface Filter<T> {
		boolean isAllowed(Packet<T> packet);
	}

	/**
	 * Filtering method.
	 */
	protected final Filter<T> filter;

	/**
	 * Creates a <code>FilterNode</code> with {@link InputPort} containing
	 * type <code>T</code> objects and {@link OutputPort} containing type
	 * <code>T</code> objects.
	 */
	public FilterNode(final Class<T> dataType, final Filter<T> filter) {
		this(new InputPort<T>("input", dataType), new OutputPort<T>("output",
				dataType), filter, new SimplePullStrategy());
	}

	/**
	 * Creates a <code>FilterNode</code> with the given input and output
	 * <code>Port</code> and given <code>Filter</code>.
	 */
	public FilterNode(InputPort<T> input, OutputPort<T> output,
			Filter<T> filter, PullStrategy strategy) {
		super(input, output, strategy);
		this.filter = filter;
	}

	@Override
	protected Payload processNode(final Payload input) {
		Payload output = new Payload(getOutputPort().getId());
		// Drained packets are read from the payload's default id, which the pull strategy sets to
		// this node's single input port.
		@SuppressWarnings("unchecked")
		final Collection<Packet<T>> drainages = (Collection<Packet<T>>) (Collection<?>) input
				.drain();

		for (Packet<T> p : drainages) {
			// The end packet is always forwarded without consulting the filter, so downstream
			// nodes still learn that the stream ended.
			if (EndPacket.<T> getInstance().equals(p) || filter.isAllowed(p)) {
				output.push(p);
			}
		}
		return output;
	}
}
