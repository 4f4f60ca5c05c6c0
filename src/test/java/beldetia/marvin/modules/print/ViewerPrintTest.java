package beldetia.marvin.modules.print;

import static beldetia.marvin.ShownComponents.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.PrintConstants;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The viewer's printing through the print module, on a 3-record SDF with data fields shown under
 * the structures: to PDF from File > Print, and the pages of the print providers. Runs under Xvfb.
 */
public class ViewerPrintTest {

    private static File sdf() throws Exception {
        return new File(ViewerPrintTest.class.getResource("fields.sdf").toURI());
    }

    private static UserSettings settings() {
        // Settings go to a file in the temp directory, not the user's own settings.
        return new UserSettings(new File(System.getProperty("java.io.tmpdir"), "printtest.properties").getPath());
    }

    private static void show(TableSupport ts) throws Exception {
        // Fields are switched on before loading, so the cells are built with their data fields.
        ts.getTableOptions().setFieldsShown(true);
        ts.startNow(new MolImporter(sdf()), "fields.sdf");
    }

    private static Predicate<Component> button(String text) {
        return c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText());
    }

    private static BufferedImage page(Printable p, int i, int expected) throws Exception {
        PageFormat pf = new PageFormat();
        // The image is the default page's imageable area, truncated to whole pixels.
        BufferedImage img = new BufferedImage((int) pf.getImageableWidth(), (int) pf.getImageableHeight(),
                                              BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A white background leaves only what print draws to count as ink.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        assertEquals(expected, p.print(g, pf, i));
        g.dispose();
        return img;
    }

    /** Whether the area has dark pixels (drawn bonds, labels or text). */
    private static boolean inked(BufferedImage img, int x0, int y0, int w, int h) {
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                Color c = new Color(img.getRGB(x, y));
                // A channel sum below 300 counts as dark, while white sums to 765.
                if (c.getRed() + c.getGreen() + c.getBlue() < 300) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void printToPdfFromTheViewerWritesAPdf() throws Exception {
        MViewPane v = new MViewPane(settings());
        show(v.getTableSupport());
        File pdf = new File(Files.createTempDirectory("print").toFile(), "table.pdf");
        pdf.deleteOnExit();
        // invokeLater keeps the test thread free while the print dialog waits for input.
        SwingUtilities.invokeLater(v::print);
        AbstractButton toPdf = (AbstractButton) waitFor(button("PDF file..."));
        SwingUtilities.invokeLater(toPdf::doClick);
        JFileChooser chooser = (JFileChooser) waitFor(c -> c instanceof JFileChooser);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(pdf);
            chooser.approveSelection();
        });
        Component done = waitFor(c -> c instanceof JLabel
                                 && "Printing into PDF format was successful.".equals(((JLabel) c).getText()));
        // The success dialog is closed so that no window stays open after the test.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(done).dispose());
        byte[] head = new byte[4];
        System.arraycopy(Files.readAllBytes(pdf.toPath()), 0, head, 0, 4);
        // Every PDF file starts with the bytes "%PDF".
        assertEquals("%PDF", new String(head, "US-ASCII"));
    }

    /** All structures: one page of a row of three cells, each with its structure and its fields. */
    @Test
    public void multiPageTableCellsShowTheStructuresAndTheirFields() throws Exception {
        ViewPanel vp = new ViewPanel(null, 2, settings());
        show(vp.getTableSupport());
        TableSerializer ts = new TableSerializer(vp);
        CountDownLatch saved = new CountDownLatch(1);
        ts.addListener(e -> saved.countDown());
        ts.saveViewPanelInBackground();
        // The save runs in the background, so the test waits up to 30 s for its listener.
        assertTrue(saved.await(30, TimeUnit.SECONDS));

        GridBagMPageTable t = (GridBagMPageTable) new PrintFactory(vp, ts.getFile(), ts.getMolCount())
                .createPrintProvider(PrintConstants.PRINT_MULTIPAGE);
        // The fields of the first and third record are stored as one "name: value" line per field.
        assertEquals("ID: ASP-1\nACTIVITY: 3.5", t.cachedSelectedFields[0]);
        assertEquals("ID: NAP-3\nACTIVITY: 0.8", t.cachedSelectedFields[2]);
        assertTrue(t.hasMorePages());
        BufferedImage img = page(t, 0, Printable.PAGE_EXISTS);
        int w = img.getWidth() / 3;
        // Each cell is checked in its upper part, from row/5 down half a row, with a 5 px margin
        // on both sides.
        int row = img.getHeight() / 5;
        for (int col = 0; col < 3; col++) {
            assertTrue("structure of cell " + col, inked(img, col * w + 5, row / 5, w - 10, row / 2));
        }
        // All three cells fit on page 0, so nothing is left after it.
        assertFalse(t.hasMorePages());
    }

    /** The selected cell: refused while none is selected, then its structure fills one page. */
    @Test
    public void selectedCellPrintsOnOnePage() throws Exception {
        ViewPanel vp = new ViewPanel(null, 2, settings());
        show(vp.getTableSupport());
        try {
            // Without a selected cell, creating the provider is refused by an exception rather
            // than by returning null.
            new PrintFactory(vp).createPrintProvider(PrintConstants.PRINT_SELECTED_CELL);
            fail("no cell is selected");
        } catch (InstantiationException expected) {
            assertEquals("No cell selected for printing", expected.getMessage());
        }
        vp.setSelectedCellIndex(1);
        PrintProvider p = new PrintFactory(vp).createPrintProvider(PrintConstants.PRINT_SELECTED_CELL);
        assertNotNull(p);
        BufferedImage img = page(p, 0, Printable.PAGE_EXISTS);
        assertTrue(inked(img, 0, 0, img.getWidth(), img.getHeight()));
        assertFalse(p.hasMorePages());
    }
}
