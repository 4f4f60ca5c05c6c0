/*
 * Registers a PostScript flavor and the PS native name, with ps as the export format;
 * getDataToClipboard supplies null for every flavor, while import is inherited from the image
 * transferable.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class PSTransferable extends ImageTransferable {
    /**
     * Creates a new instance of PSTransferable
     */
    public PSTransferable() {
        try {
            // If creation fails, the inherited image flavor remains the main flavor.
            flavor = new DataFlavor("application/ps");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
        format = "ps";
    }

    @Override
    public void registerNativeNames() {
         SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
         map.addUnencodedNativeForFlavor(flavor, "PS");
         map.addFlavorForUnencodedNative("PS", flavor);
     }
    
    @Override
    public Object getDataToClipboard(DataFlavor dataFlavor) {
        return null;
    }
}
