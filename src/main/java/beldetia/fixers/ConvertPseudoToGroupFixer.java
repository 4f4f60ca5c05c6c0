/*
 * Replaces each pseudo atom that has exactly one bond and an alias naming a stored abbreviated
 * group with that group's contracted atom. The new atom takes over the pseudo atom's location and
 * its single bond. The group storage is fetched on first use and kept in a field for later calls.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerHelper;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

/**
 * This AutoFixer fixes structures with pseudo atoms by replacing them with the corresponding
 * contracted abbreviated groups, looked up by the aliases presented at the pseudo atoms.
 */
@Fixes(StructureCheckerErrorType.PSEUDO)
@FixerInfo(name = "Convert Pseudo Atom to Group",
        description = "Converts pseudo atoms to abbreviated groups.",
        actionStringToken = "pseudotogroup",
        priority = 75)
public class ConvertPseudoToGroupFixer extends AbstractStructureFixer {
    private AbbrevGroupStorage abbrevGroups;

    @Override
    public boolean fix(StructureCheckerResult scr) {
        if (abbrevGroups == null) {
            // Fetched only while the field is null, then reused by later calls on this instance.
            abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
        }
        Molecule mol = scr.getMolecule();
        int count = mol.getAtomCount();
        // Walks down from the last original index, so atoms added during the loop are never
        // visited. If removal shifts later indices, the atoms still to visit lie below i and keep
        // their indexes.
        for (int i = count - 1; i >= 0; --i) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isPseudo() && atom.getBondCount() == 1 && atom.getAliasstr() != null
                    && abbrevGroups.getAbbrevGroup(atom.getAliasstr()) != null) {
                // Works on a clone so that cleaning and contraction leave the stored group
                // unchanged.
                Molecule abbrevGroupMol = abbrevGroups.getAbbrevGroup(atom.getAliasstr()).clone();
                // Dimension 0 means the molecule has no coordinates to match, so nothing is
                // cleaned; a 0D group going into a 2D molecule is cleaned to 2D.
                if (mol.getDim() != 0 && abbrevGroupMol.getDim() != mol.getDim()) {
                    Cleaner.clean(abbrevGroupMol, mol.getDim(), null);
                }

                abbrevGroupMol.contractSgroups();
                abbrevGroupMol.setGUIContracted(true);
                // The cast requires the contracted group's first atom to be its S-group atom.
                SgroupAtom sgroupAtom = (SgroupAtom) abbrevGroupMol.getAtom(0);

                mol.add(sgroupAtom);
                // The new bond joins the group atom to the pseudo atom's only neighbour and copies
                // the old bond's flags, so it must be made before the old bond and atom are
                // removed.
                mol.add(new MolBond(sgroupAtom, atom.getLigand(0), atom.getBond(0).getFlags()));
                sgroupAtom.setLocation(atom.getLocation());

                mol.removeBond(atom.getBond(0));
                mol.removeAtom(atom);
            }
        }
        return true;
    }

}
