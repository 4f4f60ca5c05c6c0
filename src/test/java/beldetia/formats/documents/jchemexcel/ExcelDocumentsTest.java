package beldetia.formats.documents.jchemexcel;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * JChem for Excel: writing structures needs the licence; behind the check, structure cells are
 * read back with the properties named by the header row, and the column naming rules hold.
 */
public class ExcelDocumentsTest {

    @Test
    public void structureCellsRoundTripBehindTheLicence() throws Exception {
        try {
            // The constructor checks the licence before any output is written.
            new StructureToJC4XL(new ByteArrayOutputStream());
            fail("writing workbooks must need the JChem for Excel licence");
        } catch (LicenseException e) {
            assertEquals("JChem for Excel", e.getProduct());
        }

        // The workbook is built with POI and StructureCells to reach the reader without the
        // licensed writer.
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet s = wb.createSheet("Mols");
        // Header row 0 names the columns. The values of the "Name" column are read as the "Name"
        // property.
        s.createRow(0).createCell(0).setCellValue("Structure");
        s.getRow(0).createCell(1).setCellValue("Name");
        // Column 0, row 1; addStructure creates the row that getRow(1) uses next.
        StructureCells.addStructure(wb, s, 0, 1, "c1ccccc1O".getBytes(), "smiles", "m1", true);
        s.getRow(1).createCell(1).setCellValue("phenol");
        StructureCells.addStructure(wb, s, 0, 2, "CCO".getBytes(), "smiles", "m2", false);
        // A numeric cell is read back as the string "42".
        s.getRow(2).createCell(1).setCellValue(42);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);

        IWorkbookReader r = WorkbookHandlerFactory.createWorkbookReader(new ByteArrayInputStream(out.toByteArray()));
        List<IMoleculeMap> read = new ArrayList<>();
        r.readAllSheets().forEach(read::add);
        // The header row holds no structure, so only rows 1 and 2 are read.
        assertEquals(2, read.size());
        assertEquals("c1ccc(cc1)O", MolExporter.exportToFormat(read.get(0).getMoleculeData().getMolecule(), "smiles"));
        assertEquals("phenol", read.get(0).getMoleculeData().getMolecule().getProperty("Name"));
        assertEquals("m1", read.get(0).getMoleculeData().getId());
        assertEquals(2, read.get(1).getLocation().getRowIndex());
        assertEquals("42", read.get(1).getMoleculeData().getMolecule().getProperty("Name"));

        r = WorkbookHandlerFactory.createWorkbookReader(new ByteArrayInputStream(out.toByteArray()));
        // Starting at row 2 skips the phenol row and leaves only CCO.
        r.setStartRowIndex(2);
        read.clear();
        r.read("Mols").forEach(read::add);
        assertEquals(1, read.size());
        assertEquals("CCO", MolExporter.exportToFormat(read.get(0).getMoleculeData().getMolecule(), "smiles"));
    }

    @Test
    public void rules() {
        assertEquals("A", StringUtility.getExcelColumnName(0));
        assertEquals("Z", StringUtility.getExcelColumnName(25));
        assertEquals("AA", StringUtility.getExcelColumnName(26));
        // Column names count in bijective base 26: 26 one-letter names plus 26 × 26 two-letter
        // names end at index 701, "ZZ".
        assertEquals("ZZ", StringUtility.getExcelColumnName(701));
        assertEquals("AAA", StringUtility.getExcelColumnName(702));
        // Plain text without the encoding decodes to null.
        assertNull(StructureCells.decode("just text"));
        // "|" inside the format, the data or the id must survive encode and decode.
        String[] p = StructureCells.decode(StructureCells.encode("C|C", "smiles", "id|1"));
        assertEquals("smiles", p[0]);
        assertEquals("C|C", p[1]);
        assertEquals("id|1", p[2]);
    }
}
