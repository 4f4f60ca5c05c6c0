package beldetia.marvin.modules.win.emf;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

/**
 * Native EMF (Windows metafile) export of a structure through the OLE server's exporter COM object:
 * set the input format, the structure source and the exporter options, then export to bytes or a file.
 */
public class EMFExporter {

    /** ProgID of the OLE server's EMF exporter class. */
    private static final String PROGID = "MarvinOLE.EMFExporter";

    /**
     * Created together with the exporter, so every method below talks to this one COM object until
     * release() sets it to null.
     */
    private Dispatch obj = new Dispatch(PROGID);

    /** The format of the structure source given to {@link #setMolecule(String)}, e.g. "mrv". */
    public void setFormat(String format) {
        Dispatch.call(obj, "setFormat", format);
    }

    /**
     * The structure source, in the format named by setFormat.
     */
    public void setMolecule(String source) {
        Dispatch.call(obj, "setMolecule", source);
    }

    /** Exporter options as {@link beldetia.util.ImageExportUtil} builds them. */
    public void setParams(String params) {
        Dispatch.call(obj, "setParams", params);
    }

    /** The metafile bytes. */
    public byte[] exportToEMFBinary() {
        Variant v = Dispatch.call(obj, "exportToEMFBinary");
        try {
            SafeArray a = v.toSafeArray();
            return a.toByteArray();
        } finally {
            // Released in finally, so the variant is freed also when the conversion to a byte
            // array throws.
            v.safeRelease();
        }
    }

    /**
     * Writes the metafile to the named file instead of returning its bytes.
     */
    public void exportToFile(String fileName) {
        Dispatch.call(obj, "exportToFile", fileName);
    }

    /** Frees the COM object. */
    public void release() {
        // A second release finds obj null and does nothing.
        if (obj != null) {
            obj.safeRelease();
            obj = null;
        }
    }
}
