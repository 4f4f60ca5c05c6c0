/*
 * Reports bonds whose flags have any bit of the reacting center mask set, supplying only the
 * per-bond test to BondChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Reaction structure checker that detects bonds with "reacting center" bond mark.
 */
@CheckerInfo(name = "Reacting Center Bond Mark Checker",
        localMenuName = "Reacting Center Bond Mark",
        description = "Detects bonds with reacting center bond marks",
        noErrorMessage = "No reacting center bond mark found", oneErrorMessage = "bond with reacting center bond mark found",
        moreErrorMessage = "bonds with reacting center bond marks found",
        actionStringToken = "reactingcenterbondmark",
        helpText = "Checker detects bonds with reacting center bond marks")
public class ReactingCenterBondMarkChecker extends BondChecker {

    public ReactingCenterBondMarkChecker() {
        super(StructureCheckerErrorType.REACTING_CENTER_BOND_MARK);
    }

    /**
     * Any nonzero masked value counts, so a bond is flagged whichever reacting center bits it
     * carries; a bond with none of them gives false.
     */
    protected boolean check(Molecule molecule, MolBond bond) {
        // reacting center bits of the bond flags
        return (bond.getFlags() & MolBond.REACTING_CENTER_MASK) != 0;
    }
}
