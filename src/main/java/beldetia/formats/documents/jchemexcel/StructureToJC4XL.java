package beldetia.formats.documents.jchemexcel;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes structures and their properties into an Excel sheet as a table: one row per structure,
 * the structure cell at _startColumn + _structureColIdx and property columns around it. Call
 * finish() once at the end, since the header row and the document are only completed there.
 */
public class StructureToJC4XL {

    private static final String DEFFont = "Arial";
    private static final short DEFFontHeight = 10;
    private static final short DEFFontWeight = 400;
    private static final short BOLDFontWeight = 700;
    private static final short DEFCellHeight = 75;
    private static final short DEFCellWidth = 3840;
    private static final short CELL_MIN_WIDTH = 9;
    /**
     * Declared but not read anywhere in this class; the streaming workbook is built with -1, which
     * in POI disables automatic row flushing.
     */
    private final int _rowCacheLimit = 1000;
    private final Iterable<Structure> _it;
    private String _structureColumnName = "Structure";
    private String _sheetName = "Sheet1";
    private CellStyle _headerStyle;
    private CellStyle _defaultStyle = null;
    private Sheet _workSheet;
    private boolean _addHeader = true;
    private int _curRow = -1;
    private int _startRow = 0;
    private int _startColumn = 0;
    private int _structureColIdx = 0;
    private int _structureCellWidth = DEFCellWidth;
    private short _structureCellHeight = DEFCellHeight;
    /**
     * Maps property key to column title in insertion order. The first entry is always the
     * structure column, keyed by _structureColumnName, while the constructors set it up; its
     * position in the map decides where the structure title goes in addHeader.
     */
    private LinkedHashMap<String, String> _header;
    private HashMap<String, Integer> _colWidth = new HashMap<String, Integer>();
    private HashMap<String, CellStyle> _cellStyle = new HashMap<String, CellStyle>();
    
    private JChemExcelAPI _api;

    /**
     * Constructor.
     * @param wb Existing Workbook instance
     * @param output Empty OutputStream for the generated document
     * @throws FileNotFoundException OutputStream is not valid
     * @throws LicenseException License problem
     */
    public StructureToJC4XL(Workbook wb, OutputStream output) throws FileNotFoundException, LicenseException, IOException {
        // This instance is built from explicit calls rather than an iterable, so _it stays null
        // and the _it branch in finish() never runs.
        _it = null;
        _api = new JChemExcelAPI(wb, output);
        _headerStyle = createHeaderStyle();
        _header = new LinkedHashMap<String, String>();
        _header.put(_structureColumnName, _structureColumnName);
    }

    /**
     * Constructor.
     * @param output Empty OutputStream for the generated document
     * @throws FileNotFoundException OutputStream is not valid
     * @throws LicenseException License problem
     */
    public StructureToJC4XL(OutputStream output) throws FileNotFoundException, LicenseException {
        _it = null;
        // A window of -1 keeps every row in memory instead of flushing rows to a temp file. That
        // is needed because the header row is written last, at _startRow, after the data rows
        // already exist.
        Workbook wb = new SXSSFWorkbook(-1);
        ((SXSSFWorkbook)wb).setCompressTempFiles(true);
        _api = new JChemExcelAPI(wb, output);
        _headerStyle = createHeaderStyle();
        _header = new LinkedHashMap<String, String>();
        _header.put(_structureColumnName, _structureColumnName);
    }

    /**
     * Closes the stream even when parsing fails, so the caller must not read from it again
     * afterwards.
     */
    public static Workbook readWorkbook(InputStream input) throws IOException {
        try {
            return new XSSFWorkbook(input);
        } finally {
            input.close();
        }
    }

    /**
     * Sets the default style for the HSSFCells in the sheet.
     * @param style Is the default style for the HSSFCells in the sheet
     */
    public void setDefaultStyle(CellStyle style) {
        _defaultStyle = style;
    }

    /**
     * Returns the default style for the HSSFCells in the sheet.
     * @return the default style for the HSSFCells in the sheet
     */
    public CellStyle getDefaultStyle() {
        return _defaultStyle;
    }

