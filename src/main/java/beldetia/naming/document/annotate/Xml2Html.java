/*
 * Wraps a converter's output in a minimal HTML page: it writes the head and page container, runs
 * TrivialXMLParser over the input with the handler writing to the same Writer, then closes the
 * page and the writer.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.TrivialXMLParser;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.SAXException;

/**
 * Converts XML to HTML using an XmlToHtmlConverter, by default a
 * PatentXmlToHtmlConverter.
 */
class Xml2Html {


    public void convert(InputStream in, Writer out, XmlToHtmlConverter customXMLHandler,
            File documentDirectory,DocumentAnnotatorOptions daOptions) throws IOException {
        out.append("<!DOCTYPE html><html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'><body><div id='page-container'>");
        // Without a custom handler, a PatentXmlToHtmlConverter resolving linked files against
        // documentDirectory is used.
        final XmlToHtmlConverter handler = customXMLHandler != null ? customXMLHandler :
                new PatentXmlToHtmlConverter(documentDirectory, daOptions);
        handler.setOutput(out);
        try {
            TrivialXMLParser.process(in, handler);
        } catch (SAXException e) {
            // On a parse error the closing tags are not written and the writer is not closed here.
            throw new IOException(e);
        }
        out.append("</div></body></html>");
        out.close();
    }

    
    public static void main(String[] args) throws IOException {
        // Reads XML from standard input and writes UTF-8 HTML to standard output with no document
        // directory, so linked files resolve against the working directory.
        new Xml2Html().convert(System.in, new OutputStreamWriter(System.out, IO.UTF8), null,null,DocumentAnnotatorOptions.defaultOptions);
    }

}
