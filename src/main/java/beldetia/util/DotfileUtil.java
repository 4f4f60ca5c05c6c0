/*
 * Resolves a per-user directory for program files and builds, creates, opens or timestamps files
 * inside it. getDotDir uses a non-empty BELDETIA_HOME as is, otherwise appends dotDirName to the
 * userprofile environment variable or, failing that, user.home. dotDirName is static state set at
 * class load; setDotDirName changes it for every later call. Relative paths given to getDotFile
 * are split on "/" so callers can use that separator on any platform.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Helper class for getting the .+program_name directory. <br>&nbsp;<br>
 * This is the directory where programs store their user specific files (logfiles, etc...).
 * Text files, configuration files, etc...
 */
public class DotfileUtil {

    private static String dotDirName = getDefaultDotDirName();

    /**
     * A "/" separator gives ".beldetia", any other or a missing separator property gives
     * "beldetia".
     */
    private static String getDefaultDotDirName() {
        String sep = System.getProperty("file.separator");
        if (sep == null) {
            sep = "";
        }
        return sep.equals("/") ? (".beldetia") : ("beldetia");
    }

    public static File getDotDir() {
        // The userprofile environment variable takes precedence over the user.home system
        // property.
        String userprofile = System.getenv("userprofile");
        String home = (userprofile != null) ? userprofile : System.getProperty("user.home");
        String dir = dotDirName;
        String beldetia_home = System.getenv().get("BELDETIA_HOME");
        // A non-empty BELDETIA_HOME is used as the directory as it is, without dotDirName
        // appended.
        if (beldetia_home != null && beldetia_home.length() > 0) {
            return new File(beldetia_home);
        }
        return getFile(new File(home), dir);
    }

    public static File getDotFile(String relpath) {
        return getFile(getDotDir(), relpath);
    }

    /**
     * Same path as getDotFile, but missing parent directories are created first, and IOException
     * is thrown if that fails.
     */
    public static File getDotFileWithEnsuredPath(String relpath) throws IOException {
        File f = getFile(getDotDir(), relpath);
        ensureParentExists(f);
        return f;
    }

    /**
     * Unlike getDotFile, f is handed to the File constructor as one child path instead of being
     * split on "/" by getFile.
     */
    public static OutputStream create(String f) throws IOException {
        File file = new File(DotfileUtil.getDotDir(), f);
        ensureParentExists(file);
        return new FileOutputStream(file);
    }

    public static InputStream open(String f) throws IOException {
        File file = new File(DotfileUtil.getDotDir(), f);
        return new FileInputStream(file);
    }

    /**
     * File.lastModified returns 0 when the file does not exist.
     */
    public static long lastModified(String f) {
        File file = new File(DotfileUtil.getDotDir(), f);
        return file.lastModified();
    }

    public static String getDotDirName() {
        return dotDirName;
    }

    public static void setDotDirName(String d) {
        dotDirName = d;
    }

    /**
     * Example: relpath "logs/app.txt" yields f/logs/app.txt; StringTokenizer skips empty tokens,
     * so "a//b" equals "a/b" and an empty relpath returns f itself.
     */
    private static File getFile(File f, String relpath) {
        StringTokenizer st = new StringTokenizer(relpath, "/");
        while (st.hasMoreTokens()) {
            f = new File(f, st.nextToken());
        }
        return f;
    }

    /**
     * Creates only the parent chain, never f. If mkdir fails, it recurses to create the
     * grandparent first and then retries mkdir once. A SecurityException is printed and treated as
     * a failed mkdir; a parent that exists as a plain file, or a path with no parent, throws
     * IOException.
     */
    private static void ensureParentExists(File f) throws IOException {
        String p = f.getParent();
        if (p == null) {
            throw new IOException("Cannot create parent directory");
        }
        f = new File(p);
        boolean success = false;
        try {
            if (f.isDirectory()) {
                return;
            }
            if (f.exists()) {
                throw new IOException("Parent is not a directory");
            }
            success = f.mkdir();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        if (!success) {
            ensureParentExists(f);
            if (!f.mkdir()) {
                throw new IOException("Cannot create parent directory");
            }
        }
    }

    /**
     * Prints the resolved directory, showing which environment or property choice took effect.
     */
    public static void main(String[] args) {
        System.out.println(getDotDir().getAbsolutePath());
    }
}
