/*
 * Attaches name/value tags to a shape in a PowerPoint package. attachTagsToShape takes a number
 * one above every tag part number and relationship id number on the slides, writes the tags from
 * CreateTagListXml into a new tags part named with that number, links the slide to that part under
 * a relationship id with the same number, and points the given customer data list at that id.
 */
package beldetia.formats.documents.jchemoffice;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.openxmlformats.schemas.presentationml.x2006.main.CTCustomerDataList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TagHandlerUtility {

    /**
     * Builds a p:tagLst root that declares the presentation, relationship and drawing namespaces,
     * adds one p:tag with name and val per Tag in list order, and returns the indented XML in
     * memory; an empty list gives a childless root.
     */
    public static ByteArrayOutputStream CreateTagListXml(final ArrayList<Tag> tags) throws ParserConfigurationException, TransformerException, FileNotFoundException, IOException {
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        documentBuilder = dbFactory.newDocumentBuilder();
       
        
        Document document = documentBuilder.newDocument();
        document.setXmlVersion("1.0");
        document.setXmlStandalone(true);
        Element tagList = document.createElement("p:tagLst");
        tagList.setAttribute("xmlns:p", "http://schemas.openxmlformats.org/presentationml/2006/main");
        tagList.setAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        tagList.setAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        document.appendChild(tagList);
        
        for (Tag tag : tags) {
            Element newTag = document.createElement("p:tag");
            newTag.setAttribute("name", tag.getName());
            newTag.setAttribute("val", tag.getValue());
            tagList.appendChild(newTag);
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(outputStream);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer serializer = transformerFactory.newTransformer();
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        serializer.transform(domSource, streamResult);
        
        return outputStream;
    }

    /**
     * Returns the largest number found across every relationship of every slide, taking both the
     * number in a tags/tagN.xml target and the digits after the rId prefix of the relationship id;
     * the result is 0 when no slide has relationships.
     */
    public static int getLastTagId(final XMLSlideShow pptx) throws InvalidFormatException {
        final String EXTENSION = ".xml";
        final String PREFIX = "tags/tag";
        final String CHECK_STRING = "tag";
        final int LENGTH_OF_PREFIX = 8;
        int tagId = 0;

        for (XSLFSlide slide : pptx.getSlides()) {
            for (PackageRelationship rel : slide.getPackagePart().getRelationships()) {
                int id = 0;
                String relationTarget = rel.getTargetURI().getPath();
                // Only targets containing tag are parsed; for /ppt/tags/tag3.xml the number starts
                // at index 13 (the prefix at 5 plus its 8 characters) and ends at .xml at 14,
                // which gives 3.
                if (relationTarget.contains(CHECK_STRING)) {
                    try {
                        int indexOfExtension = relationTarget.indexOf(EXTENSION);
                        int indexOfPrefix = relationTarget.indexOf(PREFIX);
                        String tagNumber = relationTarget.substring(indexOfPrefix + LENGTH_OF_PREFIX, indexOfExtension);
                        id = Integer.parseInt(tagNumber);
                    } catch (Exception exception) {
                        id = 1000;
                    }
                    if (id > tagId) {
                        tagId = id;
                    }
                }
                try {
                    // Every relationship id is read too, for example rId7 gives 7; ids not in that
                    // form count as 1000.
                    id = Integer.parseInt(rel.getId().substring(3));
                } catch (Exception exception) {
                    id = 1000;
                }

                if (id > tagId) {
                    tagId = id;
                }
            }
        }
        return tagId;
    }

    public static void attachTagsToShape(final XMLSlideShow pptx, final XSLFSlide slide, final CTCustomerDataList cell, final ArrayList<Tag> tags) throws InvalidFormatException, FileNotFoundException, ParserConfigurationException, TransformerException, IOException {

        // getLastTagId runs before the part and relationship are added, so the new number is
        // strictly above every number already counted.
        final int tagId = getLastTagId(pptx) + 1;

        final OPCPackage opc = slide.getPackagePart().getPackage();
        final ByteArrayOutputStream tagXmlContent = CreateTagListXml(tags);
        // The part holds the serialized tag list under the tags content type.
        PackagePart pp = opc.createPart(PackagingURIHelper.createPartName(String.format("/ppt/tags/tag%s.xml", tagId)), "application/vnd.openxmlformats-officedocument.presentationml.tags+xml", tagXmlContent);

        String newTagId = String.format("rId%s", tagId);
        // The internal tags relationship from the slide to the new part must exist under newTagId
        // before the cell refers to that id.
        slide.getPackagePart().addRelationship(pp.getPartName(), TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags", newTagId);
        cell.addNewTags().setId(newTagId);
    }
}
