/*
 * Lays out and paints a styled text label around a center point, caching per-element measurements
 * under the iterator's current index. The constructor sets up the document, the iterator and the
 * center-delta calculator, then runs calcBounds, which walks the elements once and stores the
 * label's bounds relative to the center. getBounds2D, getBounds, getPatch and paintComponent
 * offset that stored result by the center they are given. Each pass places content elements left
 * to right on the current line, and a text ending in a newline starts a new line one font size
 * lower. getPatch builds the rounded background shape once and reuses it, and paintComponent fills
 * that shape before painting each element through a GlyphView.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Abstract implementation of TeXGraphics interface. Responsible for document styling, bounds calculation and 
 * painting.
 *
 */
abstract class AbstractTeXGraphics implements TeXGraphics {

	/**
	 * Scales the measured outline height to the box height used for layout and patches; for
	 * example, an outline 10 high gives a box 12.5 high.
	 */
	public static final double PATCH_SIZE_HEIGHT_MODIFIER = 1.25;
	/**
	 * Width and height of the tiny seed area that each line starts from. A line whose area is no
	 * wider than 0.0011 counts as empty, so a newline on that line does not open another line.
	 */
	public static final double MIN_AREA_SIZE = 0.001;

    /**
     * Only elements with this name are measured and painted; every element, including others, is
     * still checked for a trailing newline.
     */
    public static final String ELEMENT_NAME_CONTENT = "content";


	protected StyledDocument document;
	/**
	 * All caches are keyed by this iterator's current index, so each pass resets it and walks the
	 * elements in the same order.
	 */
	protected IndexableDocumentIterator documentIterator; 

	protected FontSettings fontSettings;

	/**
	 * Label bounds relative to the center point, set by calcBounds in the constructor.
	 */
	private Rectangle2D     bounds;
	/**
	 * Patch shape relative to the center, built on the first getPatch call and reused afterwards.
	 */
	private Area			patches=null;

	/**
	 * Last foreground color applied to the whole document, so setDocumentColor can skip rewriting
	 * attributes when the same color comes again.
	 */
	private Color 			lastColor;

	private String 			source;

	private TexGraphicsCenterDeltaCalculator calculator;

	/**
	 * True only during a paintComponent call whose graphics device is a printer; while true,
	 * isValidComponent drops tiny fonts.
	 */
	private boolean 		isPrinting=false;


	// Per-element caches, keyed by the index of the document iterator.
	private Map<Integer,Rectangle2D> elementBoundsMap = new HashMap<Integer,Rectangle2D>();
	private Map<Integer,String>      elementTextMap = new HashMap<Integer,String>();
	private Map<Integer,Double>      elementHeightCorrectionMap = new HashMap<Integer,Double>();
	private Map<Integer,Double>      elementWidthCorrectionMap = new HashMap<Integer,Double>();
	/**
	 * Largest glyph visual maxY of each element, which is how far glyphs reach below the baseline.
	 * It sets the vertical box position, and half of it shifts the patch down.
	 */
	private Map<Integer,Double>		 elementPatchCorrectionMap = new HashMap<Integer,Double>();


	/**
	 * Constructs a TeXGraphics for the given document.
	 *
	 * @param document the document
	 * @param fontSettings the font settings. Should not be null
	 */
	public AbstractTeXGraphics(StyledDocument document, FontSettings fontSettings, MolAtom atom, String source, LabelPosition position){
		this.document = document;
		this.documentIterator = new IndexableDocumentIterator(this.document);
		this.fontSettings = fontSettings;
		this.source = source;

        StyleDocumentUtils.setStyle(fontSettings, document);

		this.calculator = new TexGraphicsCenterDeltaCalculator(source, fontSettings, atom, position);
		// Bounds are computed only here; the bounds getters just shift them by the center.
		calcBounds();
	}


	/**
	 * The line advance is the font's point size with no leading added, e.g. 12 for a 12-point
	 * font.
	 */
	private double calcLineHeight(){
		return this.fontSettings.getFont().getSize2D();
	}

