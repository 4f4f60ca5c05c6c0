/*
 * Turns detected chemical names and structures from recognised images into annotated HTML. Text
 * hits become spans carrying a structure attribute, a position-based uid and, optionally, mouse
 * handlers that show a structure popup. Recognised image hits become transparent, absolutely
 * positioned spans laid over the image. The head block built at construction holds the CSS and the
 * popup script, and the base class inserts it into the page. Popup images are either inlined as
 * base64 or written as files into a resource directory, and that choice must agree with the
 * script, which reads the same `resourceDirectory` state.
 */
package beldetia.naming.document.annotate;

import beldetia.formats.MolExporter;
import beldetia.license.Base64;
import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * The `d2sCS` class it emits is the hook that the head CSS and script rely on.
 */
class HTMLAnnotate extends GenericHTMLAnnotate {

    private DocumentAnnotatorOptions daOptions;
    private boolean addPopups;
    /**
     * When null, popup images and resources are embedded inline; otherwise they are written to
     * this directory and referenced by file name.
     */
    private File resourceDirectory;

    HTMLAnnotate(Reader in, Writer out, DocumentAnnotatorOptions daOptions,
            D2S.Options d2sOptions, Charset encoding, boolean addPopups,
            File resourceDirectory, File molconvert, String originalFormat)
            throws IOException {
        // Sets `documentAnnotator` on the caller's own options object, so the caller also sees
        // this flag.
        super(in, out, addDefaultOptions(d2sOptions), encoding, molconvert);
        this.daOptions = daOptions;
        this.resourceDirectory = resourceDirectory;
        // This must run after `daOptions` and `resourceDirectory` are assigned, because the script
        // it builds depends on `embedResources()` and the popup image format.
        setHeadFooter(buildHeadFooter(originalFormat));
        this.addPopups = addPopups;
    }

    private static D2S.Options addDefaultOptions(D2S.Options d2sOptions) {
        d2sOptions.documentAnnotator = true;
        return d2sOptions;
    }

    /**
     * Builds the export format string for popup images. With a size of 250, PNG gives
     * `png:w250,nosource,aprop,#FFFFFF`. SVG with embedded resources gives
     * `svg:w250,nosource,aprop,#FFFFFF,headless`. Any other format value throws.
     */
    protected String getImageFormat(Molecule hit) {
        String option = "";
        String baseFormat;
        switch (daOptions.popupImageFormat) {
        case PNG:
            baseFormat = "png";
            break;
        case SVG:
            baseFormat = "svg";
            if (embedResources()) {
                option = ",headless";
            }
            break;
        default:
            throw new RuntimeException("Unexpected image format: "
                    + daOptions.popupImageFormat);
        }
        return baseFormat + ":w" + getImageSize() + ",nosource,aprop"
                + ",#FFFFFF" + option;
    }

    /**
     * Used both as the image width in the export format and as the `imageSize` argument that the
     * popup script uses for placement.
     */
    protected int getImageSize() {
        return 250;
    }

    @Override
    protected String[] getContainerTags() {
        // Output from pdf2htmlEx splits text across `div`, `span` and `p` elements, so the
        // annotation may need to span those tags rather than stay contiguous.
        if (d2sOptions.pdf2htmlEx) {
            return pdf2htmlExContainerTags;
        }
        return defaultContainerTags;
    }

    private static final String[] defaultContainerTags = { "div" };
    private static final String[] pdf2htmlExContainerTags = { "div", "span",
            "p" };

    /**
     * Builds the attributes in this order: the `d2sCS` class, the structure attribute in the
     * name-structure format, the uid, and the popup handlers if enabled.
     */
    @Override
    public String getAnnotationAttributes(Molecule hit, String sourceText) {
        StringBuilder res = new StringBuilder();
        // Class d2sCS helps to find annotations in multi annotated text
        // (e.g. with other annotations)
        res.append("class='d2sCS'");
        res.append(getStructureAttribute(hit, daOptions.nameStructureFormat));
        addUID(hit, res);
        if (addPopups) {
            addPopup(hit, res);
        }
        return res.toString();
    }

