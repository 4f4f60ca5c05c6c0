package beldetia.enumeration.supergraph;

/**
 * Thrown when a structure cannot be represented as a supergraph.
 */
public class SupergraphException extends Exception {

    private static final long serialVersionUID = 1L;

    public SupergraphException() {
        super();
    }

    /**
     * Carries the checker's message from loadStructure, or the message from saveStructure when
     * nothing was loaded.
     */
    public SupergraphException(String message) {
        super(message);
    }

    public SupergraphException(String message, Throwable cause) {
        super(message, cause);
    }

    public SupergraphException(Throwable cause) {
        super(cause);
    }
}
