package com.beldetia.convoy;

/**
 * Interface of processing output and input <code>Ports</code>.
 */
public interface Port<T> {

	/**
	 * Status of a <code>Port</code> in data processing.
	 */
	static enum Status {
		/**
		 * <code>Port</code> is not connected. Not data can be pushed to this
		 * kind of <code>Port</code>.
		 */
		DISCONNECTED,
		/**
		 * <code>Port</code> is blocked by data processing. The data flow of
		 * <code>Port</code> is cut.
		 */
		BLOCKED,
		/**
		 * <code>Port</code> can smoothly exchange data.
		 */
		READY
	}

	/**
	 * @return the identifier of this object.
	 */
	public String getId();

	/**
	 * @return the current status of this <code>Port</code>.
	 */
	public Status getStatus();

	/**
	 * @return the data class type of this <code>Port</code>.
	 */
	public Class<T> getDataType();
}