	/**
	 * Measures an element lazily and caches its box plus three corrections under the iterator's
	 * current index, so the iterator must already be positioned on this element.
	 */
	private Rectangle2D getTextBounds(Element element){
		Rectangle2D elementBounds = this.elementBoundsMap.get(this.documentIterator.getCurrentIndex());

		if (elementBounds == null){
			AttributeSet attributes   = element.getAttributes();
			int style = 0;
			double sizeModifier = 1.0;
			if (StyleConstants.isBold(attributes)){
				style |= Font.BOLD;
				sizeModifier = 1.05; // fine tunes the text size
			}
			// Italic is checked last, so bold italic text uses the italic factor 1.1, not 1.05.
			if (StyleConstants.isItalic(attributes)){
				style |= Font.ITALIC;
				sizeModifier = 1.1; // fine tunes the text size
			}

			Font font = this.fontSettings.getFont().deriveFont(style);
			String elementText = getElementText(element);
			GlyphVector gv = font.createGlyphVector(this.fontSettings.getFontRenderingContext(), elementText);
			Area area = new Area(gv.getOutline());

			// dy ends as the largest glyph maxY, or 0 when no glyph reaches below the baseline.
			double dy = 0;
			for (int i=0; i<gv.getNumGlyphs(); i++){
				if (gv.getGlyphVisualBounds(i).getBounds2D().getMaxY()>dy)
					dy = gv.getGlyphVisualBounds(i).getBounds2D().getMaxY();
			}
			this.elementPatchCorrectionMap.put(this.documentIterator.getCurrentIndex(), dy);

			// For example, a bold outline 20 wide and 10 high gives a box 21 wide and 12.5 high.
			double width = area.getBounds2D().getWidth()*sizeModifier;
			double height = area.getBounds2D().getHeight()*PATCH_SIZE_HEIGHT_MODIFIER;
			synchronized(GlyphView.class){ // GlyphView use is serialized on a shared lock
				GlyphView glyphView = new GlyphView(element);
				double widthG  = glyphView.getMaximumSpan(GlyphView.X_AXIS);
				double heightG = glyphView.getMaximumSpan(GlyphView.Y_AXIS);
				// Stores half the gap between the GlyphView span and the computed box;
				// paintComponent subtracts it so the view paints centered in the box. For example,
				// span 25 and width 21 give 2.
				this.elementWidthCorrectionMap.put(this.documentIterator.getCurrentIndex(), (widthG-width)/2.0);
				this.elementHeightCorrectionMap.put(this.documentIterator.getCurrentIndex(), (heightG-height)/2.0);
				

				// The box top follows the view's vertical alignment and is lifted by the descent;
				// for example, alignment 0.8, height 12.5 and dy 3 give y = 0.2*12.5-3 = -0.5.
				elementBounds = new Rectangle2D.Double(0,(1-glyphView.getAlignment(GlyphView.Y_AXIS))*height-dy, width, height);
			}
			this.elementBoundsMap.put(this.documentIterator.getCurrentIndex(), elementBounds);
		}
		
		return elementBounds;
	}


	/**
	 * The text is cached per index. If the offsets are rejected, the empty string is cached and
	 * returned, so that element measures as empty.
	 */
	private String getElementText(Element element){
		String elementText = "";
		elementText = this.elementTextMap.get(this.documentIterator.getCurrentIndex());
		if(elementText == null){
			elementText = "";
			try {
				elementText = this.document.getText(element.getStartOffset(), element.getEndOffset()-element.getStartOffset());
			} catch (BadLocationException e1) {}
			this.elementTextMap.put(this.documentIterator.getCurrentIndex(), elementText);
			return elementText;
		}
		return elementText;
	}


	/** 
	 * Same as getBounds but returns the bounds as rectangle2D, therefore is more accurante for the bounds dims.
	 * @param center
	 */
	@Override
	public synchronized  Rectangle2D getBounds2D(Point2D center) {
		// Shifts the center-relative bounds to the given center; for example, bounds at (-5,-6)
		// with center (100,50) give a rectangle of the same size at (95,44).
		return new Rectangle2D.Double(center.getX()+this.bounds.getX(),
				center.getY()+this.bounds.getY(),
				this.bounds.getWidth(),
				this.bounds.getHeight());
	}

