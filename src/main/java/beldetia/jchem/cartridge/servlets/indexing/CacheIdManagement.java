package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.servlets.ModuleInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.metadata.JcMetaDataFunctions;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class is responsible for managing the caches the current JCC talks to. Caches are managed
 * in the format of a semicolon separated list of cache ids. 
 * <P>
 * The cache ids which the current JCC is allowed to have access to is kept in
 * the distributed master property handling facility. 
 * <P>
 * The cache ids which the
 * current JC tables are registered with is kept in the cache registration table. JCC cache ids
 * will be registered with the JC tables of the given user.  
 * <P>
 */
public class CacheIdManagement {

    // Parses and represents the master property value for distributed cache ids
    private static class JccCacheIdMasterList {

        private ArrayList<String> list = new ArrayList<String>();

        /**
         * A null property yields an empty list. StringTokenizer skips empty tokens, so "a;;b"
         * gives two ids.
         */
        public JccCacheIdMasterList(String list) {
            if (list == null) {
                return;
            }
            // we have a list
            StringTokenizer t = new StringTokenizer(list, ";");
            while (t.hasMoreTokens()) {
                this.list.add(t.nextToken());
            }
        }

        /**
         * Keeps the given list itself, so later changes by the caller show up in toString.
         */
        public JccCacheIdMasterList(ArrayList<String> list) {
            this.list = list;
        }

        public ArrayList<String> getList() {
            return list;
        }

        /**
         * Joins the ids with ';', the reverse of the parsing constructor; an empty list gives an
         * empty string.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String cacheId = iterator.next();
                if (buffer.length() > 0) {
                    buffer.append(";");
                }
                buffer.append(cacheId);
            }
            return buffer.toString();
        }
    }

    /**
     * Returns the structure.cache.id of the JCC configuration.
     * 
     * @throws IOException
     */
    public String getMyCacheId() throws IOException {
        return JccConfig.getInstance().getProperty("structure.cache.id");
    }

    /**
     * Registers a cache id with this JCC. This call can be
     * used to remove/add ids at the same time as well. If toAdd is not registered then
     * it will be added. If toRemove!=null, then it will be removed even if it is not in the list
     * 
     * @param connection
     * @param jccOwner
     * @param toAdd
     * @param toRemove
     * @throws Exception
     */
    public void registerCacheIdForJcc(Connection connection, String jccOwner, String toAdd, String toRemove) throws Exception {
        if (toAdd == null) {
            throw new IllegalArgumentException("Cache id must not be null");
        }

        // contains the current master id's
        ArrayList<String> list = getJccCacheIds(connection, jccOwner, true);
        try {
            // Removal happens before the add, so when toRemove equals toAdd the id ends up still
            // present. Only the first occurrence is removed.
            if (toRemove != null) {
                list.remove(toRemove);
            }
            if (!list.contains(toAdd)) {
                list.add(toAdd);
            }
            JccCacheIdMasterList masterList = new JccCacheIdMasterList(list);
            ClientSideSession css = new ClientSideSession(connection, jccOwner);
            JcMetaDataFunctions metaData = new JcMetaDataFunctions(css);
            metaData.setMasterProperty(css.getJccOwner(), "structure.cache.id", masterList.toString());
        } finally {
            // Commits even when an exception was thrown, which persists any partial work done on
            // this connection before the failure.
            connection.commit(); // either successful or not we must commit
        }
    }

    public ArrayList<String> getAllJccCacheIds(UserInfo userInfo, String jccOwner) throws Exception {
        Connection connection = JccConnectionManager.getInstance().getConnection(userInfo, ModuleInfo.create(CacheIdManagement.class, "getAllJccCachIds"));
        try {
            return getAllJccCacheIds(connection, jccOwner);
        } finally {
            JccConnectionManager.getInstance().close(connection);
        }
    }

    public ArrayList<String> getAllJccCacheIds(Connection connection, String jccOwner) throws Exception {
        return getJccCacheIds(connection, jccOwner, false);
    }

    private ArrayList<String> getJccCacheIds(Connection connection, String jccOwner, boolean forUpdate) throws Exception {
        ClientSideSession css = new ClientSideSession(connection, jccOwner);
        JcMetaDataFunctions metaData = new JcMetaDataFunctions(css);
        String cacheIdList = metaData.getMasterProperty(css.getJccOwner(), "structure.cache.id");
        JccCacheIdMasterList list = new JccCacheIdMasterList(cacheIdList);
        return list.getList();
    }

    /**
     * Registers the cache ids of the current JCC with the JC tables of the given user. Cache ids
     * already registered are ignored.
     */
    public void registerCacheIdsForJcb(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName) throws Exception {
        // The flag is set only after the registration returns normally, so any exception leads to
        // rollback in the finally block.
        boolean commit = false;
        ConnectionHandler ch = JccConnectionManager.getInstance().createConnectionHandler(userInfo, jchemPropertiesTableName, ModuleInfo.create(CacheIdManagement.class, "reg cache id for jcb"));
        try {
            registerCacheIdsForJcb(ch, jccOwner, jchemPropertiesTableName);
            commit = true;
        } finally {
            try {
                if (commit) {
                    ch.getConnection().commit();
                } else {
                    ch.getConnection().rollback();
                }
            } finally {
                // The inner finally closes the connection even if commit or rollback itself
                // throws.
                JccConnectionManager.getInstance().close(ch.getConnection());
            }
        }
    }

    public void registerCacheIdsForJcb(ConnectionHandler ch, String jccOwner, String jchemPropertiesTableName) throws Exception {

        // Autocommit is turned on so that each registration commits by itself; that way a
        // duplicate-key failure on one id does not undo the others. The finally block restores
        // manual commit mode.
        ch.getConnection().setAutoCommit(true);
        try {
            // Create table if it does not exist
            TableInfo.createCacheRegistrationTableWithProperty(ch);

            // collect all registered cache ids for a table
            ArrayList<String> cacheIds = getJccCacheIds(ch.getConnection(), jccOwner, false);
            CacheRegistrationUtil cru = new CacheRegistrationUtil(ch);

            // loop and register
            Iterator<String> iterator = cacheIds.iterator();
            while (iterator.hasNext()) {
                String cacheId = iterator.next();
                try {
                    cru.registerPermanentCache(cacheId);
                } catch (SQLException sqlException) {
                    // Oracle error code 1 is a unique constraint violation; it means the id is
                    // already registered, which is why registration can be repeated.
                    if (sqlException.getErrorCode() != 1) { // ignore ORA-00001 unique constraint violation, since it means, this cache id has already been inserted for the table
                        throw sqlException;
                    }
                }
            }
        } finally {
            ch.getConnection().setAutoCommit(false);
        }
    }

}
