package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;

/**
 * Version information of the installed OLE server, read through its COM library-info object. The object
 * may be kept for the whole session (which keeps the server loaded) and is freed by {@link #release()}.
 */
public class OLELibInfo {

    /** ProgID of the OLE server's library-info class. */
    private static final String PROGID = "MarvinOLE.LibInfo";

    /**
     * Null when the COM object could not be created; every method checks it before calling.
     */
    private Dispatch obj;

    public OLELibInfo() {
        // Any failure while creating the COM object is caught and leaves obj null, so a missing
        // server is reported by isUsable() instead of an exception.
        try {
            obj = new Dispatch(PROGID);
        } catch (Throwable t) {
            obj = null;
        }
    }

    /** True when the server's COM object could be created. */
    public boolean isUsable() {
        return obj != null;
    }

    /** The server version as "major.minor"; "0.0" when unknown. */
    public String getVersion() {
        if (obj == null) {
            return "0.0";
        }
        String v = beldetia.marvin.modules.win.DispatchUtil.callForString(obj, "getVersion");
        // A null or empty answer counts as unknown, so callers never get null or an empty string.
        return v == null || v.isEmpty() ? "0.0" : v;
    }

    /** Frees the COM object. */
    public void release() {
        if (obj != null) {
            obj.safeRelease();
            obj = null;
        }
    }
}
