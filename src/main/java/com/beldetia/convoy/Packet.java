package com.beldetia.convoy;

import java.util.Set;

/**
 * Packets are the physical form of data that travels from one pipe to another.
 * 
 */
public interface Packet<T> {

	/**
	 * @return Data object contained by the packet.
	 */
	public T getData();

	/**
	 * @return Data type of the packet.
	 */
	public Class<T> getDataType();

	/**
	 * Stores a data in the packet identified by a key.
	 * 
	 * @param key
	 *            String which identifies the data to store.
	 * @param value
	 *            Data object to store.
	 */
	public void setProperty(String key, Object value);

	/**
	 * Returns the data stored with the given key.
	 * 
	 * @param key
	 *            String which identifies the data to retrieve.
	 * @returns the data object or <code>null</code> when no data is stored with
	 *          key.
	 */
	public Object getProperty(String key);

	/**
	 * Returns the set of keys of the packet.
	 * 
	 * @return Unmodifiable set of keys of the packet.
	 */
	public Set<String> getPropertyKeys();

	/**
	 * Creates a <code>Packet</code> containing the same properties as the
	 * current <code>Packet</code>.
	 * 
	 * @param data
	 *            The data of the <code>Packet</code> to create.
	 * @param dataType
	 *            The data type of the <code>Packet</code> to create.
	 * @return New <code>Packet</code>.
	 */
	public <V> Packet<V> pack(V data, Class<V> dataType);
}
