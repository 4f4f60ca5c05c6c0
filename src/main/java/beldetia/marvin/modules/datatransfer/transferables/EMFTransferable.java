/*
 * Writes a molecule to the clipboard as an EMF image, on Windows only. The molecule is exported to
 * mrv text, and image export parameters are built from the properties, the format and the
 * molecule's document. Both are then turned into EMF bytes and returned as a stream. If no bytes
 * come back, the superclass's graphics stream for the format is used instead.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Writes EMF to clipboard.
 */
public class EMFTransferable extends ImageTransferable {

    /**
     * Constructor.
     */
    public EMFTransferable() {
        // A failure to build the flavor is swallowed without logging, and format is still set.
        try {
            flavor = new DataFlavor("image/emf");
        } catch (ClassNotFoundException e) {
        }
        format = "emf";
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "ENHMETAFILE");
        map.addFlavorForUnencodedNative("ENHMETAFILE", flavor);
    }

    @Override
    public Object getDataToClipboard(DataFlavor flv) {
        Object retval = null;
        // On systems other than Windows, nothing is produced and null is returned.
        if (BasicEnvironment.isWindows()) {
            String params = ImageExportUtil.createImageExporterParameter(properties, format, molecule.getDocument());
            String mrvSource;
            try {
                mrvSource = MolExporter.exportToFormat(molecule, "mrv");
            } catch (IOException e) {
                // An mrv export failure passes an empty source to createEMF instead of aborting
                // the copy.
                mrvSource = "";
            }
            byte[] emfStream = ImageExportUtil.createEMF(mrvSource, params);
            // A null result from createEMF switches to the generic graphics stream for the emf
            // format.
            if (emfStream != null) {
                retval = new ByteArrayInputStream(emfStream);
            } else {
                retval = createGraphicsStream(format);
            }
        }
        return retval;
    }

    @Override
    public boolean isInputAvailable() {
        // Always false, so this class only writes EMF.
        return false;
    }
}
