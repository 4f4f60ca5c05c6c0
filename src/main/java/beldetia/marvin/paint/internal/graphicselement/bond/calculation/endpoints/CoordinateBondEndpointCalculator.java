package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Calculates the end points of a coordinate bond.
 *
 */
public class CoordinateBondEndpointCalculator extends SingleBondEndpointCalculator {

    @Override
    double transformSpareSpaceToBond(double spareSpace, MolBond bond, MolAtom atom, BondConfigurer config) {
        // Only the atom2 end is reduced, and only in ARROW style, so that the arrowhead sits
        // closer to its atom.
        if (atom.equals(bond.getAtom2()) && config.getCoordinateBondStyle().equals(CoordinateBondStyle.ARROW)) {
            // smaller gap at the arrow head end
            return spareSpace / 3;
        } else {
            return spareSpace;
        }
    }

}
