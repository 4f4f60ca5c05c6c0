package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

/**
 * End points of a triple bond: the outer lines, one spacing off the centre, must clear the label.
 */
public class TripleBondEndpointCalculator extends SingleBondEndpointCalculator {

    @Override
    double getClearanceWidth(MolBond bond, BondConfigurer config) {
        // The outer lines sit one spacing each side of the centre. Spacing 4 and width 1 give 9.
        return 2 * config.getLineSpacing() + config.getLineWidth(bond);
    }
}