    /**
     * The uid is the `character` property, optionally followed by the image position. For example,
     * character 12, X 5 and Y 7 give `uid='12_5×7'`. Without both X and Y, only the character
     * value is used.
     */
    private void addUID(Molecule hit, StringBuilder tag) {
        // Add an uid: Character position + image position
        Object position = hit.properties().getObject("character");
        Integer x = getInt(hit, "X");
        Integer y = getInt(hit, "Y");
        if (x != null && y != null) {
            position = position + "_" + x + "\u00d7" + y;
        }
        tag.append(" uid='").append(position).append('\'');
    }

    @Override
    protected String getTag(Molecule hit, String sourceText) {
        // Hits whose `type` property is `OSR` come from images. Here the source text is the image
        // tag, which is wrapped rather than tagged as text.
        String type = (String) hit.properties().getObject("type");
        if ("OSR".equals(type)) {
            return processOSRHit(hit, sourceText);
        }
        return super.getTag(hit, sourceText);
    }

    /**
     * Hits without an image size are returned unchanged. Otherwise it emits one transparent span
     * per hit, placed by percentages of the image size. When several hits share an image,
     * `IMG_FIRST` opens a wrapper before the first marker. `IMG_LAST` appends the image and closes
     * the wrapper, so markers come before the image in the output.
     */
    private String processOSRHit(Molecule hit, String imgTag) {
        if (hit.properties().getObject("IMAGE.WIDTH") == null) {
            return imgTag;
        }
        // In the hit we should have "IMAGE.WIDTH" and "IMAGE.HEIGHT" with the
        // size of the image; positions are converted to percentages of it.
        int x = getInt(hit, "X");
        int y = getInt(hit, "Y");
        int width = getInt(hit, "WIDTH");
        int height = getInt(hit, "HEIGHT");
        int imageWidth = getInt(hit, "IMAGE.WIDTH");
        int imageHeight = getInt(hit, "IMAGE.HEIGHT");

        // For example, x 50 on an image 200 wide gives `25.00`, so the markers keep their place
        // when the image is scaled.
        String xs = percent(x, imageWidth);
        String ys = percent(y, imageHeight);
        String widthS = percent(width, imageWidth);
        String heightS = percent(height, imageHeight);

        StringBuilder res = new StringBuilder();
        String imgClass = (String) hit.properties().getObject("IMG_CLASS");
        boolean first = hit.properties().getObject("IMG_FIRST") != null;
        boolean last = hit.properties().getObject("IMG_LAST") != null;

        // In pdf2htmlEx mode with an image class, the markers go inside a span carrying that
        // class. Otherwise they go inside a relative inline-block span, which is the positioning
        // context for the absolute markers.
        if (first) {
            // Marker of absolute position start
            if (imgClass != null && d2sOptions.pdf2htmlEx) {
                // Putting first the class into markers
                res.append("<span class='").append(quote(imgClass, true, true))
                        .append("'>");
            }
            else {
                res.append("<span style='display:inline-block;position:relative'>");
            }
        }
        // An empty result means the structure could not be exported, and the marker is then given
        // `d2sUnknownStructure`.
        String structureAttribute = getStructureAttribute(hit,
                daOptions.structureFormat);
        // Adding fake structure transparent marker with percentages within the
        // span
        res.append(String.format("<span class='d2sCS d2sOSR%s'",
                structureAttribute.isEmpty() ? " d2sUnknownStructure" : ""));
        addUID(hit, res);
        res.append(structureAttribute);
        res.append(String
                .format(Locale.ROOT,
                        " style='left:%s%%; top:%s%%; width:%s%%;"
                                + " height:%s%%; position:absolute'", xs, ys,
                        widthS, heightS));
        res.append("></span>");
        // In pdf2htmlEx mode with a class, the class span is closed before the image is appended.
        // In the other case, the image sits inside the relative span, which is closed after it.
        if (last) {
            // Marker of absolute position end
            if (imgClass != null && d2sOptions.pdf2htmlEx) {
                res.append("</span>");
            }
            res.append(imgTag);
            if (imgClass == null || !d2sOptions.pdf2htmlEx) {
                res.append("</span>");
            }
        }
        return res.toString();
    }

    /**
     * Exports the hit and names the attribute after the format family. For example, `cxsmiles:u`
     * gives ` smiles='...'`. On export failure it logs and returns an empty string, so callers
     * must handle an empty attribute.
     */
    static String getStructureAttribute(Molecule hit, String format) {
        try {
            String smiles = MolExporter.exportToFormat(hit, format);
            String attr = getFormatFamily(format);
            return " " + attr + "='" + quote(smiles, true, true) + "'";
        }
        catch (IOException e) {
            logger.log(Level.WARNING,
                    "Could not convert OSR hit to format " + format, e);
            return "";
        }
    }

