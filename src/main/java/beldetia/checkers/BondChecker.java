/*
 * Adapts ComponentChecker to bonds. It supplies the bond count and index-based bond lookup that
 * the generic base uses, and packs the collected bonds into a result. Subclasses supply the
 * per-bond test.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * A general checker class for bond-level checking.
 *
 */
public abstract class BondChecker
        extends ComponentChecker<MolBond> {

    public BondChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule molecule) {
        return molecule.getBondCount();
    }

    @Override
    protected MolBond getComponent(Molecule molecule, int i) {
        return molecule.getBond(i);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolBond> bonds) {
        // An empty list means no error and yields null; otherwise the count equals the number of
        // bonds, and the atom list is left empty.
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(
                                    this, new ArrayList(), bonds, errorType, molecule, getErrorDescription(bonds.size()),
                                    getName(),
                                    getLocalMenuName(),
                                    getHelpText(),
                                    getIcon(),
                                    bonds.size());
    }

}
