package com.beldetia.markush.overlap;

/**
 * Checked exception for failures of the overlap calculation. It also wraps errors raised inside
 * the analysis.
 */
public class MarkushOverlapException extends Exception {

	/**
	 * This value is fixed for serialization compatibility. It must be kept if the class is
	 * changed.
	 */
	private static final long serialVersionUID = -1291157070475632589L;

	/**
	 * Constructs a new <code>MarkushOverlapException</code> with <code>null</code> as its detail
	 * message.
	 */
	public MarkushOverlapException() {
	}

	/**
	 * Constructs a new <code>MarkushOverlapException</code> with the specified detail message.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for
	 *            later retrieval by the {@link #getMessage()} method.
	 */
	public MarkushOverlapException(String message) {
		super(message);
	}

	/**
	 * Constructs a new <code>MarkushOverlapException</code> with the specified detail message and cause.
	 *
	 * <p> Note that the detail message associated with <code>cause</code> is
	 * <em>not</em> automatically incorporated into this exception's detail
	 * message.
	 *
	 * @param  message
	 *         The detail message (which is saved for later retrieval
	 *         by the {@link #getMessage()} method).
	 *
	 * @param  cause
	 *         The cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public MarkushOverlapException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new <code>MarkushOverlapException</code> with the specified cause and a
	 * detail message of <tt>(cause==null ? null : cause.toString())</tt>
	 * (which typically contains the class and detail message of <tt>cause</tt>).
	 *
	 * @param  cause
	 *         The cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public MarkushOverlapException(Throwable cause) {
		// The detail message comes from cause.toString(), or it is null when cause is null.
		super(cause);
	}

}
