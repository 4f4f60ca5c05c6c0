package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.geom.Point2D;

/**
 * Calculates where the drawn lines of a bond start and end.
 */
public interface EndpointCalculator {

    /** @return the graphical end points of the bond: index 0 at atom 1, index 1 at atom 2 */
    Point2D[] getEndPoints(MolBond bond, BondConfigurer configurer);
}
