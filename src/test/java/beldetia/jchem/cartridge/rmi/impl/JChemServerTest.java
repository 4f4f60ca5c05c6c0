package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Miscellanious;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiServerDesc;
import beldetia.jchem.base.persist.impl.InputData;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * The JChem Server started in this JVM (no database is needed to start it) and reached
 * through its RMI registry as the Oracle side does.
 */
public class JChemServerTest {

    @Test
    public void startLocateAndCallServices() throws Exception {
        // Binding port 0 yields a free port. The socket is closed again so that the server can
        // bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(Files.createTempDirectory("jcserver").toFile(), "jcart.properties");
        try (Writer w = new FileWriter(conf)) {
            w.write("jchem.server.host=localhost\njchem.server.port=" + port + "\nstructure.cache.id=test\n"
                    + "license.dir=" + new File(conf.getParentFile(), "licenses").getPath() + "\n");
        }
        // Starts the server inside this JVM. It is paired with DirectoryImpl.disposeInstance in
        // the finally block.
        AdminImpl.startEmbeddedServer(conf.getPath());
        try {
            RmiDirectory rmiDirectory = new RmiDirectory(new RmiServerDesc("localhost", port));
            Directory directory = rmiDirectory.locate();   // checks the JChem version too
            assertTrue(directory.getEnvironment(null).startsWith("JChem Server "));
            try {
                // The check runs on the server, so the VersionMismatchException arrives wrapped in
                // java.rmi.ServerException, with its cause kept.
                directory.checkVersion("0.0");
                fail("version mismatch accepted");
            } catch (java.rmi.ServerException expected) {
                assertTrue(expected.getCause() instanceof VersionMismatchException);
            }
            Admin admin = (Admin) rmiDirectory.getServer(Directory.ADMIN_SERVER);
            // The dump lists the RMI accept thread of the configured port, so it comes from the
            // JVM serving the registry.
            assertTrue(admin.threadDump().contains("RMI TCP Accept-" + port));
            Miscellanious misc = (Miscellanious) rmiDirectory.getServer(Directory.MISCELLANIOUS_SERVER);
            // exec runs the command and returns its output without the trailing newline.
            assertEquals("a b", misc.exec("echo", new String[] {"a", "b"}));
            // Standardizing Kekulé benzene to SMILES gives the aromatic form.
            assertEquals("c1ccccc1", misc.standardize(new InputData("C1=CC=CC=C1"), null, "smiles", null));
        } finally {
            DirectoryImpl.disposeInstance();
        }
    }
}
