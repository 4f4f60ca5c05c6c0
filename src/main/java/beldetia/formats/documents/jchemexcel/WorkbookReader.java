package beldetia.formats.documents.jchemexcel;

import beldetia.formats.MolFormatException;
import beldetia.formats.documents.jchemoffice.IMoleculeData;
import beldetia.formats.documents.jchemoffice.MoleculeData;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Reads the structures of an Excel (xlsx) workbook: the structure pictures whose description
 * holds a structure code (as {@link StructureCells} writes them) within the row and column range,
 * with the other cells of their rows as properties named by the header row.
 */
public class WorkbookReader implements IWorkbookReader {

    /** The document type of xlsx workbooks. */
    public static final int XLSX = 1;

    private final XSSFWorkbook workbook;
    private Integer startRow;
    private Integer endRow;
    private Integer startColumn;
    private Integer endColumn;
    private boolean detectHeader = true;
    private Integer headerRow;
    private boolean structuresOnly;

    public WorkbookReader(String path) throws IOException {
        // The other constructor closes this stream once the workbook is loaded.
        this(new FileInputStream(path));
    }

    public WorkbookReader(InputStream in) throws IOException {
        try {
            // The whole workbook is loaded into memory. The stream is closed whether loading
            // succeeds or fails.
            workbook = new XSSFWorkbook(in);
        } finally {
            in.close();
        }
    }

    @Override
    public Object getWorkBook() {
        return workbook;
    }

    @Override
    public int getDocumentType() {
        return XLSX;
    }

