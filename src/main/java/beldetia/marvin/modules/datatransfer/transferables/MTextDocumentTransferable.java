/*
 * Carries either an MTextDocument or an HTML string to the clipboard, whichever the constructor
 * received. getTransferData checks the HTML string first: it is returned as is for the HTML flavor
 * or rewritten into brace-tagged formatted text for the CXN flavor. A document is returned
 * directly for its own flavor, converted to an RTF stream by DocumentConverter, or given as
 * plain-text bytes. All five flavors are advertised in either mode, and any flavor a mode does not
 * handle yields null instead of an UnsupportedFlavorException.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.struc.graphics.MTextDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MTextDocumentTransferable implements Transferable {

    /**
     * Built from the class, so this flavor's representation is MTextDocument itself and
     * handleDocument can return the object directly.
     */
    private static final DataFlavor MTEXT_DOCUMENT = new DataFlavor(MTextDocument.class, "Marvin MTextDocument");
    /**
     * Without a class parameter the RTF and plain-text flavors default to an InputStream
     * representation, matching the byte streams returned for them.
     */
    private static final DataFlavor RTF = new DataFlavor("text/rtf", "Rich Text Format");
    public static final DataFlavor CXN_FORMATTED = new DataFlavor("text/cxn-formatted; class=java.lang.String", "BeldeTia Formatted");
    private static final DataFlavor HTML = new DataFlavor("text/html; class=java.lang.String;charset=Unicode", "HTML");
    private static final DataFlavor PLAIN_TEXT = new DataFlavor("text/plain; charset=ASCII", "Plain ASCII text");
    
    public static final DataFlavor[] FLAVORS = new DataFlavor[] {MTEXT_DOCUMENT, RTF, CXN_FORMATTED, PLAIN_TEXT, HTML};
    private MTextDocument document;
    private String html;
    
    private MTextDocumentTransferable() {
    }
    
    public MTextDocumentTransferable(MTextDocument document){
        if (document == null) {
            throw new IllegalArgumentException("Null document not allowed");
        }
        this.document = document;
    }
    
    /**
     * A null string is accepted; getTransferData then finds neither payload and returns null.
     */
    public MTextDocumentTransferable(String html){
        this.html = html;
    }
    
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return FLAVORS;
    }
    

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.equals(flavor)) return true;
        }
        return false;
    }
    
    private static boolean isMTextDocumentFlavor(DataFlavor flavor) {
        return (MTEXT_DOCUMENT.equals(flavor));
    }

    public static boolean isRTFFlavor(DataFlavor flavor) {
        return (RTF.equals(flavor));
    }

    private static boolean isCXNFormattedFlavor(DataFlavor flavor) {
        return (CXN_FORMATTED.equals(flavor));
    }
    
    private boolean isHtmlFlavor(DataFlavor flavor) {
        return (HTML.equals(flavor));
    }
    
    private boolean isPlainTextFlavor(DataFlavor flavor) {
        return (PLAIN_TEXT.equals(flavor));
    }
    
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if(html != null) {
            return handleHtml(flavor);
        }
        if (document == null)
            return null;
        return handleDocument(flavor);
    }
    

    private Object handleHtml(DataFlavor flavor) throws UnsupportedFlavorException {
        if(isCXNFormattedFlavor(flavor)){
            return convertToCXNFormatted(html);
        }else if(isHtmlFlavor(flavor)){
            return html;
        }
        return null;
    }
    
    private Object handleDocument(DataFlavor flavor) throws UnsupportedFlavorException {
        if (isMTextDocumentFlavor(flavor)) {
            return document;
        } else if (isRTFFlavor(flavor)) {
            return getRTFTextAsStream(document);
        } else if (isPlainTextFlavor(flavor)){
            // getBytes uses the platform default charset.
            return new ByteArrayInputStream(document.getPlainText().getBytes());
        }
        return null;
    }

    private static InputStream getRTFTextAsStream(MTextDocument d) {
        String data;
        try {
            data = DocumentConverter.convertWholeToRTF(d);
        } catch (DocumentConversionException e) {
            // A failed conversion is reported as null data, not as an exception.
            return null;
        }
        return new ByteArrayInputStream(data.getBytes());
    }

    private static String convertToCXNFormatted(String html) {
        if (html == null)
            return null;

        // Newlines are dropped first, so only br and closing p tags create line breaks; for
        // example <html><body><p>H<sub>2</sub>O<br></p></body></html> ends as
        // H{subL=-1,scale=0.7,dy=-0.4}2{subL=0,scale=1.0}O after trim.
        String formatted = html.replaceAll("\n", "");
        formatted = formatted.replaceAll("<html>", "");
        formatted = formatted.replaceAll("<HTML>", "");
        formatted = formatted.replaceAll("<body>", "");
        formatted = formatted.replaceAll("<BODY>", "");
        formatted = formatted.replaceAll("</html>", "");
        formatted = formatted.replaceAll("</HTML>", "");
        formatted = formatted.replaceAll("</body>", "");
        formatted = formatted.replaceAll("</BODY>", "");
        // Lazy patterns stop at the first >, so <br/> or <p align="x"> are replaced as whole tags.
        formatted = formatted.replaceAll("<br.*?>", "#NEW_LINE#");
        formatted = formatted.replaceAll("</p>", "#NEW_LINE#");
        formatted = formatted.replaceAll("<p.*?>", "");
        formatted = formatted.replaceAll("#NEW_LINE#", "\n");
        formatted = formatted.replaceAll("<(b|B)>", "{bold}");
        formatted = formatted.replaceAll("</(b|B)>", "{nobold}");
        formatted = formatted.replaceAll("<(i|I)>", "{italic}");
        formatted = formatted.replaceAll("</(i|I)>", "{noitalic}");
        formatted = formatted.replaceAll("<(sub|SUB)>", "{subL=-1,scale=0.7,dy=-0.4}");
        formatted = formatted.replaceAll("</(sub|SUB)>", "{subL=0,scale=1.0}");
        formatted = formatted.replaceAll("<(sup|SUP)>", "{subL=1,scale=0.7,dy=0.6}");
        formatted = formatted.replaceAll("</(sup|SUP)>", "{subL=0,scale=1.0}");
        formatted = formatted.replaceAll("</font>", "{font=DEFAULT}");
        formatted = formatted.replaceAll("</FONT>", "{font=DEFAULT}");
        // Font tags are rewritten piece by piece: <font face="Serif" size="3">x</font> becomes
        // {font=Serif,size=3}x{font=DEFAULT}, and the size rule then turns any size from 1 to 7
        // into 10.
        formatted = formatted.replaceAll("<font face=\"", "{font=");
        formatted = formatted.replaceAll("\" size=\"", ",size=");
        formatted = formatted.replaceAll("\">", "}");
        formatted = formatted.replaceAll("(?<=,size=){1}[1-7](?=}){1}", "10");
        // The hyphen character entity becomes a plain hyphen; runs of spaces, tabs, vertical tabs
        // and form feeds shrink to one space while newlines stay, and trim strips leading and
        // trailing whitespace, including line breaks.
        formatted = formatted.replaceAll("\\&#8208;", "-").replaceAll("[ \\t\\x0B\\f]+", " ").trim();
        return formatted;
    }
}
