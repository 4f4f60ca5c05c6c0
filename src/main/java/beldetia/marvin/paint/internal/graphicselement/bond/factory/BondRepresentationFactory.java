package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.struc.MolBond;

/**
 * Creates the graphical representation of the bonds it supports.
 */
public interface BondRepresentationFactory {

    /** @return true if this factory draws the bond */
    boolean isSupported(MolBond bond);

    /** @return a new representation of the bond */
    BondRepresentation newInstance(MolBond bond, BondConfigurer configuration);
}