	/**
	 * Skips bare line breaks and, only while printing, text of font size 2 or less; the
	 * constructor's bounds pass runs with printing false.
	 */
	private boolean isValidComponent(Element element) {
		String text = getElementText(element);
        if ("\n".equals(text) || "\r".equals(text)) {
            return false;
        }
        int fontSize = StyleConstants.getFontSize(element.getAttributes());
        
        if (fontSize <= 2 && this.isPrinting) {
            return false;
        }
        
		return true;
	}

	/**
	 * Returns the bounds of the layouted, pre-paired document.
	 * 
	 * @param center
	 */
	@Override
	public synchronized Rectangle getBounds(Point2D center) {
		// The integer rectangle returned encloses the double bounds.
		return getBounds2D(center).getBounds();
	}
	
	@Override
	public synchronized void paintComponent(Point2D center, Graphics2D g, Color foreGroundColor, Color backGroundColor) {

		// Printing is decided per call from the device type and set back to false at the end of
		// the call.
		if (g.getDeviceConfiguration() != null){
			this.isPrinting = g.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER;
		}
		List<Area> lineBounds = new LinkedList<Area>();

		// The first line is seeded at the label's top-left corner, already shifted to the center.
		Area lineBound = new Area(new Rectangle2D.Double(getBounds2D(center).getX(),
				getBounds2D(center).getY(),
				MIN_AREA_SIZE,
				MIN_AREA_SIZE));
		lineBounds.add(lineBound);
		// Recolors the document first so each GlyphView paints in the foreground color.
		setDocumentColor(foreGroundColor);

		// The patch is filled before any text so the text paints over it; a null background paints
		// no patch.
		if (backGroundColor!=null){
			Area patch = getPatch(center);
			paintPatch(g, patch, backGroundColor, foreGroundColor);
		}

		Element   element    = this.documentIterator.reset();
		AffineTransform originalTransform = g.getTransform();

		boolean isFirstLine = true;
		while (element != null){
			if (   element.getName().equals(ELEMENT_NAME_CONTENT) 
					&& isValidComponent(element)){

				// Places the element after the last content on the current line and grows that
				// line's area.
				Area elementBounds = getElementBounds(lineBounds, element, isFirstLine);
				isFirstLine = false;
				synchronized(GlyphView.class){ // GlyphView use is serialized on a shared lock
					GlyphView view     = new GlyphView(element);
					// Translating by the box corner minus the centering corrections lets the view
					// paint at origin (0,0) in a box of the element's size.
					double dx = elementBounds.getBounds2D().getX() - 
						this.elementWidthCorrectionMap.get(this.documentIterator.getCurrentIndex());

					double dy = elementBounds.getBounds2D().getY() - 
						this.elementHeightCorrectionMap.get(this.documentIterator.getCurrentIndex());

					AffineTransform old = g.getTransform();
					g.translate(dx, dy);
					view.paint(g, new Rectangle2D.Double(0,0,elementBounds.getBounds2D().getWidth(), elementBounds.getBounds2D().getHeight()));
					// The transform is restored after each element so the translations do not add
					// up.
					g.setTransform(old);
				}
			} 
			
			Area lastBound = lineBounds.get(lineBounds.size()-1);

			// A text ending in a newline opens the next line only when the current line holds
			// content, so consecutive breaks add no empty lines.
			if (this.getElementText(element).endsWith("\n")  &&  lastBound.getBounds2D().getWidth() > 0.0011 ){
					isFirstLine = false;
					//newline detected!!!
					lineBounds.add(createArea(center, lastBound));
			}
			element = this.documentIterator.next();
		}
		g.setTransform(originalTransform);
		this.isPrinting = false;
	}

