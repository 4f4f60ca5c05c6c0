package beldetia.marvin.common.swing.modules;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a sketcher document on one page, fitted to the imageable area, with the sketcher's atom size,
 * bond spacing and display options. The page format is the one stored in the settings (under
 * {@code "sketch"}); the page dialog's choice is stored back.
 */
public class Print implements Printable {

    /**
     * A value of -1 means unset, and the printer then keeps its own setting.
     */
    private double atomSize = -1;
    private double bondSpacing = -1;
    private int dispopts = -1;
    private MDocument document;

    public void setAtomSize(double d) {
        atomSize = d;
    }

    public void setBondSpacing(double d) {
        bondSpacing = d;
    }

    public void setDispopts(int opts) {
        dispopts = opts;
    }

    public void setDocument(MDocument doc) {
        document = doc;
    }

    /**
     * Asks for the printer and page, then prints.
     * @throws PrinterException if printing fails
     */
    public void print(UserSettings settings) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        // If the page dialog is cancelled, the stored format comes back unchanged, so storing it
        // again keeps it.
        PageFormat pf = job.pageDialog(settings.getPageFormat("sketch"));
        settings.setPageFormat(pf, "sketch");
        job.setPrintable(this, pf);
        // Nothing is printed unless the user confirms the printer dialog.
        if (job.printDialog()) {
            job.print();
        }
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        // Everything goes on page 0. With no document there are no pages at all.
        if (page > 0 || document == null) {
            return NO_SUCH_PAGE;
        }
        MolPrinter p = new MolPrinter(document);
        if (atomSize > 0) {
            p.setAtomSize(atomSize);
        }
        if (bondSpacing > 0) {
            p.setBondSpacing(bondSpacing);
        }
        if (dispopts >= 0) {
            p.setDispopts(dispopts);
        }
        // The imageable area, truncated to whole units.
        Rectangle r = new Rectangle((int) pf.getImageableX(), (int) pf.getImageableY(),
                                    (int) pf.getImageableWidth(), (int) pf.getImageableHeight());
        // The largest scale at which the structure fits into r.
        p.setScale(p.maxScale(r));
        p.paint((Graphics2D) g, r);
        return PAGE_EXISTS;
    }
}
