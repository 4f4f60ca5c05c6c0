package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

/** Reads tables through the Windows add-in (the table data importer of its COM server). */
public class WinTableImporter extends TableImporter {
}