    @Override
    public ArrayList<String> getSheetNames() {
        ArrayList<String> res = new ArrayList<>();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            res.add(workbook.getSheetName(i));
        }
        return res;
    }

    @Override
    public Integer getStartRowIndex() {
        return startRow;
    }

    @Override
    public void setStartRowIndex(Integer startRowIndex) {
        startRow = startRowIndex;
    }

    @Override
    public Integer getEndRowIndex() {
        return endRow;
    }

    @Override
    public void setEndRowIndex(Integer endRowIndex) {
        endRow = endRowIndex;
    }

    @Override
    public Integer getStartColumnIndex() {
        return startColumn;
    }

    @Override
    public void setStartColumnIndex(Integer startColumnIndex) {
        startColumn = startColumnIndex;
    }

    @Override
    public Integer getEndColumnIndex() {
        return endColumn;
    }

    @Override
    public void setEndColumnIndex(Integer endColumnIndex) {
        endColumn = endColumnIndex;
    }

    @Override
    public boolean getDetectHeader() {
        return detectHeader;
    }

    @Override
    public void setDetectHeader(boolean detectHeader) {
        this.detectHeader = detectHeader;
    }

    @Override
    public Integer getHeaderRowIndex() {
        return headerRow;
    }

    @Override
    public void setHeaderRowIndex(Integer headerRowIndex) {
        headerRow = headerRowIndex;
    }

    @Override
    public boolean getIsReadStructuresOnly() {
        return structuresOnly;
    }

    @Override
    public void setIsReadStructuresOnly(boolean isReadStructuresOnly) {
        structuresOnly = isReadStructuresOnly;
    }

    @Override
    public Iterable<IMoleculeMap> readActiveSheet() throws Exception {
        return read(workbook.getSheetAt(workbook.getActiveSheetIndex()));
    }

    @Override
    public Iterable<IMoleculeMap> read(String sheetName) throws Exception {
        XSSFSheet sheet = workbook.getSheet(sheetName);
        if (sheet == null) {
            // An unknown sheet name is an error, not an empty result.
            throw new IllegalArgumentException("No sheet named " + sheetName);
        }
        return read(sheet);
    }

    @Override
    public Iterable<IMoleculeMap> readAllSheets() throws Exception {
        List<IMoleculeMap> res = new ArrayList<>();
        // Sheets are read in workbook order. Each sheet's structures are sorted on their own, not
        // across sheets.
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            for (IMoleculeMap m : read(workbook.getSheetAt(i))) {
                res.add(m);
            }
        }
        return res;
    }

    private List<IMoleculeMap> read(XSSFSheet sheet) throws Exception {
        List<IMoleculeMap> res = new ArrayList<>();
        XSSFDrawing drawing = sheet.getDrawingPatriarch();
        // A sheet without a drawing has no pictures, so it has no structures.
        if (drawing == null) {
            return res;
        }
        // The range is built from the current settings on every read, so setter changes take
        // effect on the next read.
        Range range = new Range(startRow, endRow, startColumn, endColumn);
        // When only structures are read, no header is built and no properties are added.
        Map<Integer, String> header = structuresOnly ? null : header(sheet, range);
        for (XSSFShape shape : drawing.getShapes()) {
            if (!(shape instanceof XSSFPicture)) {
                continue;
            }
            XSSFPicture pic = (XSSFPicture) shape;
            // The description is null or foreign for pictures that StructureCells did not write.
            // Those are skipped below.
            String code = pic.getCTPicture().getNvPicPr().getCNvPr().getDescr();
            XSSFClientAnchor a = pic.getClientAnchor();
            // A structure's cell is the top-left cell of its picture's anchor.
            int row = a.getRow1();
            int col = a.getCol1();
            String[] parts = code == null ? null : StructureCells.decode(code);
            if (parts == null || !inRange(row, col)) {
                continue;
            }
            // decode gives format, structure, id. Here they are passed as structure text, format,
            // id.
            MoleculeData data = new MoleculeData(parts[1], parts[0], parts[2]);
            if (header != null) {
                addProperties(data.getMolecule(), sheet.getRow(row), col, header);
            }
            res.add(new MoleculeMapImpl(data, new LocationImpl(sheet.getSheetName(), col, row)));
        }
        // Drawing order does not follow cell positions, so results are sorted by row, then by
        // column.
        res.sort((m1, m2) -> m1.getLocation().getRowIndex() != m2.getLocation().getRowIndex()
                ? m1.getLocation().getRowIndex() - m2.getLocation().getRowIndex()
                : m1.getLocation().getColumnIndex() - m2.getLocation().getColumnIndex());
        return res;
    }

    private boolean inRange(int row, int col) {
        // A null bound leaves that side open. Bounds are inclusive.
        return (startRow == null || row >= startRow) && (endRow == null || row <= endRow)
                && (startColumn == null || col >= startColumn) && (endColumn == null || col <= endColumn);
    }

    /** Column names: the detected or given header row, else the Excel column letters. */
    private Map<Integer, String> header(XSSFSheet sheet, Range range) throws Exception {
        HeaderParser hp = new HeaderParser();
        // A given header row wins over detection. With neither, the map is empty and properties
        // are named by column letters.
        if (headerRow != null) {
            return hp.readHeaderFromRow(sheet.getRow(headerRow), range);
        }
        return detectHeader ? hp.extractHeader(sheet, range) : new LinkedHashMap<>();
    }

    private static void addProperties(Molecule m, XSSFRow row, int structureColumn, Map<Integer, String> header)
            throws MolFormatException {
        if (row == null) {
            return;
        }
        // getLastCellNum is one past the last cell. For an empty row it is -1, so the loop does
        // not run.
        for (int c = Math.max(row.getFirstCellNum(), 0); c < row.getLastCellNum(); c++) {
            XSSFCell cell = row.getCell(c);
            // The structure's own cell is skipped. Its formula only shows the id.
            if (c == structureColumn || cell == null) {
                continue;
            }
            String v = XlsUtility.retrieveCellValueAsString(cell);
            // Empty cells give no property.
            if (!v.isEmpty()) {
                String name = header.get(c);
                // Columns without a header name fall back to letters: column 2 becomes "C".
                m.setProperty(name != null ? name : StringUtility.getExcelColumnName(c), v);
            }
        }
    }

    /** A structure of the workbook with its cell. */
    private static final class MoleculeMapImpl implements IMoleculeMap {
        private final IMoleculeData data;
        private final ILocation location;

        MoleculeMapImpl(IMoleculeData data, ILocation location) {
            this.data = data;
            this.location = location;
        }

        @Override
        public IMoleculeData getMoleculeData() {
            return data;
        }

        @Override
        public ILocation getLocation() {
            return location;
        }
    }

    /** A cell of a sheet. */
    private static final class LocationImpl implements ILocation {
        /**
         * The location can be changed through its setters after it is returned.
         */
        private String sheet;
        private int column;
        private int row;

        LocationImpl(String sheet, int column, int row) {
            this.sheet = sheet;
            this.column = column;
            this.row = row;
        }

        @Override
        public String getSheetName() {
            return sheet;
        }

        @Override
        public int getColumnIndex() {
            return column;
        }

        @Override
        public int getRowIndex() {
            return row;
        }

        @Override
        public void setSheetName(String sheetName) {
            sheet = sheetName;
        }

        @Override
        public void setColumnIndex(int columnIndex) {
            column = columnIndex;
        }

        @Override
        public void setRowIndex(int rowIndex) {
            row = rowIndex;
        }
    }
}
