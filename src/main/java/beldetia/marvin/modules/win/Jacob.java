package beldetia.marvin.modules.win;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.modules.win.ole.WinOLEDocument;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.modules.win.registry.WinRegistryUtil;

import com.jacob.com.LibraryLoader;

/**
 * Entry to the Windows COM features (OLE clipboard objects, EMF export, the registry) through the JACOB
 * bridge. They are supported only on Windows when the JACOB native library loads; elsewhere
 * {@link #getRegistryUtil()} gives a registry without keys and the other getters must not be called.
 */
public final class Jacob {

    /**
     * Created when the class is initialized, so the native library load is tried once and never
     * again.
     */
    private static final Jacob INSTANCE = new Jacob();

    private final boolean supported;

    private Jacob() {
        boolean ok = false;
        if (BasicEnvironment.isWindows()) {
            try {
                LibraryLoader.loadJacobLibrary();
                ok = true;
            } catch (Throwable t) {
                ok = false;
            }
        }
        supported = ok;
    }

    public static Jacob getInstance() {
        return INSTANCE;
    }

    /** True on Windows with the JACOB native library loaded. */
    public boolean isSupported() {
        return supported;
    }

    /** A new document of the OLE server. */
    public OLEDocument getOLEDocument() {
        // Neither this getter nor the next two check supported.
        return new WinOLEDocument();
    }

    /** A new library-info object of the OLE server (check {@link OLELibInfo#isUsable()}). */
    public OLELibInfo getOLELibInfo() {
        return new OLELibInfo();
    }

    /** A new native EMF exporter. */
    public EMFExporter getEMFExporter() {
        return new EMFExporter();
    }

    /** The Windows registry; without COM support, a registry that has no keys. */
    public RegistryUtil getRegistryUtil() {
        // This is the only getter that checks supported.
        return supported ? new WinRegistryUtil() : new WinRegistryUtil.Absent();
    }
}
