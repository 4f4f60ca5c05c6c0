/*
 * Replaces alias atoms whose alias names a known abbreviated group with that group's contracted
 * Sgroup atom. The replacement is bonded to the alias atom's single neighbour, placed at the same
 * location, and the alias atom and its bond are then removed.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerHelper;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

/**
 * Structure fixer for wrong abbreviated groups
 */
@Fixes({StructureCheckerErrorType.ALIAS,
    StructureCheckerErrorType.ALIAS_GROUP})
@FixerInfo(
        name = "Convert Alias to Group",
        description = "Converts alias atom to abbreviated group.",
        actionStringToken = "aliastogroup", priority = 75)
public class ConvertAliasToGroupFixer extends AbstractStructureFixer {

    private AbbrevGroupStorage abbrevGroups;

    @Override
    public boolean fix(StructureCheckerResult result) {
        // The default group storage is loaded on the first fix call and reused by later calls.
        if(abbrevGroups == null){
            abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
        }

        Molecule mol = result.getMolecule();
        int count = mol.getAtomCount();
        // Walking backwards keeps the indices of atoms not yet visited valid after removeAtom
        // shifts the later ones down.
        for (int i = count - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            // Only non-special atoms with exactly one bond qualify, since there must be a single
            // neighbour to reattach.
            if (StructureCheckerUtility.isSpecialAtom(atom) || atom.getBondCount() != 1) {
                continue;
            }
            if (atom.getAliasstr() == null || abbrevGroups.getAbbrevGroup(atom.getAliasstr()) == null) {
                continue;
            }
            // The stored group is cloned before it is cleaned and contracted.
            Molecule abbrevGroupMol = abbrevGroups.getAbbrevGroup(atom.getAliasstr()).clone();
            // A molecule of dimension 0 skips cleaning; otherwise the group is cleaned into the
            // molecule's dimension when the two differ.
            if (mol.getDim() != 0 && abbrevGroupMol.getDim() != mol.getDim()) {
                Cleaner.clean(abbrevGroupMol, mol.getDim(), null);
            }
            abbrevGroupMol.contractSgroups();
            abbrevGroupMol.setGUIContracted(true);
            // After contraction, atom 0 of the group is cast to SgroupAtom; if it is not one, a
            // ClassCastException is thrown.
            SgroupAtom sgroupAtom = (SgroupAtom) abbrevGroupMol.getAtom(0);
            mol.add(sgroupAtom);
            // The new bond copies the flags of the alias atom's bond and must be created before
            // that bond and atom are removed.
            mol.add(new MolBond(sgroupAtom, atom.getLigand(0), atom.getBond(0).getFlags()));
            sgroupAtom.setLocation(atom.getLocation());
            mol.removeBond(atom.getBond(0));
            mol.removeAtom(atom);
        }
        return true;
    }
}
