package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Applies the reactant ratio of the options: ratio[i] is the number of molecules of reactant i
 * that one final product takes up. The reaction is repeated max(ratio) times: the reactant with
 * the smallest ratio (the core) is replaced in each further step by the first product of the
 * previous step, and the other reactants are given again. E.g. with a diacid and an amine, the
 * ratio {1, 2} gives the diamide. Entries below 1 count as 1.
 */
public class ReactantRatioHandlerEnumerator extends ReactionResultEnumerator {

    private static final long serialVersionUID = 1L;

    private final ReactionResultEnumerator inner;
    private Molecule[] reactants;
    private transient Deque<Molecule[]> results;
    private transient Map<MolAtom, AtomIdentifier> reactionMap;

    public ReactantRatioHandlerEnumerator(ReactionResultEnumerator inner) {
        this.inner = inner;
    }

    @Override
    public void setOptions(ReactorOptions options) {
        super.setOptions(options);
        inner.setOptions(options);
    }

    @Override
    public void setReactants(Molecule[] reactants) throws ReactionException {
        // The inner enumerator gets its reactants only on the first react, through run.
        this.reactants = reactants;
        results = null;
        reactionMap = null;
    }

    @Override
    public Molecule[] react() throws ReactionException {
        if (reactants == null) {
            return null;
        }
        // All results are computed on the first react, then handed out one per call.
        if (results == null) {
            results = new ArrayDeque<Molecule[]>();
            int[] ratio = options.getRatio();
            int steps = 1;
            int core = 0;
            // Only indexes present in both arrays count. A null ratio gives one step with core 0.
            // For example, {1, 2} gives steps 2 and core 0.
            for (int i = 0; i < reactants.length && ratio != null && i < ratio.length; i++) {
                steps = Math.max(steps, ratio[i]);
                // Entries below 1 compare as 1, and on a tie the earlier reactant stays the core.
                if (Math.max(ratio[i], 1) < Math.max(ratio[core], 1)) {
                    core = i;
                }
            }
            run(reactants, core, steps);
        }
        // poll returns null once the results run out, which ends the enumeration.
        return results.poll();
    }

    /**
     * Reacts a reactant set; the results of the last step are kept, the others are reacted
     * again with their first product in the place of the core reactant.
     */
    private void run(Molecule[] set, int core, int stepsLeft) throws ReactionException {
        inner.setReactants(set);
        List<Molecule[]> step = new ArrayList<Molecule[]>();
        Molecule[] r;
        while ((r = inner.react()) != null) {
            step.add(r);
            // The map is overwritten each time, so it ends as the map of the last inner result.
            reactionMap = inner.getReactionMap();
        }
        for (Molecule[] res : step) {
            // Only the last step's results are output; earlier ones just feed the next step.
            if (stepsLeft <= 1) {
                results.add(res);
            } else {
                Molecule[] products = res;
                // A single result given as a reaction is unpacked to its products.
                RxnMolecule rxn = res.length == 1 ? RxnMolecule.getReaction(res[0]) : null;
                if (rxn != null) {
                    products = rxn.getProducts();
                }
                // Results without products end this branch.
                if (products.length == 0) {
                    continue;
                }
                // The next set starts again from the original reactants, not from set. For ratio
                // {1, 2}: diacid + amine gives the monoamide, then monoamide + amine gives the
                // diamide.
                Molecule[] next = ReactionUtil.cloneMoleculeArray(reactants);
                next[core] = products[0].clone();
                // Re-setting inner in the recursion is fine because this step's results were
                // already collected into step.
                run(next, core, stepsLeft - 1);
            }
        }
    }

    /**
     * The reaction map of the last reaction step performed.
     */
    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        return reactionMap;
    }
}
