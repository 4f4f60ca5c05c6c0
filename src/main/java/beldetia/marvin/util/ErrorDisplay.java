package beldetia.marvin.util;

/**
 * Reports errors of a Marvin component to its user. Subclasses decide how (a window, the console).
 */
public abstract class ErrorDisplay {

    /** Reports {@code t} with its own message. */
    public void error(Throwable t) {
        // The null message leaves it to the subclass to show the exception's own message.
        error(null, t);
    }

    /**
     * Reports an error.
     * @param message the text shown, or null to show the exception's message
     * @param t the cause, may be null
     */
    public abstract void error(String message, Throwable t);

    /**
     * Reports an operation the security manager refused (an applet reading files or the clipboard).
     * @param what the refused resource, or null
     */
    public void firewallError(SecurityException ex, Object what) {
        // The resource is added only when given, e.g. "Not allowed by the security settings:
        // clipboard." followed by the advice line.
        error("Not allowed by the security settings" + (what != null ? ": " + what : "")
              + ".\nRun the program as an application or grant the permission.", ex);
    }
}
