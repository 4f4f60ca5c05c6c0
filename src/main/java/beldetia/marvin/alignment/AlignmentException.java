/*
 * Checked exception for a rejected alignment setup, such as bad molecule or atom IDs or unmapped
 * constraints.
 */
package beldetia.marvin.alignment;

public class AlignmentException extends Exception {


    public AlignmentException() {
    }

    public AlignmentException(String message) {
        super(message);
    }

    public AlignmentException(Throwable cause) {
        super(cause);
    }

}
