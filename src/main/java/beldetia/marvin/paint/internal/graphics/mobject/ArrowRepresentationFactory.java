/*
 * Chooses and builds the ArrowRepresentation for a reaction arrow or an arrow-headed polyline.
 * Reaction arrows are picked by their type, and polylines by the head flag at index 1. The MObject
 * overload dispatches on the runtime class to one of these two. Every path that finds no match
 * returns null, which callers must check.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.CrossedArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.CurvedArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.DashedArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.EquilibriumArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.MergeAssignArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ResonanceArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.RetrosyntheticArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.SingleArrowRepresentation;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

public class ArrowRepresentationFactory {

    /**
     * The three single-argument overloads delegate with a newly created MolPainterTransformations
     * instead of the caller's view transformations.
     */
    public static ArrowRepresentation createFor(MRArrow arrow) {
        return createFor(arrow, new MolPainterTransformations());
    }

    public static ArrowRepresentation createFor(MPolyline arrow) {
        return createFor(arrow, new MolPainterTransformations());
    }

    public static ArrowRepresentation createFor(MObject arrow) {
        return createFor(arrow, new MolPainterTransformations());
    }

    public static ArrowRepresentation createFor(MRArrow arrow, MolPainterTransformations transformations) {
        // Resonance, equilibrium and retrosynthetic types each get their own representation, and
        // any other type value falls back to a single arrow.
        switch (arrow.getType()) {
            case MRArrow.RESONANCE:
                return new ResonanceArrowRepresentation(arrow, transformations);
            case MRArrow.EQUILIBRIUM:
                return new EquilibriumArrowRepresentation(arrow, transformations);
            case MRArrow.RETROSYNTHETIC:
                return new RetrosyntheticArrowRepresentation(arrow, transformations);
            default:
                return new SingleArrowRepresentation(arrow, transformations);
        }
    }

    public static ArrowRepresentation createFor(MPolyline arrow, MolPainterTransformations transformations) {
        // Assigners are checked before the arrow test, so they get the merge-assign representation
        // even when they are not marked as arrows.
        if (arrow instanceof MAssigner) {
            return new MergeAssignArrowRepresentation(arrow, transformations);
        }

        // Polylines not marked as arrows, and electron-flow objects, have no representation and
        // yield null.
        if (!arrow.isArrow() || (arrow instanceof MEFlow)) {
            return null;
        }

        // arrow head flag of the end point decides the representation
        switch (arrow.getArrowFlags(1)) {

            case 8:
                return new RetrosyntheticArrowRepresentation(arrow, transformations);

            case 16:
                return new EquilibriumArrowRepresentation(arrow, transformations);

            case 64:
                return new CrossedArrowRepresentation(arrow, transformations);

            case 128:
                return new CurvedArrowRepresentation(arrow, transformations);

            case 32:
                return new DashedArrowRepresentation(arrow, transformations);

            case 0:
                // When the end point has flag 0, the start-point flag decides: exactly 1 gives a
                // resonance arrow, and any other value, such as 0 or 2, gives a single arrow.
                if (arrow.getArrowFlags(0) == 1) {
                    return new ResonanceArrowRepresentation(arrow, transformations);
                } else {
                    return new SingleArrowRepresentation(arrow, transformations);
                }
        }
        // Reached for any end-point flag not listed in the switch, such as 1 or 4.
        return null;
    }

    public static ArrowRepresentation createFor(MObject arrow, MolPainterTransformations transformations) {
        // MRArrow is tested before MPolyline, and an object of any other type returns null.
        if (arrow instanceof MRArrow) {
            return createFor((MRArrow) arrow, transformations);
        } else if (arrow instanceof MPolyline) {
            return createFor((MPolyline) arrow, transformations);
        }
        return null;
    }

}
