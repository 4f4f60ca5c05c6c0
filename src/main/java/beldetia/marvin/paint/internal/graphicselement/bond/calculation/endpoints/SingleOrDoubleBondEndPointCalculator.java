package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

/**
 * End points of a single-or-double query bond, drawn as two centred lines.
 */
public class SingleOrDoubleBondEndPointCalculator extends SingleBondEndpointCalculator {

    @Override
    double getClearanceWidth(MolBond bond, BondConfigurer config) {
        // The two centred lines sit half a spacing either side of the centre. Spacing 4 and width
        // 1 give 5.
        return config.getLineSpacing() + config.getLineWidth(bond);
    }
}
