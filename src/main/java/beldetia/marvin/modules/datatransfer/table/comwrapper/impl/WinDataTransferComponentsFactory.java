package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Windows implementation that builds and transfers table data through
 * COM objects.
 */

class WinDataTransferComponentsFactory extends DataTransferComponentFactory {
    /*
     * Indicates the expected format. Just use a generic DataFlavor,
     * it doesn't really matters in this implementation.
     */
    final static DataFlavor flavor;

    static {
        // If the MIME type cannot be parsed, flavor stays null and no native mapping is
        // registered.
        DataFlavor f = null;
        try {
            f = new DataFlavor("application/octet-stream");
        } catch (ClassNotFoundException e) {
            MarvinLogger.getMarvinLogger().throwing(WinDataTransferComponentsFactory.class.getName(), "static initialiser", e);
        }
        flavor = f;
        if (flavor != null) {
            SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
            // Map the flavor to the native clipboard format name in both directions
            map.addUnencodedNativeForFlavor(flavor, "CXNDataTransferFormat");
            map.addFlavorForUnencodedNative("CXNDataTransferFormat", flavor);
        }
    }

    @Override
    public TableData createTableDataElement(final int rowCount, final int columnCount) {
        // Table data is created through a fresh exporter, so each element comes from its own COM
        // object.
        return createTableExporter().createTableData(rowCount, columnCount);
    }

    @Override
    public TableExporter createTableExporter() {
        return new WinTableExporter();
    }

    @Override
    public TableImporter createTableImporter() {
        return new WinTableImporter();
    }
}