	/*
	 * Will paint a patch, based on its bounds and the given colors. The patch is filled with the background
	 * color first, then the graphics color is set to the document color.
	 * @param g
	 * @param patch
	 * @param backgroundCol
	 * @param documentCol
	 */
	private void paintPatch(Graphics2D g, Area patch, Color backgroundCol, Color documentCol) {
		g.setColor(backgroundCol);
		g.fill(patch);
		g.setColor(documentCol);
	}

	/**
	 * Seeds the next line one line height below the given line. Its x is the label's left edge,
	 * plus getHydrOffSet() only when isHydrLabelOnTop() is false.
	 */
	private Area createArea(Point2D center, Area lineBound) {
		double x;
		 if (this.calculator.isHydrLabelOnTop()){
			 x = getBounds2D(center).getX();
		 } else {
			 x = getBounds2D(center).getX()+ this.calculator.getHydrOffSet();
		 }
		Rectangle2D.Double rd = new Rectangle2D.Double(
				x,
				
				lineBound.getBounds2D().getY() + this.calcLineHeight(), 
				MIN_AREA_SIZE, 
				MIN_AREA_SIZE);
			return new Area(rd);
	}

	private void setDocumentColor(Color c) {
		// Attributes are rewritten only when the color changes, and false merges the foreground
		// into the existing attributes instead of replacing them.
		if (this.lastColor == null || !this.lastColor.equals(c)){
			this.lastColor = c;
			SimpleAttributeSet colorSet = new SimpleAttributeSet();
			StyleConstants.setForeground(colorSet, c);
			document.setCharacterAttributes(0, document.getLength(), colorSet, false);
		}
	}

	private Area getElementPatch(Area elementBounds) {
		// Rounded rectangle over the element box, with corner arcs half the box height.
		Area elementPatch = new Area(new RoundRectangle2D.Double(elementBounds.getBounds2D().getX(), 
																 elementBounds.getBounds2D().getY(), 
																 elementBounds.getBounds2D().getWidth(),
																 elementBounds.getBounds2D().getHeight(), 
																 elementBounds.getBounds2D().getHeight()/2.0,
																 elementBounds.getBounds2D().getHeight()/2.0));
		
		return elementPatch;
	}

	/**
	 * Moves the element box to the right edge and top of the last line area and adds it to that
	 * area, so the next element follows it. On the first line, when isHydrLabelOnTop() is true,
	 * the box also moves right by getHydrOffSet().
	 */
	private Area getElementBounds(List<Area> lineBounds, Element element, boolean isFirstLine) {
		Area elementBounds = new Area(this.getTextBounds(element));

		double xPos = lineBounds.get(lineBounds.size()-1).getBounds2D().getMaxX();
		if (this.calculator.isHydrLabelOnTop() && isFirstLine){
			xPos+=this.calculator.getHydrOffSet();
		}
		elementBounds.transform(AffineTransform.getTranslateInstance(xPos, lineBounds.get(lineBounds.size()-1).getBounds2D().getY()));
		lineBounds.get(lineBounds.size()-1).add(elementBounds);
		return elementBounds;
	}

	/**
	 * Runs the same line layout as painting but from origin (0,0), then subtracts the center delta
	 * so the stored bounds are relative to the center point.
	 */
	private void calcBounds() {
		boolean firstLineShifted = false;
		List<Area> lineBounds = new LinkedList<Area>();

		lineBounds.add(new Area(new Rectangle2D.Double(0,
				0,
				MIN_AREA_SIZE,
				MIN_AREA_SIZE)));

		Element   element    = this.documentIterator.reset();
		while (element != null){
			if (   element.getName().equals(ELEMENT_NAME_CONTENT)
					&& isValidComponent(element)){

				getElementBounds(lineBounds, element, false);
			} 
			// As soon as a second line exists, the first line alone is shifted right by the center
			// delta's x, and this happens only once.
			if (lineBounds.size()>1 && !firstLineShifted) {
				lineBounds.get(0).transform(AffineTransform.getTranslateInstance(calculator.getCenterDelta().getX(), 0));	
				firstLineShifted = true;
			}
			if (this.getElementText(element).endsWith("\n")  &&  lineBounds.get(lineBounds.size()-1).getBounds2D().getWidth() > 0.0011 ){
				//newline detected!!!
				lineBounds.add(new Area(
						new Rectangle2D.Double(
								0,

								lineBounds.get(lineBounds.size()-1).getBounds2D().getY() + this.calcLineHeight(), 
								MIN_AREA_SIZE, 
								MIN_AREA_SIZE)));
			}
			element = this.documentIterator.next();
		}

		Area labelBounds = new Area();
		for (Area area : lineBounds) {
			labelBounds.add(area);
		}

		// For example, a center delta of (10,4) moves a line start at x 0, y 0 to x -10, y -4.
		labelBounds.transform(AffineTransform.getTranslateInstance(-this.calculator.getCenterDelta().getX(),-this.calculator.getCenterDelta().getY()));

		this.bounds = labelBounds.getBounds2D();
	}

