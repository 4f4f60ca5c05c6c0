package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A general checker class for atom-level checking.
 */
public abstract class AtomChecker extends ComponentChecker<MolAtom> {

    public AtomChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule molecule) {
        // Components are indexed from 0 to getAtomCount() - 1, the range that ComponentChecker
        // iterates.
        return molecule.getAtomCount();
    }

    @Override
    protected MolAtom getComponent(Molecule molecule, int i) {
        return molecule.getAtom(i);
    }

    /**
     * Null for an empty list; otherwise the failing atoms, counted one problem each.
     */
    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
        // The count is the number of atoms, so each failing atom is one problem.
        return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(
                this, atoms, new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(atoms.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon(), atoms.size());
    }
}
