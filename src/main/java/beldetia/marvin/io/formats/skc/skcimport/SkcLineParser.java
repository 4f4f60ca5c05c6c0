/*
 * Turns one SkC line or curved-arrow node into a graphical object by walking its numbered
 * properties once and pushing each decoded value into the supplied GraphicalObjectBuilder. Arrow
 * element, type, style, sizes and the dashed flag are only collected into fields during that walk,
 * because the arrow heads can only be chosen from their combination. After the walk, createArrow
 * picks head and tail shapes from that state, and builder.add() finishes the object. Coordinates
 * are read as signed-or-unsigned 2-byte pairs through ConversionUtil and scaled by SkcParserUtil,
 * except the arc data, which is passed to the angle calculation unscaled.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * Parser class for lines.
 */
public class SkcLineParser {
    /** A separate <code>GraphicalObjectBuilder</code> for this line. */
    private final transient GraphicalObjectBuilder builder;

    /** Root node. */
    private final transient SkcTreeNode node;

    /** Element flag of the arrow. */
    private transient int arrowElement = -1;

    /** Length of arrow pointer. */
    private transient double length;

    /** Width of arrow pointer. */
    private transient double width;

    /** Type flag of the arrow. */
    private transient int arrowType = -1;

    /** Style flag of the arrow. */
    private transient int arrowStyle;

    /** Flag if the arrow or a line is dashed. */
    private transient boolean dashed;

    /**
     * Constructor for <code>SkcLineParser</code>.
     * @param builder for the line
     * @param node SkC object node
     * @param lineColor line color
     */
    public SkcLineParser(final GraphicalObjectBuilder builder, final SkcTreeNode node, final Color lineColor) {
        this.builder = builder;
        this.node = node;
        // The color is applied before parse runs, so a color property (88) met during parsing
        // replaces it.
        builder.setLineColor(lineColor);
    }

    /**
     * Parses a SkC object that can be a line or a curved arrow object.
     */
    public void parse() {
        // Becomes true only when a style property (57) is present; a node without one is added as
        // a plain line even if it has element or type properties.
        boolean isArrow = false;
        Iterator<Map.Entry<Integer, byte[]>> properties = node.getPropertyIterator();
        while (properties.hasNext()) {
            Map.Entry<Integer, byte[]> entry = properties.next();
            // The point-swapping in parseCoordinate reads arrowType, arrowElement, dashed and
            // arrowStyle, so it sees only the values set by properties iterated before the
            // coordinate property.
            switch (entry.getKey()) {
            case 56:
                parseArrowElement(entry.getValue());
                break;
            case 220:
                parseArrowType(entry.getValue());
                break;
            case 57:
                isArrow = true;
                parseArrowStyle(entry.getValue());
                break;
            case 229:
                parseSizes(entry.getValue());
                break;
            case 5:
                parseThickness(entry.getValue());
                break;
            case 88:
                parseLineColor(entry.getValue());
                break;
            // Properties 6 and 84 both rewrite the single dashed flag, so if both occur the later
            // one wins.
            case 6:
                parseStyle(entry.getValue());
                break;
            case 84:
                parseStyle(entry.getValue());
                break;
            // Property 205 (arc data) takes precedence, and its first 8 bytes are read as the two
            // end points; otherwise property 17 is read as a counted point list. In this branch
            // the key is 17 itself, so the final else is never reached here. With both 13 and 17
            // present, the points are set twice and the last call wins.
            case 17:
                if (node.hasProperty(205)) {
                    parseCoordinate(node.getProperty(205));
                } else if (node.hasProperty(17)) {
                    parsePoints(node.getProperty(17));
                } else {
                    parseCoordinate(entry.getValue());
                }
                break;
            case 13:
                if (node.hasProperty(205)) {
                    parseCoordinate(node.getProperty(205));
                } else if (node.hasProperty(17)) {
                    parsePoints(node.getProperty(17));
                } else {
                    parseCoordinate(entry.getValue());
                }
                break;
            case 205:
                parseAngle(entry.getValue());
                break;
            default:
            }
        }

        // arrowElement is -1 when no element property was read, which still counts as an arrow
        // here and falls to the default cases that put heads on both ends; only an explicit
        // element value of 0 suppresses the arrow.
        if (isArrow && arrowElement != 0) {
            createArrow();
        }
        builder.add();
    }

