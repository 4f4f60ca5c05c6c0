/*
 * Converts patent XML to HTML by passing elements through the parent converter while collecting
 * attached images and structure files. startElement first clears the collected state on entering a
 * chemical element, then looks for an image and a structure attachment and stores them in fields;
 * endElement writes them as one container after a chemical element closes, or writes an image on
 * its own when it is not inside a chemical element. Linked file names are resolved against the
 * document directory and rejected when their canonical path lies outside it.
 */
package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.naming.util.ImageUtil;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PatentXmlToHtmlConverter extends XmlToHtmlConverter {
    
    /**
     * baseDir may be null, as in Xml2Html.main; resolveInBaseDir then checks linked files against
     * the current working directory.
     */
    PatentXmlToHtmlConverter(File baseDir,DocumentAnnotatorOptions daOptions)
    {
        this.baseDir=baseDir;
        this.daOptions=daOptions;
    }
    
    File baseDir;
    DocumentAnnotatorOptions daOptions;
    
    /**
     * Holds an img start tag with one "%s" placeholder left before the closing ">", which
     * writeImage fills with extra attributes; null when no usable image was found.
     */
    String currentImageTag;
    Molecule currentStructure;
    
    /**
     * While true, images are not written when they close but kept for writeChemical, so they end
     * up inside the chemical container.
     */
    boolean insideChemical = false;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Clearing both attachments here stops an image or structure from a previous chemical
        // element from appearing in this one.
        if (isChemical(localName)) {
            insideChemical = true;
            currentImageTag = null;
            currentStructure = null;
        }
        
        // Attachments are collected before the parent writes the start tag, and each finder
        // returns at once for elements of the wrong kind.
        findAttachedImage(uri, localName, qName, attributes);
        findAttachedStructure(uri, localName, qName, attributes);
        super.startElement(uri, localName, qName, attributes);
    }

    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The parent writes its closing output first, so the chemical container follows the
        // chemical element in the HTML.
        super.endElement(uri, localName, qName);
        
        if (isChemical(localName)) {
            writeChemical();
            insideChemical = false;
            currentImageTag = null;
            currentStructure = null;
        }
        
        // A standalone image is written right after it closes; its tag stays in the field until
        // the next image start or chemical element clears it.
        if (isImage(localName) && ! insideChemical) {
            writeImage();
        }
    }

    /**
     * Counter for container ids; it is pre-incremented, so the first container gets uid 'att1',
     * and numbering runs across the whole document handled by this instance.
     */
    int uid=0;
    
    /**
     * Returns false and writes nothing when neither an image nor a structure was found; otherwise
     * the output looks like <div class='d2s-attached-container'><span class='d2sCS attached'
     * uid='att1' ...><img ...></span></div>.
     */
    private boolean writeChemical() throws SAXException {
        if (currentStructure == null && currentImageTag == null) {
            return false;
        }

		write( "<div class='d2s-attached-container'><span class='d2sCS attached' uid='att" + (++uid) + "'" );
        if (currentStructure != null)
        {
            // The structure is serialized by HTMLAnnotate in the configured format and appended
            // inside the span's start tag, before the closing ">".
            final String struc = HTMLAnnotate.getStructureAttribute( currentStructure,daOptions.structureFormat);
            write( struc );
        }
        write( ">" );
        
        writeImage();

        write( "</span></div>" );
        
        return true;
    }

    private void writeImage() throws SAXException {
        if (currentImageTag != null) {
            // known='t' marks an image for which a structure was also found.
            String extraAttribute = currentStructure == null ? "" : " known='t'";
            
            // For example "<img src='a.png' style='width:30mm'%s>" becomes "<img src='a.png'
            // style='width:30mm' known='t'>" when a structure is present.
            String tag = String.format(currentImageTag, extraAttribute);
            write(tag);
        }
    }
    
    private void findAttachedStructure(String uri, String localName, String qName, Attributes attributes) throws SAXException 
    {
        if (!isStructure(localName, attributes)) return;
        
        String cdxFileName = getValue(attributes, "file");
        if (cdxFileName == null) return;
        
        if (!isStructure(localName, attributes)) return;
        
        // Missing files and files outside the document directory are skipped without changing
        // currentStructure.
        File cdxFile = resolveInBaseDir(cdxFileName);
        
        if (cdxFile == null || ! cdxFile.exists() ) return;
        
        // The importer is closed in the finally block even when read fails; an IOException is only
        // logged, so conversion carries on without the structure.
        try {
            MoleculeImporter imp = new MoleculeImporter(cdxFile);
            Molecule m;
            try {
                m = imp.read();
                if (m == null) return;
                currentStructure = m;
            } finally {
                imp.close();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, String.format("Failure to convert linked %s to structure", cdxFile.getAbsolutePath()), e);
        } 
    }
    
    /**
     * Returns true only when a PNG exists or was produced; the tag is cleared first so a failed
     * image does not reuse an earlier one.
     */
    private boolean findAttachedImage(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (!isImage(localName)) return false;
        currentImageTag = null;
        
        String img=getValue(attributes, "file");
        
        if (img==null) return false;
        
        File imgFile = resolveInBaseDir(img);
        if (imgFile == null) return false;
        // The PNG sits next to the source image with the same base name; because existence is
        // checked first, an existing PNG is reused rather than converted again.
        File pngFile = DocumentAnnotator.replaceExtension(imgFile, "png");
        
        if (!pngFile.exists()) {
            if (!imgFile.exists()) return false;
            try {
                ImageUtil.convertImage(imgFile, pngFile, "png");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failure while converting attached image "+imgFile+" to png", e);
                return false;
            }
        }
        
        // src holds only the PNG's file name, quoted for HTML, not its directory.
        currentImageTag = String.format("<img src='%s'", GenericHTMLAnnotate.quote(pngFile.getName(), true, true));
        String width = getValue(attributes, "wi");
        String height = getValue(attributes, "he");
        if (width != null) {
            // For example wi="30" gives style='width:30mm'.
            currentImageTag += String.format(" style='width:%smm'", GenericHTMLAnnotate.quote(width, true, true));
        }
        currentImageTag += "%s>";
        return true;
    }
    
    /**
     * Canonical paths are compared so that ".." segments and links are resolved before the prefix
     * check; returns null when resolution fails or the file escapes the base directory.
     */
    private File resolveInBaseDir(String name) {
        File f = new File(baseDir, name);
        try {
            File base = (baseDir == null ? new File("") : baseDir).getCanonicalFile();
            if (f.getCanonicalFile().toPath().startsWith(base.toPath())) return f;
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failure to resolve linked file " + name, e);
            return null;
        }
        logger.warning("Linked file outside the document directory: " + name);
        return null;
    }
    
    /**
     * Tries the all-lowercase and then the all-uppercase attribute name, so "file" and "FILE" both
     * match but "File" does not.
     */
    private String getValue(Attributes attributes, String attribute) {
        String res = attributes.getValue(attribute.toLowerCase(Locale.ROOT));
        if (res == null) {
            res = attributes.getValue(attribute.toUpperCase(Locale.ROOT));
        }
        return res;
    }
    
    private boolean isChemical(String localName)
    {
        if ("CHEM-US".equals(localName)) return true;
        if ("chemistry".equals(localName)) return true;
        return false;
    }
    
    private boolean isStructure(String localName, Attributes attributes) {
        if ("CHEMCDX".equals(localName)) return true;
        // An attachment element counts as a structure only when its attachment-type is exactly
        // "cdx".
        if ("attachment".equals(localName) && "cdx".equals(attributes.getValue("attachment-type"))) return true;
        return false;
    }
    
    private boolean isImage(String localName) {
        if ("EMI".equals(localName)) return true;
        if ("img".equals(localName)) return true;
        return false;
    }
    
    private static final Logger logger=LoggingUtil.getLogger(PatentXmlToHtmlConverter.class);

}
