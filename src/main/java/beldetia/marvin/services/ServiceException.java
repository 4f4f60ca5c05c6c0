package beldetia.marvin.services;

/**
 * Signals that a service could not be called or that the service reported an error.
 * The original problem (a network error, a fault returned by the remote side, a missing class
 * of a local service ...) is kept as the cause.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 4920342188571637735L;

    public ServiceException(String message) {
        super(message);
    }

    /**
     * The message is then the cause's toString(), as Throwable sets it.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
