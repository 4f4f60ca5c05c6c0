/*
 * Turns an ITableModel into a Word table. The constructor pads the document with paragraphs up to
 * the page number in the model's location, appends a table with the model's row and column counts,
 * and colors its borders with the default line color. adapt then draws each model cell into the
 * matching Word cell through WordCell. getLocation and getNextLocation both return the location
 * stored in the model's settings.
 */
package beldetia.formats.documents.jchemoffice;

import java.io.IOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;

class WordTable implements ITableAdapter {

    XWPFTable _wordTable = null;
    XWPFDocument _wordDoc = null;
    ITableModel _tableModel = null;

    public WordTable(XWPFDocument wordDoc, ITableModel tableModel) {
        _wordDoc = wordDoc;
        _tableModel = tableModel;
        int rowCount = tableModel.getRowCount();
        int colCount = tableModel.getColumnCount();

        SetParagraph(tableModel.getSettings().getLocation().getPageNumber());

        _wordTable = _wordDoc.createTable(rowCount, colCount);

        // Relies on the table created by createTable already having properties with border
        // elements; each border color is set to the default line color as RRGGBB.
        CTTblPr properties = _wordTable.getCTTbl().getTblPr();

        CTTblBorders borders = properties.getTblBorders();
        
        borders.getBottom().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getBottom().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getBottom().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getTop().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getRight().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getLeft().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getInsideH().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));
        borders.getInsideV().setColor(StringUtil.GetColorString(CellFormat.DEFAULT_LINE_COLOR));

    }

    @Override
    public void adapt() throws IOException {

        int rowCount = _tableModel.getRowCount();
        int colCount = _tableModel.getColumnCount();

        // The model counts match the grid created in the constructor, so every row and cell index
        // here exists; getItem creates any model cell not yet made.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            XWPFTableRow row = _wordTable.getRow(rowIndex);

            for (int colIndex = 0; colIndex < colCount; colIndex++) {
                XWPFTableCell cell = row.getCell(colIndex);
                IOfficeCell cellaggregate = new WordCell(cell, _tableModel.getItem(rowIndex, colIndex));
                cellaggregate.drawCell();
            }
        }

        // A trailing empty paragraph keeps whatever is added next from following the table
        // directly.
        _wordDoc.createParagraph();

    }

    @Override
    public Location getLocation() {
        return _tableModel.getSettings().getLocation();
    }

    @Override
    public Location getNextLocation() {

        return _tableModel.getSettings().getLocation();
    }

    // Ensures the document has at least pageNumber paragraphs before the table is created.
    private void SetParagraph(int pageNumber) {
        boolean paragraphExists = false;

        // Recurses once per missing paragraph: with one existing paragraph and pageNumber 3, two
        // are added; a pageNumber of 0 or less adds none.
        if (_wordDoc.getParagraphs().size() >= pageNumber) {
            paragraphExists = true;
        }
        if (!paragraphExists) {
            _wordDoc.createParagraph();
            SetParagraph(pageNumber);
        }
    }
}