    /**
     * Sets the width of the structure columns.
     * @param width The wanted width in unit of Excel
     */
    public void setStructureCellWidth(int width) {
        _structureCellWidth = width;
    }

    /**
     * Returns the width of the structure columns.
     * @return The width in unit of Excel
     */
    public int getStructureCellWidth() {
        return _structureCellWidth;
    }

    /**
     * The value is cast to short, so heights above 32767 wrap around.
     */
    public void setStructureCellHeight(int height) {
        _structureCellHeight = (short) height;
    }

    public int getStructureCellHeight() {
        return _structureCellHeight;
    }

    /**
     * Sets the column index of the structure column in the table
     * structure as column 0 start with column 0 to the left.
     * @param idx Structure column index.
     */
    public void setStructureColumnIndex(int idx) {
        _structureColIdx = idx;
    }

    /**
     * Returns the column index of the structure column in the table.
     * @return The column index od the structure column.
     */
    public int getStructureColumnIndex() {
        return _structureColIdx;
    }

    /**
     * Workbook used by the export object.
     * @return the workbook used by the export object
     */
    public Workbook getWorkbook() {
        return _api.getWorkbook();
    }

    /**
     * Sheet name for the structures.
     * @return the sheet name for the structures
     */
    public String getSheetName() {
        return _sheetName;
    }

    /**
     * Sets the name of the sheet name for structures.
     * @param sheetName name of the sheet name for structures
     */
    public void setSheetName(String sheetName) {
        // A null or empty name is ignored and the previous sheet name is kept.
        if (null == sheetName || "".equals(sheetName)) {
            return;
        }
        _sheetName = sheetName;
    }

    /**
     * Sets the index of the header and data rows in the Sheet.
     * @param startRow index of the start row
     */
    public void setStartRow(int startRow) {
        // Before moving to a new table position, writes the header of the current table at the old
        // _startRow. Header writing is then turned off only once property columns exist (size >
        // 1), so a structure-only table still gets a header at the new position.
        if (_addHeader) {
            if (_header != null && _workSheet != null) {
                addHeader(_workSheet, _header, _startRow, _startColumn);
            }
            if (_header != null && _header.size() > 1) {
                _addHeader = false;
            }
        }
        _startRow = startRow;
        _curRow = startRow;
    }

    /**
     * Sets the column index on the left of the table.
     * @param startColumn column index on the left
     */
    public void setStartColumn(int startColumn) {
        _startColumn = startColumn;
    }

    /**
     * Returns the column index on the left of the table.
     * @return the column index on the left
     */
    public int getStartColumn() {
        return _startColumn;
    }

    /**
     * Sets whether to insert column titles above the structure columns.
     * @param show parameter for insert of column titles
     */
    public void showHeader(boolean show) {
        _addHeader = show;
    }

    /**
     * Sets the structure column title.
     * @param name the structure column title
     */
    public void setStructureColumnName(String name) {
        // The key stays _structureColumnName; only the displayed title changes. Calling this after
        // clearPropertyColumnNames() puts the structure column back at the end of the order
        // instead of first.
        _header.put(_structureColumnName, name);
    }

    /**
     * Returns the structure column title.
     * @return the structure column title
     */
    public String getStructureColumnName() {
        return _header.get(_structureColumnName);
    }

    /**
     * Adds the propertyName to the list of columns if not added before.
     * The value of the parameter is the column title.
     * @param propertyName property column name, or the property name if there was no before
     * @param displayName title of the property column
     */
    public void addPropertyColumnName(String propertyName, String displayName) {
        _header.put(propertyName, displayName);
    }

    /**
     * Removes the property columns and the structure column.
     */
    public void clearPropertyColumnNames() {
        // This also removes the structure column entry, so addHeader will no longer place a
        // structure title unless setStructureColumnName is called again.
        _header.clear();
    }

    /**
     * Sets the width of column.
     * @param propertyName property column name, or the property name if there was no before
     * @param width cell width
     */
    public void setColumnWidth(String propertyName, int width) {
        _colWidth.put(propertyName, width);
    }

