/*
 * Looks for drawing errors in coordination systems built from multicenter S-groups. For each such
 * group it gathers three kinds of bonds: any bond from the central atom directly to a member, and
 * coordinative bonds from the central atom to another multicenter pseudo atom. The third kind is a
 * non-coordinative bond from an outside atom coordinated to the centre to one of the group's
 * members. The scan stops at the first S-group that yields any bonds, so later groups are not
 * reported in the same result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@CheckerInfo(
        name = "Coordination System Error Checker",
        localMenuName = "Coordination System Error",
        description = "Detects various coordination system drawing problems",
        noErrorMessage = "No invalid coordination system found",
        oneErrorMessage = "invalid coordination system found",
        moreErrorMessage = "invalid coordination systems found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "coordsystem",
        helpText =
                "Checker detects errors in the use of coordinative bonds:" +
                        "<table>" +
                        "<tr><td>&loz; two multicenters connected with a bond</td></tr>" +
                        "<tr><td>&loz; coordinated atom is connected to an atom of the same multicenter with a coordinative bond</td></tr>" +
                        "<tr><td>&loz; multicenter merged with one of its atoms</td></tr></" +
                        "table>"
)
public class CoordinationSystemErrorChecker extends AbstractStructureChecker {

    public CoordinationSystemErrorChecker() {
        super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            // The list is recreated for each S-group, so a result holds the bonds of one group
            // only.
            List<MolBond> bonds = new ArrayList<>();

            if (molecule.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup group = (MulticenterSgroup)molecule.getSgroup(i);
                MolAtom multicenter = group.getCentralAtom();
                List<MolAtom> groupAtoms = Arrays.asList(group.getAtomArray());

                for (int j = 0; j < group.getAtomCount(); j++) {
                    // Any bond joining the central atom directly to a member of its own group
                    // counts as an error on its own.
                    MolBond bond = multicenter.getBondTo(group.getAtom(j));
                    if (bond != null) {
                        bonds.add(bond);
                    }
                }

                // Every bond of the central atom is examined here, not only bonds to members.
                for (int j = 0; j < multicenter.getBondCount(); j++) {
                    MolBond bond = multicenter.getBond(j);
                    // bond type 9: coordinative bond
                    if (bond.getType() == 9) {
                        MolAtom atom = bond.getOtherAtom(multicenter);
                        // atomic number 137: multicenter pseudo atom
                        if (atom.getAtno() == 137) {
                            bonds.add(bond);
                        } else if (!groupAtoms.contains(atom)) {
                            for (MolAtom molAtom : groupAtoms) {
                                MolBond bondToGroop = atom.getBondTo(molAtom);
                                // A coordinative bond between the outside atom and a member is
                                // allowed; only other bond types are reported.
                                if (bondToGroop != null && bondToGroop.getType() != 9) {
                                    bonds.add(bondToGroop);
                                }
                            }
                        }
                    }
                }
            }

            // Returning inside the loop gives one result per call, covering the first S-group with
            // errors; its count is that group's number of bonds.
            if (!bonds.isEmpty()) {
                return new DefaultStructureCheckerResult(this, new ArrayList(), bonds, errorType, molecule, getErrorDescription(bonds.size()),
                        getName(),
                        getLocalMenuName(),
                        getHelpText(),
                        getIcon(),
                        bonds.size());
            }
        }
        // Reached when no multicenter S-group yields a flagged bond, including molecules with no
        // S-groups at all.
        return null;
    }
}
