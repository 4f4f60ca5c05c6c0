package beldetia.marvin.modules.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Lays out the pages of a print job (a cell, a table page, a multi-page table) and draws them one
 * by one, for a printer or for a PDF document.
 */
public abstract class PrintProvider implements Printable {

    /** @return true while pages remain to be printed */
    public abstract boolean hasMorePages();

    /**
     * Draws the page of the index into the imageable area of the format.
     *
     * @return {@link Printable#PAGE_EXISTS}, or {@link Printable#NO_SUCH_PAGE} past the last page
     */
    @Override
    public abstract int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException;
}
