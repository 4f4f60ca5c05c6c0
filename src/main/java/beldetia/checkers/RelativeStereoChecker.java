/*
 * Finds chiral centers with Stereochemistry, keeps those whose stereo group type is 3 or 2, and
 * groups them by type and group number. Every group holding more than one center contributes all
 * its atoms to the result, whose error count is the total number of those atoms.
 */
package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checker that detects molecules having multiple stereogenic centers in the same stereo group.
 */
@CheckerInfo(name = "Relative Stereo Checker", localMenuName = "Relative Stereo",
        description = "Detects molecules having multiple stereogenic center groups",
        noErrorMessage = "No stereogenic center group found",
        oneErrorMessage = "stereogenic center group found",
        moreErrorMessage = "stereogenic center groups found",
        severity = CheckerSeverity.WARNING,
        actionStringToken = "relativestereo",
        helpText = "Checker detects molecules having multiple stereogenic center groups")
public class RelativeStereoChecker extends AbstractStructureChecker {

    public RelativeStereoChecker() {
        super(StructureCheckerErrorType.RELATIVE_STEREO);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {

        List<MolAtom> stereoCenters = new ArrayList<>();
        Stereochemistry stereo = new Stereochemistry();
        stereo.setMolecule(molecule);
        // A null array is handled in generateCenterHashMap, which then returns an empty map, so
        // check1 returns null.
        int[] atomIndexes = stereo.chiralCenters();
        Map<Integer, List<MolAtom>> stereogenicCenterMap = generateCenterHashMap(molecule, atomIndexes);
        // Centers alone in their group are ignored; e.g. groups of 2 and 1 centers report 2 atoms.
        for (int key : stereogenicCenterMap.keySet()) {
            if (stereogenicCenterMap.get(key).size() > 1) {
                stereoCenters.addAll(stereogenicCenterMap.get(key));
            }
        }

        return stereoCenters.isEmpty() ? null : new DefaultStructureCheckerResult(this, stereoCenters,
                new ArrayList<>(), errorType, molecule, getErrorDescription(stereoCenters.size()), getName(),
                getLocalMenuName(), getHelpText(), getIcon(), stereoCenters.size());
    }

    private static Map<Integer, List<MolAtom>> generateCenterHashMap(Molecule molecule, int[] atomIndexes) {
        Map<Integer, List<MolAtom>> stereogenicCenterMap = new HashMap<>();
        if (atomIndexes != null) {
            for (int atomIndex : atomIndexes) {
                MolAtom center = molecule.getAtom(atomIndex);
                // Centers of any other stereo group type never enter the map.
                if (center.getStereoGroupType() == 3
                        || center.getStereoGroupType() == 2) {
                    int key = createValue(center);
                    if (!stereogenicCenterMap.containsKey(key)) {
                        stereogenicCenterMap.put(key, new ArrayList<>());
                    }
                    stereogenicCenterMap.get(key).add(center);
                }
            }
        }
        return stereogenicCenterMap;
    }

    /**
     * Builds the grouping key as 31 * (31 + t) + n, where t is 1 for type 3 and 2 otherwise and n
     * is the group number; e.g. type 3, group 1 gives 31 * 32 + 1 = 993, and type 2, group 1 gives
     * 31 * 33 + 1 = 1024.
     */
    private static int createValue(MolAtom center) {
        final int prime = 31;
        int result = 1;
        result = prime * result + (center.getStereoGroupType() == 3 ? 1 : 2);
        result = prime * result + center.getStereoGroupNumber();
        return result;
    }
}
