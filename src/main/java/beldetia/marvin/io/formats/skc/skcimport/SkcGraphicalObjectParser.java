package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;

/**
 * Reads the drawn objects of an SKC document into the document builder: lines and arcs
 * (types 4 and 24) and, unless a reaction parser takes it, the arrow (14); rectangles, rounded
 * rectangles and ellipses (2, 3, 6) and free brackets (34); text boxes (9). They are taken from
 * the top level and from the molecule segments (12). Other objects (atoms, bonds, the chiral
 * flag, R-group texts) belong to the structure parsers.
 */
public class SkcGraphicalObjectParser<A, B> {

    private final SkcTreeNode root;
    private final DocumentBuilder<A, B> documentBuilder;
    private final boolean readArrows;
    private final Color defaultColor;

    /**
     * @param root the document node
     * @param documentBuilder the builder receiving the objects
     * @param readArrows false for a reaction, whose arrow and "+" signs the reaction parser reads
     * @param defaultColor the document's default color, or null for black
     */
    public SkcGraphicalObjectParser(SkcTreeNode root, DocumentBuilder<A, B> documentBuilder,
                                    boolean readArrows, Color defaultColor) {
        this.root = root;
        this.documentBuilder = documentBuilder;
        this.readArrows = readArrows;
        // A null default colour becomes black.
        this.defaultColor = defaultColor != null ? defaultColor : Color.BLACK;
    }

    public void parse() {
        for (SkcTreeNode node : root.getChildren()) {
            // Only the direct children of a segment are read. A segment inside a segment is passed
            // to parseObject, which ignores type 12.
            if (node.getType() == 12) {
                for (SkcTreeNode child : node.getChildren()) {
                    // Type 34 inside a segment is an S-group record of the structure. Type 34 at
                    // the top level is read as a free bracket.
                    if (child.getType() != 34) {
                        parseObject(child);
                    }
                }
            } else {
                parseObject(node);
            }
        }
    }

    private void parseObject(SkcTreeNode node) {
        switch (node.getType()) {
            case 14:
                // For a reaction, the arrow is left to the reaction parser.
                if (!readArrows) {
                    break;
                }
                new SkcLineParser(documentBuilder.createGraphicalObjectBuilder(), node, defaultColor).parse();
                break;
            case 4:
            case 24:
                new SkcLineParser(documentBuilder.createGraphicalObjectBuilder(), node, defaultColor).parse();
                break;
            case 2:
            case 3:
            case 6:
            case 34:
                new SkcShapeParser(documentBuilder.createGraphicalObjectBuilder(), node, defaultColor).parse();
                break;
            case 9:
                // The last argument is true exactly when this is a reaction.
                new SkcTextBoxParser(documentBuilder.createTextBoxBuilder(), node, defaultColor, !readArrows).parse();
                break;
            default:
                break;
        }
    }
}
