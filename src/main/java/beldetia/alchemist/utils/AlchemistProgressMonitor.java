package beldetia.alchemist.utils;

/**
 * A running task as the Alchemist application's progress bar follows it: the bar shows the
 * percentage and its label the message, read again on every refresh.
 */
public interface AlchemistProgressMonitor {

    /** The message describing the current step. */
    String getMessage();

    /** The progress, 0 to 100. */
    int getProgressPercent();
}
