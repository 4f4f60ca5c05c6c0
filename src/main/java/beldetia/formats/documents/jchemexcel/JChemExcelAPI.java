package beldetia.formats.documents.jchemexcel;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes structures into the cells of an Excel workbook (see {@link StructureCells} for how a
 * structure cell looks). Needs the "JChem for Excel" licence.
 */
public class JChemExcelAPI {

    private final Workbook workbook;
    private final OutputStream output;

    /**
     * @throws LicenseException if "JChem for Excel" is not licensed
     */
    public JChemExcelAPI(Workbook workbook, OutputStream output) throws LicenseException {
        // The licence is checked first. Without it the constructor throws and no object is made.
        LicenseHandler.getInstance().checkLicense("JChem for Excel");
        this.workbook = workbook;
        this.output = output;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public Sheet getOrCreateWorksheet(String name) {
        Sheet s = workbook.getSheet(name);
        // An existing sheet is reused, so structures added with the same sheet name go to one
        // sheet.
        return s != null ? s : workbook.createSheet(name);
    }

    /**
     * Puts a structure into a cell.
     * @param structure the structure in the given format
     * @param format the format of the structure (e.g. "mol", "smiles")
     * @param id the id of the structure
     * @param showId whether the cell shows the id
     * @return the structure cell
     */
    public Cell addStructure(String sheetName, int column, int row, byte[] structure, String format, String id,
            boolean showId) throws IOException {
        return StructureCells.addStructure(workbook, getOrCreateWorksheet(sheetName), column, row, structure, format, id, showId);
    }

    /** Writes the workbook to the output and closes the output. */
    public void finish() throws IOException {
        // The output is closed even if writing fails. Call this only once.
        try {
            workbook.write(output);
        } finally {
            output.close();
            // Dispose deletes the temporary files behind a streaming workbook's rows. The workbook
            // cannot be written again after this.
            if (workbook instanceof SXSSFWorkbook) {
                ((SXSSFWorkbook) workbook).dispose();
            }
        }
    }
}
