package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for reaction structure checker.
 */
public abstract class ReactionChecker extends AbstractStructureChecker {
    /**
     * Delegate run on every reactant and product; its per-component results are merged into one
     * result.
     */
    private final StructureChecker checker;

    public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker checker) {
        super(errorType);
        this.checker = checker;
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Non-reaction input yields null, so this checker reports nothing for plain molecules.
        RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        if (reaction != null) {
            // Component IDs are collected first, reactants before products, so the merged atom and
            // bond order follows that order.
            List<Long> ids = new ArrayList<Long>();
            for (int i = 0; i < reaction.getReactantCount(); i++) {
                ids.add(reaction.getComponentID(reaction.getReactant(i)));
            }
            for (int i = 0; i < reaction.getProductCount(); i++) {
                ids.add(reaction.getComponentID(reaction.getProduct(i)));
            }
            List<StructureCheckerResult> resultList = new ArrayList<StructureCheckerResult>();
            for (Long id : ids) {
                Molecule component = reaction.getComponent(id);
                StructureCheckerResult result = checker.check(component);
                // Null results and results that isCorrect accepts are both dropped.
                if (result != null && !isCorrect(result)) {
                    resultList.add(result);
                }
            }
            return createResult(molecule, resultList);
        }
        return null;
    }

    /**
     * States if all atoms in a result are considered correct / acceptable.
     *
     * @param result The checker result to test.
     * @return true if all atoms in the result are correct, false otherwise.
     */
    protected abstract boolean isCorrect(StructureCheckerResult result);

    /**
     * Creates final checker result using the accumulative results of all atom checkers.
     *
     * @param molecule the structure in which errors was detected.
     * @param resultList the result objects.
     * @return the checker result if the list is not empty or null otherwise.
     */
    protected StructureCheckerResult createResult(Molecule molecule, List<StructureCheckerResult> resultList) {
        // LinkedHashSets drop atoms and bonds repeated across component results while keeping
        // first-seen order; the error count is the number of failing components, not atoms.
        if (!resultList.isEmpty()) {
            Set<MolAtom> atomSet = new LinkedHashSet<MolAtom>();
            Set<MolBond> bondSet = new LinkedHashSet<MolBond>();

            for (StructureCheckerResult result : resultList) {
                atomSet.addAll(result.getAtoms());
                bondSet.addAll(result.getBonds());
            }
            List<MolAtom> atoms = new ArrayList<MolAtom>(atomSet);
            List<MolBond> bonds = new ArrayList<MolBond>(bondSet);
            return new DefaultStructureCheckerResult(
                    this,
                    atoms, bonds,
                    errorType,
                    molecule,
                    getErrorDescription(resultList.size()),
                    getName(),
                    getLocalMenuName(),
                    getHelpText(),
                    getIcon(),
                    resultList.size());
        }
        return null;
    }

}
