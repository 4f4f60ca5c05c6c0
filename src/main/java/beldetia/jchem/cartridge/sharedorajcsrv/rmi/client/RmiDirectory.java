package beldetia.jchem.cartridge.sharedorajcsrv.rmi.client;

import beldetia.jchem.cartridge.sharedorajcsrv.JChemVersionFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.sql.SQLException;

/**
 * Client side access to the JChem Server's {@link Directory}, bound in the RMI registry as
 * {@link Directory#MY_RMI_REGISTRY_NAME}. The registry address is either given or read from
 * the cartridge's master property {@link RmiServerDesc#MASTERPROPERTY_KEY} through a database
 * session. The directory found is cached; unless told otherwise it is checked to run the same
 * JChem version as this side.
 */
public class RmiDirectory {

    /**
     * Shared in this JVM and created on the first call of instance().
     */
    private static RmiDirectory defaultInstance;

    private final DbSession dbSession;
    private final boolean skipVersionCheck;
    private RmiServerDesc rmiServerDesc;
    private Directory directory;

    public RmiDirectory(RmiServerDesc rmiServerDesc) {
        this(rmiServerDesc, false);
    }

    /**
     * @param skipVersionCheck true for servers known to run this very code (search nodes), whose
     *        version is not checked
     */
    public RmiDirectory(RmiServerDesc rmiServerDesc, boolean skipVersionCheck) {
        this.dbSession = null;
        this.rmiServerDesc = rmiServerDesc;
        this.skipVersionCheck = skipVersionCheck;
    }

    private RmiDirectory(DbSession dbSession) {
        this.dbSession = dbSession;
        // Directories found through a database session are always version checked.
        this.skipVersionCheck = false;
    }

    /** The directory of the server registered for the current (Oracle-resident) session. */
    public static synchronized RmiDirectory instance() {
        if (defaultInstance == null) {
            // Bound to the session found at the first call; later calls return this same object.
            defaultInstance = new RmiDirectory(DbSessionBase.getJspSessionInstance());
        }
        return defaultInstance;
    }

    /** The directory of the server registered in the database the session is connected to. */
    public static RmiDirectory instance(DbSession dbSession) {
        // Not cached. Each call gives a new object that reads the address and looks up the
        // directory again.
        return new RmiDirectory(dbSession);
    }

    /**
     * Returns the registry address, reading it from the database on first use; null if no
     * server is registered there.
     */
    public synchronized RmiServerDesc getRmiServerDescLazy() throws SQLException {
        // Read until found. While no server is registered, the field stays null and each call
        // reads the database again.
        if (rmiServerDesc == null && dbSession != null) {
            String hostPort = new JcMetaDataFunctions(dbSession)
                    .getMasterProperty(null, RmiServerDesc.MASTERPROPERTY_KEY);
            // A blank property counts as no registered server; the value is trimmed before
            // parsing.
            if (hostPort != null && hostPort.trim().length() > 0) {
                rmiServerDesc = new RmiServerDesc(hostPort.trim());
            }
        }
        return rmiServerDesc;
    }

    /**
     * Like {@link #getRmiServerDescLazy()}, but fails if no server is registered or the
     * database cannot be read.
     */
    public RmiServerDesc getRmiServerDesc() {
        RmiServerDesc d;
        try {
            d = getRmiServerDescLazy();
        } catch (SQLException e) {
            // Unchecked, so callers need not handle SQLException; the cause is kept.
            throw new IllegalStateException("Cannot read the JChem Server address: " + e.getMessage(), e);
        }
        if (d == null) {
            throw new IllegalStateException("No JChem Server is registered (property "
                    + RmiServerDesc.MASTERPROPERTY_KEY + ")");
        }
        return d;
    }

    /** Returns the (cached) directory of the server. */
    public synchronized Directory locate() throws RemoteException, NotBoundException {
        // Only the first call, or the first after getServer drops a stale directory, looks it up
        // and checks the version.
        if (directory == null) {
            directory = locateBypassCache();
        }
        return directory;
    }

    /**
     * Looks the directory up in the registry again and checks its version.
     *
     * @throws VersionMismatchException if the server runs another JChem version
     */
    public Directory locateBypassCache() throws RemoteException, NotBoundException {
        RmiServerDesc d = getRmiServerDesc();
        Directory dir = (Directory) LocateRegistry.getRegistry(d.host, d.port)
                .lookup(Directory.MY_RMI_REGISTRY_NAME);
        if (!skipVersionCheck) {
            try {
                dir.checkVersion(JChemVersionFunctions.getJChemVersion(dbSession));
            } catch (SQLException e) {
                throw new RemoteException("Cannot read the JChem version of the database", e);
            } catch (ServerException e) {
                // RMI wraps the remote exceptions the server throws; the mismatch is passed on as it is
                if (e.getCause() instanceof VersionMismatchException) {
                    // The mismatch reaches the caller as its own exception, not wrapped.
                    throw (VersionMismatchException) e.getCause();
                }
                // Other server exceptions are passed on unchanged.
                throw e;
            }
        }
        return dir;
    }

    /**
     * Returns a service of the server by name, e.g. {@link Directory#ADMIN_SERVER}. A stale
     * cached directory is looked up again once.
     */
    public Remote getServer(String name) throws RemoteException {
        try {
            try {
                return locate().get(name);
            } catch (java.rmi.ConnectException | java.rmi.NoSuchObjectException e) {
                synchronized (this) {
                    // Reset under the same lock as locate(), so it cannot interleave with a lookup
                    // in progress.
                    directory = null;
                }
                return locate().get(name);
            }
        } catch (NotBoundException e) {
            throw new RemoteException("No JChem Server is bound at " + rmiServerDesc, e);
        }
    }

    /**
     * Asks a server of an old version, which served its directory straight over a socket instead
     * of through an RMI registry: the name of the directory is sent as a serialized object and the
     * answer (the directory or the exception the server raised) is read back the same way.
     *
     * @param timeout connect and read timeout in milliseconds
     * @throws java.net.ConnectException if nothing listens at the address
     * @throws java.net.SocketTimeoutException, java.io.StreamCorruptedException,
     *         java.io.EOFException if the service there speaks another protocol
     */
    public static Directory locateViaSocket(RmiServerDesc desc, int timeout) throws Exception {
        // The socket is closed in every case, also when the answer is an exception.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(desc.host, desc.port), timeout);
            // The read timeout makes a silent service end in SocketTimeoutException instead of
            // waiting forever.
            socket.setSoTimeout(timeout);
            // The request goes out before the input stream is opened. ObjectInputStream's
            // constructor blocks until the peer's stream header arrives, so both sides would
            // otherwise wait.
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(Directory.MY_RMI_REGISTRY_NAME);
            out.flush();
            Object answer = new ObjectInputStream(socket.getInputStream()).readObject();
            // An exception the server raised is rethrown as it is.
            if (answer instanceof Exception) {
                throw (Exception) answer;
            }
            // Any other answer, null included, means an unknown protocol.
            if (!(answer instanceof Directory)) {
                throw new IOException("Unexpected answer from " + desc + ": " + answer);
            }
            return (Directory) answer;
        }
    }
}
