package com.beldetia.convoy;

/**
 * Special end node of the graph. A node can be connected to EndNode and the
 * received data can be accessed via method `recieveData`.
 *
 * @param <T> The type of the data which is held by the packets passing through
 *            the end node.
 */
public final class EndNode<T> extends AbstractNode {

    private final InputPort<T> inputPort;

    /**
     * Constructor
     *
     * @param port
     *            The input port to which the node will be connected.
     */
    public EndNode(final InputPort<T> port) {
        super(null);
        inputPort = port;
        // Calls the superclass method directly because this class overrides addInputPort to throw.
        super.addInputPort(port);
    }

    /**
     * Pulls the next packet from the input port and returns its data.
     *
     * @return The received data.
     */
    public T recieveData() {
        // Blocks or fails as the port's pull does; an end packet yields its data, which may be
        // null.
        final Packet<? extends T> nextPacket = getInputPort().pull();
        return nextPacket.getData();
    }

    @Override
    public synchronized void start() {
        // Only the port is started; no worker thread runs for this node, so data is read only via
        // recieveData.
        getInputPort().start();
    }

    @Override
    public synchronized void stop() {
        getInputPort().stop();
    }

    @Override
    protected Payload processNode(final Payload obj) {
        return null;
    }

    public InputPort<T> getInputPort() {
        return inputPort;
    }

    /**
     * Ports are fixed after construction.
     */
    @Override
    protected boolean addInputPort(final InputPort<?> port) {
        throw new UnsupportedOperationException(
                "Output port cannot be attached");
    }

    @Override
    protected boolean addOutputPort(final OutputPort<?> outputPort) {
        throw new UnsupportedOperationException(
                "Input port cannot be attached");
    }
}
