package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;

/**
 * Prints the visible part of a viewer table on one page, as it is on the screen, scaled down to the
 * imageable area (drawn from the origin, as the print targets place it) when it is larger.
 */
public class SinglePageTable extends PrintProvider {

    private final ViewPanel viewPanel;
    private boolean printed;

    public SinglePageTable(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    @Override
    public boolean hasMorePages() {
        return !printed;
    }

    @Override
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        // The scale is applied to a copy, so it does not stay on the caller's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        // Math.max(1, …) avoids dividing by a zero size. A 1000×800 panel on a 500×700 area gives
        // s = min(0.5, 0.875) = 0.5.
        double s = Math.min(pageFormat.getImageableWidth() / Math.max(1, viewPanel.getWidth()),
                            pageFormat.getImageableHeight() / Math.max(1, viewPanel.getHeight()));
        // Capped at 1, so a small panel is never enlarged.
        g2.scale(Math.min(1, s), Math.min(1, s));
        viewPanel.printAll(g2);
        g2.dispose();
        printed = true;
        return PAGE_EXISTS;
    }
}
