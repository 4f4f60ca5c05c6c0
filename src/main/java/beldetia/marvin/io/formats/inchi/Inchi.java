package beldetia.marvin.io.formats.inchi;

import net.sf.jniinchi.JniInchiWrapper;
import net.sf.jniinchi.LoadNativeLibraryException;

import java.util.logging.Logger;

/**
 * Loads the native InChI library of JNI-InChI once for the InChI import and export. Where it
 * cannot load on the machine, the failure is logged and the later InChI calls report it
 * themselves (the JNI-InChI wrapper refuses with its load error).
 */
public final class Inchi {

    private static final Logger LOGGER = Logger.getLogger(Inchi.class.getName());

    private static boolean tried;
    private static String loadError;

    private Inchi() {
    }

    /**
     * Loads the native library on the first call.
     * @return true if the library is loaded
     */
    public static synchronized boolean init() {
        if (!tried) {
            // The flag is set before loading, so a failed load is never retried and every later
            // call returns the same answer.
            tried = true;
            try {
                JniInchiWrapper.loadLibrary();
            } catch (LoadNativeLibraryException | LinkageError ex) {
                // Some exceptions carry no message; toString gives at least the class name.
                loadError = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                LOGGER.warning("InChI native library not available: " + loadError);
            }
        }
        // Before the first init, getLoadError is also null, so callers call init first.
        return loadError == null;
    }

    /** The reason the native library could not load, or null if it loaded (or was not tried). */
    public static synchronized String getLoadError() {
        return loadError;
    }
}
