package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a document with Apache Tika (which detects its type and gives its text as XHTML
 * events) and reports the structures found in its text, paragraph by paragraph, to an
 * {@link EventHandler}; an image goes to optical structure recognition ({@link OSR}). Runs in its own thread; the reader of the structures is {@link D2S}.
 */
public class TikaParser implements Runnable {

    /** Receiver of the structures of a document. */
    public interface EventHandler {

        /** A structure was found. */
        void foundHit(Molecule m);

        /** The document has ended. */
        void endOfDocument();

        /** Reading the document failed. */
        void abort(Throwable t);
    }

    /**
     * The paragraph collected so far is mined at the start and end of each of these elements.
     */
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList(
            "p", "div", "br", "li", "td", "th", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "title",
            "pre", "blockquote", "dt", "dd", "table", "ul", "ol", "body"));

    private final InputStream document;
    private final Metadata metadata;
    private final EventHandler handler;
    private final D2S.Options options;

    public TikaParser(InputStream document, Metadata metadata, EventHandler handler, D2S.Options options) {
        this.document = document;
        this.metadata = metadata;
        this.handler = handler;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            // Type detection reads ahead and resets, which needs mark support. The buffered
            // wrapper provides it.
            InputStream in = document.markSupported() ? document : new BufferedInputStream(document);
            MediaType type = new DefaultDetector().detect(in, metadata);
            // For annotation, text and HTML sources are mined from the raw source, so hits get
            // source positions.
            if (options.documentAnnotator && ("text".equals(type.getType()) || type.getSubtype().contains("html"))) {
                mineSource(in, "html".equals(type.getSubtype()) || type.getSubtype().contains("xhtml"));
            } else if ("image".equals(type.getType())) {
                if (!options.ocrOnly) {
                    for (Molecule m : OSR.recognize(in, "." + type.getSubtype(), options)) {
                        // A recognized image has no text position, so 0 goes in as its position.
                        report(m, 0);
                    }
                }
            } else {
                Parser parser = new AutoDetectParser();
                ParseContext context = new ParseContext();
                context.set(Parser.class, parser);
                TextCollector text = new TextCollector();
                parser.parse(in, text, metadata, context);
                // The last paragraph has no closing block element to mine it.
                text.flush();
            }
            // The metadata molecule comes after all hits and bypasses report.
            if (options.metadataMol) {
                Molecule m = new Molecule();
                setMetadata(m);
                handler.foundHit(m);
            }
            handler.endOfDocument();
        } catch (D2S.StopD2SException ex) {
            // the reader closed the document
        } catch (Throwable t) {
            // Any other failure, errors included, goes to abort, and endOfDocument is not called.
            handler.abort(t);
        }
    }

    /**
     * Mines an HTML or text source paragraph by paragraph, giving each structure the 1-based
     * source positions of its text ("character", and "end" just after it), for annotation.
     */
    private void mineSource(InputStream in, boolean html) throws IOException {
        String enc = metadata.get("Content-Encoding");
        // The whole source is read at once. With no declared encoding it is taken as UTF-8.
        String source = new String(in.readAllBytes(), enc != null ? Charset.forName(enc) : StandardCharsets.UTF_8);
        for (SourceText p : SourceText.paragraphs(source, html)) {
            for (TextToStructure.Hit h : TextToStructure.find(p.text, options)) {
                // Source indices are 0-based. A hit on characters 10 to 16 gets character 11, end
                // 18, and position 17.
                h.mol.properties().setObject("character", p.start[h.start] + 1);
                h.mol.properties().setObject("end", p.end[h.end - 1] + 1);
                report(h.mol, p.end[h.end - 1]);
            }
        }
    }

    private void report(Molecule m, long position) {
        if (options.saveBytePosition) {
            m.properties().setObject("byte", position);
        }
        if (options.metadata) {
            setMetadata(m);
        }
        handler.foundHit(m);
    }

    private void setMetadata(Molecule m) {
        for (String name : metadata.names()) {
            // Multiple values of one name are joined with "; ".
            m.setProperty(name, String.join("; ", metadata.getValues(name)));
        }
    }

    /**
     * Collects the text of the XHTML events into paragraphs and mines each paragraph when it ends.
     * With "insideTag" only the text inside that element is used; with a page range only the
     * text of those pages (Tika marks pages with div class="page").
     */
    private final class TextCollector extends DefaultHandler {
        private final StringBuilder paragraph = new StringBuilder();
        /**
         * Characters of the text passed so far, skipped text included. It is advanced for a
         * paragraph only after that paragraph is mined.
         */
        private long offset;
        /**
         * A nesting depth, so nested elements of the inside tag keep the text included.
         */
        private int insideTag;
        /**
         * Stays 0 before the first page div. Until then, text is not filtered by page range.
         */
        private int page;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            String name = localName.isEmpty() ? qName : localName;
            name = name.toLowerCase(Locale.ROOT);
            if (BLOCKS.contains(name)) {
                flush();
            }
            if ("div".equals(name) && "page".equals(atts.getValue("class"))) {
                page++;
            }
            // String.valueOf keeps a null inside tag from throwing.
            if (name.equalsIgnoreCase(String.valueOf(options.getInsideTag()))) {
                insideTag++;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = (localName.isEmpty() ? qName : localName).toLowerCase(Locale.ROOT);
            if (BLOCKS.contains(name)) {
                flush();
            }
            // The check on insideTag keeps an unmatched end tag from making it negative. The
            // element's text is mined before the count drops.
            if (name.equalsIgnoreCase(String.valueOf(options.getInsideTag())) && insideTag > 0) {
                flush();
                insideTag--;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Skipped text still advances offset, so positions count all of the document text.
            if (options.getInsideTag() != null && insideTag == 0) {
                offset += length;
            } else if (page != 0 && (page < options.startPage || page > options.endPage)) {
                offset += length;
            } else {
                paragraph.append(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            characters(ch, start, length);
        }

        void flush() {
            if (paragraph.length() == 0) {
                return;
            }
            String text = paragraph.toString();
            paragraph.setLength(0);
            if (options.enableText) {
                for (TextToStructure.Hit h : TextToStructure.find(text, options)) {
                    // The position is the paragraph's start offset plus the hit's end within the
                    // paragraph.
                    report(h.mol, offset + h.end);
                }
            }
            offset += text.length();
        }
    }
}
