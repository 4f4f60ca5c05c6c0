package beldetia.marvin.view.swing;

/**
 * The table layout of the viewer (grid or spreadsheet) with the cell filler that makes its texts.
 */
public class ViewHandler {

    private final TableOptions options;
    private final CellFiller cellFiller;

    public ViewHandler(TableOptions options) {
        this.options = options;
        this.cellFiller = new CellFiller(options);
    }

    public CellFiller getCellFiller() {
        return cellFiller;
    }

    /** {@link TableOptions#VIEW_GRIDBAG} or {@link TableOptions#VIEW_SPREADSHEET}. */
    public int getType() {
        return options.getViewHandlerType();
    }

    /** Columns of structures: one in the spreadsheet view. */
    public int getColumns() {
        // The spreadsheet view lists one structure per row, so the column option counts only in
        // the grid view.
        return getType() == TableOptions.VIEW_SPREADSHEET ? 1 : options.getMaxCols();
    }

    /** Rows visible at once. */
    public int getVisibleRows() {
        return options.getMaxRows();
    }

    /** The print provider that prints the whole table page by page. */
    public String getMultiPageSupportedPrintProviderClassName() {
        // Given as a class name rather than a class, so this class has no compile-time link to the
        // print module.
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }
}
