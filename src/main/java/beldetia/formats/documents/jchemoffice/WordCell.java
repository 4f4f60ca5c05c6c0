package beldetia.formats.documents.jchemoffice;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;

/**
 * A cell of a Word table: text with the cell's font, colours and alignment, or a structure as a
 * picture whose description ("descr") holds the structure code, so the document reader gets the
 * structure back.
 */
class WordCell implements IOfficeCell {

    private final XWPFTableCell cell;
    private final ITableCell item;

    WordCell(XWPFTableCell cell, ITableCell item) {
        this.cell = cell;
        this.item = item;
    }

    @Override
    public void drawCell() throws IOException {
        ICellFormat f = item.getFormat();
        ICellData d = item.getData();
        // Background colour of the whole cell, as the colour string the Word cell takes.
        cell.setColor(StringUtil.GetColorString(f.getBackColor()));
        String v = OfficeCells.vertical(f.getAlignment());
        cell.setVerticalAlignment(v.equals("Middle") ? XWPFTableCell.XWPFVertAlign.CENTER
                : v.equals("Bottom") ? XWPFTableCell.XWPFVertAlign.BOTTOM : XWPFTableCell.XWPFVertAlign.TOP);
        // The first paragraph is reused when there is one, so the content does not sit below an
        // empty line.
        XWPFParagraph p = cell.getParagraphs().isEmpty() ? cell.addParagraph() : cell.getParagraphs().get(0);
        String h = OfficeCells.horizontal(f.getAlignment());
        p.setAlignment(h.equals("Center") ? ParagraphAlignment.CENTER
                : h.equals("Right") ? ParagraphAlignment.RIGHT : ParagraphAlignment.LEFT);
        // One new run holds either the picture or the text.
        XWPFRun run = p.createRun();
        if (d.getType() == DataType.Structure) {
            IMoleculeData md = (IMoleculeData) d.getValue();
            byte[] image = MolConverter.convertMolToImage(md, f);
            String code = CodeGenerator.generateCode(md);
            try {
                // The format size is in points and is converted to EMU at 12700 per point. E.g.
                // width 100 gives 1,270,000 EMU.
                XWPFPicture pic = run.addPicture(new ByteArrayInputStream(image), Document.PICTURE_TYPE_JPEG,
                        "structure.jpeg", Units.toEMU(f.getWidth()), Units.toEMU(f.getHeight()));
                pic.getCTPicture().getNvPicPr().getCNvPr().setDescr(code);
            } catch (InvalidFormatException ex) {
                // Wrapped so drawCell only throws IOException.
                throw new IOException("Cannot add the structure picture", ex);
            }
            CTDrawing[] drawings = run.getCTR().getDrawingArray();
            // addPicture has just added a drawing to this run, so the last drawing belongs to this
            // picture.
            CTDrawing drawing = drawings[drawings.length - 1];
            // The code also goes on the inline's docPr description, so both the drawing and the
            // picture carry it.
            for (CTInline inline : drawing.getInlineArray()) {
                inline.getDocPr().setDescr(code);
            }
        } else {
            Font font = OfficeCells.font(f);
            FontStyle style = OfficeCells.style(f);
            run.setFontFamily(font.getFamily());
            run.setFontSize(font.getSize());
            run.setColor(StringUtil.GetColorString(f.getForeColor()));
            run.setBold(style.IsBold());
            run.setItalic(style.IsItalic());
            // Underline is set only when the style asks for it; otherwise the run keeps its
            // default.
            if (style.IsUnderline()) {
                run.setUnderline(UnderlinePatterns.SINGLE);
            }
            // A null cell value gives empty text.
            run.setText(OfficeCells.text(d));
        }
    }
}
