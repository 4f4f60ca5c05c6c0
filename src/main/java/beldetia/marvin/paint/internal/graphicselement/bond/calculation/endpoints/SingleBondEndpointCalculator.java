package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * End points of a bond drawn as one line: the line stops where a stroke of its width leaves the
 * atom label.
 */
public class SingleBondEndpointCalculator extends AbstractEndPointCalculator {

    @Override
    double getIntersectionDistance(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from,
                                   Point2D to, double angle) {
        Area patch = config.getPatchForAtomLabel(atom);
        // The larger distance of the band's two sides is used, so the whole stroke width stops
        // outside the label, not just its centre line.
        return getBiggerIntersectionDistanceFromSides(from, to, patch, angle,
                config.getDefaultFlattnesForPath(), getClearanceWidth(bond, config));
    }

    /** @return the width of the band of lines that must clear the label */
    double getClearanceWidth(MolBond bond, BondConfigurer config) {
        // Subclasses widen this band for bonds drawn with more than one line.
        return config.getLineWidth(bond);
    }
}