    /**
     * Both `cxsmiles` and `smiles` map to the attribute name `smiles`, so consumers read a single
     * name.
     */
    private static String getFormatFamily(String formatAndOptions) {
        String format = getFormat(formatAndOptions);
        if (format.equals("cxsmiles")) {
            return "smiles";
        }
        return format;
    }

    /**
     * Strips MolExporter options, so `mrv:S` becomes `mrv` and a format without a colon is
     * returned as is.
     */
    private static String getFormat(String formatAndOptions) {
        int colon = formatAndOptions.indexOf(':');
        if (colon == -1) {
            return formatAndOptions;
        }
        return formatAndOptions.substring(0, colon);
    }

    /**
     * `Locale.ROOT` keeps the decimal point a dot, which CSS requires, whatever the default
     * locale.
     */
    private String percent(int value, int max) {
        float percent = value * 100f / max;
        return String.format(Locale.ROOT, "%.2f", percent);
    }

    /**
     * Accepts Number values, which are truncated by `intValue`, or String values, which are
     * parsed. It returns null only when the property is absent.
     */
    private Integer getInt(Molecule hit, String property) {
        Object value = hit.properties().getObject(property);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt((String) value);
    }

    private boolean embedResources() {
        return resourceDirectory == null;
    }

    /**
     * Produces `onmouseover="d2sShowStructure(event, 'name', 'image', 250)"`. The name sits in a
     * single-quoted JS string inside a double-quoted attribute, so single quotes become `\'` and
     * double quotes become `&#34;`. The image argument is base64 data when embedded, or a file
     * name relative to the page otherwise.
     */
    private void addPopup(Molecule hit, StringBuilder res) {
        res.append(" onmouseout='d2sHideStructure()' onmouseover=\"d2sShowStructure(event, '"
                + name2HTML(quote(hit.getName(), false, true))
                + "', '");
        String imageFormat = getImageFormat(hit);
        try {
            if (embedResources()) {
                String encodedImage = getInlineImageString(hit, imageFormat);
                res.append(encodedImage);
            }
            else {
                byte[] imageData = getBinaryImage(hit, imageFormat);
                String extension = getFileExtension(imageFormat);
                String filename = writeResource(extension, imageData);
                res.append(filename);
            }
        }
        catch (IOException e) {
            String mrv;
            try {
                mrv = MolExporter.exportToFormat(hit, "mrv");
            }
            catch (IOException e1) {
                mrv = "<failure to convert to mrv too>";
            }
            String message = String
                    .format("Failure to convert the following structure to image (format %s):\n%s",
                            imageFormat, mrv);
            logger.log(Level.WARNING, message, e);
        }
        res.append("'," + getImageSize() + ")\"");
    }

    private byte[] getBinaryImage(Molecule hit, String imageFormat)
            throws IOException {
        return MolExporter.exportToBinFormat(hit, imageFormat);
    }

    private String getInlineImageString(Molecule hit, String imageFormat)
            throws IOException {
        switch (daOptions.popupImageFormat) {
        case PNG:
            byte[] imageData = MolExporter.exportToBinFormat(hit, imageFormat);
            return Base64.encodeToString(imageData);
        case SVG:
            imageData = MolExporter.exportToBinFormat(hit, imageFormat);
            return Base64.encodeToString(imageData);
        default:
            throw new RuntimeException("Unexpected image format: "
                    + daOptions.popupImageFormat);
        }
    }

    /**
     * @param imageFormat
     *            in MolExporter syntax, e.g. svg:w400
     */
    static String getFileExtension(String imageFormat) {
        // Option suffixes are dropped and a `gzip:` prefix adds a trailing `z`. For example,
        // `svg:w250,headless` gives `.svg` and `gzip:svg:w250` gives `.svgz`.
        if (imageFormat.startsWith("gzip:")) {
            return getFileExtension(imageFormat.substring(5)) + "z";
        }
        int colon = imageFormat.indexOf(':');
        if (colon != -1) {
            return getFileExtension(imageFormat.substring(0, colon));
        }
        return "." + imageFormat;
    }

