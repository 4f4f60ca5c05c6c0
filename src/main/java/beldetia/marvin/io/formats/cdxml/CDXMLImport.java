/*
 * Reads a CDXML document from a MolInputStream with the JDK DOM parser. It converts each
 * recognised element into a CDXObject, giving the same tree type that CDXObjectReader consumes in
 * CDXImport. processFile builds that tree in CDXMLRoot; readMol and readDocument then hand the
 * root to CDXObjectReader. initMolImport must store the stream before either read method runs. The
 * element name alone chooses each node's numeric type, and attributes become properties.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXConstants;
import beldetia.marvin.io.formats.cdx.CDXObject;
import beldetia.marvin.io.formats.cdx.CDXObjectReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * CDXML parser.
 */
@SuppressWarnings("deprecation")
public class CDXMLImport extends MolImportModule implements CDXConstants {
    MolInputStream mis;
    CDXObject CDXMLRoot;
    /**
     * Shared by every instance; the static block configures it once, before any builder is created
     * from it.
     */
    private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

    static {
        // These features stop the parser from loading an external DTD or resolving external
        // general and parameter entities. If a parser implementation rejects one, class
        // initialisation fails with the wrapped RuntimeException.
        try {
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the element's attributes into o, then turns each recognised child element into a
     * typed CDXObject under o. It recurses, so the CDXObject tree mirrors the element nesting.
     */
    private void buildStruct(Node element, CDXObject o) {
        NamedNodeMap attr = element.getAttributes();
        for (int attri = 0; attri < attr.getLength(); attri++) {
            Node attribute = attr.item(attri);

            // Values "yes" and "no", in any case, are stored as "true" and "false"; any other
            // value is stored unchanged under the attribute name.
            if (attribute.getNodeValue().equalsIgnoreCase("yes"))
                o.setProperty(attribute.getNodeName(), "true");
            else if (attribute.getNodeValue().equalsIgnoreCase("no"))
                o.setProperty(attribute.getNodeName(), "false");
            else
                o.setProperty(attribute.getNodeName(), attribute.getNodeValue());

            if (attribute.getNodeName().toLowerCase().equals("id")) {
                // Integer.parseInt throws NumberFormatException for a non-numeric id, which aborts
                // the whole import.
                o.ID(Integer.parseInt(attribute.getNodeValue()));
            }
        }
        NodeList nodes = element.getChildNodes();
        // curr is the sibling being filled. Each pass pre-allocates obj as its successor and links
        // them both ways. curr moves on to obj only after a recognised element has been typed and
        // filled.
        CDXObject curr = new CDXObject();
        for (int nodei = 0; nodei < nodes.getLength(); nodei++) {
            Node child = nodes.item(nodei);
            String name = child.getNodeName();
            curr.setParent(o);
            CDXObject obj = new CDXObject();
            curr.setNext(obj);
            obj.setPrev(curr);
            // This happens on the first pass, so the first curr becomes o's first child even when
            // the first DOM node is text.
            if (!o.hasChild()) {
                o.setFirstChild(curr);
            }
            // Text nodes and unlisted element names leave curr in place, so the next recognised
            // element is written into the same object. Its next link is replaced by a fresh obj on
            // the following pass. For example, in <fragment> <n/> <b/></fragment> the whitespace
            // before n does not advance curr, so n and b become the first and second children.
            if (name.equalsIgnoreCase("#text")) {
                // nothing to do
            } else if (name.equalsIgnoreCase("b")) {
                curr.setType(32773);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("altgroup")) {
                curr.setType(32778);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("border")) {
                curr.setType(32800);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("bracketedgroup")) {
                curr.setType(32791);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("bracketattachment")) {
                curr.setType(32792);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("chemicalproperty")) {
                curr.setType(32806);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("constraint")) {
                curr.setType(32802);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("color")) {
                curr.setType(769);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("colortable")) {
                curr.setType(768);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("curve")) {
                curr.setType(32776);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("crossreference")) {
                curr.setType(32788);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("fragment")) {
                curr.setType(32771);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("fonttable")) {
                curr.setType(256);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("font")) {
                curr.setType(257);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("geometry")) {
                curr.setType(32801);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("graphic")) {
                curr.setType(32775);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("group")) {
                curr.setType(32770);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("n")) {
                curr.setType(32772);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("objecttag")) {
                curr.setType(32785);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("page")) {
                curr.setType(32769);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("s")) {
                curr.setType(258);
                // getTextContent gathers the text of all descendant nodes; it is stored before the
                // attributes are copied.
                curr.setProperty("Text", child.getTextContent());
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("scheme")) {
                curr.setType(32781);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("sequence")) {
                curr.setType(32787);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("spectrum")) {
                curr.setType(32784);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("splitter")) {
                curr.setType(32789);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("step")) {
                curr.setType(32782);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("t")) {
                curr.setType(32774);
                // getTextContent concatenates the text of every nested s element into this one
                // Text value. The recursion below also keeps those s elements as separate child
                // nodes.
                curr.appendProperty("Text", child.getTextContent());
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("table")) {
                curr.setType(32790);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("tlcplate")) {
                curr.setType(32797);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("tlclane")) {
                curr.setType(32798);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("tlcspot")) {
                curr.setType(32799);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("templategrid")) {
                curr.setType(32779);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("rlogic")) {
                curr.setType(32809);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("rlogicitem")) {
                curr.setType(32810);
                buildStruct(child, curr);
                curr = obj;
            } else if (name.equalsIgnoreCase("represent")) {
                curr.setType(14);
                buildStruct(child, curr);
                curr = obj;
            }
        }
    }

    /**
     * Parses the whole stream and builds CDXMLRoot anew, replacing any tree from an earlier call;
     * the root's properties come from the document element's attributes.
     */
    public void processFile() throws MolFormatException, IOException {
        Document document = getDocumentFromInputStream();
        Element root = document.getDocumentElement();
        CDXMLRoot = new CDXObject(32768);
        buildStruct(root, CDXMLRoot);
    }

    private Document getDocumentFromInputStream() throws IOException, MolFormatException {
        Document document = null;
        try {
            DocumentBuilder builder = getDocumentBuilder();
            // An IOException from the stream passes through unchanged; parser set-up and XML
            // syntax errors are rewrapped as MolFormatException.
            document = builder.parse(mis);
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
        return document;
    }

    /**
     * Each call gets a new DocumentBuilder from the shared factory; the lock is held on this
     * instance only.
     */
    private synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilder builder;
        builder = docBuilderFactory.newDocumentBuilder();
        return builder;
    }

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        mis = is;
    }

    /**
     * opts is ignored; like the one-argument form, this only stores the stream.
     */
    public void initMolImport(MolInputStream is, String opts) {
        mis = is;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        // Tagged "cdx" like the binary importer. The start and end offsets bracket the DOM parse,
        // which consumes the whole document.
        mol.clearForImport("cdx");
        mol.setStartPosition(mis.getFilePointer());
        processFile();
        CDXObjectReader r = new CDXObjectReader();
        r.readMol(CDXMLRoot, mol);
        mol.setEndPosition(mis.getFilePointer());
        return true;
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    @Override
    public MDocument readDocument(MDocument md) throws IOException {
        processFile();
        CDXObjectReader reader = new CDXObjectReader();

        // The reader's return value replaces md, so callers must use the returned document.
        md = reader.readDocument(CDXMLRoot, md);
        return md;
    }
}
