package beldetia.jchem.cartridge.rmi.impl.distributed;

import beldetia.jchem.cartridge.rmi.impl.RmiExceptionHandler;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.distributed.DistributedParameters;
import beldetia.jchem.db.distributed.rmi.NodeAdmin;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.license.LicenseHandler;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The administration service of a search node, called by the master JChem Server: it receives
 * the master's licences, the database user it works for and the distribution settings, and tells
 * about its memory and threads.
 */
public class NodeAdminImpl implements NodeAdmin {
    private static final Logger logger = Logger.getLogger(NodeAdminImpl.class.getName());

    /** The database user whose password the master set on this node. */
    private static volatile String userId;

    /** Takes a licence of the master; the node checks it as any licence. */
    @Override
    public void setLicense(String license) throws RemoteException {
        try {
            LicenseHandler.getInstance().setLicense(license);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    /** Closes the pooled connections of a user (all users for null). */
    @Override
    public void purgeCache(String userName, boolean all) throws RemoteException {
        try {
            JccConnectionManager.getInstance().purgeCache(userName, all);
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    @Override
    public void setUserPassword(String userID, String password) throws RemoteException {
        try {
            JccConnectionManager.getInstance().changeUserInfo(new UserInfo(userID, password));
            // Remembered only after the connection manager accepted the new password.
            userId = userID;
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
        }
    }

    @Override
    public void removeUserPassword() throws RemoteException {
        // Read once into a local, so the null check and the removal use the same value.
        String id = userId;
        if (id != null) {
            JccConnectionManager.getInstance().removePassword(id);
            userId = null;
        }
    }

    /**
     * @param loadCacheUsesConnection whether the node loads its caches through its own database
     *        connection
     * @param searchUsesConnection whether searches on the node use a database connection
     */
    @Override
    public void setDistributedParameters(boolean loadCacheUsesConnection, boolean searchUsesConnection) {
        DistributedParameters.INSTANCE.setLoadCacheUsesConnectionOnNodes(loadCacheUsesConnection);
        DistributedParameters.INSTANCE.setSearchUseConnection(searchUsesConnection);
    }

    @Override
    public GlobalMemoryInfo getGlobalMemoryInfo() {
        return Environment.getInstance().getGlobalMemoryInfo();
    }

    @Override
    public int getIndexingThreadsPerCall() throws RemoteException {
        try {
            return JccConfig.getInstance().getIndexingThreadsPerCall();
        } catch (Throwable t) {
            RmiExceptionHandler.handleError(logger, t);
            // Reached only if the handler returns instead of throwing; 0 is then the answer.
            return 0;
        }
    }

    /** The stacks of all threads of the node. */
    @Override
    public String threadDump() {
        StringBuilder sb = new StringBuilder();
        // Thread.getAllStackTraces gives a snapshot; threads started later are not listed.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            sb.append(e.getKey()).append('\n');
            for (StackTraceElement ste : e.getValue()) {
                sb.append("\tat ").append(ste).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
