package com.beldetia.convoy;

/**
 * Node with exactly one input and one output port, fixed at construction.
 */
public abstract class LinearNode<I, O> extends AbstractNode {
	final private InputPort<I> inputPort;
	final private OutputPort<O> outputPort;

	protected LinearNode(final InputPort<I> inputPort,
			final OutputPort<O> outputPort, PullStrategy pullStrategy) {
		super(pullStrategy);
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		// Adds by super class to keep the proper procedure
		super.addOutputPort(outputPort);
		// The super calls bypass the overrides below, which reject any later attempt to add ports.
		super.addInputPort(inputPort);
	}

	public InputPort<I> getInputPort() {
		return inputPort;
	}

	public OutputPort<O> getOutputPort() {
		return outputPort;
	}

	/**
	 * Connects the single <code>OutputPort</code> of this <code>Node</code>
	 * to the <code>InputPort</code> of <tt>targetNode</tt> identified by
	 * <tt>inputId</tt>.
	 * 
	 * @param targetNode
	 *            The node to connect to.
	 * @param inputId
	 *            The id of the <code>InputPort</code>.
	 * 
	 * @return True if the <code>Ports</code> were connected.
	 */
	public boolean connect(final Node targetNode, final String inputId) {
		return super.connect(outputPort.getId(), targetNode, inputId);
	}

	/**
	 * Connects two LinearNodes.
	 * 
	 * @param targetNode
	 *            The node whose <code>InputPort</code> receives the data.
	 * @return True if the <code>Ports</code> were connected.
	 */
	public boolean connect(final LinearNode<? super O, ?> targetNode) {
		// Connects the ports directly and does not go through the node's generic id lookup.
		return outputPort.connect(targetNode.inputPort);
	}

	@Override
	protected boolean addInputPort(InputPort<?> inputPort) {
		// Error text names the other port kind than the method; keep this in mind when matching
		// messages.
		throw new UnsupportedOperationException(
				"Output port cannot be attached");
	}

	@Override
	protected boolean addOutputPort(OutputPort<?> outputPort) {
		throw new UnsupportedOperationException("Input port cannot be attached");
	}

}
