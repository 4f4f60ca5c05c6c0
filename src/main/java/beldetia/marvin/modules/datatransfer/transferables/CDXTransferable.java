/*
 * Carries a molecule as binary CDX data under the chemical/x-cdx flavor. A different native
 * clipboard name is registered on macOS than on other systems. On writing, the molecule held by
 * the superclass is exported to bytes in this format and handed over as a stream.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads ChemDraw CDX from clipboard. Writes ChemDraw CDX to clipboard.
 */
public class CDXTransferable extends StructureTransferable {

    /**
     * Constructor.
     */
    public CDXTransferable() {
        super();
        // format is assigned inside the try, so if the flavor can't be built, format is left unset
        // as well as flavor.
        try {
            flavor = new DataFlavor("chemical/x-cdx");
            format = "cdx";
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "init()", e);
        }
    }

    @Override
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Systems other than macOS use the descriptive format name, while macOS uses a pasteboard
        // type string. Each native name is registered in both directions.
        if (!BasicEnvironment.isMacOs()) {
            map.addUnencodedNativeForFlavor(flavor, "ChemDraw Interchange Format");
            map.addFlavorForUnencodedNative("ChemDraw Interchange Format", flavor);
        } else {
            map.addUnencodedNativeForFlavor(flavor, "CorePasteboardFlavorType 0x43444946");
            map.addFlavorForUnencodedNative("CorePasteboardFlavorType 0x43444946", flavor);
        }
    }

    @Override
    protected Object getDataToClipboard(DataFlavor flv) {
        byte[] ret;
        try {
            // Binary export is used because CDX is a byte format rather than text. The flv
            // argument is not consulted.
            ret = MolExporter.exportToBinFormat(molecule, format);
        } catch (IOException e) {
            // An export failure yields an empty stream rather than null, so the receiver gets zero
            // bytes.
            ret = new byte[0];
        }
        return new ByteArrayInputStream(ret);
    }
}
