package beldetia.marvin.io.formats.inchi.importservices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Finds a free TCP port on the loopback interface.
 */
public final class FreePortProvider {

    private FreePortProvider() {
    }

    /** A port that was free when asked (the operating system picks it). */
    public static int getFreePort() {
        // Port 0 makes the operating system choose a port, bound on loopback only. The socket
        // closes on return, so another process can take the port before it is used.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            s.setReuseAddress(true);
            return s.getLocalPort();
        } catch (IOException ex) {
            throw new UncheckedIOException("No free port", ex);
        }
    }
}
