/*
 * Flags atropisomeric structures (stereo about a hindered bond axis). check1 asks
 * CIPStereoRecognizer only for ATROP descriptors. If any come back, the stereo-active atom and the
 * ligand atoms of every part go into one result with no bonds. That result always reports a count
 * of one, however many descriptors were found. Returning null means the molecule passed.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

/**
 * A checker to detect atropisomers in a structure.
 *
 */
@CheckerInfo(
        name = "Atropisomer Checker",
        localMenuName = "Atropisomer",
        description = "Detects atropisomers",
        noErrorMessage = "No atropisomers found",
        oneErrorMessage = "atropisomer found",
        moreErrorMessage = "atropisomers found",
        actionStringToken = "atropisomer",
        helpText = "Checker detects atropisomers"
)
public class AtropisomerChecker extends AbstractStructureChecker {

    public AtropisomerChecker() {
        super(StructureCheckerErrorType.ATROPISOMER);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // The empty set made here is replaced at once by the recognizer's collection, so only the
        // returned collection is inspected.
        Collection<CIPStereoDescriptorIface> stereos = new HashSet<>();

        EnumSet<CIPType> descriptorTypes = EnumSet.of(CIPType.ATROP);
        stereos = CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule, descriptorTypes);

        if (!stereos.isEmpty()) {
            List<MolAtom> atoms = new ArrayList<>();
            List<MolBond> bonds = new ArrayList<>();

            for (CIPStereoDescriptorIface stereo : stereos) {
                // The type test repeats the filter given to the recognizer; a descriptor of any
                // other type adds no atoms.
                if (CIPType.ATROP == stereo.getType()) {
                    for (StereoActivePart part : stereo.getStereoActiveParts()) {
                        // The list keeps duplicates, so an atom shared by two parts or two
                        // descriptors is added once per occurrence.
                        atoms.add(molecule.getAtom(part.getStereoActiveAtom()));

                        for (int index : part.getLigands()) {
                            atoms.add(molecule.getAtom(index));
                        }
                    }
                }
            }

            // Count and description are fixed at one, so a molecule with two atropisomeric axes
            // still reads as a single finding.
            return new DefaultStructureCheckerResult(this, atoms, bonds, StructureCheckerErrorType.ATROPISOMER, molecule, getErrorDescription(1),
                    getName(), getLocalMenuName(), getHelpText(), getIcon(), 1);
        }

        return null;
    }
}
