/*
 * Exchanges molecules as cxsmiles text, offered under the extra flavor
 * chemical/x-beldetia-extended-smiles, which is mapped both ways to the native clipboard name
 * CXSMILES.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Reads CXSmiles from clipboard. Writes CXSmiles to clipboard.
 */
public class CXSmilesTransferable extends StructureTransferable {

    /**
     * Constructor.
     */
    public CXSmilesTransferable() {
        // format is set before the try, so it still holds when the flavor fails to build and the
        // error is only logged.
        format = "cxsmiles";
        try {
            extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smiles");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Both mapping directions are needed for the flavor to be written under CXSMILES and
        // recognised again when read.
        map.addUnencodedNativeForFlavor(extraFlavor, "CXSMILES");
        map.addFlavorForUnencodedNative("CXSMILES", extraFlavor);
    }
}
