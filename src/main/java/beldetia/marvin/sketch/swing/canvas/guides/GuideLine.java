package beldetia.marvin.sketch.swing.canvas.guides;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;

/**
 * This class represents a horizontal or vertical guideline in Sketcher.
 */
public class GuideLine {
    /**
     * A guideline is focused if mouse pointer's distance is less then this
     * constant from the guideline's location.
     */
    public static final int HIT_RADIUS = 5;

    /**
     * A second 5-pixel radius kept apart from HIT_RADIUS.
     */
    public static final int CONTROL_RADIUS = 5;

    /**
     * The location of the guideline in model coordinates.
     * @see #getTransformedLocation(beldetia.marvin.paint.internal.MolPainterTransformations) 
     */
    private double location = 0.0;

    /**
     * Orientation of this guideline.
     */
    private final Orientation orientation;
    /**
     * Indicates if the guideline is focused.
     * @see #HIT_RADIUS
     */
    private boolean focused = false;


    /**
     * Creates a new instance transformed to <code>location</code> in the given
     * <code>orientation</code>.
     *
     * @param location The location in model space.
     * @param orientation The orientation of the guideline
     */
    public GuideLine(double location, Orientation orientation) {
        this.location = location;
        this.orientation = orientation;
    }

    /**
     * Creates a new instance in the given <code>orientation</code>, with a default
     * location in the origin.
     *
     * @param  orientation The orientation of the guideline
     */
    public GuideLine(Orientation orientation) {
        // The location keeps its field default of 0.0.
        this.orientation = orientation;
    }

    /**
     * Returns the location in model coordinates.
     *
     * @return The location in model coordinates.
     */
    public double getLocation() {
        return location;
    }

    /**
     * Returns the transformed location in view coordinates.
     *
     * @param transformations The transformations of an molpanel.
     * @return The transformed location in view coordinates.
     */
    public double getTransformedLocation(MolPainterTransformations transformations) {
        if (orientation == Orientation.VERTICAL) {
            // A vertical line has a fixed x, so only the x part of the transformed point is used;
            // the other coordinates are arbitrary zeros.
            return transformations.transform(new DPoint3(location, 0.0, 0.0)).getX();
        } else if (orientation == Orientation.HORIZONTAL) {
            return transformations.transform(new DPoint3(0.0, location, 0.0)).getY();
        }
        // Reached only if the orientation is null or a value that is neither VERTICAL nor
        // HORIZONTAL.
        throw new IllegalStateException("Invalid orientation state of guidline: " + orientation);
    }

    /**
     * Sets the location in model coordinates.
     *
     * @param location The new location.
     */
    public void setLocation(double location) {
        this.location = location;
    }

    /**
     * Returns the orientation of this guideline.
     *
     * @return The orientation of this guideline.
     */
    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Sets the hit state of this guideline.
     */
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Returns the hit state of this guideline.
     *
     * @return {@literal true} if the guideline is focused.
     */
    public boolean isFocused() {
        return focused;
    }
}
