package com.beldetia.convoy;

/**
 * <code>ErrorPacket</code> is a special <code>Packet</code>. It contains
 * <code>Exception</code> object that describes an error occurred during
 * processing of input <code>Packets</code>. Generally the occurrence of
 * an <code>ErrorPacket</code> means that no futher packets can be processed
 * correctly and the processing is terminated.
 * 
 */
public class ErrorPacket extends DefaultPacket<Exception> {
	/**
	 * Creates an <code>ErrorPacket</code> for the given
	 * <code>Exception</code> object.
	 */
	public ErrorPacket(Exception exception) {
		// The runtime class of the exception becomes the data type; a null exception fails here
		// with NullPointerException.
		super(exception, exception.getClass());
	}

	/**
	 * @return the exception
	 */
	public Exception getException() {
		return getData();
	}
}
