package beldetia.calculations.ui.solubility;

import beldetia.calculations.ui.Drawable;
import beldetia.calculations.ui.solubility.result.SolubilityResult;
import beldetia.marvin.MolPrinter;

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
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Builds a PDF report of one solubility result in two passes: the pages are first written to
 * memory, then stamped with "Page i of n" footers once the page count is known.
 */
public class SolubilityReporter {


	/**
	 * Used as the PDF title metadata.
	 */
	private static final String TITLE = "Solubility Prediction report";

	/**
	 * Represents the screen shot of the molecule structure
	 */
	private Drawable moleculeImage;

	/**
	 * Represents the screen shot of the chart
	 */
	private Drawable chartImage;

	/**
	 * Document what we want to put in the pdf file
	 */
	private Document document;

	/**
	 * Pdf file writer
	 */
	private PdfWriter writer;

	/**
	 * BeldeTia logo path
	 */
	private static final String LOGO_PATH = "icons/beldetia_logo.png";

	/**
	 * Font use for section headers
	 */
	private static final Font BASE_FONT = new Font(Font.BOLD, 12,
			Font.NORMAL);

	/**
	 * Distance between images and other components
	 */
	private static final int IMAGE_DISTANCE = 4;

	/**
	 * What distance for tha page end
	 */
	private static final int PAGE_END = 20;

	/**
	 * Image of the BeldeTia logo
	 */
	private Image logo;

	/**
	 * The page size
	 */
	private final Rectangle pageSize;

	/**
	 * The number of the pages
	 */
	private int pageCount = 0;

	/**
	 * Chart object
	 */
	private Chart chart;

	/**
	 * Determine how the image on the display have be scaled
	 */
	private static final double DISPLAY_RATIO = 0.75;

	/**
	 * The displays' width
	 */
	private static final int IMAGE_WIDTH = 1200;

	/**
	 * Result of the query
	 */
	private final SolubilityResult result;

	/**
	 * Settings of the query
	 */
	private final SolubilityPredictionSettings settings;

