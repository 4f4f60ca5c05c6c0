/*
 * Deletes each reported atom from its molecule, treating two atomic numbers specially. Atoms
 * numbered 135 are left in place. Before an atom numbered 137 is removed, every MulticenterSgroup
 * that has it as central atom is ungrouped. The fix returns true in all cases.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE,
        StructureCheckerErrorType.ATTACHED_DATA,StructureCheckerErrorType.ATOM_VALUE,
        StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP,
        StructureCheckerErrorType.MULTI_CENTER,StructureCheckerErrorType.STAR,
        StructureCheckerErrorType.EXPLICIT_LONE_PAIR, StructureCheckerErrorType.ATOM_TYPE,
        StructureCheckerErrorType.SOLVENT})
@FixerInfo(
        name = "Delete Atom",
        description = "Deletes atom.",
        actionStringToken = "removeatom",
        priority = 25
)
public class RemoveAtomFixer extends AbstractStructureFixer{
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for(MolAtom molAtom : result.getAtoms()) {
            if(molAtom.getAtno() == 135) {
                continue;
            }
            if(molAtom.getAtno() == 137) {
                for(int i = 0; i <molecule.getSgroupCount(); i++) {
                    Sgroup sgroup = molecule.getSgroup(i);
                    if(sgroup instanceof MulticenterSgroup &&
                            ((MulticenterSgroup)sgroup).getCentralAtom() == molAtom) {

                        // The central atom is compared by identity, so only an Sgroup built around
                        // this exact atom object is ungrouped.
                        molecule.ungroupSgroup(sgroup);
                    }
                }
            }

            // The same fixed flag value is passed to removeAtom for every removed atom, whatever
            // its type.
            molecule.removeAtom(molAtom, 16);
        }
        return true;
    }
}
