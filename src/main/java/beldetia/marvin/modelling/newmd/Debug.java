package beldetia.marvin.modelling.newmd;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The debug switches of the molecular dynamics: a bit mask of what to log (4: temperatures and
 * velocity scaling, 8: energies of each step) and the stream the log goes to.
 */
public final class Debug {

    public static int debuglevel = 0;

    public static PrintStream debugstream = System.err;

    private Debug() {
    }

    /** Sets the level and the log file (standard error when null or unwritable). */
    static void set(int level, String logFile) {
        debuglevel = level;
        // Reset first, so a log file that cannot be opened leaves standard error in use.
        debugstream = System.err;
        if (logFile != null) {
            try {
                // Autoflush writes each line out at once.
                debugstream = new PrintStream(new FileOutputStream(logFile), true);
            } catch (FileNotFoundException e) {
                System.err.println("Cannot open debug log " + logFile + ": " + e.getMessage());
            }
        }
    }
}
