package beldetia.struc.builders;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Color;
import java.util.function.Consumer;

/**
 * Builds a drawn object and hands it to a target (the document, an S-group, a reaction). The
 * kind of object follows from the properties set, in this order of precedence: a reaction arrow
 * type gives an {@link MRArrow}, a bracket type an {@link MBracket}, polyline points an
 * {@link MPolyline}, corners an {@link MRectangle} (an {@link MRoundedRectangle} if the corners
 * are rounded).
 */
class DefaultGraphicalObjectBuilder implements GraphicalObjectBuilder {

    /** Arrow head flags of {@link MPolyline}: a head at the start is mirrored. */
    private static final int MIRRORED = 1;
    /**
     * These bit flags are combined with MIRRORED for the tail kinds in headFlags.
     */
    private static final int HALF_HEAD = 2;
    private static final int OTHER_HALF_HEAD = 4;
    private static final int RETROSYNTHETIC_HEAD = 8;
    private static final int EQUILIBRIUM_HEAD = 16;
    private static final int DASHED_HEAD = 32;

    private final Consumer<MObject> target;
    private DPoint3[] points;
    private double arcAngle;
    private Color lineColor;
    /**
     * -1 means unset, and the object then keeps its own thickness. 0 and above are passed on.
     */
    private double thickness = -1;
    private DPoint3 topLeft;
    private DPoint3 bottomRight;
    private double arcWidth;
    private double arcHeight;
    private Color background;
    private BracketType bracketType;
    private DPoint3[] bracketCorners;
    /**
     * Index 0 is the tail and 1 is the head, matching the end index used by MPolyline's arrow
     * setters.
     */
    private final ArrowType[] arrowTypes = new ArrowType[2];
    private final double[] arrowWidths = new double[2];
    private final double[] arrowLengths = new double[2];
    private ReactionArrowType reactionArrowType;

    /** @param target receives the object built by {@link #add()} */
    DefaultGraphicalObjectBuilder(Consumer<MObject> target) {
        this.target = target;
    }

    @Override
    public void setPolylinePoints(DPoint3[] points) {
        // The array is copied but the points are not, so each DPoint3 is still shared with the
        // caller.
        this.points = points.clone();
    }

    @Override
    public void setArcAngle(double angle) {
        this.arcAngle = angle;
    }

    @Override
    public void setLineColor(Color color) {
        this.lineColor = color;
    }

    @Override
    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    @Override
    public void setTopLeftCoordinate(DPoint3 p) {
        // The point is stored as given, not copied.
        this.topLeft = p;
    }

    @Override
    public void setBottomRightCoordinate(DPoint3 p) {
        this.bottomRight = p;
    }

    @Override
    public void setArcWidth(double w) {
        this.arcWidth = w;
    }

    @Override
    public void setArcHeight(double h) {
        this.arcHeight = h;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.background = color;
    }

    @Override
    public void setBracketType(BracketType type) {
        this.bracketType = type;
    }

    @Override
    public void setBracketCorners(DPoint3[] corners) {
        this.bracketCorners = corners.clone();
    }

    @Override
    public void setHeadArrowType(ArrowType type) {
        arrowTypes[1] = type;
    }

    @Override
    public void setHeadArrowWidth(double w) {
        arrowWidths[1] = w;
    }

    @Override
    public void setHeadArrowLength(double l) {
        arrowLengths[1] = l;
    }

    @Override
    public void setTailArrowType(ArrowType type) {
        arrowTypes[0] = type;
    }

    @Override
    public void setTailArrowWidth(double w) {
        arrowWidths[0] = w;
    }

    @Override
    public void setTailArrowLength(double l) {
        arrowLengths[0] = l;
    }

    @Override
    public void setReactionArrowType(ReactionArrowType type) {
        this.reactionArrowType = type;
    }

    @Override
    public void add() {
        target.accept(build());
    }

