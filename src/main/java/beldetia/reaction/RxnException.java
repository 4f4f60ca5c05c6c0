package beldetia.reaction;

import beldetia.sss.search.SearchException;

/**
 * Base of the checked exceptions of the reaction package. It is a search exception, as the
 * reactor's work rests on structure search.
 */
public class RxnException extends SearchException {

    private static final long serialVersionUID = 1L;

    public RxnException() {
        super();
    }

    public RxnException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause, so the underlying search failure travels with this exception.
     */
    public RxnException(String msg, Throwable exc) {
        super(msg, exc);
    }

    public RxnException(Throwable exc) {
        super(exc);
    }
}
