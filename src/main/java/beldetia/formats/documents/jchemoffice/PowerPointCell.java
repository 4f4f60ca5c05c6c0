package beldetia.formats.documents.jchemoffice;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import org.apache.poi.xslf.usermodel.TextAlign;
import org.apache.poi.xslf.usermodel.VerticalAlignment;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;

/**
 * A cell of a PowerPoint table, drawn into the table's group shape: a text box, or a structure
 * picture whose description holds the structure code. The cell takes the width and height of
 * its format; it starts right of the cell before it in the row, and a taller cell makes its
 * whole row taller (moving the rows below).
 */
class PowerPointCell implements IOfficeCell {

    private final PowerPointTable table;
    private final XMLSlideShow pptx;
    private final XSLFGroupShape group;
    private final ITableCell item;
    /** row (x) and column (y) of the cell */
    private final Point index;
    /**
     * Top-left corner of the cell in the group. drawCell moves only x; y stays as set through
     * setLocation (0 until then).
     */
    private Point location = new Point();
    private int width;
    private int height;

    PowerPointCell(PowerPointTable table, XMLSlideShow pptx, XSLFSlide slide, XSLFGroupShape group,
            ITableCell item, Point index) {
        this.table = table;
        this.pptx = pptx;
        this.group = group;
        this.item = item;
        this.index = index;
    }

    @Override
    public void drawCell() throws IOException {
        ICellFormat f = item.getFormat();
        int row = index.x;
        int col = index.y;
        // The first column keeps its x. A later cell starts where the cell to its left ends, so
        // that cell must already be drawn for its width to be set. E.g. left cell at x 100 with
        // width 80: this one starts at 180.
        if (col > 0) {
            // The table must hold PowerPointCell objects for this cast to work.
            PowerPointCell left = (PowerPointCell) table.getCell(row, col - 1);
            location = new Point(left.location.x + left.width, location.y);
        }
        width = f.getWidth();
        // Rows only grow: a cell no taller than its row leaves the row height unchanged.
        if (f.getHeight() > table.getRowHeight(row)) {
            table.setRowHeight(row, f.getHeight());
        }
        // The height used here is the one last given through setHeight; drawCell does not change
        // it.
        Rectangle r = new Rectangle(location.x, location.y, width, height);
        ICellData d = item.getData();
        if (d.getType() == DataType.Structure) {
            IMoleculeData md = (IMoleculeData) d.getValue();
            // Each structure cell adds its own JPEG picture to the slide show before placing it in
            // the group.
            int pic = pptx.addPicture(MolConverter.convertMolToImage(md, f), XSLFPictureData.PICTURE_TYPE_JPEG);
            XSLFPictureShape shape = group.createPicture(pic);
            // The structure code is then written into the picture's non-visual description, so the
            // structure can be read back from the slide.
            shape.setAnchor(r);
            ((CTPicture) shape.getXmlObject()).getNvPicPr().getCNvPr().setDescr(CodeGenerator.generateCode(md));
        } else {
            XSLFTextBox box = group.createTextBox();
            box.setAnchor(r);
            box.setFillColor(f.getBackColor());
            box.setLineColor(f.getLineColor());
            String v = OfficeCells.vertical(f.getAlignment());
            // Any vertical value other than Middle or Bottom maps to TOP.
            box.setVerticalAlignment(v.equals("Middle") ? VerticalAlignment.MIDDLE
                    : v.equals("Bottom") ? VerticalAlignment.BOTTOM : VerticalAlignment.TOP);
            // One paragraph with a single run holds the whole cell text.
            XSLFTextParagraph p = box.addNewTextParagraph();
            String h = OfficeCells.horizontal(f.getAlignment());
            p.setTextAlign(h.equals("Center") ? TextAlign.CENTER : h.equals("Right") ? TextAlign.RIGHT : TextAlign.LEFT);
            XSLFTextRun run = p.addNewTextRun();
            Font font = OfficeCells.font(f);
            FontStyle style = OfficeCells.style(f);
            // A null cell value gives an empty run.
            run.setText(OfficeCells.text(d));
            run.setFontFamily(font.getFamily());
            // java.awt.Font sizes are in points, the unit setFontSize takes.
            run.setFontSize(font.getSize());
            run.setFontColor(f.getForeColor());
            run.setBold(style.IsBold());
            run.setItalic(style.IsItalic());
            run.setUnderline(style.IsUnderline());
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }
}
