package beldetia.marvin.modules.datatransfer.table.comwrapper;

import java.awt.datatransfer.Transferable;
import java.io.File;

/** Puts tables on the clipboard or into files in the office programs' table format. */
public interface TableExporter {

    /** A new empty table of the size. */
    TableData createTableData(int rows, int columns);

    /**
     * Puts the table on the clipboard in the office table format.
     */
    void exportToClipboard(TableData table);

    /**
     * Writes the table to the file in that format.
     */
    void exportToFile(TableData table, File f);

    /** The table as clipboard content, or null if the platform cannot make it. */
    Transferable prepareTransferable(TableData table);
}
