package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A <code>Payload</code> can contain a single <code>Packet</code> or
 * <code>Packet</code> collection which is the second type of data structure in
 * <code>Convoy</code> that travels from one <code>Node</code> to the other.
 * A <code>Payload</code> collects <code>Packets</code> based on the id of
 * the target <code>InputPort</code>.
 * 
 */
public class Payload {
	/**
	 * The queued <code>Packets</code> by the <code>InputPort</code> id they
	 * are associated with.
	 */
	final private Map<String, Queue<Packet<?>>> packetMap = new HashMap<String, Queue<Packet<?>>>();

	/**
	 * The default <code>InputPort</code> id that is used when pushing or
	 * popping the <code>Payload</code> with no <code>InputPort</code> code
	 * id. When a <code>Payload</code> is created with no explicit default id
	 * then <tt>"default"</tt> is used.
	 */
	private String defaultPortId = null;

	/**
	 * Constructs an empty payload with <tt>"default"</tt> default id.
	 */
	public Payload() {
		this("default");
	}

	/**
	 * Constructs an empty payload with a given default id.
	 */
	public Payload(String defaultPortId) {
		this.defaultPortId = defaultPortId;
	}

	/**
	 * @see #push(String, List)
	 */
	public void push(String portId, Packet<?>... packet) {
		push(portId, Arrays.asList(packet));
	}

	/**
	 * @see #push(List)
	 */
	public void push(Packet<?>... packet) {
		push(defaultPortId, Arrays.asList(packet));
	}

	/**
	 * @see #push(String, List)
	 */
	public void push(List<Packet<?>> packetList) {
		push(defaultPortId, packetList);
	}

	/**
	 * Appends the packets to the ones stored with the given <tt>portId</tt>.
	 * 
	 * @param portId
	 *            The id of the receiver <code>Port</code>.
	 * @param packetList
	 *            The packets to store.
	 */
	public void push(String portId, List<Packet<?>> packetList) {
		Queue<Packet<?>> queue = packetMap.get(portId);
		if (queue == null) {
			queue = new LinkedList<Packet<?>>();
			packetMap.put(portId, queue);
		}
		// Appends in list order, so packets pushed earlier under the same id are popped first.
		queue.addAll(packetList);
	}

	/**
	 * Removes an element from the payload with the given id.
	 * 
	 * @param portId
	 *            Id associated with the element to remove.
	 * 
	 * @return null if payload is empty.
	 */
	public Packet<?> pop(String portId) {
		Queue<Packet<?>> queue = packetMap.get(portId);
		if (queue != null) {
			// The entry is removed before the last packet is taken, so isEmptyPayload() becomes
			// true as soon as every queue is emptied by pop().
			if (queue.size() == 1) {
				packetMap.remove(portId);
			}
			// Returns null for an id with no queue; an empty queue cannot remain in the map
			// through pop().
			return queue.poll();
		}
		return null;
	}

	/**
	 * Removes an element from the payload with default id.
	 * 
	 * @return null if payload is empty.
	 */
	public Packet<?> pop() {
		return pop(defaultPortId);
	}

	/**
	 * Checks whether the payload the <code>InputPort</code> bound with the
	 * given <code>portId</code> is empty.
	 *
	 * @return true if no <code>Packets</code> are stored with the id.
	 */
	public boolean isEmpty(String portId) {
		Queue<Packet<?>> queue = packetMap.get(portId);

		if (queue != null) {
			return queue.isEmpty();
		}
		return true;
	}

	/**
	 * Checks whether the payload the <code>InputPort</code> bound with the
	 * default id is empty.
	 * 
	 * @see #isEmpty(String)
	 */
	public boolean isEmpty() {
		return isEmpty(defaultPortId);
	}

	/**
	 * Checks whether the payload is empty.
	 *
	 * @return true if the payload is empty.
	 */
	public boolean isEmptyPayload() {
		return packetMap.isEmpty();
	}

	/**
	 * Returns all the <code>Packets</code> with the given id and empties the
	 * content.
	 * 
	 * @param portId
	 *            Id associated with the retrieving <code>Packets</code>.
	 * @return empty list if payload is not associated with the given id.
	 */
	public List<Packet<?>> drain(String portId) {
		Queue<Packet<?>> queue = packetMap.get(portId);
		if (queue != null) {
			packetMap.remove(portId);
			// Returns a copy of the queue; the removed queue itself is not handed out.
			return new ArrayList<Packet<?>>(queue);
		}
		// The returned empty list is immutable; callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * @see #drain(String)
	 */
	public List<Packet<?>> drain() {
		return drain(defaultPortId);
	}

	/**
	 * Re-assign all <code>Packets</code> annotated with <code>oldId</code> to
	 * <code>newId</code>. If <code>Packets</code> are already assigned to
	 * <code>newId</code>, then they are overwritten.
	 * 
	 * @param oldId
	 *            The <code>Packets</code> being moved to <code>newId</code>.
	 * @param newId
	 *            The new <code>Packets</code> assignemnt after re-asignment.
	 */
	public void reassignPort(String oldId, String newId) {
		// If oldId is absent, any packets stored with newId are discarded.
		Queue<Packet<?>> queue = packetMap.remove(oldId);
		if (queue != null) {
			packetMap.put(newId, queue);
		} else {
			packetMap.remove(newId);
		}
	}

	/**
	 * @param defaultPortId
	 *            the defaultPortId to set
	 */
	public void setDefaultPortId(String defaultPortId) {
		this.defaultPortId = defaultPortId;
	}

	/**
	 * @return the defaultPortId
	 */
	public String getDefaultPortId() {
		return defaultPortId;
	}

	/**
	 * @return a copy of the stored <code>Packets</code> by port id.
	 */
	public Map<String, List<Packet<?>>> mapify() {
		Map<String, List<Packet<?>>> map = new HashMap<String, List<Packet<?>>>();
		for (String key : packetMap.keySet()) {
			// Lists are fresh copies, but the packets inside are the same objects.
			map.put(key, new ArrayList<Packet<?>>(packetMap.get(key)));
		}
		return map;
	}

	@Override
	public String toString() {
		return new StringBuilder("Payload ").append(packetMap).toString();
	}
}
