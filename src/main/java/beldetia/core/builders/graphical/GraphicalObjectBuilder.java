package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;

/**
 * Builds a drawn object: a line or arc (from polyline points, with arrow heads), a rectangle
 * (from its corners), a bracket, or a reaction arrow. What is built follows from the properties
 * set: a reaction arrow type makes a reaction arrow, a bracket type a bracket, polyline points a
 * line, corners a rectangle.
 */
public interface GraphicalObjectBuilder {

    /** Arrow head kinds of a line end. */
    enum ArrowType {
        /**
         * Head and tail each take one of these kinds on their own. The head is the last polyline
         * point and the tail is the first.
         */
        FULL, FULL_BACK, CLOSED, DASHED, HALFLEFT, HALFLEFT_BACK, HALFRIGHT, HALFRIGHT_BACK,
        EQUILIBRIUM, RETROSYNTHETIC
    }

    /** Bracket shapes. */
    enum BracketType {
        /**
         * Setting a bracket type makes the object a bracket. Its corners are then the two ends of
         * the vertical line.
         */
        ROUND, SQUARE
    }

    /** Reaction arrow kinds. */
    enum ReactionArrowType {
        /**
         * Setting one of these makes the object a reaction arrow rather than a line or rectangle.
         * These constants are not the ArrowType constants of the same name, so the two enums
         * cannot be exchanged.
         */
        DEFAULT, RESONANCE, RETROSYNTHETIC, EQUILIBRIUM
    }

    /** Sets the points of a line (two points) or polyline. */
    void setPolylinePoints(DPoint3[] points);

    /** Bends a two-point line into an arc of the given central angle (degrees, signed). */
    void setArcAngle(double angle);

    /** Sets the line color. */
    void setLineColor(Color color);

    /** Sets the line thickness (in Angstroms). */
    void setThickness(double thickness);

    /** Sets the top left corner of a rectangle. */
    void setTopLeftCoordinate(DPoint3 p);

    /** Sets the bottom right corner of a rectangle. */
    void setBottomRightCoordinate(DPoint3 p);

    /** Sets the horizontal corner rounding of a rectangle (0: sharp corners). */
    void setArcWidth(double w);

    /** Sets the vertical corner rounding of a rectangle. */
    void setArcHeight(double h);

    /** Sets the fill color of a rectangle. */
    void setBackgroundColor(Color color);

    /** Makes the object a bracket of the given shape. */
    void setBracketType(BracketType type);

    /** Sets the corners of a bracket: the two ends of its vertical line. */
    void setBracketCorners(DPoint3[] corners);

    /** Sets the head (last point) arrow kind. */
    void setHeadArrowType(ArrowType type);

    /** Sets the head arrow width. */
    void setHeadArrowWidth(double w);

    /** Sets the head arrow length. */
    void setHeadArrowLength(double l);

    /** Sets the tail (first point) arrow kind. */
    void setTailArrowType(ArrowType type);

    /** Sets the tail arrow width. */
    void setTailArrowWidth(double w);

    /** Sets the tail arrow length. */
    void setTailArrowLength(double l);

    /** Makes the object a reaction arrow of the given kind. */
    void setReactionArrowType(ReactionArrowType type);

    /** Adds the object to the document. */
    void add();
}
