package beldetia.jchem.cartridge.config;

import beldetia.jchem.cartridge.install.ServerCtrl;

import beldetia.license.LicenseProcessingException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.AlreadyBoundException;
import java.sql.SQLException;

/**
 * A JChem Server run inside the configuring JVM, with the cartridge's configuration file, so that
 * a new configuration can be tried without starting a server process. The server classes are
 * reached by name, as the {@link beldetia.jchem.cartridge.server.Bootstrapper} does, so the
 * configuration tools do not link against the whole server.
 */
public class EmbeddedJccServer {

    private static final String ADMIN_IMPL = "beldetia.jchem.cartridge.rmi.impl.AdminImpl";
    private static final String DIRECTORY_IMPL = "beldetia.jchem.cartridge.rmi.impl.DirectoryImpl";

    /** Starts the server and registers its directory; returns once it is up. */
    public void start() throws IOException, LicenseProcessingException, AlreadyBoundException,
            InterruptedException, SQLException {
        // This is a reflective call, so the server method must be public and static and take
        // exactly one String.
        call(ADMIN_IMPL, "startEmbeddedServer", ServerCtrl.getConfigFilePath());
    }

    /** Unregisters the server's directory. */
    public void stop() throws IOException {
        try {
            // call declares all the start's exceptions, but stop declares only IOException, so the
            // others are wrapped.
            call(DIRECTORY_IMPL, "disposeInstance");
        } catch (LicenseProcessingException | AlreadyBoundException | InterruptedException | SQLException e) {
            throw new IOException(e);
        }
    }

    /** Calls a static method; the checked exceptions of the server start come through as they are. */
    private static void call(String className, String method, String... args) throws IOException,
            LicenseProcessingException, AlreadyBoundException, InterruptedException, SQLException {
        // getMethod matches by parameter types, so there is one String parameter per argument. No
        // arguments finds a method without parameters.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        try {
            // The null target means only static methods can be called.
            Class.forName(className).getMethod(method, types).invoke(null, (Object[]) args);
        } catch (InvocationTargetException e) {
            // This unwraps the method's own failure, so callers see the server's exception.
            // Anything else, Errors included, ends up as a RuntimeException.
            Throwable c = e.getCause();
            if (c instanceof IOException) throw (IOException) c;
            if (c instanceof LicenseProcessingException) throw (LicenseProcessingException) c;
            if (c instanceof AlreadyBoundException) throw (AlreadyBoundException) c;
            if (c instanceof InterruptedException) throw (InterruptedException) c;
            if (c instanceof SQLException) throw (SQLException) c;
            throw c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible class or method means the server classes are not on the
            // class path or do not match.
            throw new IllegalStateException("The JChem Server classes are not available: " + e, e);
        }
    }
}