	/* Returns the cached patch immediately if one exists.
	 */
	@Override
	public synchronized Area getPatch(Point2D center) {
		if (this.patches!=null) {
			// Returns a translated copy, so callers never change the cached relative shape.
			Area ret = (Area)this.patches.clone();
			ret.transform(AffineTransform.getTranslateInstance(center.getX(), center.getY()));
			return ret;
		}
		Area patch = new Area();
		List<Area> lineBounds = new LinkedList<Area>();
		// Starting at the relative bounds' corner keeps the cached patch relative to the center.
		lineBounds.add(new Area(new Rectangle2D.Double(this.bounds.getX(),this.bounds.getY(),MIN_AREA_SIZE, MIN_AREA_SIZE)));
		Element   element    = this.documentIterator.reset();

		boolean isFirstLine = true;
		while (element != null){
			if (   element.getName().equals(ELEMENT_NAME_CONTENT) 
					&& isValidComponent(element)){

				Area elementBounds = getElementBounds(lineBounds, element, isFirstLine);
				// Moves the box down by half the element's dy before it is rounded into a patch.
				elementBounds.transform(AffineTransform.getTranslateInstance(0,this.elementPatchCorrectionMap.get(this.documentIterator.getCurrentIndex())/2.0));
				isFirstLine = false;
				Area elementPatch = getElementPatch(elementBounds);
				patch.add(elementPatch);
			} 
			if (this.getElementText(element).endsWith("\n")  &&  lineBounds.get(lineBounds.size()-1).getBounds2D().getWidth() > 0.0011 ){
				//newline detected!!!
				isFirstLine = false;
				// Following lines start at the left edge, plus getHydrOffSet() when
				// isHydrLabelOnTop() is false.
				double xPos = this.bounds.getX();
				if (!this.calculator.isHydrLabelOnTop()){
					xPos+=this.calculator.getHydrOffSet();
				}
				lineBounds.add(
						new Area(
						new Rectangle2D.Double(
								xPos,
									lineBounds.get(lineBounds.size()-1).getBounds2D().getY() + this.calcLineHeight(), 
									MIN_AREA_SIZE, 
									MIN_AREA_SIZE)));
			}
			element = this.documentIterator.next();
		}
		this.patches = patch;
		Area ret = (Area)this.patches.clone();
		ret.transform(AffineTransform.getTranslateInstance(center.getX(), center.getY()));
		return ret;
	}

	/**
	 * Clears the per-element measurements so the next pass measures again; the bounds and the
	 * cached patch are kept.
	 */
	protected synchronized void reset(){
		this.elementBoundsMap.clear();
		this.elementHeightCorrectionMap.clear();
		this.elementPatchCorrectionMap.clear();
		this.elementWidthCorrectionMap.clear();
		this.elementTextMap.clear();
	}
	

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("::").append(this.source).append("::");
		sb.append(this.document.toString()).append("::").append(this.fontSettings);
		// Appends the identity part of Object.toString, from the '@' onward.
		sb.append(super.toString().substring(super.toString().indexOf("@")));
		return sb.toString();
	}
}
