/*
 * Drives a COM object, created from the program id passed to the WinObject superclass, to build
 * table data and to send it to the system clipboard or a file. Table data it creates wraps a
 * dispatch object returned by that COM object. Both export methods act only on WinTableData
 * instances and do nothing for any other TableData. prepareTransferable exports to the clipboard
 * first and then reads the clipboard back through AWT, keeping the contents only if they offer the
 * factory's shared flavor.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class WinTableExporter extends WinObject implements TableExporter {

    /**
     * Program id handed to WinObject to create the COM object. The three method-name constants
     * below are dispatch names invoked on it or on the table data.
     */
    final private static String PROGID = "CXNSharedAddin.DataExporter";
    private static final String METHOD_EXPORT_TO_CLIPBOARD = "ExportToClipboard";
    private static final String METHOD_TABLEDATA_TO_XML_STRING = "ToXMLString";
    private static final String METHOD_CREATE_TABLE_DATA = "CreateTableData";

    public WinTableExporter() {
        super(PROGID);
    }

    @Override
    public void exportToClipboard(TableData table) {
        if (table instanceof WinTableData) {
            DispatchUtil.callForVoid(getObject(),
                    METHOD_EXPORT_TO_CLIPBOARD, ((WinTableData) table).getObject());
        }
    }

    @Override
    public void exportToFile(TableData table, File f) {
        if (table instanceof WinTableData) {
            // The XML text comes from the table data's own COM object, not from the exporter
            // object.
            String xml = DispatchUtil.callForString(
                    ((WinTableData) table).getObject(),
                    METHOD_TABLEDATA_TO_XML_STRING);
            FileWriter writer = null;
            try {
                // FileWriter overwrites f and encodes with the platform default charset. An
                // IOException is only logged, not passed to the caller.
                writer = new FileWriter(f);
                writer.write(xml);
            } catch (IOException e) {
                MarvinLogger.getMarvinLogger().throwing(WinTableExporter.class.getName(), "exportToFile", e);
            } finally {
                // writer stays null if the constructor failed, so close is attempted only on an
                // opened file. A failure on close is logged under its own label.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        MarvinLogger.getMarvinLogger().throwing(WinTableExporter.class.getName(), "exportToFile -- on close", e);
                    }
                }
            }
        }
    }

    @Override
    public Transferable prepareTransferable(TableData table) {
        exportToClipboard(table);
        Transferable retval = null;
        boolean success = false;
        // Repeats immediately, with no count limit, for as long as reading the clipboard throws
        // IllegalStateException, which AWT raises while the clipboard is unavailable. Each failed
        // attempt is logged.
        while (!success) {
            try {
                Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                // Contents that lack the factory flavor, such as data placed there by another
                // source, yield null rather than a foreign Transferable.
                if (t.isDataFlavorSupported(WinDataTransferComponentsFactory.flavor)) {
                    retval = t;
                } else {
                    retval = null;
                }
                success = true;
            } catch (IllegalStateException e) {
                MarvinLogger.getMarvinLogger().throwing(WinTableExporter.class.getName(), "prepareTransferable", e);
            }
        }
        return retval;
    }

    @Override
    public TableData createTableData(int rows, int columns) {
        // rows and columns go straight to the COM method, and the returned dispatch becomes the
        // new WinTableData's object.
        return new WinTableData(DispatchUtil.callForDispatch(getObject(), METHOD_CREATE_TABLE_DATA, rows, columns));
    }
}
