package beldetia.naming.document.annotate;

/**
 * Options of document annotation: the formats of the structures written into the annotated
 * document and the image format of the structure popups.
 */
public class DocumentAnnotatorOptions {

    /** Image formats of popups. */
    public enum ImageFormat {
        PNG,
        SVG
    }

    /** The options used when none are given. */
    public static final DocumentAnnotatorOptions defaultOptions = new DocumentAnnotatorOptions();

    /** Image format of the structure popups. */
    public ImageFormat popupImageFormat = ImageFormat.PNG;

    /** Format of the structure attribute of annotated names, e.g. "cxsmiles:u". */
    public String nameStructureFormat = "cxsmiles:u";

    /** Format of the structure attribute of recognized images and attached structures. */
    public String structureFormat = "cxsmiles:u";
}
