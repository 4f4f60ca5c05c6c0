package com.beldetia.convoy.workflow;

import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Node;
import com.beldetia.convoy.OutputPort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents a workflow that is a set of connected Nodes.
 * 
 */
public class Workflow {

	/**
	 * This class represents a directed connection between two nodes.
	 */
	public static final class Connection {

		private final Node fromNode;
		private final String fromPortId;
		private final Node toNode;
		private final String toPortId;

		/**
		 * Creates a new Connection instance with the given parameters. Nothing is
		 * checked if the types of the output and input ports are the same.
		 * 
		 * @param fromNode
		 *            the source Node of the connection; cannot be null
		 * @param fromPortId
		 *            the identifier of the source OutputPort; cannot be null
		 * @param toNode
		 *            the target Node of the connection; cannot be null
		 * @param toPortId
		 *            the identifier of the target InputPort; cannot be null
		 */
		public Connection(final Node fromNode, final String fromPortId, final Node toNode,
				final String toPortId) {
			this.toNode = toNode;
			this.toPortId = toPortId;
			this.fromNode = fromNode;
			this.fromPortId = fromPortId;
		}

		/**
		 * @return the source Node; cannot be null
		 */
		public Node getFromNode() {
			return fromNode;
		}

		/**
		 * @return the target Node; cannot be null
		 */
		public Node getToNode() {
			return toNode;
		}

		/**
		 * @return the identifier of the source OutputPort for the connection; cannot be null
		 */
		public String getFromPortId() {
			return fromPortId;
		}

		/**
		 * @return the identifier of the target InputPort for the connection; cannot be null
		 */
		public String getToPortId() {
			return toPortId;
		}
	}

	private final List<Node> nodes = new ArrayList<Node>();

	/**
	 * Adds a node to the workflow. If the node already exists, then it won't be
	 * added again.
	 * 
	 * @param node
	 *            the node to add; cannot be null
	 * @return if the node was added successfully, then <code>true</code>;
	 *         otherwise <code>false</code>
	 */
	public boolean add(final Node node) {
		// Nodes are compared with equals, so an equal node counts as present and is not added.
		return !nodes.contains(node) && nodes.add(node);
	}

	/**
	 * Removes a node from the workflow if it exists.
	 * 
	 * @param node
	 *            the node object to remove; cannot be null
	 * @return if the node was removed successfully, then <code>true</code>;
	 *         otherwise <code>false</code>
	 */
	public boolean remove(final Node node) {
		return nodes.remove(node);
	}

	/**
	 * @return the list of nodes in this workflow, but it cannot be used to modify
	 *         the workflow structure. Cannot be null.
	 */
	public List<Node> getNodes() {
		// Returns a copy. Changes to the returned list do not change the workflow.
		return new ArrayList<Node>(nodes);
	}

	/**
	 * This method iterates over every node in the workflow and collects the
	 * connections. The order of the connections in the result is undetermined.
	 * 
	 * @return the set of every connection in the workflow; cannot be null
	 */
	public Set<Connection> getConnections() {
		final Set<Connection> connections = new HashSet<Connection>();

		for (Node node : nodes) {
			for (OutputPort<?> op : node.getOutputPorts()) {
				if (op.getInputPort() != null) {
					// The target is null when no node in this workflow owns the input port, and
					// the Connection then carries a null target node.
					final Node targetNode = getNodeForPort(op.getInputPort());
					connections.add(new Connection(node, op.getId(), targetNode,
							op.getInputPort().getId()));
				}
			}
		}
		return connections;
	}

	public Set<Node> getConnectedNodes(Node node) {
		final Set<Node> connectedNodes = new HashSet<Node>();

		for (OutputPort<?> op : node.getOutputPorts()) {
			// An unconnected port passes null here. No port equals null, so it is skipped.
			final Node cNode = getNodeForPort(op.getInputPort());
			if (cNode != null) {
				connectedNodes.add(cNode);
			}
		}
		return connectedNodes;
	}

	/**
	 * Sets the connections for the workflow. The added connections are not checked
	 * against the types of the input and output ports.
	 * 
	 * @param connections
	 *            the set of connections to add; cannot be null
	 */
	public void setConnections(final Set<Connection> connections) {
		// Ports are looked up by id on the connection's own nodes. Those nodes do not need to be
		// in this workflow.
		for (Connection connection : connections) {
			Node fromNode = connection.getFromNode();
			final OutputPort<?> fromPort = fromNode.getOutputPort(connection.getFromPortId());
			Node toNode = connection.getToNode();
			final InputPort<?> toPort = toNode.getInputPort(connection.getToPortId());
			fromPort.connect(toPort);
		}
	}

	private Node getNodeForPort(final InputPort<?> inputPort) {
		for (Node node : nodes) {
			for (InputPort<?> ip : node.getInputPorts()) {
				if (ip.equals(inputPort))
					return node;
			}
		}
		return null;
	}

	/*
	 * Starts all Nodes in this workflow.
	 */
	public synchronized void start() {
		for (Node node : nodes) {
			node.start();
		}
	}//start()

	/**
	 * This method stops every Node that has no InputPorts.
	 */
	public synchronized void stop() {
		// Only source nodes, those with no input ports, are stopped here. Nodes with input ports
		// are left running.
		for (Node node : nodes) {
			if (node.getInputPorts().isEmpty()) {
				node.stop();
			}
		}
	}//stop()

	/**
	 * True while any node reports running, so it can remain true after stop().
	 */
	public synchronized boolean isRunning() {
		for (Node node : nodes) {
			if (node.isRunning()) {
				return true;
			}
		}
		return false;
	}//isRunning()
}
