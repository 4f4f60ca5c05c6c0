package beldetia.jchem.cartridge.util;

import beldetia.jchem.db.cache.CacheManager;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.GlobalMemoryInfo;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.StringConverter;

import java.net.InetAddress;
import java.util.Map;

/**
 * Facts about the JChem Server process: its JChem version, the JVM and operating system it runs
 * on, and its memory use including the structure caches.
 */
public class Environment {
    /**
     * The instance holds no state, so every call reads the current values.
     */
    private static final Environment INSTANCE = new Environment();

    private Environment() {
    }

    public static Environment getInstance() {
        return INSTANCE;
    }

    /** The JChem version of the server; the Oracle side must have the same. */
    public String getJchemVersion() {
        return VersionInfo.getVersion();
    }

    /** Memory of this JVM and the structure tables cached in it (name and estimated size). */
    public GlobalMemoryInfo getGlobalMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        GlobalMemoryInfo gmi = new GlobalMemoryInfo();
        gmi.totalJvmMemory = rt.totalMemory();
        // This is the memory the heap can still obtain: the free part of the current heap plus the
        // room left to grow. For example, max 1024 MB, total 256 MB and free 100 MB give 868 MB.
        gmi.freeJvmMemory = rt.freeMemory() + rt.maxMemory() - rt.totalMemory();
        gmi.maxJvmMemory = rt.maxMemory();
        Map<String, Long> cached = CacheManager.INSTANCE.getCachedTables();
        // Each row is {table name, estimated size as decimal text}, in the map's iteration order.
        gmi.cachedTables = new String[cached.size()][];
        int i = 0;
        for (Map.Entry<String, Long> e : cached.entrySet()) {
            gmi.cachedTables[i++] = new String[] {e.getKey(), String.valueOf(e.getValue())};
        }
        return gmi;
    }

    /**
     * A one-line description of the server for the database side (jchem_core_pkg.getenvironment),
     * e.g. "JChem Server 6.1 for SCOTT; Java 17.0.2 (Eclipse Adoptium); Linux 5.15 amd64; host
     * dbsrv; max memory 1024 MB".
     */
    public String getDescription(UserInfo userInfo) {
        String host;
        try {
            // The host name lookup can fail, for example on unresolvable host configuration. The
            // description falls back to "unknown" instead of failing.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "unknown";
        }
        Runtime rt = Runtime.getRuntime();
        return "JChem Server " + getJchemVersion()
                + (userInfo == null || userInfo.getUserName() == null ? "" : " for " + StringConverter.megfejt(userInfo.getUserName()))
                + "; Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
                + "; " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + "; host " + host
                + "; max memory " + rt.maxMemory() / 1024 / 1024 + " MB";
    }
}
