/*
 * Replaces each real atom whose alias string resolves to an element with a new atom of that
 * element. The new atom takes over the old atom's bonds and location, and the returned Changes
 * records both the added and the removed atom. Aliases that do not resolve leave their atom as it
 * is.
 */
package beldetia.standardizer.actions;

import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Map;

/**
 * Converts aliased atom representations to real atoms
 */
@StandardizerActionInfo(
        name = "Alias to Atom",
        description = "Converts aliases to atom where possible",
        actionStringToken = "aliastoatom",
        iconPath = "/beldetia/standardizer/actions/icons/alias_to_atom24.png",
        xmlToken = "AliasToAtom",
        tags = "Data",
        helpText = "Converts aliases to atom where possible")
public final class AliasToAtomAction extends AbstractStandardizerAction {

    public AliasToAtomAction(Map<String, String> params) {
        super(params);
    }

    @Override
    protected Changes standardize1(final Molecule molecule) {
        final Changes changes = new Changes(molecule);
        final int count = molecule.getAtomCount();
        // Walking downward means that adding the new atom and removing the visited one never shift
        // an index that still has to be visited.
        for (int i = count - 1; i >= 0; i--) { // since atoms are added
            final MolAtom atom = molecule.getAtom(i);
            if (StandardizerUtility.isRealAtom(atom)) {
                try {
                    int atomicNumber = 0;
                    // A lookup result of zero or less skips the atom, and an
                    // IllegalArgumentException raised anywhere in this block is swallowed by the
                    // catch below.
                    if ((atom.getAliasstr() != null) && ((atomicNumber = PeriodicSystem.findAtomicNumber(atom.getAliasstr())) > 0)) {
                        final MolAtom newAtom = new MolAtom(atomicNumber);
                        molecule.add(newAtom);
                        changes.addAtom(newAtom, false);
                        // Bonds are copied, then removed, from the last index down, so removing
                        // bond j leaves the indices of bonds still to visit unchanged. Each copy
                        // keeps its ligand and bond flags.
                        for (int j = atom.getBondCount() - 1; j >= 0; j--) { // since the bond is removed from atom
                            molecule.add(new MolBond(newAtom, atom.getLigand(j), atom.getBond(j).getFlags()));
                            molecule.removeBond(atom.getBond(j));
                        }
                        newAtom.setLocation(atom.getLocation());
                        molecule.removeAtom(atom);
                        changes.removeAtom(atom, false);
                    }
                } catch (IllegalArgumentException e) {
                    // just let it go
                }
            }
        }
        return changes;
    }
}
