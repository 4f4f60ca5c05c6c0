package beldetia.marvin.modules.print;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;

import java.io.File;
import java.io.IOException;

/**
 * Prints the molecules of a viewer table over several pages: the table was serialized to a file,
 * and a window of records (one page, {@link #getMaxRecPerPage()}) is read from it at a time.
 */
public abstract class MultiPageTable extends PrintProvider {

    /** Rows of cells on a page. */
    protected static final int DEFAULT_ROWS_PER_PAGE = 5;

    /** The viewer whose table is printed. */
    protected final ViewPanel viewPanel;
    /** The records of the serialized table, read a page at a time. */
    protected MDocStorage docStorage;
    /** Number of records to print, -1 for all of the file. */
    protected int maxrec;
    /** The page index last printed, -1 before the first. */
    protected int previousPage = -1;
    /** Rows of cells on a page. */
    protected int rowPerPage = DEFAULT_ROWS_PER_PAGE;
    /** Index of the first record of the current page. */
    protected int shift;

    /**
     * May be null; then no source is set on the storage.
     */
    private final File file;

    /**
     * @param file the serialized table, or null to print the viewer's own storage
     * @param molcount the number of records in the file, or null / -1 if unknown
     */
    public MultiPageTable(ViewPanel viewPanel, File file, Integer molcount) {
        this.viewPanel = viewPanel;
        this.file = file;
        // A null molcount is stored as -1, which means all records of the file.
        this.maxrec = molcount == null ? -1 : molcount;
    }

    /** @return the number of records on one page */
    public abstract int getMaxRecPerPage();

    /**
     * Opens the record storage on the serialized table, holding two pages, with the first page
     * loaded.
     *
     * @throws IllegalStateException if the file cannot be read
     */
    protected void initDocStorage() {
        // The capacity is two pages, for example 20 records when a page holds 10.
        docStorage = new MDocStorage(getMaxRecPerPage() * 2);
        if (file != null) {
            try {
                // getMaxRecPerPage is called again here, so it must return the same value it gave
                // for the capacity.
                docStorage.setDocSource(new MolImporter(file, null), 0, getMaxRecPerPage());
            } catch (IOException e) {
                // The IOException is rethrown unchecked, keeping it as the cause, so callers need
                // no throws clause.
                throw new IllegalStateException("Cannot read the serialized table " + file, e);
            }
        }
    }
}
