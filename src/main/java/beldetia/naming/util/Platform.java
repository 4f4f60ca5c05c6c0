package beldetia.naming.util;

import java.io.File;

/**
 * Settings and places of the operating system that the naming tools look at.
 */
public class Platform {

    private Platform() {
    }

    /**
     * A setting given as a Java system property or, if that is not set, as an environment
     * variable.
     * @return the value, or null if neither is set
     */
    public static String getSystemVariable(String property, String environmentVariable) {
        String v = System.getProperty(property);
        // An empty property counts as unset, so the environment variable is used.
        if (v == null || v.isEmpty()) {
            v = System.getenv(environmentVariable);
        }
        // Empty values from either source also give null.
        return v == null || v.isEmpty() ? null : v;
    }

    /**
     * A file below one of the Windows program folders ("Program Files", "Program Files (x86)").
     * @param path the path below the program folder
     * @return the file, or null if it is in none of them (or this is not Windows)
     */
    public static File findFileInWindowsProgramFiles(String path) {
        // Variables that are not set are skipped, so systems without them get null. ProgramW6432
        // names the 64-bit folder even to a 32-bit process.
        for (String var : new String[] {"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"}) {
            String dir = System.getenv(var);
            if (dir != null) {
                File f = new File(dir, path);
                if (f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }
}
