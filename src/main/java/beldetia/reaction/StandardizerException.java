package beldetia.reaction;

/**
 * StandardizerException class
 * @deprecated use {@link beldetia.standardizer.exceptions.StandardizerException} or subclasses of it
 */
@Deprecated
public class StandardizerException extends RxnException {

    /**
     * Checked exception of the deprecated reaction standardizer wrapper; every constructor just
     * forwards to RxnException.
     */
    public StandardizerException() {
        super();
    }

    public StandardizerException(String msg) {
        super(msg);
    }

    public StandardizerException(String msg, Throwable exc) {
        super(msg, exc);
    }

    /**
     * Used where an IllegalArgumentException from the wrapped standardizer is rethrown as this
     * type.
     */
    public StandardizerException(Throwable exc) {
        super(exc);
    }
}
