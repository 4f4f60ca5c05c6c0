/*
 * Static helpers read JVM system properties and environment variables to tell the host OS and
 * launch mode, and choose a per-OS system settings path. Resources are looked up on the classpath
 * first; getResourceAsStream then falls back to the shared codeBase URL, so setCodeBase must run
 * before that fallback can work. Under Web Start, getResource rebuilds jar URLs from the class's
 * code source. downloadURL copies a URL's bytes into a local file. The two instance methods
 * implement SystemInfo by wrapping the static settings-path helper and DotfileUtil.
 */
package beldetia.common.util;

import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BasicEnvironment implements SystemInfo {

    /**
     * Shared by all callers; it stays null until setCodeBase runs, and while it is null
     * getResourceAsStream uses only the classpath.
     */
    protected static URL codeBase = null;

    /**
     * Read only by isSafariOnMac, which also requires macOS and applet mode.
     */
    protected static boolean safariOnMac = false;

    private static final String LINUX_OS_NAME = "Linux";
    private static final String WINDOWS_OS_NAME = "Windows";
    private static final String WINDOWS8_OS_NAME = "Microsoft Windows";
    private static final String MAC_OS_NAME = "Mac OS";

    private static final String OS_IDENTIFIER_PROPERTY = "os.name";

    private static final String APPLET_IDENTIFIER_PROPERTY = "os.name.applet";

    private static final String WEBSTART_IDENTIFIER_PROPERTY = "deployment.javaws.version";
    private static final String WEBSTART_IDENTIFIER_PROPERTY2 = "javawebstart.version";

    private static final String ALLUSERSPROFILEENVIRONMENTVARIABLE = "ALLUSERSPROFILE";

    /**
     * Check if the system is Linux.
     */
    public static boolean isLinux() {
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(LINUX_OS_NAME);
    }

    public static boolean isMacOs() {
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(MAC_OS_NAME);
    }

    public static boolean isWindows() {
        // Two prefixes are needed because a name starting with "Microsoft Windows" does not start
        // with "Windows".
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(WINDOWS_OS_NAME)
                || System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(WINDOWS8_OS_NAME);
    }

    public static boolean isApplet() {
        String prop = System.getProperty(APPLET_IDENTIFIER_PROPERTY);
        // Only the exact value "true" counts; a missing property or any other value gives false.
        return prop != null && prop.equals("true");
    }

    public static boolean isWebstart() {
        // Either property being present is enough; their values are not examined.
        return System.getProperty(WEBSTART_IDENTIFIER_PROPERTY) != null
                || System.getProperty(WEBSTART_IDENTIFIER_PROPERTY2) != null;
    }

    /**
     * Linux is tested before macOS, and every other OS falls through to the Windows branch.
     */
    public static String getSystemSettingsPath() {
        if (isLinux()) {
            return "/etc/beldetia";
        } else if (isMacOs()) {
            return "/Library/BeldeTia";
        } else {
            // we suppose it's Windows
            return System.getenv(ALLUSERSPROFILEENVIRONMENTVARIABLE) + "\\BeldeTia";
        }
    }
    
    public static InputStream getResourceAsStream(Class<?> cl, String filename, boolean ignoreCache) {
        InputStream resource = cl.getResourceAsStream(filename);
        if (resource == null && codeBase != null) {
            try {
                URL url = new URL(codeBase, filename.charAt(0) != '/' ? filename : filename.substring(1));
                URLConnection conn = url.openConnection();
                // With ignoreCache true, URLConnection caching is turned off so a fresh copy is
                // fetched.
                conn.setUseCaches(!ignoreCache);
                resource = conn.getInputStream();
            } catch(MalformedURLException e) {
            } catch(IOException e) {}
        }
        // A malformed URL or an I/O failure is swallowed, so the caller gets null just as when
        // nothing is found.
        return resource;
    }
    
    /**
     * Delegates with ignoreCache false, so cached copies may be used.
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename) {
        return getResourceAsStream(cl, filename, false);
    }

    /**
     * Guesses whether the JVM was started from a shell: it returns false if home equals the
     * working directory, SHELL is unset or is /bin/sh, or, on macOS, TERM is unset; any Throwable
     * also gives false.
     */
    public static boolean checkCommandLine() {
        try {
            String home = System.getProperty("user.home");
            String cwd = System.getProperty("user.dir");
            if (home == null || cwd == null || home.equals(cwd))
                return false;

            String shell = System.getenv("SHELL");
            if (shell == null) return false;
            if (shell.equals("/bin/sh")) return false;

            // The condition reduces to macOS with no TERM variable.
            if (isMacOs() && (!isMacOs() || System.getenv("TERM") == null)) {
                return false;
            }
            return true;
        } catch (Throwable t) {
        }
        return false;
    }
    
    public static boolean isSafariOnMac() {
        return isMacOs() && isApplet() && safariOnMac;
    }

    public static URL getCodeBase() {
        return codeBase;
    }
    
    /**
     * codeBase is assigned before the property is set, so if a SecurityException blocks the
     * property, the field still holds the new URL.
     */
    public static synchronized void setCodeBase(URL url) {
        codeBase = url;
        try {
            System.setProperty("beldetia.marvin.util.codeBase", url.toString());
        } catch (SecurityException ex) {}
    }
    

    /**
     * Getting a resource URL.
     * If a security exception occurs, null is returned.
     */
    public static URL getLocalURL(Class<?> cl, String filename) {
        // Differs from getResource only in that a SecurityException is printed and null is
        // returned.
        URL url = null;
        try {
            url = getResource(cl, filename);
        } catch (SecurityException sex) {
            sex.printStackTrace();
        }
        return url;
    }

    public static URL getResource(Class<?> cl, String filename) {
        URL result = cl.getResource(filename);
        if (isWebstart() && (result != null) && "jar".equals(result.getProtocol())) {
            // A relative name is resolved against the class's package path, as Class.getResource
            // does: for package a.b and "x.png" this gives "/a/b/x.png" and then "jar:<code
            // source>!/a/b/x.png".
            String fullname = filename.startsWith("/") ? filename : ("/" + cl.getPackage().getName().replace('.', '/') + "/" + filename);
            URL classSourceLocationURL = cl.getProtectionDomain().getCodeSource().getLocation();
            String urlString = "jar:" + classSourceLocationURL.toExternalForm() + '!' + fullname;
            try {
                result = new URL(urlString);
            } catch (MalformedURLException muex) {
                muex.printStackTrace();
                // A URL that cannot be built is reported as null, the same as a missing resource.
                result = null;
            }
        }
        return result;
    }

    public static void downloadURL(URL url, File localfile) throws IOException {
        // Bytes are copied in chunks of at most 1000, and each read's actual count is written.
        int buff_size = 1000;
        BufferedInputStream is = new BufferedInputStream(url.openStream());
        File parentDir = localfile.getParentFile();
        // Missing parent directories are created so the FileOutputStream can open the file.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(localfile));
        byte[] buff = new byte[buff_size];
        int size;
        while ((size = is.read(buff, 0, buff_size)) != -1) {
                os.write(buff, 0, size);
        }
        // The output is flushed, then both streams are closed after the copy completes.
        os.flush();
        is.close();
        os.close();
    }

    @Override
    public File getSystemSettingsDir() {
        return new File(getSystemSettingsPath());
    }

    @Override
    public File getUserSettingsDir() {
        // The user directory comes from DotfileUtil, not from the OS checks used for the system
        // directory.
        return DotfileUtil.getDotDir();
    }
}
