package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor cannot be generated for a structure.
 */
public class MDGeneratorException extends Exception {

    public MDGeneratorException() {
    }

    public MDGeneratorException(String message) {
        super(message);
    }

    /**
     * Keeps the cause; GenerateMD wraps SQL, writer and import failures this way.
     */
    public MDGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public MDGeneratorException(Throwable cause) {
        super(cause);
    }
}
