package beldetia.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Finds the directory the program's code was loaded from, where files shipped beside it
 * (logs, configuration) are looked up.
 */
public class FindCodeBase {

    /**
     * Returns the code base directory: the directory holding the jar this class was loaded from,
     * or the class directory itself when it was loaded from a directory; the working directory
     * when the location is not known.
     */
    public static String getCodeBaseDir() {
        CodeSource cs = FindCodeBase.class.getProtectionDomain().getCodeSource();
        if (cs != null && cs.getLocation() != null) {
            try {
                // toURI decodes escapes such as %20 in the path. A non-file URL makes the File
                // constructor throw IllegalArgumentException.
                File f = new File(cs.getLocation().toURI());
                File dir = f.isFile() ? f.getParentFile() : f;
                if (dir != null) {
                    return dir.getPath();
                }
            } catch (URISyntaxException | IllegalArgumentException e) {
                // not a file location: fall back to the working directory
            }
        }
        return new File(System.getProperty("user.dir")).getPath();
    }
}
