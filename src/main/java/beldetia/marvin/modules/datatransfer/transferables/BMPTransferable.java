/*
 * Supplies an image/bmp flavor for writing images in the msbmp format, and maps that flavor to and
 * from the native clipboard name BMP.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Writes BMP images to clipboard.
 */
public class BMPTransferable extends ImageTransferable {

    /**
     * Constructor.
     */
    public BMPTransferable() {
        try {
            // If the flavor can't be built, the error is only logged and construction continues,
            // so format is still set below.
            extraFlavor = new DataFlavor("image/bmp");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "msbmp";
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Registers both directions, so the flavor can be written under BMP and read back from it.
        map.addUnencodedNativeForFlavor(extraFlavor, "BMP");
        map.addFlavorForUnencodedNative("BMP", extraFlavor);
    }
}
