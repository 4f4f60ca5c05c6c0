package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * A class converting an SkcTreeNode describing a shape to a graphical object
 * in the target data structure.
 */
public class SkcShapeParser {

    /**
     * The node to be converted.
     */
    private final transient SkcTreeNode node;
    /**
     * A GraphicalObjectBuilder, used to create a shape later.
     */
    private final transient GraphicalObjectBuilder builder;

    /**
     * Creates an instance using a SkcTreeNode to be converted at {@link #parse()}
     * to the target data structure.
     *
     * @param builder     graphical shape builder in which the parsed data will
     *                    be stored
     * @param inputNode   SkcTreeNode that holds informations about the shape
     * @param defaultLineColor the default line color
     */
    public SkcShapeParser(GraphicalObjectBuilder builder, SkcTreeNode inputNode, Color defaultLineColor) {
        node = inputNode;
        this.builder = builder;
        // The default is applied before parsing, so a line color property (88) read later in
        // parse() replaces it.
        builder.setLineColor(defaultLineColor);
    }

    /**
     * Parse the specified node to the target data structure.
     */
    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            switch (entry.getKey()) {
                case 5:
                    builder.setThickness(
                            SkcParserUtil.scaleThickness(
                            ConversionUtil.joinToInt(entry.getValue()) / 10));
                    break;
                case 13:
                    // Nodes of type 34 skip corner coordinates and background color; only the
                    // other shape types take them from this node.
                    if (node.getType() != 34) {
                        DPoint3[] coords = parseCoordinates(entry.getValue());
                        builder.setTopLeftCoordinate(coords[0]);
                        builder.setBottomRightCoordinate(coords[1]);
                    }
                    break;
                case 15:
                    builder.setArcWidth(
                            ConversionUtil.joinToInt(entry.getValue(), 0, 2) / 442.0);
                    builder.setArcHeight(
                            ConversionUtil.joinToInt(entry.getValue(), 2, 4) / 340.0);
                    break;
                case 88:
                    builder.setLineColor(SkcParserUtil.parseColor(entry.getValue()));
                    break;
                case 89:
                    if (node.getType() != 34) {
                        builder.setBackgroundColor(SkcParserUtil.parseColor(entry.getValue()));
                    }
                    break;
                case 247:
                    parseBracketType(entry.getValue());
                    break;
                case 242:
                    parseBracketCoordinate(entry.getValue());
                    break;
                default:
                    break;
            }
        }
        // The shape is added once, after every property has been applied, so the order of
        // properties in the node does not matter except when the same key repeats.
        builder.add();
    }

    private void parseBracketType(byte[] values) {
        int skcType = ConversionUtil.joinToInt(values);
        // Only the value 1 maps to a round bracket; every other value, including 0, gives a square
        // one.
        GraphicalObjectBuilder.BracketType builderType = skcType == 1 ? 
                GraphicalObjectBuilder.BracketType.ROUND : GraphicalObjectBuilder.BracketType.SQUARE;
        builder.setBracketType(builderType);
    }

    private void parseBracketCoordinate(byte[] values) {
        DPoint3[] coords = SkcParserUtil.parseBracketCoordinates(values);
        builder.setBracketCorners(coords);
    }

    /**
     * Parses the two corner points of a shape given in the SKC file format.
     *
     * @param values the byte array that encodes the coordinates
     */
    private DPoint3[] parseCoordinates(byte[] values) {
        // The array must hold at least 8 bytes: two bytes each for x1, y1, x2 and y2, in that
        // order.
        double xCoord1 = ConversionUtil.joinToInt(values, 0, 2);
        double yCoord1 = ConversionUtil.joinToInt(values, 2, 4);
        double xCoord2 = ConversionUtil.joinToInt(values, 4, 6);
        double yCoord2 = ConversionUtil.joinToInt(values, 6, 8);
        DPoint3[] points = new DPoint3[2];
        points[0] = SkcParserUtil.scale(xCoord1, yCoord1, 0.0);
        points[1] = SkcParserUtil.scale(xCoord2, yCoord2, 0.0);
        return points;
    }
}