    private String writeResource(String fileExtension, byte[] data)
            throws IOException {
        // The name comes from the content, so identical images map to one file, and an existing
        // file is not written again.
        String hash = computeHash(data);
        String filename = hash + fileExtension;
        File file = new File(resourceDirectory, filename);
        if (!file.exists()) {
            IO.writeBytes(data, file);
        }
        return filename;
    }

    private String computeHash(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long hash = crc32.getValue();
        // The CRC32 value lies in [0, 2^32), so its base-36 form has at most seven characters.
        return Long.toString(hash, 36);
    }

    private String name2HTML(String name) {
        // Each hyphen becomes a Unicode hyphen followed by a zero-width space. This gives the
        // popup name a line-break point after every hyphen.
        name = name.replace("-", "&#x2010;&#x200b;");
        return name;
    }

    private String buildHeadFooter(String originalFormat) {
        StringBuilder res = new StringBuilder();
        // Records the document's source format in a meta tag when one is given.
        if (originalFormat != null) {
            res.append(String.format("<meta name='original-format' content='%s' />\n",
                originalFormat));
        }
        res.append("<style type='text/css'>");
        res.append("span.d2s{position:relative;}");
        res.append("span.d2sCS{border-bottom: 1px dashed; z-index: 1; /*fallback*/ background-color: #c8c8c8; /*real*/ background-color: rgba(200, 200, 200, 0.5);}");
        // In pdf2htmlEx pages, text spans fill their line box, so the highlight covers the whole
        // glyph height.
        res.append("div#page-container span.d2sCS{height:100%}"); // pdf2htmlEx

        // Image markers are transparent overlays, so they get no underline.
        res.append("span.d2sCS.d2sOSR{border-bottom: 0px;}");

        res.append("div.d2sSP{display:none;"
                + "z-index:10000000;position:absolute;top:30px;left:30px;"
                + "padding: 6px;"
                + "background:#eae9d4;"
        // Chrome, Safari 3+, Android WebKit
        + "-webkit-box-shadow: 0 0 20px rgba(0,0,0, .75));\n"
        // Firefox 3.5+
        + "-moz-box-shadow: 0 0 20px rgba(0,0,0, .75);\n"
        // W3C, IE9+,
                + "box-shadow: 0 0 20px rgba(0,0,0, .75);\n"
                + "-webkit-border-radius: 8px;\n"
                + "-moz-border-radius: 8px;\n"
                + "border-radius:8px;\n"
                + "font-size:.9em;\n"
                + "text-align: center;\n"
                + "color: #495a62;"
                + "}");
        res.append("span.d2sSP img {background-color:#eae9d4;"
                // Chrome, Safari 3+, Android WebKit
                + "-webkit-box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n"
                // Firefox 3.5+
                + "-moz-box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n"
                // W3C, IE9+,
                + "box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n"
                + "-webkit-border-radius: 4px;\n"
                + "-moz-border-radius: 4px;\n"
                + "border-radius: 4px; padding: 2px; background: #ccc;"
                + "}");

        res.append("</style>");

        // The popup `div` is created on the first call, stored in `window.d2sPopupElement`, and
        // emptied and reused afterwards. The cursor position in the page adds the scroll offsets;
        // the `window.event` branch covers old IE. With a size of 250, the popup is 260 wide and
        // estimated at 300 high. It flips left or above the cursor when that plus 15 pixels would
        // pass the window edge, and otherwise sits 15 pixels below.
        String script = "<script>//<![CDATA[\n"
                + "function d2sShowStructure(event, name, image, imageSize) {"
                // Trying to get position
                + "var x,y,xInPage,yInPage;"
                // Popup is created on the first call
                + "var popupElement = window.d2sPopupElement;"
                + "if (popupElement) {"
                + // Clear content
                "while (popupElement.lastChild){popupElement.removeChild(popupElement.lastChild);}}"
                + " else { "
                // First time, create the popup
                + "window.d2sPopupElement = document.createElement('div'); "
                + "popupElement = window.d2sPopupElement; "
                + "popupElement.className = 'd2sSP'; popupElement.id = 'd2sSPID'; "
                + "document.body.appendChild(popupElement);"
                // End Popup creation
                + "}"
                // Position
                + "if (window.event) {\n"
                + "x = window.event.clientX;"
                + "var doc=document.documentElement;"
                + "var body=document.body;"
                + "xInPage= x + (doc && doc.scrollLeft || body && body.scrollLeft || 0);\n"
                + "y = window.event.clientY;"
                + "yInPage= y + (doc && doc.scrollTop  || body && body.scrollTop  || 0);\n"
                + "}\n"
                + "else {\n"
                + "x = event.clientX;"
                + "xInPage = x + window.scrollX;\n"
                + "y = event.clientY;"
                + "yInPage = y + window.scrollY;\n" + "}\n"

                // Position computing finished, popup placement starts

                // imageSize is border excluded (popupWidth is border included)
                + "var popupWidth = imageSize+10;"
                + "var estimatedPopupHeight = imageSize+50;"
                + "var windowWidth = window.innerWidth" // Most browsers
                + "||document.documentElement.clientWidth" // Old IE
                + "||document.getElementsByTagName('body')[0].clientWidth;"
                + "var windowHeight = window.innerHeight||document.documentElement.clientHeight"
                + "||document.getElementsByTagName('body')[0].clientHeight;"
                // If no space at mouse's right, show popup at left
                + "if (x + popupWidth + 15 > windowWidth) { xInPage-=popupWidth }"
                // If no space at mouse's bottom, show popup at top
                + "if (y + estimatedPopupHeight + 15 > windowHeight) { yInPage -= estimatedPopupHeight }"
                // Otherwise, below the mouse
                + "else{ yInPage+=15 }"
                // Position set !
                + "popupElement.style.left = xInPage + 'px';\n"
                + "popupElement.style.top = yInPage + 'px';"
                + "popupElement.style.width = popupWidth+'px';\n"
                // Add image element
                + "var imgElt = document.createElement('img');";
        // The `src` prefix must match how `addPopup` passes the image: a base64 data URL with the
        // right MIME type when embedded, or a plain file name otherwise.
        if (embedResources()) {
            switch (daOptions.popupImageFormat) {
            case PNG:
                script += "imgElt.src = 'data:image/png;base64,' + image;";
                break;
            case SVG:
                script += "imgElt.src = 'data:image/svg+xml;base64,' + image;";
                break;
            default:
                throw new RuntimeException("Unexpected image format: "
                        + daOptions.popupImageFormat);
            
            }
        }
        else {
            script += "imgElt.src = image;";
        }
        // The name is added as a text node, so it is shown as text and not parsed as HTML.
        script += "popupElement.appendChild(imgElt);"
        // Add name element
                + "var nameDiv = document.createElement('div');"
                + "nameDiv.className = 'n2s';"
                + "nameDiv.appendChild(document.createTextNode(name));"
                + "popupElement.appendChild(nameDiv);\n"
                // Show popup
                + "popupElement.style.display = 'block';}\n"
                + "function d2sHideStructure() {"
                + "var popupElement = window.d2sPopupElement;"
                + "popupElement.style.display = 'none';}" + "//]]>\n"
                + "</script>";

        res.append(script);
        return res.toString();
    }

