/*
 * Removes charges from atoms that have no oppositely charged bonded neighbour, adjusting hydrogens
 * to match. The neutralization is first tried on a clone. Only if the clone ends with a total
 * charge of zero is it repeated on the real molecule, and those changes are recorded. Otherwise
 * the molecule is left untouched. Reactions are skipped, and getComponents returns null instead of
 * a component list.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.List;
import java.util.Map;

@StandardizerActionInfo(name = "Neutralize",
        description = "Neutralizes the molecule",
        actionStringToken = "neutralize",
        iconPath = "/beldetia/standardizer/actions/icons/neutralize24.png",
        xmlToken = "Neutralize",
        helpText = "Neutralizes the molecule")
public final class NeutralizeAction extends AbstractStandardizerAction {

    public NeutralizeAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected List<Molecule> getComponents(Molecule molecule) {
        return null;
    }

    @Override
    protected Changes standardize1(Molecule molecule) {
        RxnMolecule rxmol = RxnMolecule.getReaction(molecule);
        if(rxmol != null){
            return null;
        }
        Changes changes = new Changes(molecule);
        final Molecule clone = molecule.cloneMolecule();
        // Trial run: a molecule that cannot reach zero total charge is never modified. For
        // example, a lone cation with no hydrogens to remove keeps a nonzero charge, so null is
        // returned.
        if(neutralize(clone, new Changes(clone))){
            // A fresh Changes replaces the one made above, so it records only the real run.
            changes  = new Changes(molecule);
            neutralize(molecule, changes );
            return changes;
        } else {
            return null;
        }
    }

    private boolean neutralize(Molecule molecule, Changes changes) {
        // Runs only when there is more than one fragment. The loop goes backwards so removing an
        // atom does not shift the indices still to be visited.
        if (molecule.getFragCount(1) > 1) {
            // if there are several fragments, delete the charged H atoms that have no bonds
            for (int count = molecule.getAtomCount() - 1; count >= 0; --count) {
                final MolAtom atom = molecule.getAtom(count);
                if (atom.getAtno() == 1 && atom.getCharge() != 0 && atom.getBondCount() == 0) {
                    molecule.removeAtom(count);
                }
            }
        }
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            MolAtom atom = molecule.getAtom(i);
            int charge = atom.getCharge();
            // Charged pairs are kept: when a bonded neighbour's charge has the opposite sign, the
            // product is negative, and the atom is skipped.
            boolean hasNeighbourAtomWithOppositeCharge = false;
            for (int j = 0; j < atom.getBondCount(); ++j) {
                final int ligandCharge = atom.getLigand(j).getCharge();
                if (charge * ligandCharge < 0) {
                    hasNeighbourAtomWithOppositeCharge = true;
                    break;
                }
            }
            if (charge > 0 && !hasNeighbourAtomWithOppositeCharge) {
                int implicitHcount;
                if ((implicitHcount = atom.getImplicitHcount()) > 0) {
                    // Implicit hydrogens absorb the positive charge first. With charge +2 and 1
                    // implicit H, neutralizationCount = max(0, 2-1) = 1, so the charge becomes +1
                    // and the implicit H count becomes 1-(2-1) = 0. With charge +1 and 3 implicit
                    // H, the charge becomes 0 and the H count becomes 2.
                    int neutralizationCount = Math.max(0, charge - implicitHcount);
                    atom.setCharge(neutralizationCount);
                    int implicitHCount = atom.getImplicitHcount() - (charge - neutralizationCount);
                    atom.setImplicitHcount(implicitHCount);
                }
                int j = atom.getBondCount() - 1;
                boolean isExplicitHRemoved = false;
                // Any remaining positive charge is removed one unit per explicit hydrogen
                // neighbour, walking the bonds from the last one down.
                while ((charge = atom.getCharge()) > 0 && j >= 0) {
                    final MolBond bond = atom.getBond(j);
                    MolAtom h = bond.getOtherAtom(atom);
                    if (h.isImplicitizableH(32767)) {
                        charge--;
                        atom.setCharge(charge);
                        // The implicit H count is saved before the removal and restored
                        // afterwards, so deleting the explicit H does not alter it.
                        int count = atom.getImplicitHcount();
                        molecule.removeBond(bond);
                        molecule.removeAtom(h);
                        atom.setImplicitHcount(count);
                        isExplicitHRemoved = true;
                    }
                    j--;
                }
                if (isExplicitHRemoved) {
                    // The atom and all its remaining neighbours are recorded only when explicit
                    // hydrogens were deleted.
                    changes.modifyAtom(atom, false);
                    for (int k = 0; k <= atom.getBondCount() - 1; ++k) {
                        changes.modifyAtom(atom.getLigand(k),false);
                    }
                }
            } else if (charge < 0 && !hasNeighbourAtomWithOppositeCharge) {
                atom.setCharge(0);
                atom.valenceCheck();
                // restore the charge if the neutral atom has a valence error
                if ( (atom.getFlags() & 0x8000) != 0) {
                    atom.setCharge(charge);
                    atom.valenceCheck();
                }
                if (atom.getAtno() == 7) {
                    // Nitrogen gains one implicit H per unit of the original negative charge. For
                    // example, charge -1 adds one H.
                    atom.setImplicitHcount( atom.getImplicitHcount() - charge);
                }
            }

        }
        molecule.valenceCheck();
        // Success depends only on the whole molecule's total charge reaching zero.
        return molecule.getTotalCharge() == 0;
    }
}
