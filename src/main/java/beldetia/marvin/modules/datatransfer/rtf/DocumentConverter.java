package beldetia.marvin.modules.datatransfer.rtf;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Helper class for converting between Swing Documents (javax.swing.text.Document) and
 * MTextDocuments (beldetia.struc.graphics.MTextDocument)
 */
public class DocumentConverter {
	
	private DocumentConverter() {
		// Nothing to do
	}
	
	/**
	 * Creates a new Document object which corresponds to the MTextDocument
	 * given as parameter
	 * @param src the MTextDocument to convert into a Document
	 * @return the created Document
	 * @throws DocumentConversionException if a conversion error occured
	 */
	public static Document convert(MTextDocument src) throws DocumentConversionException {
		return doConvert(src);
	}
	
	/**
	 * Creates RTF representation of a Document
	 * @param doc the Document to transform
	 * @return RTF representation of the given Document
	 * @throws DocumentConversionException if a conversion error occurred
	 */
	public static String convertToRTF(Document doc) throws DocumentConversionException {
		return convertToRTF(doc, 0, doc.getLength());
	}
	
	/**
	 * Converts a Document to an RTF string, using the parameters as a subrange in the
	 * given Document
	 * @param doc the Document to convert
	 * @param start start index of the subrange
	 * @param end end index of the subrange
	 * @return RTF representation of given subdocument
	 * @throws DocumentConversionException if a conversion error occured
	 */
	public static String convertToRTF(Document doc, int start, int end) 
			throws DocumentConversionException {
		EditorKit kit = new ExtendedRTFEditorKit();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// One more than end - start is passed as the length, so the end index is treated as
			// inclusive; toHTML treats its end as exclusive.
			int length = end - start + 1;
			kit.write(os, doc, start, length);
		} catch (Exception e) {
			throw new DocumentConversionException(e);
		}
		// Decoded with the platform default charset.
		return os.toString();
	}
	
	/**
	 * Creates a RTF string from the MTextDocument given as parameter
	 * @param src the MTextDocument to convert into an RTF string
	 * @return the RTF representation of the document
	 * @throws DocumentConversionException if a conversion error occured
	 */
	public static String convertWholeToRTF(MTextDocument src) throws DocumentConversionException {
		return convertToRTF(doConvert(src));
	}
	
	/**
	 * Creates a Document from the RTF representation given as a String
	 * @param rtf String which contains a RTF document
	 * @return the Document object which corresponds to the given RTF string
	 * @throws DocumentConversionException if a conversion error occurred
	 */
	public static Document convertToDocument(String rtf) throws DocumentConversionException  {
		// The string is encoded with the platform default charset before the RTF reader sees it.
		ByteArrayInputStream is = new ByteArrayInputStream(rtf.getBytes());
		return convertToDocument(is);
	}
	
	/**
	 * Creates a Document from input stream containing RTF data
	 * @param is input stream containing RTF
	 * @return the Document object which corresponds to the given inputstream
	 * @throws DocumentConversionException if a conversion error occured
	 */
	public static Document convertToDocument(InputStream is) throws DocumentConversionException {
		EditorKit kit = new ExtendedRTFEditorKit();
		Document d = new DefaultStyledDocument();
		try {
			kit.read(is, d, 0);
		} catch (Exception e) {
			throw new DocumentConversionException(e);
		}
		return d;
	}
	
	/**
	 * Creates a new MTextDocument which corresponds to the given Document
	 * @param src the Document to convert
	 * @return converted MTextDocument
	 * @throws DocumentConversionException if a conversion error occurred
	 */
	public static MTextDocument convert(Document src) throws DocumentConversionException {
		// A non-styled document returns null rather than throwing, so callers must check for null.
		if (!(src instanceof StyledDocument)) {
			return null;
		}
		
		MTextDocument mtd = new MTextDocument();
		
		Element rootElement = src.getDefaultRootElement();
		addChildren(rootElement, mtd);
		
		return mtd;
	}
	
	private static void addChildren(Element e, MTextDocument mtd) throws DocumentConversionException {
		int elementCount = e.getElementCount();
		for (int idx = 0; idx < elementCount; idx++) {
			addElement(e.getElement(idx), mtd);
		}
	}

	/**
	 * Walks only two levels: the children of a paragraph element are taken as the leaves. Deeper
	 * nesting would copy the text of whole subtrees.
	 */
	private static void addElement(Element e, MTextDocument mtd) 
			throws DocumentConversionException {
		for (int idx = 0; idx < e.getElementCount(); idx++) {
			Element leaf = e.getElement(idx);
			MTextAttributes attr = convertAttributeSet(leaf.getAttributes());
			// A leaf's end offset is exclusive, so this is its exact character count, including
			// the paragraph's closing newline.
			int length = leaf.getEndOffset() - leaf.getStartOffset();
			String text = getText(leaf.getDocument(), leaf.getStartOffset(), length);
			mtd.append(text, attr);
		}
	}
	
	private static MTextAttributes convertAttributeSet(AttributeSet srcAttr) {
		// Only sub/superscript level, color and font are carried over; the remaining numeric
		// fields are fixed values.
		int set = 0;
		int subl = 0;
		if (StyleConstants.isSubscript(srcAttr)) {
			subl = -1;
		} else if (StyleConstants.isSuperscript(srcAttr)) {
			subl = 1;
		}
		Color c = StyleConstants.getForeground(srcAttr);
		MFont f = createFont(srcAttr);
		
		return new MTextAttributes(set, subl, c, f, 1.0 , 0.0, 0.0);
	}

	private static String getText(Document d, int start, int length) 
			throws DocumentConversionException {
		try {
			return d.getText(start, length);
		} catch (BadLocationException e) {
			throw new DocumentConversionException(e);
		}
	}

	private static MFont createFont(AttributeSet srcAttr) {
		int style = StyleConstants.isBold(srcAttr) ? Font.BOLD : 0;
		style |= StyleConstants.isItalic(srcAttr) ? Font.ITALIC : 0;
		return new MFont(StyleConstants.getFontFamily(srcAttr), 
				style, 
				StyleConstants.getFontSize(srcAttr));
	}
	
	/**
	 * Creates a HTML representation of an MTextDocument
	 * @param src MTextDocument to convert to HTML
	 * @return HTML String which corresponds to the MTextDocument given as parameter
	 * @throws DocumentConversionException if a conversion error occurred
	 */
	public static String convertToHTML(MTextDocument src) throws DocumentConversionException {
		return toHTML(doConvert(src));
	}
	
	/**
	 * Creates a HTML string from a subrange of a Document
	 * @param doc Document to convert
	 * @param start start position of the subrange
	 * @param end end position of the subrange
	 * @return HTML representation of the given part of the Document
	 * @throws DocumentConversionException if a conversion error occurred
	 */
	public static String toHTML(Document doc, int start, int end)
			throws DocumentConversionException {
		HTMLEditorKit kit = new HTMLEditorKit();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			kit.write(os, doc, start, end-start);
		} catch (Exception e) {
			throw new DocumentConversionException(e);
		}
		return os.toString();
	}
	
	/**
	 * Creates a HTML string from the given Document
	 * @param doc Document to convert
	 * @return HTML representation of the given Document
	 * @throws DocumentConversionException if a conversion error occurred
	 */
	public static String toHTML(Document doc) throws DocumentConversionException {
		return toHTML(doc, 0, doc.getLength());
	}
	
	private static Document doConvert(MTextDocument src) throws DocumentConversionException {
		StyledDocument document = new DefaultStyledDocument();
		
		int numOfSections = src.getSectionCount();
		for (int i = 0; i < numOfSections; i++) {
			MTextDocument.Section s = src.getSection(i);
			AttributeSet attr = convertAttributeSet(s.getAttributes(), src);
			insert(s.getString(), attr, document);
		}
		
		return document;
	}

	private static void insert(String text, AttributeSet attr, Document doc) 
			throws DocumentConversionException {
		try {
			doc.insertString(doc.getLength(), text, attr);
		} catch (BadLocationException e) {
			throw new DocumentConversionException(e);
		}
	}

	private static SimpleAttributeSet convertAttributeSet(MTextAttributes srcAttr, 
			MTextDocument srcDoc) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		MFont font = srcDoc.getAttrFont(srcAttr);

		StyleConstants.setLineSpacing(set, .5f);
		StyleConstants.setFontFamily(set, font.getFamily());
		// A fractional font size is truncated, so 10.5 becomes 10.
		StyleConstants.setFontSize(set, (int) font.getSizeDouble());
		// A null foreground falls back to black so that the Swing attribute is always set.
		Color c = srcAttr.getForeground() != null ? srcAttr.getForeground() : Color.BLACK;
		StyleConstants.setForeground(set, c);
		StyleConstants.setBold(set, font.isBold());
		StyleConstants.setItalic(set, font.isItalic());
		if (srcAttr.getSubLevel() != 0) {
			if (srcAttr.getSubLevel() < 0) {
				StyleConstants.setSubscript(set, true);
			} else {
				StyleConstants.setSuperscript(set, true);
			}
		}
		return set;
	}
			
}
