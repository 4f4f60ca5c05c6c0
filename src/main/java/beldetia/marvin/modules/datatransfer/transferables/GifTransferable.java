/*
 * Supplies the image/gif flavor for writing images in gif format, mapped both ways to the native
 * clipboard name GIF.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Writes GIF images to clipboard.
 */
public class GifTransferable extends ImageTransferable {

    /**
     * Constructor.
     */
    public GifTransferable() {
        try {
            // A failure to build the flavor is only logged, and format is still set below.
            flavor = new DataFlavor("image/gif");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "gif";
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Both directions are registered, so GIF data can be written and recognised again when
        // read.
        map.addUnencodedNativeForFlavor(flavor, "GIF");
        map.addFlavorForUnencodedNative("GIF", flavor);
    }
}
