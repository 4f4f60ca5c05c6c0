package beldetia.marvin.modelling.debug;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects the diagnostics of a modelling run: errors and exceptions, and visualisation contents
 * (structures, tables) of the kinds switched on, all written to the debug printout.
 */
public class Tracer {

    /**
     * Static and atomic, so identifiers stay unique across all tracers and threads.
     */
    private static final AtomicLong IDS = new AtomicLong();

    private final debugPrintout debug;
    private final BitSet visualised = new BitSet();
    private int errorCount = 0;

    public Tracer(debugPrintout debug) {
        this.debug = debug;
    }

    /** A new identifier, unique in this program run. */
    public static String getNewID() {
        // The first call gives "T1", the next "T2", and so on.
        return "T" + IDS.incrementAndGet();
    }

    public debugPrintout getDebug() {
        return debug;
    }

    /** Whether contents of the kind are shown; a shown kind is noted in the debug output. */
    public boolean getVisualisationStateWithNotification(int kind) {
        boolean on = visualised.get(kind);
        if (on && debug != null) {
            debug.println("visualisation " + kind);
        }
        return on;
    }

    /** Writes a content of the kind, if that kind is shown. */
    public void placeVisualisationContent(int kind, String content) {
        if (visualised.get(kind) && debug != null) {
            debug.println(content);
        }
    }

    public void reportError(int code, String message) {
        // Counted even when there is no debug printout.
        errorCount++;
        if (debug != null) {
            // Preceded by an empty line, which sets it apart in the debug output.
            debug.println("ERROR " + code + ": " + message, true);
        }
    }

    public void reportException(Exception e) {
        // Counted like an error; with no writer nothing is printed, but the count still grows.
        errorCount++;
        if (debug != null) {
            debug.println("EXCEPTION: " + e, true);
            // The stack trace goes to the same writer, right after the exception line.
            if (debug.getPrintWriter() != null) {
                e.printStackTrace(debug.getPrintWriter());
            }
        }
    }

    /** The number of errors and exceptions reported. */
    public int getErrorCount() {
        return errorCount;
    }
}