    /**
     * Removes all column width settings.
     */
    public void clearAllColumnWidth() {
        _colWidth.clear();
    }

    /**
     * Sets the cell style of the cells in the property column.
     * @param propertyName property column name, or the property name if there was no before
     * @param cellStyle cell style of the property column
     */
    public void setCellStyle(String propertyName, CellStyle cellStyle) {
        _cellStyle.put(propertyName, cellStyle);
    }

    /**
     * Sets the default header style for the property columns.
     * @param cellStyle default header style for the property columns
     */
    public void setHeaderStyle(CellStyle cellStyle) {
        _headerStyle = cellStyle;
    }

    /**
     * Returns the default header style for the property columns.
     * @return default header style for the property columns
     */
    public CellStyle getHeaderStyle() {
        return _headerStyle;
    }

    /**
     * Removes all column cell styles except the default header style.
     */
    public void clearAllCellStyle() {
        _cellStyle.clear();
    }

    /**
     * Set current sheet name.
     * Set current row to the StartRow.
     * Create the sheet if not existing.
     */
    private void setSheet() {
        // A change of sheet name is only acted on here. Before switching, the header of the old
        // sheet is written if any data row was added (_curRow moved past _startRow), and row
        // counting restarts at _startRow.
        if (_workSheet == null) {
            _workSheet = _api.getOrCreateWorksheet(_sheetName);
        } else {
            if (!_workSheet.getSheetName().equalsIgnoreCase(_sheetName)) {
                if (_addHeader && _header != null && _startRow != _curRow) {
                    addHeader(_workSheet, _header, _startRow, _startColumn);
                }
                _curRow = _startRow;
                _workSheet = _api.getOrCreateWorksheet(_sheetName);
            }
        }
    }

