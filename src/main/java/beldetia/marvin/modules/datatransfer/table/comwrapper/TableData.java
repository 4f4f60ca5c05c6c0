package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * A table (rows of structure and data cells) prepared for an office program, made by a
 * {@link TableExporter} of the platform.
 */
public abstract class TableData {
}
