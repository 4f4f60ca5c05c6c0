package beldetia.formats.documents.jchemexcel;

/**
 * The part of a sheet to read: first and last row and column (0-based, inclusive); null for no
 * limit.
 */
public class Range {

    private final Integer startRow;
    private final Integer endRow;
    private final Integer startColumn;
    private final Integer endColumn;

    /**
     * A null bound means no limit. Values are stored unchecked.
     */
    public Range(Integer startRow, Integer endRow, Integer startColumn, Integer endColumn) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    /** The first row, 0 if not limited. */
    public int getStartRowIndex() {
        // Only the start row gets a default here. The other getters return null and leave the
        // default to the caller.
        return startRow == null ? 0 : startRow;
    }

    Integer getEndRowIndex() {
        return endRow;
    }

    Integer getStartColumnIndex() {
        return startColumn;
    }

    Integer getEndColumnIndex() {
        return endColumn;
    }
}
