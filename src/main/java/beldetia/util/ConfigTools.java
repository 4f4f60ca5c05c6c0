package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class ConfigTools extends ConfigUtils {

    /**
     * Checks whether a text is an XML or not.
     * @param text a text
     * @return true if xml, else false
     */
    public static boolean isXML(String text) {
        // With no root name, only a leading "<?xml" declaration counts. Leading whitespace is
        // ignored.
        return isXML(text, null);
    }

    /**
     * Checks whether a text is an XML or not.
     * @param text a text
     * @param root document root element name
     * @return true if root element name is given and
     * the text starts with it
     */
    public static boolean isXML(String text, String root) {
        text = text.trim();
        return text.startsWith("<?xml") ||
                root != null && text.startsWith("<"+root);
    }

    /**
     * Returns text items as string array.
     * @param text a text item list string
     * @param delim token delimiters
     * @return items
     */
    public static String[] getItems(String text, String delim) {
        // Runs of delimiters yield no empty items, and empty text gives an empty array.
        StringTokenizer st = new StringTokenizer(text, delim);
        String[] items = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            items[i++] = st.nextToken();
        }
        return items;
    }

    /**
     * Returns data as string array splitted by ..
     * @param text a data string
     * @return items
     */
    public static String[] getItems(String text) {
        // Unlike the delimiter version, empty items are kept. "a..b.." gives "a", "b", "", and ""
        // gives a single empty item.
        ArrayList v = new ArrayList();
        int i = 0, k = 0;
        while ((i = text.indexOf(ITEM_SEPARATOR, k)) != -1) {
            v.add(text.substring(k, i));
            // Scanning resumes after the whole separator, so "a...b" gives "a" and ".b".
            k = i + ITEM_SEPARATOR_LENGTH;
        }
        v.add(text.substring(k));
        
        String[] res = new String[v.size()];
        v.toArray(res);
        return res;
    }

    /**
     * Creates a SAX reader that does not resolve external entities.
     */
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            // If the parser rejects these features, it keeps its own defaults and no error is
            // raised.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not support these features; keep its defaults
        }
        return reader;
    }

    /**
     * Returns an xml section as a DOM string.
     * @param reader XML document reader
     * @param path xpath expression for the desired root element.
     * @return String XML DOM Element
     */
    public static String extractSection(Reader reader, String path) throws
            DocumentException, IOException {
        Document doc = createReader().read(reader);
        Element root = doc.getRootElement();
        XPath xpath = DocumentHelper.createXPath(path);
        // The path must select an element; any other node kind fails this cast. null means nothing
        // matched.
        Element element = (Element)xpath.selectSingleNode(root);
        if (element == null) {
            return null;
        }

        StringWriter strwriter = new StringWriter();
        XMLWriter xmlwriter = new XMLWriter(strwriter);
        xmlwriter.write(element);
        xmlwriter.flush();
        xmlwriter.close();
        return strwriter.toString();
    }

    /**
     * Reads an XML file and replaces all structure references
     * with the actual content of the structure file.
     * @param file an xml file
     */
    public static String inlineStructureReferences(File file)
            throws IOException {
        return convertStructures(file, null);
    }

    /**
     * Reads an xml file and transforms structures to a given format.
     * @param file an xml file
     * @param format molformat
     */
    public static String convertStructures(File file, String format)
            throws IOException {
        Element root = null;
        Document doc = null;
        try {
            doc = createReader().read(file);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            throw new IOException("Could not parse file as XML.", e);
        }
        // Relative structure paths are resolved against the XML file's own directory.
        convertStructures(root, file.getParent(), format);

        StringWriter strwriter = new StringWriter();
        XMLWriter xmlwriter =
                new XMLWriter(strwriter, OutputFormat.createPrettyPrint());
        try {
            xmlwriter.write(doc);
        } finally {
            xmlwriter.close();
        }
        return strwriter.toString();
    }

    /**
     * Inlines the content of all structure file references within a DOM tree,
     * which are the elements having a Structure attribute.
     * @param root root node of the DOM tree
     * @param dir working directory
     */
    public static void convertStructures(Element root, String dir) throws
            IOException {
        convertStructures(root, dir, null);
    }

    /**
     * Transforms all structures to a given format within a DOM tree,
     * which are the elements having a Structure attribute.
     * @param root root node of the DOM tree
     * @param dir working directory
     * @param format molformat
     */
    public static void convertStructures(Element root, String dir,
            String format) throws IOException {
        // Matches elements carrying a Structure attribute at any depth below root.
        XPath path = DocumentHelper.createXPath("//*[@Structure]");
        List list = path.selectNodes(root);
        for (Iterator it = list.iterator(); it.hasNext();) {
            Element element = (Element)it.next();
            convertStructure(element, dir, format);
        }
    }

    /**
     * Inlines the content of a structure file reference within a DOM element.
     * @param element node of the DOM tree
     * @param dir working directory
     */
    public static void convertStructure(Element element, String dir) throws
            IOException {
        convertStructure(element, dir, null);
    }

    /**
     * Transforms a structure to a given format and adds an attribute
     * to the DOM element.
     * @param element node of the DOM tree
     * @param dir working directory
     * @param format molformat
     * @exception IOException if the atribute was not a file but a smiles
     * and it's conversion to molecule is not possible
     */
    public static void convertStructure(Element element, String dir,
            String format) throws IOException {
        String structure = element.attributeValue("Structure");
        if (structure != null) {
            String path = getPath(structure, dir);
            String type = element.attributeValue("Type");
            // Unless the type is "path", a value that is not a readable file is taken as a
            // molecule string. It is only checked by importing it, and the element is left
            // unchanged.
            if (!"path".equalsIgnoreCase(type) &&
                    (!MFileFormatUtil.isURLOrFileName(path) ||
                    !(new File(path).canRead()))) {
                /* maybe smiles */
                try {
                    MolImporter.importMol(structure);
                } catch (IOException e) {
                    throw new IOException(
                            "Could not read structure: " + structure +
                            lineSep + e.getMessage());
                }
            } else {
                // Type becomes "string" so that getMolImporter later reads the Structure value as
                // data, not as a path.
                element.addAttribute("Type", "string");
                if(format==null) {
                    element.addAttribute("Structure", convertFileContent(path));
                } else {
                    // The original attribute value is passed, and getPath resolves it against dir
                    // again.
                    Molecule mol = getMolecule(structure, "path", dir, false);
                    structure = mol.exportToFormat(format);
                    element.addAttribute("Structure", convertString(structure));
                }
            }
        }
    }

    private static String convertFileContent(String path)
            throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(path));
        return convertString(ConfigTools.getContent(br));
    }

    /**
     * Encodes text into one attribute line. For example, a real newline becomes the two characters
     * backslash-n, which getMolImporter turns back into newlines.
     */
    private static String convertString(String inputString) {
        String s = inputString.trim();
        // Existing literal backslash-n sequences are changed first, so they are not mistaken for
        // encoded newlines when read back.
        s = StringUtil.replaceString(s, "\\n", "\\N");
        s = StringUtil.convertToUNIXStyle(s);
        s = StringUtil.replaceString(s, "\n", "\\n");
        return s;
    }

    /*
     * Returns the Filter tags from the config file.
     * <param name="stream">
     * an inputStream of a config xml file
     * <param>
     * ArrayList of name-value pairs of filters
     */
    public static ArrayList readChemicalTermFilters(InputStream stream) throws DocumentException {

        ArrayList result = new ArrayList();

        //read the xml config file
        SAXReader reader = createReader();
        Document doc = reader.read(stream);
        Element root = doc.getRootElement();
        // nodes with the "Filters" or "Filter" tag
        List filters = root.selectNodes("Filters | Filter");
        for (int i = 0; i < filters.size(); i++) {
            Element node = (Element)filters.get(i);
            String name = node.attributeValue("name");
            String value = node.getText();
            value = value.trim();
            value = StringUtil.convertToUNIXStyle(value);
            // Consecutive newlines produce no tokens, so blank lines are dropped and every kept
            // line is trimmed.
            StringTokenizer st = new StringTokenizer(value, "\n");
            StringBuffer sb = new StringBuffer();
            boolean first_line = true;
            while (st.hasMoreElements()) {
                if (!first_line) {
                    sb.append("\n");
                }
                sb.append(st.nextToken().trim());
                first_line = false;
            }
            value = sb.toString();
            // The name is null when the element has no name attribute.
            result.add(new String[]{name, value});
        }
        return result;
    }
}
