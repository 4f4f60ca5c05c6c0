package beldetia.marvin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Opens a configuration file that lies outside the program's jar: the path is taken relative to the
 * directory of the jar (or class folder) the Marvin classes were loaded from, then relative to the
 * working directory.
 */
public class ExternalFileLoader {

    private final String path;

    /** @param path a relative path such as {@code plugins/plugins.properties} */
    public ExternalFileLoader(String path) {
        this.path = path;
    }

    /** A stream of the file, or null if there is none. */
    public InputStream openFileOutJar() {
        // The code base directory is searched first, then the working directory. The first regular
        // file found wins, and an unknown code base is skipped.
        for (File dir : new File[] {codeBaseDir(), new File(".")}) {
            if (dir == null) {
                continue;
            }
            File f = new File(dir, path);
            if (f.isFile()) {
                try {
                    return new FileInputStream(f);
                } catch (IOException e) {
                    // A file that exists but cannot be opened ends the search with null. The
                    // working directory is then not tried.
                    return null;
                }
            }
        }
        return null;
    }

    private static File codeBaseDir() {
        try {
            CodeSource cs = ExternalFileLoader.class.getProtectionDomain().getCodeSource();
            // The code source or its location can be null, for example for classes from the boot
            // class path.
            if (cs == null || cs.getLocation() == null) {
                return null;
            }
            File f = new File(cs.getLocation().toURI());
            // A jar location yields its directory, while a class folder is used as it is.
            return f.isFile() ? f.getParentFile() : f;
        } catch (URISyntaxException | SecurityException e) {
            return null;
        }
    }
}
