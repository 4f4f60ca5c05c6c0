package beldetia.formats.documents.jchemexcel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;

/**
 * Cell helpers of Excel documents.
 */
public class XlsUtility {

    private static final DataFormatter FORMATTER = new DataFormatter();

    private XlsUtility() {
    }

    /**
     * The value of a cell as text: strings as they are, numbers and dates as Excel shows them,
     * booleans as TRUE/FALSE, formulas by their last computed value; "" for a blank cell.
     */
    public static String retrieveCellValueAsString(XSSFCell cell) {
        // Formulas are not evaluated. Only their cached result is read, and an error or missing
        // result gives "".
        switch (cell.getCellType()) {
            case Cell.CELL_TYPE_FORMULA:
                switch (cell.getCachedFormulaResultType()) {
                    case Cell.CELL_TYPE_STRING:
                        return cell.getStringCellValue();
                    case Cell.CELL_TYPE_BOOLEAN:
                        return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                    case Cell.CELL_TYPE_NUMERIC:
                        // Numeric formula results use the General format, not the cell's own
                        // number format.
                        return FORMATTER.formatRawCellContents(cell.getNumericCellValue(), -1, "General");
                    default:
                        return "";
                }
            case Cell.CELL_TYPE_BLANK:
                return "";
            default:
                // Strings, numbers, dates and booleans are formatted with the cell's own format.
                return FORMATTER.formatCellValue(cell);
        }
    }
}
