/*
 * Runs one RMI directory that maps service names to implementation classes and hands out their
 * remote objects. createRegisterInstance builds the single instance, exports it and binds it as
 * jcc/Directory in a registry created on the configured port. disposeInstance reverses these
 * steps. Callers use get to receive a remote object that is created, exported and cached on first
 * use, or getLocal to receive a fresh object that is not exported. The map, the lazily created
 * registry and the static instance are shared state, and the static lifecycle methods are
 * synchronized on the class.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.impl.distributed.NodeAdminImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeCacheImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeIndexDataImpl;
import beldetia.jchem.cartridge.rmi.impl.distributed.NodeSearchImpl;
import beldetia.jchem.cartridge.rmi.impl.errcache.ErrorCacheImpl;
import beldetia.jchem.cartridge.servlets.JccConnectionManager;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Directory;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.distributed.rmi.sharedorajcsrv.transferobj.UserInfo;

import java.io.IOException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectoryImpl implements Directory {
    private static Logger logger = Logger.getLogger(DirectoryImpl.class.getName());
    
    /**
     * Created on the first getRmiRegistry call and kept until dispose unexports it.
     */
    private Registry registry;
    
    /**
     * Maps each service name to its class and, once created, its exported remote object. The
     * constructor fills it, changeClass replaces single entries and dispose empties it.
     */
    private ConcurrentHashMap<String, ClassAndRemoteWrapper> map = new ConcurrentHashMap<String, ClassAndRemoteWrapper>();

    private static DirectoryImpl instance;

    protected DirectoryImpl() throws IOException {
        map.put("AdminServer", new ClassAndRemoteWrapper(AdminImpl.class));
        map.put("MetaData", new ClassAndRemoteWrapper(MetaDataImpl.class));
        map.put("IndexServer", new ClassAndRemoteWrapper(IndexImpl.class));
        map.put("DmlServer", new ClassAndRemoteWrapper(DmlImpl.class));
        map.put("MolSearchServer", new ClassAndRemoteWrapper(MolSearchImpl.class));
        map.put("EvaluatorServer", new ClassAndRemoteWrapper(EvaluatorImpl.class));
        map.put("MiscellaniousServer", new ClassAndRemoteWrapper(MiscellaniousImpl.class));
        map.put("JchemSearchServer", new ClassAndRemoteWrapper(JChemSearchImpl.class));
        map.put("EvalTableScanner", new ClassAndRemoteWrapper(EvalTableScannerImpl.class));
        map.put("Reactor", new ClassAndRemoteWrapper(JcReactImpl.class));
        map.put("Tunnel", new ClassAndRemoteWrapper(RmiTunnelImpl.class));
        map.put("FormulaSearch", new ClassAndRemoteWrapper(FormulaSearchImpl.class));
        map.put("Profiler", new ClassAndRemoteWrapper(JCartProfilerImpl.class));
        map.put("UserDefFuncServer", new ClassAndRemoteWrapper(UserDefFuncImpl.class));
        // ErrorCache is the only entry given its remote object up front, so get returns that
        // shared instance and never creates one.
        map.put("ErrorCache", new ClassAndRemoteWrapper(ErrorCacheImpl.class, ErrorCacheImpl.instance()));
        
        RemoteServerObjectAdapter.export(ErrorCacheImpl.instance());

        // The four node entries are added unless disable.node.admin.service is true. A missing
        // property counts as false, so they are present by default.
        if (!JccConfig.getInstance().getBoolean("disable.node.admin.service", false)) {
	        map.put("SlaveNodeAdministration", new ClassAndRemoteWrapper(NodeAdminImpl.class));
	        map.put("SlaveNodeCache", new ClassAndRemoteWrapper(NodeCacheImpl.class));
	        map.put("SlaveNodeIndexData", new ClassAndRemoteWrapper(NodeIndexDataImpl.class));
	        map.put("SlaveNodeSearch", new ClassAndRemoteWrapper(NodeSearchImpl.class));
        }
    }

    private void dispose() throws IOException, NotBoundException {
        Remote r;
        ClassAndRemoteWrapper cwr;
        Iterator<ClassAndRemoteWrapper> iter = map.values().iterator();

        while (iter.hasNext()) {
            cwr = iter.next();
            // Each entry is removed as it is visited, so afterwards get reports no entry for any
            // name. Entries that were never requested have no remote object and are skipped.
            iter.remove();
            r = cwr.getRemoteObj();
            if (r == null) {
                continue;
            }
            RemoteServerObjectAdapter.unexport(r);
        }

        // If unbind throws NotBoundException, the registry is not unexported and the caches are
        // not purged. disposeInstance logs that exception and still unexports the directory.
        getRmiRegistry().unbind("jcc/Directory");
        if (!UnicastRemoteObject.unexportObject(registry, true) && logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "RMI Registry could not be removed: " + registry);
        }
        purgeCaches();
    }

    private void purgeCaches() {
        try {
            JccConnectionManager.getInstance().purgeCaches();
        } catch (SQLException e) {
            // The SQLException leaves dispose as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public String [] getLocale() {
        return new String[] { Locale.getDefault().getLanguage(), Locale.getDefault().getCountry() };
    }
    
    /**
     * When the entry has no remote object yet, one is built with the class's no-argument
     * constructor, exported and stored in the entry. For example, the first get("DmlServer")
     * builds and exports a DmlImpl, and a second call returns that same object. An unknown name
     * raises RemoteException inside the try, so it goes to the handler, and null is returned only
     * if handleError returns without throwing.
     */
    public Remote get(String name) throws RemoteException {
        try {
            ClassAndRemoteWrapper cwr = map.get(name);
            Remote remote = null;
            if (cwr != null) {
                remote = cwr.getRemoteObj();
            }
            if (remote == null) {
                Object directoryEntry = cwr == null ? null : cwr.getClassObj();
                if (directoryEntry == null) {
                    throw new RemoteException("No entry found in directory: "+name);
                }
                Class<?> clazz = (Class<?>)directoryEntry;
                remote = (Remote)clazz.newInstance();
                RemoteServerObjectAdapter.export(remote);
                cwr.setRemoteObj(remote);
            }
            return remote;
        } catch (Throwable tbl) {
            RmiExceptionHandler.handleError(logger,tbl);
        }
        return null;
    }

    /**
     * Unlike get, each call builds a new object from the entry's class and neither exports nor
     * caches it. An unknown name or a failed construction surfaces as RuntimeException.
     */
    public Object getLocal(String name) {
        try {
            Object obj = null;
            Class clazz = null;
            ClassAndRemoteWrapper cwr = map.get(name);
            if (cwr != null) {
                clazz = cwr.getClassObj();
            }
            if (clazz == null) {
                throw new RemoteException("No server found: " + name);
            }
            obj = clazz.newInstance();
            return obj;
        } catch (Throwable tbl) {
            throw new RuntimeException(tbl);
        }
    }

    @Override
    public void checkVersion(String jchemVersionInOracle) throws RemoteException {
        String currentJChemVersion=Environment.getInstance().getJchemVersion();
        // The versions must match exactly as strings, and any difference raises
        // VersionMismatchException.
        if (!jchemVersionInOracle.equals(currentJChemVersion)) {
            throw new VersionMismatchException("JChem version mismatch: "+jchemVersionInOracle+" in Oracle, "+currentJChemVersion+" in RMI Server");
        }
    }
    
    public String getEnvironment(UserInfo userInfo) throws RemoteException {
        try {
            return Environment.getInstance().getDescription(userInfo);

        } catch (Throwable throwable) {
            RmiExceptionHandler.handleError(logger, throwable);
        }

        return null;
    }

    private void register() throws IOException, AlreadyBoundException {
        // bind is used, not rebind, so a name that is already bound raises AlreadyBoundException.
        getRmiRegistry().bind("jcc/Directory", this);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("Listening at " + getJccServerPort());
        }
    }

    private synchronized Registry getRmiRegistry() throws IOException {
        // The port is read on every call, even after the registry exists, so a bad setting fails
        // here each time.
        int serverPort = getJccServerPort();
        if (registry == null) {
            registry = LocateRegistry.createRegistry(serverPort);
        }
        return registry;
    }

    private static int getJccServerPort() throws IOException {
        String serverPortStr = JccConfig.getInstance().getProperty("jchem.server.port");
        // A missing or non-numeric jchem.server.port makes parseInt throw NumberFormatException.
        return Integer.parseInt(serverPortStr);
    }

    /**
     * The steps run in order: construct, export, then bind. A second call while an instance exists
     * throws IllegalStateException, and a call after disposeInstance creates a new instance.
     */
    public static synchronized void createRegisterInstance() throws IOException, AlreadyBoundException {
        if (instance == null) {
            instance = new DirectoryImpl();
            try {
                RemoteServerObjectAdapter.export(instance);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            instance.register();
        } else {
            throw new IllegalStateException("Instance already created");
        }
    }

    /**
     * Returns at once when no instance exists, so it may be called repeatedly.
     */
    public static synchronized void disposeInstance() throws IOException {
        if (instance == null) {
            return;
        }
        try {
            instance.dispose();
        } catch (NotBoundException nbe) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Directory instance was expected to be bound", nbe);
            }
        }
        RemoteServerObjectAdapter.unexport(instance);
        instance = null;
    }

    /**
     * Returns null before createRegisterInstance has run or after disposeInstance.
     */
    public static synchronized DirectoryImpl getInstance() throws RemoteException {
        return instance;
    }

    /**
     * Returns the previous wrapper, or null if the name had none. If the new wrapper carries no
     * remote object, the next get creates one from the new class, and the old remote object is not
     * unexported here.
     */
    public ClassAndRemoteWrapper changeClass(String name, ClassAndRemoteWrapper cwr) throws RemoteException {
        return map.put(name, cwr);
    }
}
