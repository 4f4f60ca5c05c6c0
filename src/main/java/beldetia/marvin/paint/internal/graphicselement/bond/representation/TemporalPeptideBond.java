package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;

/**
 * A bond between two residues of a peptide shown as a sequence: a plain line of the bold width.
 */
public class TemporalPeptideBond extends AbstractBondRepresentation {

    public TemporalPeptideBond(MolBond bond, BondConfigurer configuration) {
        super(bond, configuration, null);
    }

    @Override
    protected Shape createBondShape() {
        // The bold width is a floor: a bond whose own width is larger keeps it.
        float w = (float) Math.max(getConfiguration().getLineWidth(getBond()), getConfiguration().getBoldLineWidth());
        return LineShapes.solid(getEndPoints(), w);
    }
}