    /**
     * Manual run: annotates the input, writes the result to a temporary HTML file and opens it in
     * the default browser.
     */
    public static void main(String[] args) throws IOException {

        args = new String[] { "/home/jdoe/workspace/naming/tmp/samples/html/sample-0001.html" };

        Reader source;
        if (args.length == 0) {
            String s = "<!DOCTYPE html><html><body>this is benzene!<p/><p>aspirin</p><p>aspirin</p><p>aspirin</p><p>aspirin</p><p>fldsk \u00e9l dsl\u00e9f ks\u00e9ldf kfds\u00e9l ks\u00e9ld kf\u00e9 aspirin</p><p>aspirin</p><p>aspirin</p></body></html>";
            source = new StringReader(s);
        }
        else {
            source = new BufferedReader(new FileReader(new File(args[0])));
        }

        File tmp;
        tmp = File.createTempFile("beldetia", ".html");
        Writer w = new FileWriter(tmp);
        // A null resource directory embeds the popup images, and `true` enables popups.
        HTMLAnnotate annotate = new HTMLAnnotate(source, w,
                DocumentAnnotatorOptions.defaultOptions, null, IO.UTF8, true,
                null, null, null);
        annotate.annotate();
        w.close();
        Desktop.getDesktop().browse(tmp.toURI());
    }

    /**
     * Shared by the static `getStructureAttribute` and the instance methods to report conversion
     * failures.
     */
    private static Logger logger = LoggingUtil.getLogger(HTMLAnnotate.class);
}
