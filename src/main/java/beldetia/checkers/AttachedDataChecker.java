/*
 * Reports atoms that belong to data S-groups. check1 scans the S-groups by index and keeps the
 * indices of DataSgroup instances. It then gathers those groups' atoms that also appear in the
 * molecule's own atom array. It returns null when the molecule has no S-groups or none of them is
 * a data group.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@CheckerInfo(
        name = "Attached Data Checker",
        localMenuName = "Attached Data",
        description = "Detects attached data",
        noErrorMessage = "No attached data found",
        oneErrorMessage = "atom found with attached data",
        moreErrorMessage = "atoms found with attached data",
        actionStringToken = "attacheddata",
        helpText ="Checker detects attached data"
)
public class AttachedDataChecker extends AbstractStructureChecker {

    public AttachedDataChecker() {
        super(StructureCheckerErrorType.ATTACHED_DATA);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // With no S-groups the method exits before building any lists.
        if (molecule.getSgroupCount() == 0) {
            return null;
        }

        List<Integer> dataIndeces = new ArrayList<Integer>();
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i) instanceof DataSgroup) {
                dataIndeces.add(i);
            }
        }

        if (dataIndeces.isEmpty()) {
            return null;
        }

        List<MolAtom> atoms = new ArrayList<MolAtom>();
        final List<MolAtom> molAtoms = Arrays.asList(molecule.getAtomArray());
        for (Integer dataIndex : dataIndeces) {
            final List<MolAtom> dataAtom = Arrays.asList(molecule.getSgroup(dataIndex).getAtomArray());
            for (MolAtom molAtom : dataAtom) {
                // An S-group atom that is not found in the molecule's atom array gives -1 and is
                // dropped; the lookup is a linear scan per atom.
                int atomIndex = molAtoms.indexOf(molAtom);
                if (atomIndex != -1) {
                    atoms.add(molAtom);
                }
            }
        }

        // The error count is the number of data S-groups, not of highlighted atoms; for example,
        // two data groups covering five atoms report 2.
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList(), errorType, molecule, getErrorDescription(dataIndeces.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon(), dataIndeces.size());
    }

}
