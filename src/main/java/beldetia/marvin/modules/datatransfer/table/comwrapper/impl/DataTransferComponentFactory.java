package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

/** Makes the table transfer components of a platform (the Windows COM add-in). */
public abstract class DataTransferComponentFactory {

    /** A new empty table of the size. */
    public abstract TableData createTableDataElement(int rows, int columns);

    /**
     * A new exporter that puts tables on the clipboard or into files.
     */
    public abstract TableExporter createTableExporter();

    /**
     * A new importer that reads tables in the office programs' format.
     */
    public abstract TableImporter createTableImporter();
}
