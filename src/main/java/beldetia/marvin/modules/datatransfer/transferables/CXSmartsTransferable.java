/*
 * Exchanges molecules as cxsmarts text, offered under the extra flavor
 * chemical/x-beldetia-extended-smarts, which is mapped both ways to the native clipboard name
 * CXSMARTS.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Reads CXSmarts from clipboard. Writes CXSmarts to clipboard.
 */
public class CXSmartsTransferable extends StructureTransferable {

    /**
     * Constructor.
     */
    public CXSmartsTransferable() {
        // format is set before the try, so it still holds when the flavor fails to build and the
        // error is only logged.
        format = "cxsmarts";
        try {
            extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smarts");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Both mapping directions are needed for the flavor to be written under CXSMARTS and
        // recognised again when read.
        map.addUnencodedNativeForFlavor(extraFlavor, "CXSMARTS");
        map.addFlavorForUnencodedNative("CXSMARTS", extraFlavor);
    }
}
