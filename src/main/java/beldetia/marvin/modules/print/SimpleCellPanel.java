package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;

/**
 * Prints the structure of one viewer cell on one page, fitted to the imageable area (drawn from the
 * origin, as the print targets place it) on the cell's background.
 */
public class SimpleCellPanel extends PrintProvider {

    private final ViewCanvas canvas;
    private final Color background;
    private boolean printed;

    public SimpleCellPanel(ViewCanvas canvas, Color background) {
        this.canvas = canvas;
        this.background = background;
    }

    @Override
    public boolean hasMorePages() {
        return !printed;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Only page 0 exists. A printer may ask for the same page more than once, and each call
        // draws it again.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        // The imageable size is truncated to whole pixels. Drawing starts at 0,0, so g must
        // already be translated to the imageable area.
        Rectangle r = new Rectangle(0, 0, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
        g.setColor(background);
        g.fillRect(r.x, r.y, r.width, r.height);
        // Without a document only the background is filled, and the page still counts as printed.
        if (canvas.getDocument() != null) {
            canvas.paintStructure((Graphics2D) g, r, background, true);
        }
        printed = true;
        return PAGE_EXISTS;
    }
}
