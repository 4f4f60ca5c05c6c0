package beldetia.calculations.ui.nmr.report;

import beldetia.calculations.nmr.MultiNMRSpectrum;
import beldetia.calculations.nmr.NMRSpectrum;
import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.nmr.result.NMRAtomInfo;
import beldetia.calculations.ui.nmr.result.NMRCouplingInfo;
import beldetia.calculations.ui.nmr.result.NMRMultipletInfo;
import beldetia.calculations.ui.nmr.spectrum.NMRDataSource;
import beldetia.calculations.ui.nmr.spectrum.SpectrumUtility;
import beldetia.marvin.MolPrinter;
import beldetia.marvin.util.Environment;

import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.painters.ChartPainter;
import com.beldetia.chart.gui.painters.DefaultChartPainter;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;
import com.beldetia.chart.model.Transformer;
import com.beldetia.chart.renderer.ChartRenderer;
import com.beldetia.chart.renderer.RenderOptions;
import com.beldetia.version.VersionInfo;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * This object is capable of producing a PDF report of the NMR calculations.
 * It uses the iText library to build the PDF document.
 *
 */
public class PDFReporter {

    private static final String TITLE = "NMR Prediction report";
    private Drawable molecule;
    private Drawable spectrumDisplay;
    private Drawable spectrumPreview;
    private final NMRSpectrum spectrum;
    private PdfWriter writer;
    private static final String LOGO_PATH =
            "/beldetia/icons/marvin/calculations/nmr/beldetia_logo.png";
    private static final Font BASE_FONT = new Font(Font.HELVETICA, 12, Font.NORMAL);
    private static final int IMAGE_DISTANCE = 4;
    private static final int PAGE_END = 20;
    private Image logo;
    private final Rectangle pageSize;
    private int pageCount = 0;
    private Chart chartDisplay;
    private Chart chartPreview;
    private static final double DISPLAY_RATIO = 0.75;
    private static final int IMAGE_WIDTH = 1200;
    private static final double PREVIEW_RATIO = 0.1;

