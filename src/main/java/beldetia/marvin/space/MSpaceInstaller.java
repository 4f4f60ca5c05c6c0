package beldetia.marvin.space;

import com.jogamp.opengl.JoglVersion;

import javax.media.opengl.GLProfile;

/**
 * Makes the native OpenGL libraries of JOGL available to MarvinSpace. JOGL unpacks its natives
 * from the {@code jogl-all-natives-<platform>} and {@code gluegen-rt-natives-<platform>} jars that
 * lie beside its own jars on the class path and loads them; this class starts that and records
 * the JOGL version found.
 */
public class MSpaceInstaller {

    /** JOGL's name and version, for the About dialog; "JOGL not loaded" until {@link #install}. */
    public static String joglVersion = "JOGL not loaded";

    /**
     * Loads the JOGL natives and initialises the OpenGL profiles.
     * @param verbose prints the JOGL version and the default profile when true
     * @return true when the natives were loaded, false (with the reason on standard error) when not
     */
    public static synchronized boolean install(boolean verbose) {
        // The version is read before the try so that the error message can name it; a failure here
        // is not caught.
        JoglVersion v = JoglVersion.getInstance();
        joglVersion = "JOGL " + v.getImplementationVersion() + " (" + v.getImplementationBuild() + ")";
        try {
            // The natives are loaded here. Throwable is caught because a failed native load
            // surfaces as an Error, such as UnsatisfiedLinkError, not as an Exception.
            GLProfile.initSingleton();
            if (verbose) {
                System.out.println(joglVersion + ", default profile: " + GLProfile.getDefault());
            }
            return true;
        } catch (Throwable t) {
            System.err.println("Cannot load the native OpenGL libraries of " + joglVersion + ": " + t);
            return false;
        }
    }
}