    private void parsePoints(final byte[] values) {
        // Layout: bytes 2-3 hold the point count, then each point takes 4 bytes (x then y). For a
        // count of 2, i runs 4 and 8, filling points[0] from bytes 4-7 and points[1] from bytes
        // 8-11. A count of 0 yields an empty array.
        int count = ConversionUtil.joinToInt(values, 2, 4);
        DPoint3[] points = new DPoint3[count];
        for (int i = 4; i < count * 4 + 4; i += 4) {
            DPoint3 point = new DPoint3(ConversionUtil.joinToInt(values, i, i + 2), ConversionUtil.joinToInt(values, i + 2, i + 4), 0);
            point = SkcParserUtil.scale(point.x, point.y, 0);
            points[i / 4 - 1] = point;
        }
        builder.setPolylinePoints(points);
    }

    /**
     * Reads four raw points from 16 bytes (start, end, middle, center, each x then y) and passes
     * the angle computed by calculateAngle to the builder with its sign inverted.
     */
    private void parseAngle(final byte[] values) {
        DPoint3 start = new DPoint3(ConversionUtil.joinToInt(values, 0, 2),
                ConversionUtil.joinToInt(values, 2, 4), 0);
        DPoint3 end = new DPoint3(ConversionUtil.joinToInt(values, 4, 6),
                ConversionUtil.joinToInt(values, 6, 8), 0);
        DPoint3 middle = new DPoint3(ConversionUtil.joinToInt(values, 8, 10),
            ConversionUtil.joinToInt(values, 10, 12), 0);
        DPoint3 center = new DPoint3(ConversionUtil.joinToInt(values, 12, 14),
            ConversionUtil.joinToInt(values, 14, 16), 0);
        builder.setArcAngle(-SkcParserUtil.calculateAngle(start, end, middle, center));
    }

    private void parseStyle(final byte[] values) {
        int style = ConversionUtil.joinToInt(values);
        if (style == 1) {
            dashed = true;
        } else {
            dashed = false;
        }
    }

