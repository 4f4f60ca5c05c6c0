package com.beldetia.convoy;

import java.util.Collections;
import java.util.Set;

/**
 * <code>EndPacket</code> indicates that all the pending packets are processed
 * and the corresponding node can be stopped by the <code>Controller</code>.
 * <code>EndPacket</code> is a singleton class because objects of the same type
 * can be compared to check whether a packet contains data or it is an
 * <code>EndPacket</code>.
 * 
 */
public final class EndPacket<T> implements Packet<T> {
	/**
	 * Lone packet among all <code>EndPackets</code>.
	 */
	private static final Packet<?> INSTANCE = new EndPacket<Object>();

	/**
	 * @return the instance
	 */
	@SuppressWarnings("unchecked")
	// No method for data manipulation on this type
	public static <T> Packet<T> getInstance() {
		// The cast is unchecked but harmless because an end packet carries no data, so every type
		// parameter can share the one instance.
		return (Packet<T>) INSTANCE;
	}

	/**
	 * Private so that INSTANCE stays the only end packet and equality checks against it identify
	 * end of stream.
	 */
	private EndPacket() {
	};

	@Override
	public T getData() {
		return null;
	}

	@Override
	public Class<T> getDataType() {
		return null;
	}

	@Override
	public Object getProperty(final String key) {
		return null;
	}

	@Override
	public void setProperty(final String key, final Object value) {
		// No properties
	}

	@Override
	public Set<String> getPropertyKeys() {
		return Collections.emptySet();
	}

	@SuppressWarnings("unchecked")
	// Unchecked as this type carries no data
	@Override
	public <V> EndPacket<V> pack(V data, Class<V> dataType) {
		// Returns the shared instance instead of a new packet, so an end packet stays an end
		// packet after repacking.
		return (EndPacket<V>) this;
	}
}
