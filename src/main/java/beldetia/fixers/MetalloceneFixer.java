/*
 * Rewrites a metallocene into multicenter form. The first reported atom is taken as the metal, and
 * the remaining atoms are split into rings of up to five by walking bonds through
 * getNeighbourAtom. Each ring becomes a MulticenterSgroup whose central atom is bonded to the
 * metal, and the reported bonds are removed last.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Metallocene fixer algorithm.
 */
@Fixes(StructureCheckerErrorType.METALLOCENE)
@FixerInfo(
        name = "Fix Metallocene",
        description = "Converts metallocenes to coordinative multicenter representation.",
        actionStringToken = "fixmetallocene"
)
public class MetalloceneFixer extends AbstractStructureFixer{

    @Override
    public boolean fix(final StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        List<MolAtom> atoms = result.getAtoms();
        MolAtom ferrumAtom = atoms.remove(0);

        while(!atoms.isEmpty()) {
            MolAtom atom = atoms.remove(0);
            List<MolAtom> groupAtoms = new ArrayList<MolAtom>();
            groupAtoms.add(atom);
            // A ring is closed at five atoms; when exactly one pending atom is left, it is added
            // without a bond check.
            while(!atoms.isEmpty() && groupAtoms.size() < 5) {
                if (atoms.size() == 1) {
                    groupAtoms.add(atoms.remove(0));
                    continue;
                }
                atom = getNeighbourAtom(atoms, atom);
                // If no pending atom is bonded to the current one, the ring can't be traced and
                // the fix stops with false, leaving any rings already rewritten in place.
                if (atom == null) {
                    return false;
                }
                groupAtoms.add(atom);
            }
            for (int i = 0; i < groupAtoms.size(); i++) {
                // Each atom is linked to the next one, and the modulo wraps the last atom back to
                // the first; for example, five atoms give the pairs 0-1, 1-2, 2-3, 3-4 and 4-0.
                groupAtoms.get(i).getBondTo(groupAtoms.get((i + 1) % groupAtoms.size())).setType(4);
            }
            MulticenterSgroup multicenterSgroup = new MulticenterSgroup(mol);
            for(MolAtom molAtom : groupAtoms) {
                multicenterSgroup.add(molAtom);
            }
            multicenterSgroup.addCentralAtom();
            mol.addSgroup(multicenterSgroup,true);
            mol.add(new MolBond(ferrumAtom,multicenterSgroup.getCentralAtom(),9));
        }
        List<MolBond> bonds = result.getBonds();
        for (MolBond molBond : bonds) {
            mol.removeBond(molBond);
        }
        return true;
    }

    private MolAtom getNeighbourAtom(List<MolAtom> atoms, MolAtom atom) {
        for(int i=0; i < atoms.size(); i++) {
            MolAtom molAtom = atoms.get(i);
            if(molAtom.getBondTo(atom)!=null) {
                atoms.remove(molAtom);
                return molAtom;
            }
        }
        return null;
    }
}
