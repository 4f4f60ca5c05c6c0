package beldetia.jchem.cartridge.sharedorajcsrv;

import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSessionBase;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Admin;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.client.RmiDirectory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Servlet side caching mechanism for admin properties coming from server side.
 * To use this mechanism, rather use <code>getProperty</code> method, because it
 * make assures that the real property value was cached.
 */
public abstract class AdminProperties {

    public static JCartLogger logger = JCartLogger.getLogger(AdminProperties.class);

    /**
     * Caching strategy: admin property will be cached from first admin
     * database request and it will stand valid until the cache is cleared.
     * The key is the AdminProperty name, the value is the property value.
     */
    private final static Map<String, String> adminProperties =
        Collections.synchronizedMap(new HashMap<String, String>());

    private static Boolean isDistributed;
    private static Boolean isDistributedWithRmi;


    public static String getProperty(String propertyName) throws Exception {

        String propValue;
        // containsKey rather than a null check on get, so a property whose server value is null is
        // still cached and not fetched again.
        if (adminProperties.containsKey(propertyName)) {
            propValue = adminProperties.get(propertyName);
            // This property is skipped in the debug output because the server side logging path
            // reads it on every log call.
            if (logger.isDebugEnabled() &&
                !("serverSideJspLogEnabled".equals(propertyName)))
                logger.debug(propertyName + " returning " + propValue +
                             " from cache");
        } else {
            // Only a cache miss costs a remote call to the admin server; later calls for the same
            // name are served locally until clearPropertyCache.
            Admin admin =
                (Admin)RmiDirectory.instance().getServer("AdminServer");
            propValue = admin.getProperty(propertyName);
            // The map is synchronized, but the check and fetch are not one step, so concurrent
            // misses may each fetch and store the same value.
            adminProperties.put(propertyName, propValue);
            if (logger.isInfoEnabled())
                logger.info(propertyName + " returning " + propValue);
        }
        return propValue;
    }


    /**
     * Clears the AdminProperties cache. Note, that it's not thread safe
     * during request processing.
     */
    public static void clearPropertyCache() {
        adminProperties.clear();
        // Resetting the two flags to null makes the next isDistributed... call ask the server
        // again.
        isDistributed = null;
        isDistributedWithRmi = null;
        if (logger.isDebugEnabled())
            logger.debug("cached properties cleared");
    }
    
    public static void main(String[] args) {
        System.out.println(adminProperties.containsKey("asdf"));
        adminProperties.put("asdf", null);
        System.out.println(adminProperties.containsKey("asdf"));
    }


    /* ---=== Tool methods ===--- */

    /**
     * Returns true if distruted storage (distributed storage in the same JVM or
     * rmi distributed storage) is enabled.
     *
     * @return true if distruted storage (distributed storage in the same JVM or
     *         rmi distributed storage) is enabled
     */
    public static boolean isDistributedEnabled() {
        // Null means not yet fetched; a failure below returns false without caching, so the lookup
        // is retried on the next call.
        if (isDistributed == null) {
            try {
                Admin admin;
                // Inside the database the admin server is reached through RMI; elsewhere an
                // implementation class is loaded by name and instantiated directly.
                if (DbSessionBase.isOracleResident()) {
                    admin =
                            (Admin)RmiDirectory.instance().getServer("AdminServer");
                } else {
                    admin =
                            (Admin)Class.forName("beldetia.jchem.cartridge.rmi.impl.AdminImpl").newInstance();
                }
                // Boolean of a string is true only for "true" ignoring case, so a null or any
                // other value, such as a file path, counts as false here.
                boolean distributedValue =
                    new Boolean(admin.getProperty("distributed.in.same.jvm")) ||
                    new Boolean(admin.getProperty("search.node.list.file"));
                isDistributed =
                        new Boolean(distributedValue);
            } catch (Exception e) {
                if (logger.isWarningEnabled())
                    logger.warning("error during getting distributed property: " +
                                   e.getMessage());
                return false;
            }
        }
        return isDistributed;
    }

    /**
     * Returns true if rmi distributed search is enabled.
     *
     * @return true if rmi distributed search is enabled
     */
    public static boolean isDistributedWithRmi() {
        // Same lazy caching as isDistributedEnabled: null means unknown, and errors return false
        // without storing a value.
        if (isDistributedWithRmi == null) {
            try {
                Admin admin;
                if (DbSessionBase.isOracleResident()) {
                    admin =
                            (Admin)RmiDirectory.instance().getServer("AdminServer");
                } else {
                    admin =
                            (Admin)Class.forName("beldetia.jchem.cartridge.rmi.impl.AdminImpl").newInstance();
                }
                isDistributedWithRmi =
                        new Boolean(admin.getProperty("search.node.list.file"));
            } catch (Exception e) {
                if (logger.isWarningEnabled())
                    logger.warning("error during getting distributed with rmi property: " +
                                   e.getMessage());
                return false;
            }
        }
        return isDistributedWithRmi;
    }
}