	/**
	 * Constructs iText report builder from {@link SolubilityResult} and a {@link Rectangle}
	 *
	 * @param   pageSize  The size of the page.
	 * @param   result    The result of the query
	 * @param settings Settings of the query
	 */
	public SolubilityReporter(SolubilityResult result, Rectangle pageSize, SolubilityPredictionSettings settings) {
		// This constructor renders the structure and the chart itself when the report is built, so
		// the chart is set up here.
		super();
		this.result = result;
		this.pageSize = pageSize;
		this.settings = settings;
		// The logo is loaded relative to this class's package; if reading fails, logo stays null
		// and only the stack trace is printed.
		URL sourceimage = getClass().getResource(LOGO_PATH);
		try {
			this.logo = ImageIO.read(sourceimage);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.chart = new Chart();
		this.chart.setAxisXName("pH");
		// The y axis label follows the unit chosen in the settings, so the settings must not be
		// null.
		this.chart.setAxisYName(settings.getUnit().toString());

		// The only chart series is built from the result's solubility curve, so the result must
		// not be null here even though report() tolerates a null result.
		this.chart.add(new ChartEntry(SolubilityUtility.createSource(this.result), true, Color.black));
	}

	/**
	 * Constructs iText d report builder from {@link SolubilityResult}, a {@link Rectangle}, and screen shot images of the structures and charts
	 *
	 * @param   molecule       Screen short of the molecule structure.
	 * @param   chart          Screen shot of the chart.
	 * @param   pageSize       The size of the page.
	 * @param   result         Result of the solubility query.
	 * @param settings Settings of the query
	 */
	public SolubilityReporter(Drawable molecule, Drawable chart,
			SolubilityResult result, Rectangle pageSize, SolubilityPredictionSettings settings) {
		// This constructor takes ready-made screenshots and never builds the chart field, so
		// chartImage must not be null or getChart would try to render a missing chart.
		this.pageSize = pageSize;
		this.result = result;
		this.settings = settings;
		URL sourceimage = this.getClass().getResource(LOGO_PATH);

		try {
			this.logo = ImageIO.read(sourceimage);
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.moleculeImage = molecule;
		this.chartImage = chart;
	}

	/**
	 * Generates the report to the location given by the argument
	 *
	 * @param   path        Path where the report will be saved
	 * @param   openWhenReady Represents if the document have to opened when it is ready
	 */
	public void report(final String path, final boolean openWhenReady)
			throws IOException {
		// All document building runs later on the Swing event thread, so this method returns
		// before the file exists. Most failures inside are only printed, never thrown to the
		// caller.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					// The first pass is written to memory because the total page count is needed
					// before footers can be drawn.
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					DataOutputStream output = new DataOutputStream(
							outputStream);

					document = new Document();
					document.setPageSize(pageSize);
					// The top margin grows by half of PAGE_END (10 points) to make room for the
					// header that onEndPage draws above the content area.
					document.setMargins(document.leftMargin(),
							document.rightMargin(),
							document.topMargin() + PAGE_END / 2,
							document.bottomMargin());
					writer = PdfWriter.getInstance(document, output);
					// Keeps images in the order they were added instead of letting iText move them
					// to fill space.
					writer.setStrictImageSequence(true);
					writer.setViewerPreferences(256);
					document.addAuthor("BeldeTia Aqueous Solubility Predictor");
					document.addCreationDate();
					document.addTitle(TITLE);
					// The page event draws the header and rule lines on every page; it reads the
					// document and writer fields, so those must be assigned first.
					writer.setPageEvent(new ReportEvent());
					writer.open();
					document.open();

					// With a null result the PDF holds only the header pages and no content.
					if (result != null) {
						float width = document.getPageSize().getWidth()
								- document.leftMargin()
								- document.rightMargin();
						// The structure gets 60% of the usable width, while the chart later gets
						// the full width.
						document.add(getMolecule(width * 0.6f));
						Paragraph textIntr = new Paragraph(
								"Intrinsic solubility: "
										+ SolubilityUtility.formatter.format(
												result.getIntrinsic()) + " " + settings.getUnit().toString(),
								BASE_FONT);
						Paragraph textCat = new Paragraph(
								"Solubility category: "
										+ result.getCategory().shortName()
										+ " "
										+ result.getCategory().description(),
								BASE_FONT);
						document.add(textIntr);
						document.add(textCat);
						document.add(new Paragraph(" "));
						document.add(getChart(width));
						document.add(getInfoTable());
					}

					 // Read before close, while the writer still reports the current page; the
					 // footers use it as the total.
					 pageCount = writer.getPageNumber();

					// close the documents
					document.close();
					writer.close();

					// The output file is opened here and closed through the stamper; it is created
					// even when the first pass wrote no content.
					addPageCounts(path, outputStream,
							new FileOutputStream(path));

				} catch (DocumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Runs even when building the report failed, so it may try to open a missing or
				// partial file.
				if (openWhenReady) {
					try {
						Desktop.getDesktop().open(new File(path));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			private void addPageCounts(String path,
					ByteArrayOutputStream input, FileOutputStream output)
							throws IOException, DocumentException {
				byte[] content = input.toByteArray();
				PdfReader reader = new PdfReader(content);

				// This replaces the fields with a throwaway document that is only used for its
				// default margin geometry when placing the footer. It carries none of the report's
				// own margins.
				document = new Document();
				writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());

				// open the document
				document.open();

				PdfStamper stamper = new PdfStamper(reader, output);
				// Pages in PdfStamper are numbered from 1, so the loop runs from 1 to pageCount
				// inclusive.
				for (int i = 1; i <= pageCount; i++) {
					PdfContentByte contentByte = stamper.getOverContent(i);
					// The footer is centered horizontally, PAGE_END points below the bottom margin
					// line.
					ColumnText.showTextAligned(contentByte, Element.ALIGN_CENTER,
							getFooter(i),
							(document.right() - document.left()) / 2
							+ document.leftMargin(), document.bottom()
							- PAGE_END, 0);
				}
				// Closing the stamper writes the stamped copy to the output file.
				stamper.close();

			}
		});
	}

	/**
	 * Creates a table paragraph with two sections
	 *
	 * @return A paragraph with two sections
	 */
	private Paragraph getInfoTable() {
		Paragraph paragraph = new Paragraph();
		Paragraph text = new Paragraph("Table of logS vs. pH", BASE_FONT);
		text.setAlignment(Paragraph.ALIGN_LEFT);

		paragraph.add(text);
		paragraph.add(getTable(SolubilityUtility.createModel(this.result, this.settings.getUnit())));
		return paragraph;
	}

	/**
	 * Creates the table with the given model
	 *
	 * @param   model TableModel that contains the values for the table
	 * @return  A PdfPTable object which is an iText table object
	 */
	private PdfPTable getTable(TableModel model) {
		// One column per model column; the first row repeats on every page when the table spills
		// over.
		PdfPTable table = new PdfPTable(model.getColumnCount());
		table.setHeaderRows(1);
		for (int i = 0; i < model.getColumnCount(); i++) {
			PdfPCell h1 = new PdfPCell(
					new Paragraph(model.getColumnName(i)));
			h1.setGrayFill(0.7f);
			table.addCell(h1);
		}
		for (int i = 0; i < model.getRowCount(); i++) {
			for (int j = 0; j < model.getColumnCount(); j++) {
				// Each cell value must not be null, because toString is called on it.
				table.addCell(model.getValueAt(i, j).toString());
			}
		}
		return table;
	}

	/**
	 * Creates the compound structure section
	 *
	 * @param   width The preferred width of the image
	 * @return  A paragraph with a section
	 */
	private Paragraph getMolecule(float width) {
		Paragraph result = new Paragraph();

		Paragraph text = new Paragraph("Compound structure", BASE_FONT);
		com.lowagie.text.Image image = null;
		// Without a screenshot, the structure is drawn from the result's molecule.
		if (moleculeImage == null) {
			image = getImage(this.createMolecule(), width);
		} else {
			image = getImage(moleculeImage, width);
		}

		// If image conversion failed, getImage returns null and this call throws.
		image.setAlignment(com.lowagie.text.Image.MIDDLE);
		result.add(text);
		result.add(image);
		return result;
	}

	/**
	 * Creates an image from a Drawable with a given width
	 *
	 * @param   image The image what we want to add to the document
	 * @param   width The preferred width of the image
	 * @return  An iText image scaled to fit the given width
	 */
	private com.lowagie.text.Image getImage(Drawable image,
			float width) {
		return getImage(image.getImage(), width);
	}

	/**
	 * Creates an image from a buffered image with a given width
	 *
	 * @param   image The image what we want to add to the document
	 * @param   width The preferred width of the image
	 * @return  An iText image scaled to fit the given width
	 */
	private com.lowagie.text.Image getImage(java.awt.Image image, float width) {
		// Returns null when iText cannot convert the image; callers do not check for this.
		com.lowagie.text.Image result = null;
		try {
			result = com.lowagie.text.Image.getInstance(image, null);
			// Scales to fit a width-by-width square while keeping the aspect ratio. For example, a
			// 1200x900 image with width 300 becomes 300x225.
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
	 * Events what happens on the page start and page end
	 */
	private class ReportEvent implements PdfPageEvent {

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 */
		@Override
		public void onOpenDocument(PdfWriter writer, Document document) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 * @param position The position of the line
		 */
		@Override
		public void onParagraph(PdfWriter writer, Document document,
				float position) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 * @param position The position of the line
		 * @param extraparas Text dimensions
		 * @param paragraph Paragraph object
		 */
		@Override
		public void onSection(PdfWriter writer, Document document,
				float position, int extraparas, Paragraph paragraph) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document The document for report's generation
		 * @param position The line position
		 */
		@Override
		public void onChapterEnd(PdfWriter writer, Document document,
				float position) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 * @param position The position of the line
		 */
		@Override
		public void onSectionEnd(PdfWriter writer, Document document,
				float position) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 * @param position The position of the line
		 */
		@Override
		public void onParagraphEnd(PdfWriter writer, Document document,
				float position) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document The document for report's generation
		 * @param limits The dimensions
		 * @param tag The memory of the tag
		 */
		@Override
		public void onGenericTag(PdfWriter writer, Document document,
				Rectangle limits, String tag) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 */
		@Override
		public void onCloseDocument(PdfWriter writer, Document document) {
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 */
		@Override
		public void onStartPage(PdfWriter writer, Document document) {
		}

		/**
		 * Prints the header and the base lines at the page end
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 */
		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			// Uses the outer writer and document fields instead of the parameters; during the
			// first pass they point to the same objects.
			PdfContentByte hcb = SolubilityReporter.this.writer
					.getDirectContent();
			printHeader(hcb);
			drawBaseLines();
		}

		/**
		 * Empty
		 * @param writer Writer interface for the document
		 * @param document Document for report's generation
		 * @param position The line position
		 * @param paragraph Paragraph object
		 */
		@Override
		public void onChapter(PdfWriter writer, Document document,
				float position, Paragraph paragraph) {
		}
	}

	/**
	 * Draw the base lines for the document
	 */
	private void drawBaseLines() {

		PdfContentByte hcb = writer.getDirectContent();
		hcb.setLineWidth(1f);
		hcb.setGrayStroke(0.0f);
		// The top rule sits IMAGE_DISTANCE points above the content area, just under the header
		// text placed at top + 8.
		hcb.moveTo(document.left(), document.top() + IMAGE_DISTANCE);
		hcb.lineTo(document.right(), document.top() + IMAGE_DISTANCE);
		hcb.stroke();

		// The bottom rule sits on the bottom margin, and the footer is stamped PAGE_END points
		// below it.
		hcb.moveTo(document.left(), document.bottom());
		hcb.lineTo(document.right(), document.bottom());
		hcb.stroke();

	}

	/**
	 * Creates the footer text with the actual page number
	 *
	 * @param   current The actual page number
	 * @return  The text to print
	 */
	private Phrase getFooter(int current) {

		// pageCount must already be set. This is called only during stamping, after the first pass
		// has finished.
		return new Phrase("Page " + current + " of " + pageCount);
	}

	/**
	 * Prints the header text to the top of the page
	 *
	 * @param   contentByte Interface determine how something can be written
	 */
	private void printHeader(PdfContentByte contentByte) {
		try {
			// The logo is drawn 26x24 points with its lower left corner 8 points above the content
			// top. Both text lines start to its right, offset by 26 + IMAGE_DISTANCE.
			com.lowagie.text.Image logoImage = com.lowagie.text.Image.getInstance(logo, null);
			contentByte.addImage(logoImage, 26.0f, 0, 0.0f, 24.0f,
					document.left(), document.top() + 8.0f);

			// The version line sits at top + 24, one 16-point line above the date line at top + 8.
			ColumnText.showTextAligned(contentByte, Element.ALIGN_LEFT,
					new Phrase(
							"BeldeTia Aqueous Solubility Predictor - Version "
									+ VersionInfo.getVersion()),
					document.left() + 26.0f + IMAGE_DISTANCE, document.top()
					+ 16.0f + 8.0f, 0);
			ColumnText.showTextAligned(contentByte, Element.ALIGN_LEFT,
					new Phrase("Date: " + (new Date()).toString()),
					document.left() + 26.0f + IMAGE_DISTANCE, document.top()
					+ 8.0f, 0);

			Paragraph base = new Paragraph("Measurement Unit: ", BASE_FONT);
			base.add(settings.getUnit().toString());

			// The unit is right-aligned on the same baseline as the version line.
			ColumnText.showTextAligned(contentByte, Element.ALIGN_RIGHT,
					base, document.right(), document.top() + 16.0f
					+ 8.0f, 0);
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add the chart image to the document
	 *
	 * @param width The document
	 * @return The paragraph to add
	 */
	private Paragraph getChart(float width) {
		Paragraph result = new Paragraph();
		Paragraph text = new Paragraph("Chart of logS vs. pH", BASE_FONT);
		result.add(text);

		if (chartImage == null) {
			// The width argument is not used; the chart is always rendered at IMAGE_WIDTH by 900
			// pixels and then scaled when it is placed.
			createDisplay((int) (width));
		}

		com.lowagie.text.Image displayImage = getImage(chartImage, width);
		displayImage.setAlignment(com.lowagie.text.Image.MIDDLE);

		result.add(displayImage);
		return result;
	}



	/**
	 * Creates a chart when it is needed
	 *
	 * @param width Determine the display's width
	 */
	private void createDisplay(int width) {
		// The height is IMAGE_WIDTH * DISPLAY_RATIO, so 1200 * 0.75 gives 900 pixels.
		final BufferedImage image = new BufferedImage(IMAGE_WIDTH,
				(int) (IMAGE_WIDTH * DISPLAY_RATIO),
				BufferedImage.TYPE_INT_RGB);
		RenderOptions options = new RenderOptions(this.chart.getRange(),
				this.chart.getDomain());
		// The pixel intervals must match the image size, or the painted chart would be clipped or
		// leave empty space.
		options.setVerticalPixels(new Interval<Integer>(0, (int) (IMAGE_WIDTH
				* DISPLAY_RATIO)));
		options.setHorizontalPixels(new Interval<Integer>(0, IMAGE_WIDTH));
		options.setHorizontalGridlineVisible(true);
		options.setVerticalGridlineVisible(true);
		options.setVerticalScalingVisible(true);
		options.setHorizontalScalingVisible(true);
		options.setGridlineColor(new Color(220, 220, 220));

		Transformer transformer = new Transformer(options);
		ChartRenderer renderer = new ChartRenderer(transformer);
		ChartPainter painter = new DefaultChartPainter();
		painter.paintChart(image.getGraphics(), options, this.chart, renderer,
				transformer);

		// The image is cached, so later calls reuse this render.
		this.chartImage = new Drawable() {

			@Override
			public java.awt.Image getImage() {
				return image;
			}
		};

	}

	/**
	 * Creates a molecule image with the size of the page
	 *
	 * @return A buffered image with a painted molecule
	 */
	private java.awt.Image createMolecule() {
		BufferedImage target = new BufferedImage(IMAGE_WIDTH,
				(int) (IMAGE_WIDTH * DISPLAY_RATIO), BufferedImage.TYPE_INT_ARGB_PRE);
		MolPrinter printer = new MolPrinter();
		printer.setBackgroundColor(Color.white);
		printer.setDisplayQuality(1);
		final Dimension size = new Dimension(target.getWidth(),
				target.getHeight());
		printer.setMol(result.getMolecule());

		// maxScale fits the whole molecule into the target size.
		printer.setScale(printer.maxScale(size));
		printer.setTransparent(true);
		printer.paint(target.getGraphics(), new java.awt.Rectangle(size));
		return target;
	}
}
