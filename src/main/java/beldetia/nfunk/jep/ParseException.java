package beldetia.nfunk.jep;

/**
 * Error in parsing or evaluating an expression. It is an {@link org.nfunk.jep.ParseException},
 * so functions written against this package can be run by the JEP parser it hands on to.
 */
public class ParseException extends org.nfunk.jep.ParseException {

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    /**
     * The cause is attached with initCause, so getCause returns it; initCause can succeed only
     * once per throwable.
     */
    public ParseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public ParseException(Throwable cause) {
        // A null cause gives a null message instead of calling toString on null.
        super(cause == null ? null : cause.toString());
        initCause(cause);
    }
}
