package beldetia.marvin.modelling.debug;

/**
 * Receives the verbose messages of a modelling computation.
 */
public abstract class VerbosePrinter {

    /** Prints a message. */
    public abstract void print(String s);

    /** Prints a message with a detail (a null detail prints the message only). */
    public void print(String s, String detail) {
        // Joined by one space, e.g. ("step", "3") prints "step 3".
        print(detail == null ? s : s + " " + detail);
    }
}
