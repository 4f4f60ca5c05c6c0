package beldetia.formats.documents.jchemexcel;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFPicture;

/**
 * Structure cells of Excel workbooks: the cell holds a formula (the mark of a structure cell; it
 * shows the structure's id when asked to), and the picture of the structure is anchored on it,
 * its description carrying the structure code "format|base64 of the structure|id" that
 * {@link WorkbookReader} reads back.
 */
final class StructureCells {

    /** Size of a structure picture, pixels. */
    static final int IMAGE_WIDTH = 200;
    static final int IMAGE_HEIGHT = 100;

    private StructureCells() {
    }

    static Cell addStructure(Workbook workbook, Sheet sheet, int column, int row, byte[] structure, String format,
            String id, boolean showId) throws IOException {
        // An existing row and cell are reused, so the rest of the row is kept.
        Row r = sheet.getRow(row) != null ? sheet.getRow(row) : sheet.createRow(row);
        Cell cell = r.getCell(column) != null ? r.getCell(column) : r.createCell(column);
        String text = new String(structure, StandardCharsets.UTF_8);
        String shown = showId && id != null ? id : "";
        // The formula is a string literal, with inner quotes doubled as Excel needs: id a"b
        // becomes "a""b". With the id hidden, the formula "" still marks the cell as a structure
        // cell.
        cell.setCellFormula("\"" + shown.replace("\"", "\"\"") + "\"");

        Molecule mol = MolImporter.importMol(text, format);
        // The format string is "png:w200,h100".
        byte[] png = MolExporter.exportToBinFormat(mol, "png:w" + IMAGE_WIDTH + ",h" + IMAGE_HEIGHT);
        int pic = workbook.addPicture(png, Workbook.PICTURE_TYPE_PNG);
        Drawing drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
        anchor.setCol1(column);
        anchor.setRow1(row);
        // The anchor runs from this cell's top-left corner to the next cell's, so the picture
        // fills one cell.
        anchor.setCol2(column + 1);
        anchor.setRow2(row + 1);
        // Only XSSF pictures carry the description, so the cast fails for any other workbook type.
        Picture picture = drawing.createPicture(anchor, pic);
        ((XSSFPicture) picture).getCTPicture().getNvPicPr().getCNvPr().setDescr(encode(text, format, id));
        return cell;
    }

    /** The structure code of a picture description: "format|base64 of the structure|id". */
    static String encode(String structure, String format, String id) {
        // A null id is written as empty, so decoding gives "" back rather than null.
        return format + "|" + Base64.getEncoder().encodeToString(structure.getBytes(StandardCharsets.UTF_8))
                + "|" + (id == null ? "" : id);
    }

    /** The parts of a structure code: format, structure, id; null if the text is no structure code. */
    static String[] decode(String code) {
        // The limit of 3 keeps any '|' in the id. The Base64 alphabet has no '|'.
        String[] p = code.split("\\|", 3);
        // A missing part or an empty format means the text is not a structure code.
        if (p.length != 3 || p[0].isEmpty()) {
            return null;
        }
        try {
            return new String[] {p[0], new String(Base64.getDecoder().decode(p[1]), StandardCharsets.UTF_8), p[2]};
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
