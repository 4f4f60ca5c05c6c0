package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports PDF: one page per molecule, drawn by the image export's painter on FreeHEP's vector
 * PDF graphics. Options: "w&lt;points&gt;" and "h&lt;points&gt;" set the page size (default 400 x 400);
 * the other options go to the painter (see the image formats).
 * <p>The print module drives it through {@link #callback(String, Object)}: "createPdfDocument"
 * ({output stream, page size, whether there are pages}) returns the PDF graphics, "openPage"
 * ({graphics, page size, page title}) and "closePage" (graphics) return null or the
 * IOException that occurred, "endExport" (graphics) finishes the document.
 */
public class PdfExport extends MolExportModule implements CallbackIface {

    private int width;
    private int height;
    private final StringBuilder painterOptions = new StringBuilder();
    private ByteArrayOutputStream buffer;
    private PDFGraphics2D graphics;
    private int page;

    @Override
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        // All state is reset because the same module may run several exports in turn.
        width = 400;
        height = 400;
        painterOptions.setLength(0);
        buffer = null;
        graphics = null;
        page = 0;
        return super.open(fmtopts, guiProps);
    }

    @Override
    protected int parseOption(String opts, int i) {
        int j = i;
        // An option runs to the next separator. The separator's index is returned so parsing
        // continues there.
        while (j < opts.length() && OPTION_SEPARATORS.indexOf(opts.charAt(j)) < 0) {
            ++j;
        }
        String o = opts.substring(i, j);
        // Only "w" or "h" followed by digits sets the page size. For example, "w600" sets width
        // 600. Every other option goes to the painter with a leading comma, ready to follow
        // "h<height>".
        if (o.matches("[wh]\\d+")) {
            int v = Integer.parseInt(o.substring(1));
            if (o.charAt(0) == 'w') {
                width = v;
            } else {
                height = v;
            }
        } else {
            painterOptions.append(',').append(o);
        }
        return j;
    }

    @Override
    public boolean isCleanable() {
        return true;
    }

    /** Draws the molecule on a new page; the document is returned by {@link #close()}. */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Dimension d = new Dimension(width, height);
        try {
            // The document starts at the first molecule. With no molecule, close() returns empty
            // bytes.
            if (graphics == null) {
                buffer = new ByteArrayOutputStream();
                graphics = startDocument(buffer, d);
            }
            // Page titles are the 1-based page numbers.
            graphics.openPage(d, String.valueOf(++page));
            // The painter gets the page size as its own w/h options. For example, width 600 and
            // height 400 with no other options give "png:w600,h400".
            new ImageExport().drawMolecule(graphics, mol, "png:w" + width + ",h" + height + painterOptions);
            graphics.closePage();
        } catch (IOException ex) {
            throw new MolExportException("Cannot write PDF page: " + ex.getMessage(), ex);
        }
        // The bytes of the document come only from close(), so each page returns empty bytes.
        return new byte[0];
    }

    /** Finishes the document and returns its bytes (empty if no molecule was written). */
    @Override
    public Object close() throws MolExportException {
        if (graphics == null) {
            return new byte[0];
        }
        graphics.endExport();
        // Clearing graphics makes a second close() return empty bytes.
        graphics = null;
        return buffer.toByteArray();
    }

    private static PDFGraphics2D startDocument(OutputStream os, Dimension d) {
        PDFGraphics2D g = new PDFGraphics2D(os, d);
        // Multi-page mode lets every molecule or printed page get its own openPage/closePage pair.
        g.setMultiPage(true);
        g.startExport();
        return g;
    }

    @Override
    public Object callback(String name, Object arg) {
        try {
            switch (name) {
                case "createPdfDocument": {
                    Object[] a = (Object[]) arg;
                    // This path does not touch the module's fields. The caller owns the returned
                    // graphics and its stream.
                    return startDocument((OutputStream) a[0], (Dimension) a[1]);
                }
                case "openPage": {
                    Object[] a = (Object[]) arg;
                    ((PDFGraphics2D) a[0]).openPage((Dimension) a[1], (String) a[2]);
                    return null;
                }
                case "closePage":
                    ((PDFGraphics2D) arg).closePage();
                    return null;
                case "endExport":
                    ((PDFGraphics2D) arg).endExport();
                    return null;
                default:
                    throw new IllegalArgumentException("Unknown PDF export callback \"" + name + "\"");
            }
        } catch (IOException ex) {
            // The callback cannot throw checked exceptions, so an IOException is returned as the
            // result. Unknown names still throw.
            return ex;
        }
    }
}
