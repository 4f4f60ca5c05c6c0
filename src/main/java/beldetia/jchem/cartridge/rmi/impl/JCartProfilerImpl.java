/*
 * Gathers host and JVM details for profiling and keeps search profiles in a static map keyed by a
 * sequential id. startSearchProfiling creates a profile and returns its id, stopSearchProfiling
 * attaches the database-side profile to it, and getSearchProfile and getSearchProfileLocal read it
 * back by id. Because the counter and the map are static, all instances share the same ids and
 * profiles. Entries are only ever added to the map in this class, never removed.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.sharedorajcsrv.profiling.HostEnv;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.JcsrvHost;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.profiling.SearchProfile;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.JCartProfiler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.SearchInfo;
import beldetia.jchem.cartridge.util.JccConfig;

import com.beldetia.version.VersionInfo;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Implementation of {@link JCartProfiler}.
 */
public class JCartProfilerImpl implements JCartProfiler {

    private static Logger logger = Logger.getLogger(JCartProfilerImpl.class.getName());

    /** Common counter for all instances so the keys of searchProfiles are unique */
    private static long searchProfileIdCounter = 0;

    /** <search_session_key, SearchProfile> */
    private static Map<Long, SearchProfile> searchProfiles = new ConcurrentHashMap<>();

    /**
     * A search counts as profiled exactly when its SearchInfo carries a non-null profile id.
     */
    public static boolean isProfiling(SearchInfo searchInfo) {
        return searchInfo.getProfileId() != null;
    }

    @Override
    public HostEnv createHostEnv() throws RemoteException {
        try {
            HostEnv hostEnv = new HostEnv();
            hostEnv.hostName         = getHostName();
            hostEnv.osName           = System.getProperty("os.name");
            hostEnv.osVersion        = System.getProperty("os.version");
            hostEnv.nrOfCpus         = Runtime.getRuntime().availableProcessors();
            // System.getProperty returns null for sun.cpu.isalist on JVMs that do not set it, and
            // cpuSpeed is always 0.
            hostEnv.cpuVendor        = System.getProperty("sun.cpu.isalist");
            hostEnv.cpuSpeed         = 0;
            return hostEnv;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    @Override
    public JcsrvHost createJcsrvHost() throws RemoteException {
        try {
            // Builds on createHostEnv and adds the container label, the JVM version, the library
            // version and the configured number of search threads per call.
            JcsrvHost jcsrvHost = new JcsrvHost(createHostEnv());
            jcsrvHost.jcsrvContainer = "RMI-Server";
            jcsrvHost.jvmVersion = System.getProperty("java.vm.version");
            jcsrvHost.jchemVersion = VersionInfo.getVersion();
            jcsrvHost.nrOfThreadsPerOp = JccConfig.getInstance().getJcSearchThreadsPerCall();

            return jcsrvHost;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
            return null;
        }
    }

    @Override
    public long startSearchProfiling() throws RemoteException {
        SearchProfile sp = new SearchProfile();
        // The increment runs under the class lock. The concurrent map only protects the map itself,
        // not this counter.
        synchronized (JCartProfilerImpl.class) {
            // Post-increment means the first profile gets id 0, the next 1, and so on.
            sp.profileId = searchProfileIdCounter++;
        }
        // The profile is put only after its id is set, so its map key always equals its profileId.
        searchProfiles.put(sp.profileId, sp);
        return sp.profileId;
    }

    @Override
    public synchronized void stopSearchProfiling(Long sessionId, OraSearchProfile oraResidentProfile) throws RemoteException {
        try {
            // For an unknown session id, get returns null, so the assignment throws
            // NullPointerException, which is passed to handleError.
            searchProfiles.get(sessionId).oraSearchProfile = oraResidentProfile;
        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }
    }

    @Override
    public SearchProfile getSearchProfile(Long sessionId) throws RemoteException {
        // Returns null for an id that was never started; a null id throws NullPointerException
        // because ConcurrentHashMap rejects null keys.
        return searchProfiles.get(sessionId);
    }

    public static String getHostName() throws Exception {
        // If the local host name cannot be resolved, UnknownHostException propagates, and
        // createHostEnv reports it through handleError.
        return InetAddress.getLocalHost().getHostName();
    }

    public static SearchProfile getSearchProfileLocal(long profileId) {
        // This is the in-process counterpart of getSearchProfile; the long id is boxed for the map
        // lookup.
        return searchProfiles.get(profileId);
    }
}