    private void createArrow() {
        // arrowType keeps -1 when no type property was read. Types 3 and 2 map to full and
        // retrosynthetic arrows and type 4 to equilibrium. Unknown types fall back to a full
        // arrow.
        switch (arrowType) {
        // With no type given, styles 10 to 14 give half arrows and every other style, listed or
        // not, gives a full arrow.
        case -1:
            switch (arrowStyle) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                createFullArrow();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                createHalfFullArrow();
                break;
            default:
                createFullArrow();
            }
            break;
        case 3:
            createFullArrow();
            break;
        case 4:
            createEquilibriumArrow();
            break;
        case 0:
            // For type 0, element 5 overrides the style and gives an equilibrium arrow; otherwise
            // the choice matches the no-type branch.
            if (arrowElement == 5) {
                createEquilibriumArrow();
                break;
            }
            switch (arrowStyle) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                createFullArrow();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                createHalfFullArrow();
                break;
            default:
                createFullArrow();
            }
            break;
        case 2:
            createRetrosyntheticArrow();
            break;
        default:
            createFullArrow();
        }
    }

    /**
     * Sets both ends regardless of arrowElement, with the same width and length on each.
     */
    private void createEquilibriumArrow() {
        builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.EQUILIBRIUM);
        builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.CLOSED);
        builder.setTailArrowWidth(width);
        builder.setTailArrowLength(length);
        builder.setHeadArrowWidth(width);
        builder.setHeadArrowLength(length);
    }

    private void createHalfFullArrow() {
        // Element 1 puts a half head only at the head end, element 2 only at the tail end, and any
        // other value, including -1, puts half heads on both ends.
        switch (arrowElement) {
        case 1:
            builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.HALFLEFT);
            builder.setHeadArrowWidth(width);
            builder.setHeadArrowLength(length);
            break;
        case 2:
            builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.HALFRIGHT_BACK);
            builder.setTailArrowWidth(width);
            builder.setTailArrowLength(length);
            break;
        default:
            builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.HALFLEFT);
            builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.HALFLEFT_BACK);
            builder.setTailArrowWidth(width);
            builder.setTailArrowLength(length);
            builder.setHeadArrowWidth(width);
            builder.setHeadArrowLength(length);
        }
    }

    private void createFullArrow() {
        switch (arrowElement) {
        case 1:
            if (dashed) {
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.DASHED);
                builder.setHeadArrowWidth(width);
                builder.setHeadArrowLength(length);
                break;
            }
            builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
            builder.setHeadArrowWidth(width);
            builder.setHeadArrowLength(length);
            break;
        case 2:
            // For element 2 a dashed arrow sets a DASHED head, not a tail, unlike the undashed
            // case, which uses the tail. parseCoordinate reverses the points for dashed element-2
            // lines in most of the full-arrow cases.
            if (dashed) {
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.DASHED);
                builder.setHeadArrowWidth(width);
                builder.setHeadArrowLength(length);
                break;
            }
            builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.FULL_BACK);
            builder.setTailArrowWidth(width);
            builder.setTailArrowLength(length);
            break;
        default:
            builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
            builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.FULL_BACK);
            builder.setTailArrowWidth(width);
            builder.setTailArrowLength(length);
            builder.setHeadArrowWidth(width);
            builder.setHeadArrowLength(length);
        }
    }

    private void createRetrosyntheticArrow() {
        // Elements 1 and 2 both get a retrosynthetic head; for element 2 with type 2,
        // parseCoordinate reverses the line points, so the head sits at the opposite stored end.
        switch (arrowElement) {
        case 1:
        case 2:
            builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.RETROSYNTHETIC);
            builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.CLOSED);
            builder.setTailArrowWidth(width);
            builder.setTailArrowLength(length);
            builder.setHeadArrowWidth(width);
            builder.setHeadArrowLength(length);
            break;
        default:
            builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
            builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.FULL_BACK);
            builder.setTailArrowWidth(width);
            builder.setTailArrowLength(length);
            builder.setHeadArrowWidth(width);
            builder.setHeadArrowLength(length);
        }
    }

    private void parseArrowStyle(final byte[] values) {
        arrowStyle = ConversionUtil.joinToInt(values);
    }

    /**
     * Sets arrow element flag for parsing.
     * @param values element property
     */
    private void parseArrowElement(final byte[] values) {
        arrowElement = ConversionUtil.joinToInt(values);
    }

    /**
     * Sets arrow type for parsing.
     * @param values type property
     */
    private void parseArrowType(final byte[] values) {
        arrowType = ConversionUtil.joinToInt(values);
    }

    /**
     * Parses arrow side lengths from field size.
     * @param values size field
     */
    private void parseSizes(final byte[] values) {
        // Each size is a 2-byte value in tenths before scaling: a raw 25 for bytes 0-1 becomes
        // 2.5, which is passed to scaleArrowLength.
        length = SkcParserUtil.scaleArrowLength(ConversionUtil.joinToInt(values, 0, 2) / 10.0);
        width = SkcParserUtil.scaleArrowWidth(ConversionUtil.joinToInt(values, 2, 4) / 10.0);
    }

    /**
     * Sets thickness of the builder from the thickness field.
     * @param values thickness field
     */
    private void parseThickness(final byte[] values) {
        // The raw value is in tenths, so 10 becomes 1.0 before scaleThickness. Unlike the bond
        // parser, the result is set even when it equals a default.
        double thickness = SkcParserUtil.scaleThickness(ConversionUtil.joinToInt(values) / 10.0);
        builder.setThickness(thickness);
    }

    /**
     * Sets line color.
     * @param values color field
     */
    private void parseLineColor(final byte[] values) {
        Color lineColor = SkcParserUtil.parseColor(values);
        builder.setLineColor(lineColor);
    }

    /**
     * Reads two scaled end points from the first 8 bytes, x and y as 2-byte values each.
     */
    private void parseCoordinate(final byte[] values) {
        double firstX = ConversionUtil.joinToInt(values, 0, 2);
        double firstY = ConversionUtil.joinToInt(values, 2, 4);
        double secondX = ConversionUtil.joinToInt(values, 4, 6);
        double secondY = ConversionUtil.joinToInt(values, 6, 8);
        DPoint3 first = SkcParserUtil.scale(firstX, firstY, 0);
        DPoint3 second = SkcParserUtil.scale(secondX, secondY, 0);
        DPoint3[] polyLinePoints = {first, second};

        // Because && binds tighter than ||, this is: retrosynthetic element 2, or a dashed
        // element-2 arrow that is type 3, or type 0 or -1 with style below 6.
        if ((arrowType == 2 && arrowElement == 2)
                || (dashed && arrowElement == 2)
                && (arrowType == 3 || ((arrowType == 0 || arrowType == -1) && arrowStyle < 6))) {
            SkcParserUtil.swapPoints(polyLinePoints);
        }

        // Arc nodes get one more swap, so when the arrow condition above also held, the two swaps
        // cancel and the original order is kept.
        if (node.hasProperty(205)) {
            SkcParserUtil.swapPoints(polyLinePoints);
        }
        builder.setPolylinePoints(polyLinePoints);
    }
}
