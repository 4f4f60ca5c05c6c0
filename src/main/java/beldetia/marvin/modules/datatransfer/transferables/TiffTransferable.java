/*
 * Switches the inherited image exchange to the image/tiff flavor and the tiff export format, so
 * createGraphicsStream renders TIFF bytes, and maps the flavor to the TIFF native name in both
 * directions.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TiffTransferable extends ImageTransferable {
    /**
     * Creates a new instance of TiffTransferable
     */
    public TiffTransferable() {
        try {
            // On failure the inherited image flavor remains.
            flavor = new DataFlavor("image/tiff");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "tiff";
    }

    @Override
    public void registerNativeNames() {
         SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
         map.addUnencodedNativeForFlavor(flavor, "TIFF");
         map.addFlavorForUnencodedNative("TIFF", flavor);
     }
}
