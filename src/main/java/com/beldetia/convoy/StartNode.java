package com.beldetia.convoy;

/**
 * <code>StartNode</code> starts a pipeline with an initiating
 * <code>Packet</code>.
 * 
 */
public final class StartNode<T> extends AbstractNode {
	private final OutputPort<T> outputPort;

  /**
   * Creates a new starting node with its initial {@link OutputPort}.
   */
	public StartNode(final OutputPort<T> outputPort) {
		// No pull strategy, since this node has no input port and is fed by sendData instead.
		super(null);
		this.outputPort = outputPort;
		// Uses the super method because the override below rejects new ports.
		super.addOutputPort(outputPort);
	}

  /**
   * Sends a raw data. {@link DefaultPacket} is automatically created which
   * contains the datum.
   * 
   * @param data The starting data.
   */
	public void sendData(final T data) {
		// The packet is typed with the output port's data type, not the runtime class of data.
		Packet<T> packet = new DefaultPacket<T>(data, getOutputPort()
				.getDataType());
		sendData(packet);
	}

  /**
   * Sends a <code>Packet</code> through the output port.
   * 
   * @param data The starting <code>Packet</code>.
   */
	public void sendData(final Packet<T> data) {
		getOutputPort().push(data);
	}

	/**
	 * Does not do anything.
	 */
	public synchronized void start() {
	}

	/**
	 * Pushes an <code>EndPacket</code> to its only <code>OutputPort</code>.
	 */
	public synchronized void stop() {
		// Signals end of stream downstream; this blocks if the connected input queue is full and
		// throws if the port is disconnected.
		getOutputPort().push(EndPacket.<T> getInstance());
	}

	@Override
	protected Payload processNode(Payload input) {
		return null;
	}

	/**
	 * @return the outputPort
	 */
	public OutputPort<T> getOutputPort() {
		return outputPort;
	}

	@Override
	protected boolean addInputPort(InputPort<?> inputPort) {
		throw new UnsupportedOperationException(
				"Output port cannot be attached");
	}

	@Override
	protected boolean addOutputPort(OutputPort<?> outputPort) {
		throw new UnsupportedOperationException("Input port cannot be attached");
	}
}
