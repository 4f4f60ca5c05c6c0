package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

/**
 * End points of a bond drawn as two lines: both lines, on either side, must clear the label.
 */
public class DoubleBondEndPointCalculator extends SingleBondEndpointCalculator {

    @Override
    double getClearanceWidth(MolBond bond, BondConfigurer config) {
        // The band covers one spacing on each side of the centre, because the second line may lie
        // on either side. Spacing 4 and width 1 give 9.
        return 2 * config.getLineSpacing() + config.getLineWidth(bond);
    }
}
