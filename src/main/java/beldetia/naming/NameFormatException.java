package beldetia.naming;

/**
 * Thrown when a name cannot be converted to a structure.
 */
public class NameFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public NameFormatException(String message) {
        super(message);
    }

    public NameFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The name was recognized, but its conversion is switched off by an option or failed on the
     * way (e.g. a lookup service could not be reached): the other converters need not try it.
     */
    public static class FilteredCase extends NameFormatException {

        private static final long serialVersionUID = 1L;

        /**
         * As a subclass, it is also caught by handlers of NameFormatException, so it must be
         * caught first to be told apart.
         */
        public FilteredCase(String message) {
            super(message);
        }

        public FilteredCase(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