    /**
     * Create the current headerrow if needed.
     * Adds the structuredata and properties to the table.
     * @param structure structure data
     * @return structure row
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    private Row addStructure(Structure structure) throws IOException, UnsupportedOperationException {
        setSheet();
        // -1 means no row position was set yet, so writing continues from the sheet's last row.
        if (_curRow < 0) {
            _curRow = _workSheet.getPhysicalNumberOfRows() == 0 ? 0 : _workSheet.getLastRowNum() + 1;
        }
        // Leaves _startRow free for the header row, which is filled in later by addHeader.
        if (_addHeader && _curRow == _startRow) {
            _curRow++;
        }

        Row row = addStructure(structure.getStructureRecord(), _curRow++, structure.getFormat(), structure.getId(), structure.getShowId());
        LinkedHashMap<String, String> values = null;
        if (structure.getProperties() != null) {
            //properties must to be added to the column names
            for (String key : structure.getProperties().keySet()) {
                // Any property key not yet seen becomes a new column, titled with the key itself,
                // so columns only grow. Earlier rows leave that column empty.
                if (!_header.containsKey(key)) {
                    _header.put(key, key);
                }
            }
            // Values follow the column order of _header, not the structure's own map. Missing
            // properties become "" so later columns keep their positions.
            values = new LinkedHashMap<String, String>(_header.size());
            for (String key : _header.keySet()) {
                if (key.equals(_structureColumnName)) {
                    continue;
                }
                String val = structure.getProperties().get(key);
                if (val == null) {
                    val = "";
                }
                values.put(key, val);
            }
        }
        // Runs only after the structure cell exists, so property cells go into the same row. When
        // properties is null, addRow does nothing.
        addRow(row, values, _startColumn);
        // This overrides the DEFCellHeight set in the private addStructure, so the configured
        // height wins.
        row.setHeightInPoints(_structureCellHeight);
        return row;
    }

    public Row addStructure(Molecule mol, String fmt) throws IOException, UnsupportedOperationException {
        return addStructure(mol, fmt, null, false);
    }

    /**
     * Adds mol as structure image into the Excel table with/without property.
     * The properties of the mol are written into the table by property names.
     * @param mol Structure image 
     * @param fmt structure byte array format
     * @param id structure id
     * @param showId whether to show the id of the structure
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(Molecule mol, String fmt, String id, boolean showId) throws IOException, UnsupportedOperationException {
        byte[] res = MolExporter.exportToBinFormat(mol, fmt);
        Map<String, String> properties = new LinkedHashMap<String, String>();
        // Every property value is turned into text with toString(); a property whose value is null
        // would throw here.
        for (String key : mol.properties().getKeys()) {
            properties.put(key, mol.properties().getObject(key).toString());
        }

        return addStructure(res, fmt, properties, id, showId);
    }

    /**
     * Adds the structure string as a structure with format fmt.
     * @param structure structure data
     * @param encoding structure data encoding
     * @param fmt structure data format string or extension as .mol or Mol
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(String structure, String encoding, String fmt) throws IOException, UnsupportedOperationException {
        return addStructure(structure, encoding, fmt, null);
    }

    /**
     * Adds the structure string as a structure with format fmt.
     * @param structure structure data
     * @param encoding structure data encoding
     * @param fmt structure data format string or extension as .mol or Mol
     * @param id structure id
     * @param showId whether to show the id of the structure 
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(String structure, String encoding, String fmt, String id, boolean showId) throws IOException, UnsupportedOperationException {
        return addStructure(structure, encoding, fmt, null, id, showId);
    }

    /**
     * Adds the structure byte array as a structure with format fmt.
     * @param structure structure data
     * @param fmt structure data format string or extension as .mol or Mol
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(byte[] structure, String fmt) throws IOException, UnsupportedOperationException {
        return addStructure(structure, fmt, null);
    }

    /**
     * Adds the structure byte array as a structure with format fmt.
     * @param structure structure data
     * @param fmt structure data format string or extension as .mol or Mol
     * @param id structure id
     * @param showId whether to show the id of the structure 
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(byte[] structure, String fmt, String id, boolean showId) throws IOException, UnsupportedOperationException {
        return addStructure(structure, fmt, null, id, showId);
    }

    /**
     * Adds the structure string as a structure with format fmt
     * and with some properties.
     * @param structure structure data
     * @param encoding structure data encoding
     * @param fmt structure data format string or extension as .mol or Mol
     * @param properties properties of the structure (can be null)
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(String structure, String encoding, String fmt, Map<String, String> properties) throws IOException, UnsupportedOperationException {
        Structure struct = new Structure(structure, encoding, properties, fmt, null, false);
        return addStructure(struct);
    }

    /**
     * Adds the structure string as a structure with format fmt
     * and with some properties.
     * @param structure structure data
     * @param encoding structure data encoding
     * @param fmt structure data format string or extension as .mol or Mol
     * @param properties properties of the structure (can be null)
     * @param id structure id
     * @param showId whether to show the id of the structure 
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(String structure, String encoding, String fmt, Map<String, String> properties, String id, boolean showId) throws IOException, UnsupportedOperationException {
        Structure struct = new Structure(structure, encoding, properties, fmt, id, showId);
        return addStructure(struct);
    }

    /**
     * Adds the structure byte array as a structure with format fmt
     * and with some properties.
     * @param structure structure data
     * @param fmt structure data format string or extension as .mol or Mol
     * @param properties properties of the structure (can be null)
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(byte[] structure, String fmt, Map<String, String> properties) throws IOException, UnsupportedOperationException {
        Structure struct = new Structure(structure, properties, fmt, null, false);
        return addStructure(struct);
    }

    /**
     * Adds the structure byte array as a structure with format fmt
     * and with some properties.
     * @param structure structure data
     * @param fmt structure data format string or extension as .mol or Mol
     * @param properties properties of the structure (can be null)
     * @param id structure id
     * @param showId whether to show the id of the structure 
     * @return structure row. It is possible that there are more than one rows for one structure
     * @throws IOException exceptions can be throw by structure
     * @throws UnsupportedOperationException exceptions can be throw by structure
     */
    public Row addStructure(byte[] structure, String fmt, Map<String, String> properties, String id, boolean showId) throws IOException, UnsupportedOperationException {
        Structure struct = new Structure(structure, properties, fmt, id, showId);
        return addStructure(struct);
    }