    /** Makes the object from the properties set. */
    MObject build() {
        MPolyline o;
        // Properties of a lower-ranked kind are ignored once a higher kind applies; for example,
        // polyline points are ignored when a bracket type is set.
        if (reactionArrowType != null) {
            requirePoints();
            // Only the first and last points are used. Any points in between are dropped.
            MRArrow arrow = new MRArrow(new MPoint(points[0]), new MPoint(points[points.length - 1]));
            arrow.setType(arrowType(reactionArrowType));
            o = arrow;
        } else if (bracketType != null) {
            // Bracket corners take precedence over the top-left and bottom-right corners. If
            // neither is set, corners() throws.
            DPoint3[] c = bracketCorners != null ? bracketCorners : corners();
            // The bounding box of all corners is used, so their order and count do not matter. For
            // example, (0,2) and (3,1) give a minimum of (0,1) and a maximum of (3,2).
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (DPoint3 p : c) {
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
            }
            MBracket b = new MBracket(new MPoint(minX, maxY), new MPoint(maxX, minY));
            // Any type other than ROUND gives square brackets.
            b.setType(bracketType == BracketType.ROUND ? MBracket.ROUND : MBracket.SQUARE);
            // The orientation is always DOUBLE, whatever the bracket type.
            b.setBracketOrientation(MBracket.DOUBLE);
            o = b;
        } else if (points != null) {
            MPoint[] mp = new MPoint[points.length];
            for (int i = 0; i < points.length; i++) {
                mp[i] = new MPoint(points[i]);
            }
            MPolyline line = new MPolyline();
            line.setPoints(mp);
            // An arc angle applies only to a two-point line. Longer polylines get none.
            if (points.length == 2) {
                line.setArcAngle(arcAngle);
            }
            for (int i = 0; i < 2; i++) {
                // CLOSED or unset ends get no head flags, length or width, and the stored width
                // and length for them are not used.
                if (arrowTypes[i] != null && arrowTypes[i] != ArrowType.CLOSED) {
                    line.setArrowFlags(i, headFlags(arrowTypes[i]));
                    line.setArrowLength(i, arrowLengths[i]);
                    line.setArrowWidth(i, arrowWidths[i]);
                }
            }
            o = line;
        } else {
            DPoint3[] c = corners();
            MRectangle r;
            // An arc above 0 in either direction makes the rectangle rounded. The other arc may
            // then be 0.
            if (arcWidth > 0 || arcHeight > 0) {
                MRoundedRectangle rr = new MRoundedRectangle();
                rr.setArcWidth(arcWidth);
                rr.setArcHeight(arcHeight);
                r = rr;
            } else {
                r = new MRectangle();
            }
            r.setCorners(new MPoint(c[0]), new MPoint(c[1]));
            if (background != null) {
                r.setBackground(background);
            }
            o = r;
        }
        // Every kind built here is an MPolyline, so line color and thickness apply to all of them.
        if (lineColor != null) {
            o.setLineColor(lineColor);
        }
        if (thickness >= 0) {
            o.setThickness(thickness);
        }
        return o;
    }

    private void requirePoints() {
        // Null or a single point is refused.
        if (points == null || points.length < 2) {
            throw new IllegalStateException("An arrow needs two points");
        }
    }

    private DPoint3[] corners() {
        // This is reached only for a rectangle, or for a bracket without its own corners.
        if (topLeft == null || bottomRight == null) {
            throw new IllegalStateException("Neither points nor corners of the object are set");
        }
        return new DPoint3[] {topLeft, bottomRight};
    }

    /** Returns the {@link MRArrow} type of a reaction arrow kind. */
    static int arrowType(ReactionArrowType type) {
        switch (type) {
            case RESONANCE:
                return MRArrow.RESONANCE;
            case RETROSYNTHETIC:
                return MRArrow.RETROSYNTHETIC;
            case EQUILIBRIUM:
                return MRArrow.EQUILIBRIUM;
            // Any unlisted kind gives a regular arrow.
            default:
                return MRArrow.REGULAR;
        }
    }

    /** Returns the {@link MPolyline} head flags of an arrow kind (tail kinds end in _BACK). */
    static int headFlags(ArrowType type) {
        switch (type) {
            case FULL_BACK:
                // A full head at the tail needs only the mirror flag.
                return MIRRORED;
            case HALFLEFT:
                return HALF_HEAD;
            case HALFRIGHT:
                return OTHER_HALF_HEAD;
            case HALFLEFT_BACK:
                // A tail half head takes the opposite half flag of its head kind, together with
                // MIRRORED.
                return MIRRORED | OTHER_HALF_HEAD;
            case HALFRIGHT_BACK:
                return MIRRORED | HALF_HEAD;
            case RETROSYNTHETIC:
                return RETROSYNTHETIC_HEAD;
            case EQUILIBRIUM:
                return EQUILIBRIUM_HEAD;
            case DASHED:
                return DASHED_HEAD;
            default:
                // Any other kind sets no head flags.
                return 0;
        }
    }
}
