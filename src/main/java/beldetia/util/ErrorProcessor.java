package beldetia.util;

/**
 * Decides what happens after an error in a batch operation (such as a molecule export).
 */
public interface ErrorProcessor {

    /**
     * Handles an error.
     * @param error the error
     * @return true to go on with the operation, false to stop it
     */
    boolean processError(Throwable error);
}
