package beldetia.automapper;

/**
 * Exception class used by automapper for handling operation errors.
 *
 */
class AutoMapperException extends Exception {
    /**
     * Only thrown by computeMapping, which wraps any failure in it; mapReaction turns it into a
     * false return.
     */
    private static final long serialVersionUID = 1L;

    public AutoMapperException() {
        super();
    }

    public AutoMapperException(String msg) {
        super(msg);
    }

    public AutoMapperException(Throwable e) {
        super(e);
    }

    public AutoMapperException(String msg, Throwable e) {
        super(msg, e);
    }
} // AutoMapperException
