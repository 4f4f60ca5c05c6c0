package beldetia.formats.documents.jchemexcel;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Fits a user's range to what a sheet holds.
 */
public class Utility {

    private Utility() {
    }

    /**
     * The first (start true) or last row of the range that the sheet has: the range limit, kept
     * within the sheet's first and last row.
     */
    public static int validateRowIndecesInSheet(XSSFSheet sheet, Range range, boolean start) {
        // Negative first or last row numbers are raised to 0.
        int first = Math.max(sheet.getFirstRowNum(), 0);
        int last = Math.max(sheet.getLastRowNum(), 0);
        Integer limit = start ? Integer.valueOf(range.getStartRowIndex()) : range.getEndRowIndex();
        // A null end limit means the sheet's last row.
        int v = limit == null ? (start ? first : last) : limit;
        // The limit is clamped into the sheet's rows. For example, rows 2 to 10 with limit 15 give
        // 10.
        return Math.max(first, Math.min(last, v));
    }

    /**
     * The first (start true) or last column of the range that the row has: the range limit, kept
     * within the row's first and last cell.
     */
    public static Integer validateColumnIndecesInRow(XSSFRow row, Range range, boolean start) {
        int first = Math.max(row.getFirstCellNum(), 0);
        // getLastCellNum is one past the last cell, or -1 for an empty row. So the last index is
        // that value minus one, at least 0.
        int last = Math.max(row.getLastCellNum() - 1, 0);
        Integer limit = start ? range.getStartColumnIndex() : range.getEndColumnIndex();
        int v = limit == null ? (start ? first : last) : limit;
        return Math.max(first, Math.min(last, v));
    }
}
