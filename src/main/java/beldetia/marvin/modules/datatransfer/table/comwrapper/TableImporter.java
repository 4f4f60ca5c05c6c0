package beldetia.marvin.modules.datatransfer.table.comwrapper;

/** Reads tables of the office programs' table format (made by a platform's component factory). */
public abstract class TableImporter {
}