    /**
     * Acts as a fallback in case finish() was never called. It runs on the garbage collector's
     * schedule, and an IOException from finish is thrown there.
     */
    @Override
    public void finalize() throws Throwable {
        finish();
        super.finalize();
    }

    /**
     * Can be called more than once: _api is set to null at the end, so later calls return at once.
     */
    public void finish() throws IOException {
        if (null == _api) {
            return;
        }
        try {
            // Writes the header last because the columns are only known once every structure's
            // properties have been collected.
            if (_addHeader && _header != null && _workSheet != null) {
                addHeader(_workSheet, _header, _startRow, _startColumn);
            }
            // Cleared before setSheet() so that setSheet does not write the header a second time.
            _addHeader = false;
            // Applies any sheet name change made after the last structure. _workSheet must not be
            // null here, so at least one structure or header must have set it.
            setSheet();
            _api.getWorkbook().setActiveSheet(_api.getWorkbook().getSheetIndex(_workSheet.getSheetName()));
            _api.getWorkbook().setSelectedTab(_api.getWorkbook().getSheetIndex(_workSheet.getSheetName()));
            if (_it != null) {
            }
            _api.finish();
        } catch (ClassCastException e) {
        }
        _api = null;
    }

    /**
     * Adds the column titles of properties to the row startRow of the
     * sheet starting from the cell index startCell. The structure column
     * title is inserted at the structure column index.
     * @param workSheet sheet of the header row
     * @param properties map of column names
     * @param startRow index of the header row
     * @param startCell first index of the property columns
     */
    private void addHeader(Sheet workSheet, Map<String, String> properties, int startRow, int startCell) {
        _api.getWorkbook().setActiveSheet(_api.getWorkbook().getSheetIndex(workSheet.getSheetName()));
        Row row = workSheet.getRow(startRow);
        if (row == null) {
            row = workSheet.createRow(startRow);
        }
        // Builds the titles in column order. The structure title is added at index 0, or right
        // after the property that sits at _structureColIdx. Example: with _structureColIdx = 2 and
        // properties A, B, C, the order is A, B, Structure, C. The structure key is skipped
        // wherever it sits in the map.
        ArrayList<String> values = new ArrayList<String>(properties.size());
        int i = 0;
        if (_structureColIdx == 0) {
            values.add(properties.get(_structureColumnName));
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (!entry.getKey().equals(_structureColumnName)) {
                i++;
                values.add(entry.getValue());
                if (i == _structureColIdx) {
                    values.add(properties.get(_structureColumnName));
                }
            }
        }
        addRow(row, values, startCell, _headerStyle);
    }

    private Row addRow(Sheet workSheet, Map<String, String> cellValues, int startRow, int startCell) {
        _api.getWorkbook().setActiveSheet(_api.getWorkbook().getSheetIndex(workSheet.getSheetName()));
        Row row = workSheet.createRow(startRow);
        addRow(row, cellValues, startCell);
        return row;
    }

    private CellStyle createDefaultStyle() {
        CellStyle cs = _api.getWorkbook().createCellStyle();
        cs.setWrapText(true);
        Font font = _api.getWorkbook().createFont();
        font.setFontName(DEFFont);
        font.setFontHeightInPoints(DEFFontHeight);
        font.setBoldweight(DEFFontWeight);
        cs.setFont(font);
        return cs;
    }

    /**
     * Creates the default header cell style.
     * @return default header cell style
     */
    private CellStyle createHeaderStyle() {
        CellStyle cs = _api.getWorkbook().createCellStyle();
        cs.setWrapText(false);
        Font font = _api.getWorkbook().createFont();
        font.setFontName(DEFFont); //"Arial"
        font.setFontHeightInPoints(DEFFontHeight);
        font.setBoldweight(BOLDFontWeight);
        cs.setFont(font);
        return cs;
    }

