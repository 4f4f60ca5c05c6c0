package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for build subgraphs. The design of the container is mirrored
 * to the original graph i.e. subgraphs have the interface of a single node.
 */
public class ContainerNode extends AbstractNode {

    private final List<Node> nodes;
    private final List<Node> inputNodes;
    private final List<Node> outputNodes;

    /**
     * Constructor. Creates a new empty node container.
     */
    public ContainerNode() {
        // The container does not pull data itself; its inner nodes do the work.
        super(null);
        nodes = new ArrayList<Node>();
        inputNodes = new ArrayList<Node>();
        outputNodes = new ArrayList<Node>();
    }

    @Override
    protected Payload processNode(Payload obj) {
        // Never called because start is overridden and runs the inner nodes instead.
        return null;
    }

    @Override
    public synchronized void start() {
        for (Node node : nodes) {
            node.start();
        }
    }

    @Override
    public synchronized void stop() {
        // Only input nodes are stopped; downstream nodes are left to finish on the data and end
        // packets already sent.
        for (Node node : inputNodes) {
            node.stop();
        }
    }

    @Override
    public boolean isRunning() {
        boolean running = false;
        for (Node node : nodes) {
            // Running while any inner node is running.
            running |= node.isRunning();
        }
        return running;
    }

    /**
     * Adds a node to the container.
     *
     * @param node Node to add.
     * @return Returns the operation was successful or not.
     */
    public boolean add(final Node node) {
        if (nodes.contains(node)) {
            return false;
        }
        return nodes.add(node);
    }

    /**
     * Adds a node to the container and exports its input port with the given id
     * to the interface of the subgraph. If you want to access the input port by
     * different id method `addInputPort` must be used. This method marks the node as input node
     * of the graph.
     *
     * @param node
     *            Node to add.
     * @param nodePortID
     *            Id of the exported port.
     * @return Returns the operation was successful or not.
     */
    public boolean addInputNode(final Node node, final String nodePortID) {
        // Fails without changes when the node is already in the container; if the port export
        // fails, the node stays added.
        boolean returnValue = add(node) && inputNodes.add(node);
        if (returnValue) {
            // Exports the inner node's own port object, so the container port shares its id and
            // connections.
            returnValue = addInputPort(node.getInputPort(nodePortID));
        }

        return returnValue;
    }

    /**
     * Adds a node to the container and exports its output port with the given
     * id to the interface of the subgraph. If you want to access the output port by
     * different id method `addOutputPort` must be used. This method marks the node as output node
     * of the graph.
     *
     * @param node
     *            Node to add.
     * @param nodePortID
     *            Id of the exported port.
     * @return Returns the operation was successful or not.
     */
    public boolean addOutputNode(final Node node, final String nodePortID) {
        // As with input nodes, a failed port export leaves the node added and marked.
        boolean returnValue = add(node) && outputNodes.add(node);
        if (returnValue) {
            returnValue = addOutputPort(node.getOutputPort(nodePortID));
        }

        return returnValue;
    }
}
