package com.beldetia.convoy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The ordinary <code>Packet</code>: a data object with its type and a map of named properties.
 */
public class DefaultPacket<T> implements Packet<T> {

	private final T data;
	private final Class<T> dataType;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Creates a packet of the data; the type may be a subclass of <code>T</code>, e.g. the runtime
	 * class of an exception.
	 */
	@SuppressWarnings("unchecked")
	public DefaultPacket(T data, Class<? extends T> dataType) {
		this.data = data;
		// Unchecked cast: getDataType may then return a subclass of T, such as an exception's
		// runtime class.
		this.dataType = (Class<T>) dataType;
	}

	@Override
	public T getData() {
		return data;
	}

	@Override
	public Class<T> getDataType() {
		return dataType;
	}

	@Override
	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public Set<String> getPropertyKeys() {
		// A read-only view; keys added later through setProperty show up in it.
		return Collections.unmodifiableSet(properties.keySet());
	}

	@Override
	public <V> Packet<V> pack(V newData, Class<V> newDataType) {
		DefaultPacket<V> packet = new DefaultPacket<V>(newData, newDataType);
		// The new packet gets its own map, so later changes to either packet's properties don't
		// reach the other. The values are shared.
		packet.properties.putAll(properties);
		return packet;
	}

	@Override
	public String toString() {
		return "Packet " + data + " " + properties;
	}
}