    /**
     * Set values to the row started from the cell startCell with
     * the same given parameter cellStyle. The values are only
     * the cell values.
     * @param row Excel row
     * @param values cell values in the row
     * @param startCell column index of the first cell
     * @param cellStyle cell style for every cell in the row
     */
    private void addRow(Row row, Iterable<String> values, int startCell, CellStyle cellStyle) {
        if (values == null) {
            return;
        }
        int curCell = startCell;
        int i = 0;
        for (String value : values) {
            // Null and empty values leave no cell but still take up a column, so later values keep
            // their positions.
            if (value != null && !value.equalsIgnoreCase("")) {
                Cell cell = row.createCell(curCell);
                cell.setCellValue(value);
                if (cellStyle != null) {
                    cell.setCellStyle(cellStyle);
                } else {
                    if (_defaultStyle != null) {
                        cell.setCellStyle(_defaultStyle);
                    }
                }
            }
            curCell++;
            i++;
        }
    }

    /**
     * Set values to the row started from the cell startCell,
     * skipping the structure column.
     * @param row Excel row
     * @param entries property names and cell values in the row
     * @param startCell column index of the first cell
     */
    private void addRow(Row row, Map<String, String> entries, int startCell) {
        if (entries == null) {
            return;
        }
        int curCell = startCell;
        int i = 0;
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Skips the structure column, so property cells match the header layout. Example: with
            // _structureColIdx = 1 and startCell = 0, the properties go to columns 0, 2, 3 and so
            // on. This uses the index relative to startCell, matching the structure cell at
            // _startColumn + _structureColIdx.
            if (i == _structureColIdx) {
                curCell++;
            }
            if (entry.getValue() != null && !entry.getValue().equalsIgnoreCase("")) {
                Cell cell = row.createCell(curCell);
                cell.setCellValue(entry.getValue());
                CellStyle style = _cellStyle.get(entry.getKey());
                if (style != null) {
                    cell.setCellStyle(style);
                } else {
                    if (_defaultStyle != null) {
                        cell.setCellStyle(_defaultStyle);
                    }
                }
            }
            //Sets the column width if one is configured for the property
            Integer width = _colWidth.get(entry.getKey());
            // Widths up to CELL_MIN_WIDTH are ignored, so the column keeps its current width.
            if (width != null && CELL_MIN_WIDTH < width) {
                row.getSheet().setColumnWidth(curCell, width);
            }
            curCell++;
            i++;
        }
    }

    private Row addStructure(byte[] structureData, int startRow, String format, String id, boolean showId) throws IOException, UnsupportedOperationException {
        // The sheet is looked up by _sheetName, which setSheet() has just synchronized with
        // _workSheet.
        Cell cell = _api.addStructure(_sheetName, _startColumn + _structureColIdx, startRow, structureData, format, id, showId);
        Row row = cell.getRow();
        if (CELL_MIN_WIDTH < _structureCellWidth) {
            row.getSheet().setColumnWidth(_startColumn + _structureColIdx, _structureCellWidth);
        }
        // Always sets the default height; the caller then replaces it with _structureCellHeight.
        row.setHeightInPoints(DEFCellHeight);
        return row;
    }

    /**
     * Holds one structure's encoded data with its format, id and properties; properties may be
     * null.
     */
    private static class Structure {

        private final String _format;
        private final String _id;
        private final boolean _showId;
        private final byte[] _structureRecord;
        private final Map<String, String> _properties;

        public String getFormat() {
            return _format;
        }

        public String getId() {
            return _id;
        }

        public boolean getShowId() {
            return _showId;
        }

        public byte[] getStructureRecord() {
            return _structureRecord;
        }

        public Map<String, String> getProperties() {
            return _properties;
        }

        public Structure(byte[] structureRecord, Map<String, String> properties, String format, String id, boolean showId) {
            _structureRecord = structureRecord;
            _properties = properties;
            _format = format;
            _id = id;
            _showId = showId;
        }

        public Structure(String structureRecord, String encoding, Map<String, String> properties, String format, String id, boolean showId) throws UnsupportedEncodingException {
            // A null or empty encoding falls back to "utf8"; an unknown encoding name throws
            // UnsupportedEncodingException.
            this(structureRecord.getBytes(null != encoding && !"".equals(encoding) ? encoding : "utf8"), properties, format, id, showId);
        }
    }
}
