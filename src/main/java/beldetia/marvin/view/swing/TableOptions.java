package beldetia.marvin.view.swing;

/**
 * How the viewer shows a file: which records (from {@code startAt}, 1-based, at most {@code maxSize}, 0
 * for all), the table shape (the view handler type and the visible columns and rows of the grid view) and
 * the texts under each structure (SMILES, SDF fields).
 */
public class TableOptions {

    /** The grid view: several structures in a row. */
    public static final int VIEW_GRIDBAG = 1;
    /** The spreadsheet view: one record per row with its fields beside it. */
    public static final int VIEW_SPREADSHEET = 2;

    /**
     * Counted from 1. TableSupport.read subtracts 1 to get the storage's start record.
     */
    private int startAt = 1;
    /**
     * 0 means no limit.
     */
    private int maxSize;
    private boolean fieldsShown;
    private boolean smilesShown;
    private int maxCols = 4;
    private int maxRows = 4;
    private int viewHandlerType = VIEW_GRIDBAG;
    /**
     * The array is kept as given, so later changes to it show. null means every field.
     */
    private String[] selectedFields;

    public int getStartAt() {
        return startAt;
    }

    /** The first record shown, counted from 1. */
    public void setStartAt(int startAt) {
        // Values below 1 become 1.
        this.startAt = Math.max(1, startAt);
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** The number of records read at most; 0 for every record. */
    public void setMaxSize(int maxSize) {
        // Negative values become 0, which means every record.
        this.maxSize = Math.max(0, maxSize);
    }

    public boolean isFieldsShown() {
        return fieldsShown;
    }

    public void setFieldsShown(boolean b) {
        fieldsShown = b;
    }

    public boolean isSMILESShown() {
        return smilesShown;
    }

    public void setSMILESShown(boolean b) {
        smilesShown = b;
    }

    public int getMaxCols() {
        return maxCols;
    }

    /** Columns of the grid view. */
    public void setMaxCols(int n) {
        // At least one column.
        maxCols = Math.max(1, n);
    }

    public int getMaxRows() {
        return maxRows;
    }

    /** Rows the grid view shows at once. */
    public void setMaxRows(int n) {
        // At least one row.
        maxRows = Math.max(1, n);
    }

    public int getViewHandlerType() {
        return viewHandlerType;
    }

    /** {@link #VIEW_GRIDBAG} or {@link #VIEW_SPREADSHEET}; other values choose the grid view. */
    public void setViewHandlerType(int type) {
        // Any value other than VIEW_SPREADSHEET is stored as VIEW_GRIDBAG, so only these two
        // values are ever returned.
        viewHandlerType = type == VIEW_SPREADSHEET ? VIEW_SPREADSHEET : VIEW_GRIDBAG;
    }

    /** The SDF fields shown, in order; null for every field. */
    public String[] getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String[] fields) {
        selectedFields = fields;
    }
}