    public PDFReporter(
            final MultiNMRSpectrum spectrum,
            Rectangle pageSize,
            Color spectrumColor,
            Color integralColor) {
        this.pageSize = pageSize;
        try {
            InputStream stream = Environment.getResourceAsStream(
                    PDFReporter.class,
                    LOGO_PATH,
                    true);
            // If the logo cannot be read, the exception is only printed and logo stays null.
            logo = ImageIO.read(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.spectrum = spectrum;
        NMRDataSource dataSource = new NMRDataSource(spectrum);
        chartPreview = new Chart();
        // The preview chart holds only the spectrum curve, with no axis label, markers or
        // integral.
        chartPreview.add(new ChartEntry(dataSource, true, spectrumColor));
        chartDisplay = new Chart();
        chartDisplay.setAxisXName(createXAxisLabel(spectrum.getUnit().toString()));
        chartDisplay.add(new ChartEntry(dataSource, true, spectrumColor));
        // The display chart stacks three entries over the same data source: the spectrum itself,
        // the atom index markers in red, and the integral curve.
        chartDisplay.add(new ChartEntry(
                SpectrumUtility.createAtomIndexChart(spectrum, 0, true),
                false,Color.red));
        chartDisplay.add(new ChartEntry(SpectrumUtility.
                createIntegralDatasource(dataSource),
                false,
                integralColor));

    }
    private String createXAxisLabel(String unit){
        // The axis label is HTML so the delta symbol can be set in italics before the unit.
        return "<html><i>\u03B4</i> / "+unit+"</html>";
    }
    /**
     * Creates new molecule report.
     *
     * @param spectrum spectrum to report.
     * @param molecule molecule to report.
     * @param preview spectrum preview.
     * @param display spectrum displayed.
     * @param pageSize the size of the page of the PDF report
     * @see Drawable
     * @see com.lowagie.text.Rectangle
     */
    public PDFReporter(Drawable molecule,
            Drawable preview,
            Drawable display,
            NMRSpectrum spectrum,
            Rectangle pageSize) {
        this.pageSize = pageSize;


        URL sourceimage = PDFReporter.class.getResource(LOGO_PATH);
        try {
            logo = ImageIO.read(sourceimage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.spectrum = spectrum;
        this.molecule = molecule;
        spectrumDisplay = display;
        spectrumPreview = preview;
    }

    /**
     * The creation of the report.
     * This method do the following:<ul>
     *      <li>creates a {@code ByteArrayOutputStream} and a {@code DataOutputStream}</li>
     *      <li>creates a new document</li>
     *      <li>creates a new {@code Writer} object and binds it to the document</li>
     *      <li>collects the report information into the document<br>necessary pieces: method ({@code getFooter} - for footer information,<br>
     *             {@code printHeader} - for header information,<br>
     *             {@code getMolecule} - get the molecule preview,<br>
     *             {@code getSpectrum} - get the spectrum preview,<br>
     *             {@code getMultipletTable} - get the multiplets of the spectrum,<br>
     *             {@code getCouplingTable} - get the coupling constants of the spectrum,<br>
     *             {@code getAtomTable} - get the assigned atoms of the spectrum</li>
     *<li>close the document</li>
     *<li>add page counts to the footer</li></ul>
     *
     * If the openWhenReady is set to {@code true}, open the PDF file after creating.
     * @param path the path of the file
     * @param openWhenReady whether to open the file when it is ready.
     */
    public void report(final String path, final boolean openWhenReady) throws IOException {
        // The whole report is built later on the Swing event thread, so this method returns before
        // the file exists. Document and I/O failures inside are only printed and never reach the
        // caller.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(outputStream);
                    Document document = new Document();
                    document.setPageSize(pageSize);
                    // The top margin gets 10 extra points to leave room for the logo and header
                    // text that onEndPage draws above the top rule.
                    document.setMargins(document.leftMargin(),
                            document.rightMargin(),
                            document.topMargin() + 10,
                            document.bottomMargin());
                    writer = PdfWriter.getInstance(document, output);
                    writer.setStrictImageSequence(true);
                    writer.setViewerPreferences(256);
                    document.addAuthor("BeldeTia NMR Predictor");
                    document.addCreationDate();
                    document.addTitle(TITLE);
                    writer.setPageEvent(new ReportEvent());
                    writer.open();
                    document.open();
                    // With no spectrum the document gets no body and holds only the header drawn
                    // by the page event.
                    if (spectrum != null) {
                        float width = document.getPageSize().getWidth()
                                - document.leftMargin()
                                - document.rightMargin();
                        // The structure image is capped at 60% of the usable width. The spectra
                        // below use the full width.
                        document.add(getMolecule(width * 0.6f));

                        document.add(getSpectrum(width));
                        document.add(getMultipletTable());
                        document.add(getAtomTable());
                        // The coupling table is added only for proton spectra that ask for
                        // couplings. For any other nucleus, only the shift and atom lists appear.
                        if (spectrum.isCouplingNeeded() && spectrum.getNucleusType() == NMRSpectrum.Nucleus.H1) {
                            document.add(getCouplingTable());
                        }
                    }
                    // The page number is read while the document is still open. The stamping pass
                    // below uses it as the "of y" total in every footer.
                    pageCount = writer.getPageNumber();
                    document.close();
                    writer.close();
                    // The first pass writes to memory, not to disk. Only the stamped result goes
                    // to the file at path, because the total page count is unknown until all pages
                    // have been laid out.
                    addPageCounts(path,
                            outputStream,
                            new FileOutputStream(path));
                } catch (DocumentException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (openWhenReady) {
                    try {
                        Desktop.getDesktop().open(new File(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            /**Stamps the "Page x of y" footers onto the finished document and writes it to the output.
             * The page count is lowered if the document has fewer pages than recorded.*/
            private void addPageCounts(String path, ByteArrayOutputStream input, FileOutputStream output) throws IOException, DocumentException {
                byte[] content = input.toByteArray();
                PdfReader reader = new PdfReader(content);
                Document document = new Document();
                document.setPageSize(pageSize);
                // This replaces the writer field, which until now held the first-pass writer. The
                // throwaway document is opened only so its margins can place the footer with the
                // same page size.
                writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());
                document.open();
                PdfStamper stamper = new PdfStamper(reader, output);
                // The recorded count may be higher than the number of pages the reader sees. The
                // count is cut back to the last page that has over-content, so footers never point
                // past the real page count.
                for (int i = 1; i <= pageCount; i++) {
                    PdfContentByte cb = stamper.getOverContent(i);
                    if (cb == null) {
                        pageCount = i - 1;
                        break;
                    }
                }
                for (int i = 1; i <= pageCount; i++) {
                    PdfContentByte cb = stamper.getOverContent(i);
                    // The footer is centred horizontally in the text area and sits PAGE_END points
                    // below the bottom rule. For example, with left() 36 and right() 559, x is
                    // (559 - 36) / 2 + 36 = 297.5.
                    ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                            getFooter(i),
                            (document.right() - document.left()) / 2 + document.leftMargin(),
                            document.bottom() - PAGE_END, 0);
                }
                stamper.close();
            }
        });

    }

    /**
     * Returns the table of multiplets in the spectrum.
     * Return the tablePanel to a Paragraph.
     * @return the table of multiplets in the spectrum
     */
    private Paragraph getMultipletTable() {
        Paragraph result = new Paragraph();
        NMRMultipletInfo panelMultiplet = new NMRMultipletInfo();
        panelMultiplet.setSpectrum(spectrum, spectrum.getMultiplets());
        Paragraph table = new Paragraph("Shift list", BASE_FONT);
        table.setAlignment(Paragraph.ALIGN_LEFT);
        result.add(table);
        result.add(getTable(panelMultiplet));

        return result;
    }

    /**
     * Returns the table assigned coupling constants of the spectrum.
     * Return the tablePanel to a Paragraph.
     * @return the table of coupling constants in the spectrum
     */
    private Paragraph getCouplingTable() {
        Paragraph result = new Paragraph();
        NMRCouplingInfo panelMultiplet = new NMRCouplingInfo();
        panelMultiplet.setSpectrum(spectrum, spectrum.getMultiplets());
        Paragraph table = new Paragraph("Coupling constants", BASE_FONT);
        table.setAlignment(Paragraph.ALIGN_LEFT);
        result.add(table);
        result.add(getTable(panelMultiplet));

        return result;
    }

    /**
     * Returns the table of assigned atoms in the spectrum.
     * Return the tablePanel to a Paragraph.
     * @return the table of atoms in the spectrum
     */
    private Paragraph getAtomTable() {
        Paragraph result = new Paragraph();
        NMRAtomInfo panelAtom = new NMRAtomInfo();
        panelAtom.setSpectrum(spectrum, spectrum.getMultiplets());
        Paragraph table = new Paragraph("Atom list", BASE_FONT);
        table.setAlignment(Paragraph.ALIGN_LEFT);
        result.add(table);
        result.add(getTable(panelAtom));

        return result;
    }

    /**
     * Returns the given table as an iText PdfPTable.
     * The method copies the column names and cell values of the table model
     * into a table.
     * @param pane the table to copy
     * @return the copy of the table in an iText PdfPTable
     */
    private PdfPTable getTable(JTable pane) {
        TableModel model = pane.getModel();
        PdfPTable table = new PdfPTable(model.getColumnCount());
        // The first row is marked as a header, so iText repeats the column names whenever the
        // table breaks onto a new page.
        table.setHeaderRows(1);
        for (int i = 0; i < model.getColumnCount(); i++) {
            PdfPCell h1 = new PdfPCell(new Paragraph(model.getColumnName(i)));
            h1.setGrayFill(0.7f);
            table.addCell(h1);
        }
        for (int i = 0; i < model.getRowCount(); i++) {
            for (int j = 0; j < model.getColumnCount(); j++) {
                // Every cell is written as its toString() text, so each cell of the model must
                // hold a non-null value.
                table.addCell(model.getValueAt(i, j).toString());
            }
        }
        return table;
    }

    /**
     * Creates text with compound structure.
     * If no drawable molecule was given, the structure is drawn from the spectrum's molecule.
     * @return Paragraph with the title and the molecule image
     */
    private Paragraph getMolecule(float width) {
        Paragraph result = new Paragraph();
        Paragraph title = new Paragraph("Compound structure", BASE_FONT);
        com.lowagie.text.Image moleculeImage = null;
        // When no drawable molecule was given, the structure is drawn from the spectrum's molecule
        // with atom numbers shown.
        if (molecule == null) {
            moleculeImage = getImage(createMolecule(), width);
        } else {
            moleculeImage = getImage(molecule, width);
        }
        moleculeImage.setAlignment(Paragraph.ALIGN_CENTER);
        result.add(title);
        result.add(moleculeImage);
        return result;
    }

    /**
     * Converts the given drawable object to {@code com.lowagie.text.Image}
     * @param drawable the image to convert
     * @return instance of {@code com.lowagie.text.Image}
     */
    private com.lowagie.text.Image getImage(Drawable drawable, float width) {
        return getImage(drawable.getImage(), width);
    }

    /**
     * Converts the given AWT image to an iText image scaled to fit
     * the given width, with a black border.
     *
     * @param image the image to convert.
     * @return instance of {@code com.lowagie.text.Image}
     */
    private com.lowagie.text.Image getImage(Image image, float width) {
        com.lowagie.text.Image result = null;
        try {
            result = com.lowagie.text.Image.getInstance(image, null);

            // Fitting into a width-by-width box keeps the aspect ratio. Neither side of the image
            // ends up wider or taller than width.
            result.scaleToFit(width, width);
            result.setBorder(Rectangle.BOX);
            result.setBorderWidth(0.75f);
            result.setBorderColor(Color.black);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A class for implementing the iText's PdfPageEvent interface.
     * The only method we implemented is onEndPage which is called when a page
     * ends in the document. The method draws the page header and the base lines.
     */
    private class ReportEvent implements PdfPageEvent {

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
        }

        @Override
        public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {
        }

        @Override
        public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {
        }

        @Override
        public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {
        }

        @Override
        public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
        }

        @Override
        public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // This draws through the outer writer field rather than the parameter. During the
            // first pass the two are the same writer.
            PdfContentByte hcb = PDFReporter.this.writer.getDirectContent();
            printHeader(document, hcb);
            drawBaseLines(document);
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
        }

        @Override
        public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {
        }

        @Override
        public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
        }
    }

    /**
     * Method for drawing the header line and the bottom line.
     * @param document thepdf document.
     */
    private void drawBaseLines(Document document) {
        PdfContentByte hcb = writer.getDirectContent();
        hcb.setLineWidth(1);
        hcb.setGrayStroke(0.0f);
        // The top rule is drawn IMAGE_DISTANCE points above the text area. The header content is
        // placed above this rule.
        hcb.moveTo(document.left(), document.top() + IMAGE_DISTANCE);
        hcb.lineTo(document.right(), document.top() + IMAGE_DISTANCE);
        hcb.stroke();

        // The bottom rule lies on the bottom margin line. Page footers are stamped PAGE_END points
        // below it.
        hcb.moveTo(document.left(), document.bottom());
        hcb.lineTo(document.right(), document.bottom());
        hcb.stroke();
    }

    /**
     * The method gets a new phrase with formated information about the page and the total page
     * numbers.
     */
    private Phrase getFooter(int current) {
        // pageCount here is the value left after the stamping pass may have lowered it.
        return new Phrase("Page " + current + " of " + pageCount);
    }

    /**
     * Method contain the header part of the document.
     * A message is added to the document about the description of the  product, and the logo is set inside the header area.
     * @param document the pdf documet.
     * @param contentByte the object for preparation.
     */
    private void printHeader(Document document, PdfContentByte contentByte) {
        Image sourceImage = logo;
        try {
            com.lowagie.text.Image logoImage = com.lowagie.text.Image.getInstance(sourceImage, null);
            // The logo is drawn 26 points wide and 24 points high at the left edge, 4 points above
            // the top rule.
            contentByte.addImage(logoImage,
                    26,
                    0, 0,
                    24,
                    document.left(),
                    document.top() + IMAGE_DISTANCE + 4);
            // The header text starts 4 points to the right of the 26-point logo. The version line
            // sits 16 points above the date line.
            ColumnText.showTextAligned(contentByte,
                    Element.ALIGN_LEFT,
                    new Phrase("BeldeTia NMR Predictor - Version " + VersionInfo.getVersion()),
                    document.left() + 26 + 4,
                    document.top() + 16 + IMAGE_DISTANCE + 4,
                    0);
            ColumnText.showTextAligned(contentByte, Element.ALIGN_LEFT, new Phrase("Date: " + new Date().toString()),
                    document.left() + 26 + 4,
                    document.top() + IMAGE_DISTANCE + 4,
                    0);

            Paragraph base = new Paragraph("Spectrum type: ", BASE_FONT);
            base.add(getValueOf(spectrum.getNucleusType()));
            // The nucleus and frequency lines are right-aligned to the text area edge, on the same
            // two baselines as the left-hand lines.
            ColumnText.showTextAligned(contentByte, Element.ALIGN_RIGHT, base,
                    document.right(),
                    document.top() + 16 + IMAGE_DISTANCE + 4,
                    0);
            ColumnText.showTextAligned(contentByte, Element.ALIGN_RIGHT,
                    new Phrase("Measurement frequency: " + spectrum.getFrequency() + " MHz", BASE_FONT),
                    document.right(),
                    document.top() + IMAGE_DISTANCE + 4,
                    0);


        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns spectrum preview and display images in a paragraph,
     * preceded by a "Spectrum" label.
     * @return spectrum preview in a paragraph.
     * @param width the maximal width of the image.
     */
    private Paragraph getSpectrum(float width) {
        Paragraph result = new Paragraph();
        Paragraph p = new Paragraph("Spectrum", BASE_FONT);
        result.add(p);
        // Preview and display images are made only when the constructor did not supply them. They
        // are rendered from the charts that the spectrum constructor built.
        if (spectrumPreview == null) {
            createPreview((int)width);
        }
        com.lowagie.text.Image image = getImage(spectrumPreview, width);
        image.setAlignment(Element.ALIGN_CENTER);
        result.add(image);

        if (spectrumDisplay == null) {
            createDisplay((int) width);
        }
        image = getImage(spectrumDisplay, width);

        image.setAlignment(Paragraph.ALIGN_CENTER);
        result.add(image);

        return result;
    }

    /**
     * Spit out the name of the given isotope in proper format.
     * For example for 1H, the superscript digit will be a smaller font.
     * @param nucleus the given isotope
     * @return the name of the isotope in iText format
     */
    private Phrase getValueOf(NMRSpectrum.Nucleus nucleus) {
        Phrase result = new Phrase();
        Chunk chunk;
        // The mass number is raised 6 points and set in 8-point type, so it reads as a superscript
        // before the element letter.
        float textrise = 6;
        switch (nucleus) {
            case C13:
                chunk = new Chunk("13");
                chunk.setTextRise(textrise);
                chunk.getFont().setSize(8);
                result.add(chunk);
                chunk = new Chunk("C");
                result.add(chunk);
                break;
            case H1:
                chunk = new Chunk("1");
                chunk.setTextRise(textrise);
                chunk.getFont().setSize(8);
                result.add(chunk);
                chunk = new Chunk("H");
                result.add(chunk);
                break;
            // Any nucleus other than C13 and H1 is shown by its enum name, without a superscript.
            default:
                chunk = new Chunk(nucleus.name());
                result.add(chunk);
        }
        return result;
    }

    private void createDisplay(int width) {
        Chart chart = chartDisplay;
        // The display is rendered at 1200 x 900 pixels (1200 * 0.75). getImage later scales it
        // down to the page width.
        final BufferedImage image = new BufferedImage(IMAGE_WIDTH,
                (int) (IMAGE_WIDTH * DISPLAY_RATIO),
                BufferedImage.TYPE_INT_RGB);
        RenderOptions options = new RenderOptions(chart.getRange(), chart.getDomain());
        options.setVerticalPixels(new Interval<Integer>(0, (int) (IMAGE_WIDTH * DISPLAY_RATIO)));
        options.setHorizontalPixels(new Interval<Integer>(0, IMAGE_WIDTH));
        options.setHorizontalGridlineVisible(true);
        options.setVerticalGridlineVisible(true);
        options.setVerticalScalingVisible(true);
        options.setHorizontalScalingVisible(true);
        options.setGridlineColor(new Color(220,220,220));
        Transformer transformer = new Transformer(options);
        // The shift axis is reversed so values decrease from left to right, as NMR spectra are
        // plotted.
        transformer.setReverseDomain(true);
        ChartRenderer renderer = new ChartRenderer(transformer);
        ChartPainter painter = new DefaultChartPainter();
        painter.paintChart(image.getGraphics(), options, chart, renderer, transformer);
        spectrumDisplay = new Drawable() {

            @Override
            public java.awt.Image getImage() {
                return image;
            }
        };
    }

    private void createPreview(int width) {
        Chart chart = chartPreview;
        // The preview strip is 1200 x 120 pixels (1200 * 0.1). It has no gridlines or scales and
        // shows only the spectrum curve.
        final BufferedImage image = new BufferedImage(IMAGE_WIDTH,
                (int) (IMAGE_WIDTH * PREVIEW_RATIO), BufferedImage.TYPE_INT_ARGB);
        RenderOptions options = new RenderOptions(chart.getRange(), chart.getDomain());
        options.setVerticalPixels(new Interval<Integer>(0, (int) (IMAGE_WIDTH * PREVIEW_RATIO)));
        options.setHorizontalPixels(new Interval<Integer>(0, IMAGE_WIDTH));
        options.setHorizontalGridlineVisible(false);
        options.setVerticalGridlineVisible(false);
        options.setVerticalScalingVisible(false);
        options.setHorizontalScalingVisible(false);
        options.setGridlineColor(new Color(220,220,220));
        Transformer transformer = new Transformer(options);
        transformer.setReverseDomain(true);
        ChartRenderer renderer = new ChartRenderer(transformer);
        ChartPainter painter = new DefaultChartPainter();
        painter.paintChart(image.getGraphics(), options, chart, renderer, transformer);

        spectrumPreview = new Drawable() {

            @Override
            public java.awt.Image getImage() {
                return image;
            }
        };
    }

    private Image createMolecule() {
        BufferedImage img = new BufferedImage(IMAGE_WIDTH,
                (int) (IMAGE_WIDTH * DISPLAY_RATIO),
                BufferedImage.TYPE_INT_ARGB_PRE);
        MolPrinter printer = new MolPrinter();
        printer.setBackgroundColor(Color.white);
        printer.setDisplayQuality(1);
        printer.setAtomNumbersVisible(true);
        Dimension d = new Dimension(img.getWidth(), img.getHeight());
        printer.setMol(spectrum.getMolecule());
        // The scale is chosen so the whole molecule fits the 1200 x 900 image.
        printer.setScale(printer.maxScale(d));
        printer.setTransparent(true);
        printer.paint(img.getGraphics(), new java.awt.Rectangle(d));
        return img;
    }
}
