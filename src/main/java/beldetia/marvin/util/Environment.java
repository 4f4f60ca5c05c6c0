package beldetia.marvin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Facts about the environment the Marvin GUI runs in (applet, Java Web Start, OLE host, administrator
 * rights) and the few process-wide switches the applications set at start-up.
 */
public class Environment {

    /**
     * Volatile, so a switch set on the start-up thread is seen by the event thread.
     */
    private static volatile boolean skinEnabled = false;
    private static volatile boolean useDefaultDatatransferConfig = false;

    private Environment() {}

    /**
     * Opens a resource next to the given class. With {@code fileFallback} a resource missing from the
     * class path is looked up as a file under the working directory (path without its leading slash).
     * @throws IOException if neither is found
     */
    public static InputStream getResourceAsStream(Class<?> c, String path, boolean fileFallback)
            throws IOException {
        InputStream in = c.getResourceAsStream(path);
        if (in != null) {
            return in;
        }
        if (fileFallback) {
            // The slash marks a class-path-absolute path. Without stripping it, the file would be
            // looked up at the file-system root. "/conf/a.txt" is read as "conf/a.txt" under the
            // working directory.
            File f = new File(path.startsWith("/") ? path.substring(1) : path);
            if (f.isFile()) {
                return new FileInputStream(f);
            }
        }
        throw new IOException("resource not found: " + path);
    }

    /**
     * Installs the JGoodies Plastic XP look and feel when its classes are on the class path. Without
     * {@code force} a look and feel other than Swing's cross-platform default is left in place.
     * Does nothing when Plastic cannot be loaded.
     */
    public static void installPlasticLookAndFeel(boolean force) {
        LookAndFeel current = UIManager.getLookAndFeel();
        // A null look and feel, or Swing's cross-platform one, counts as "not chosen yet" and may
        // be replaced.
        if (!force && current != null
            && !current.getClass().getName().equals(UIManager.getCrossPlatformLookAndFeelClassName())) {
            return;
        }
        try {
            // Loaded by name, so Plastic is not needed to compile or run. A missing class or a
            // failing constructor falls into the catch.
            Class<?> laf = Class.forName("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.setLookAndFeel((LookAndFeel) laf.getDeclaredConstructor().newInstance());
        } catch (Exception | LinkageError ex) {
            // Plastic is optional: the current look and feel stays.
        }
    }

    /** True when the process may write below the system-wide installation (root, or Windows admin). */
    public static boolean isAdmin() {
        // A missing os.name reads as "", so the check falls through to the non-Windows test.
        String os = System.getProperty("os.name", "");
        if (os.startsWith("Windows")) {
            String sysroot = System.getenv("SystemRoot");
            // Administrator rights are judged by write access to System32 under SystemRoot. An
            // unset SystemRoot gives false.
            return sysroot != null && new File(sysroot, "System32").canWrite();
        }
        // On other systems only the user name root counts.
        return "root".equals(System.getProperty("user.name"));
    }

    /** True when running inside a browser applet (the Java plug-in sets {@code javaplugin.version}). */
    public static boolean isApplet() {
        return System.getProperty("javaplugin.version") != null;
    }

    /** True when started by Java Web Start ({@code javawebstart.version} is set). */
    public static boolean isWebstart() {
        return System.getProperty("javawebstart.version") != null;
    }

    /** OLE data transfer needs Windows and a loadable JACOB bridge. */
    public static boolean isOLESupported() {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return false;
        }
        try {
            // Passing false checks that the class is present without running its static
            // initializer.
            Class.forName("com.jacob.com.Dispatch", false, Environment.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    /** Whether the {@code skin} parameter may change the look and feel (applications allow it). */
    public static boolean isSkinEnabled() {
        return skinEnabled;
    }

    public static void setSkinEnabled(boolean enabled) {
        skinEnabled = enabled;
    }

    /** Whether data transfer uses the built-in defaults instead of a user configuration. */
    public static boolean isUseDefaultDatatransferConfig() {
        return useDefaultDatatransferConfig;
    }

    public static void setUseDefaultDatatransferConfig(boolean b) {
        useDefaultDatatransferConfig = b;
    }
}
