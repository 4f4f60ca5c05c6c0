package beldetia.util;

import java.io.File;
import java.io.IOException;

/**
 * Finds the files shipped with the installation (e.g. configuration files under
 * <code>config/</code>): they are looked up beside the program's jar and in the installation
 * directory above it (the jars are in its <code>lib</code> directory).
 */
public class MarvinConfigUtils {

    private MarvinConfigUtils() {
    }

    /**
     * @param relativePath the file's path relative to the installation, e.g. "config/pKaReg.pka"
     * @return the file's absolute path, or null if it is not there
     */
    public static String searchFileInMarvinPackageDir(String relativePath) {
        File codeBase = new File(FindCodeBase.getCodeBaseDir());
        // The code base is tried first, so a file beside the jar wins over one in the directory
        // above.
        for (File dir : new File[] {codeBase, codeBase.getAbsoluteFile().getParentFile()}) {
            // getParentFile() gives null when the code base is a file system root.
            if (dir == null) {
                continue;
            }
            File f = new File(dir, relativePath);
            if (f.isFile()) {
                try {
                    return f.getCanonicalPath();
                } catch (IOException e) {
                    // The file exists, so when the canonical form cannot be made its absolute path
                    // is still returned.
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
