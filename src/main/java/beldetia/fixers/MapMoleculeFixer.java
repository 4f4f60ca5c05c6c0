/*
 * Assigns consecutive atom map numbers, starting at 1, to the molecule's real atoms in index
 * order, skipping atoms that the checker utility rejects.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@Fixes(StructureCheckerErrorType.MISSING_ATOM_MAP)
@FixerInfo(
        name = "Map Atoms",
        description = "Maps the atoms of the structure.",
        actionStringToken = "mapmolecule",
        priority = 25
)
public class MapMoleculeFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        int map = 1;
        for (int index = 0; index < molecule.getAtomCount(); index++) {
            MolAtom atom = molecule.getAtom(index);
            // Skipped atoms keep their existing map and don't use up a number; for example, if
            // atoms 0, 2 and 3 are real and atom 1 is not, they get maps 1, 2 and 3.
            if(! StructureCheckerUtility.isRealAtom(atom)){
                continue;
            }
            atom.setAtomMap(map++);
        }
        return true;
    }
}
