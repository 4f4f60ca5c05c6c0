package beldetia.naming.document.annotate;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the content of an XML document as HTML: text formatting elements (b, i, u, sub, sup,
 * br) are kept, images are left to subclasses, and every other element becomes a div whose class
 * is the element name. Text is escaped.
 */
public class XmlToHtmlConverter extends DefaultHandler {

    private static final Set<String> INLINE = new HashSet<>(Arrays.asList("b", "i", "u", "sub", "sup", "br"));
    private static final Set<String> IMAGES = new HashSet<>(Arrays.asList("img", "emi"));

    /**
     * Must be set before the first event, since every write goes here.
     */
    private Writer out;

    public void setOutput(Writer out) {
        this.out = out;
    }

    /** Writes HTML as it is. */
    public void write(String html) throws SAXException {
        try {
            out.write(html);
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String name = name(localName, qName);
        // Image elements write no tags here, but any text inside them still passes through
        // characters.
        if (IMAGES.contains(name)) {
            return;
        }
        if (INLINE.contains(name)) {
            write("<" + name + ">");
        } else {
            // Apostrophes are removed because the class value is quoted with them.
            write("<div class='" + name.replace("'", "") + "'>");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = name(localName, qName);
        // br was written as "<br>" at its start and gets no end tag.
        if (IMAGES.contains(name) || "br".equals(name)) {
            return;
        }
        write(INLINE.contains(name) ? "</" + name + ">" : "</div>");
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Only <, > and & are escaped, since the text never lands inside an attribute.
        StringBuilder sb = new StringBuilder(length + 16);
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                default: sb.append(c);
            }
        }
        write(sb.toString());
    }

    private static String name(String localName, String qName) {
        // localName is empty when the parser is not namespace aware, so qName is used then.
        return (localName == null || localName.isEmpty() ? qName : localName).toLowerCase(Locale.ROOT);
    }
}
