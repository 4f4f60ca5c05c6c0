/*
 * Turns one substrate metabolite into one generation of candidate metabolites by running reaction
 * transformations concurrently. setReactions stores the reaction list and clears the initialized
 * flag, and initialize, which enumerate calls itself when needed, builds one Transformation per
 * reaction and records each reaction's phase under its synthesis code in phases. setSubstrate must
 * be called before enumerate, since enumerate reads the substrate's molecule. enumerate submits
 * every reactor whose phase is within phaseLimit to a fixed thread pool. It wraps each product as
 * a Metabolite tied to the substrate, skipping products for which substrate.hasParent is true
 * unless loops is set.
 */
package beldetia.metabolism;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MPropHandler;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static beldetia.metabolism.MetabolizerConstants.KEY_PHASE;
import static beldetia.metabolism.MetabolizerConstants.KEY_REACTIONID;
import static beldetia.metabolism.MetabolizerConstants.KEY_SPECIFIC;
import static beldetia.metabolism.MetabolizerConstants.KEY_SYNTHESISCODE;

/**
 * Enumerates the products from the substrate molecule.
 */
public class MetaboliteEnumerator {

    /**
     * Regex character class matching a parenthesis, comma, semicolon, slash or backslash; the Java
     * literal "\\\\" becomes the regex \\, which matches a single backslash.
     */
    private static final String INVALIDCHARS = "[(),;/\\\\]";

    private static final String LICENSE_ENVIRONMENT_FOR_INTERNAL_USE =
            "MetabolizerLicenseEnvironmentForInternalUsages";
    
    /**
     * Maps a reaction's synthesis code to its phase number, and enumerate uses it both to filter
     * reactors and to tag each product. A reaction with a duplicate code overwrites the earlier
     * phase, and a reaction with no phase maps to 0.
     */
    private HashMap<String, Integer> phases = new HashMap<>();
    /**
     * The substrate metabolite in the current step.
     */
    private Metabolite substrate;
    /**
     * The reactions to be used for the enumeration.
     */
    private List<RxnMolecule> reactions;
    /**
     * The reactors (initialized with the transformations).
     */
    private List<Transformation> reactors = new ArrayList<>();
    /**
     * The current queue to be handled.
     */
    private Queue<Metabolite> queue = new ArrayDeque<>();
    /**
     * Whether the enumeration is allowed to produce loops.
     */
    boolean loops = false;
    /**
     * The highest phase of the transformations to be applied.
     */
    private int phaseLimit = 1;
    /**
     * Cleared when the reactions are set.
     */
    boolean initialized = false;

    public boolean allowsLoops() {
        return loops;
    }

    /**
     * Enumerates the metabolites from the substrate molecule.
     */
    public List<Metabolite> enumerate(int threadCount)
            throws ReactionException, MetabolizerException, IOException,
                InterruptedException, ExecutionException {
        List<Metabolite> result;
        if (!initialized) {
            initialize();
        }
        result = new ArrayList<>();
        int maxThreads = (threadCount > 0) ? threadCount : 1;
        ExecutorService threadPool = Executors.newFixedThreadPool(maxThreads);
        CompletionService<List<Molecule>> pool =
                new ExecutorCompletionService<>(threadPool);
        int submitted = 0;
        // Only reactors whose reaction ID has a phase entry no greater than phaseLimit run; with
        // the default limit of 1, phases 0 and 1 run and phase 2 is skipped.
        for (int i = 0; i < reactors.size(); i++) {
            String id = reactors.get(i).getReactionID();
            if (id != null && phases.get(id) != null
                    && phases.get(id) <= phaseLimit) {
                Transformation trans = reactors.get(i);
                // Each submitted task gets its own cloneMolecule() result rather than the
                // substrate's molecule object.
                trans.setReactant(substrate.getMolecule().cloneMolecule());
                pool.submit(trans);
                submitted++;
            }
        }
        try {
            // Exactly one take per submitted task; take blocks until some task finishes, so
            // products arrive in completion order, not reactor order.
            for (int i = 0; i < submitted; i++) {
                // get rethrows a task's failure wrapped in ExecutionException, which leaves this
                // loop and discards the results gathered so far.
                List<Molecule> products = pool.take().get();
                for (Molecule mol : products) {
                    Hydrogenize.convertExplicitHToImplicit(mol);
                    if (loops || !substrate.hasParent(mol)) {
                        // The ID comes from the property that Transformation.call sets on each
                        // product, and it is used again to look up the phase.
                        String id = MPropHandler.convertToString(mol.properties(), KEY_REACTIONID);
                        mol.dearomatize();
                        result.add(new Metabolite(mol, substrate, id, phases.get(id)));
                    }
                }
            }
        } finally {
            // Runs even when take or get throws, so the pool created for this call is always shut
            // down.
            threadPool.shutdown();
        }
        return result;
    }

    public int getPhaseLimit() {
        return phaseLimit;
    }

    public List<RxnMolecule> getReactions() {
        return reactions;
    }

    public Metabolite getSubstrate() {
        return substrate;
    }

    /**
     * Initializes the set reactions.
     * These reactions cannot be null, see {@link MetaboliteEnumerator#setReactions(List)}.
     */
    public void initialize() throws MetabolizerException, ReactionException {
        // Both collections are cleared so that calling initialize again rebuilds them instead of
        // appending duplicate reactors.
        phases.clear();
        reactors.clear();
        // reactions must have been set; a null list fails here.
        for (RxnMolecule reaction : reactions) {
            String id = MPropHandler.convertToString(reaction.properties(), KEY_SYNTHESISCODE);
            if (id == null || id.isEmpty()) {
                throw new MetabolizerException("Missing reaction identifier");
            }
            // The identifier is rejected if any of the characters appears anywhere in it, so
            // "GLU(1)" throws here.
            if (id.matches("(?s).*" + INVALIDCHARS + ".*")) {
                throw new MetabolizerException("Invalid character in reaction identifier " + id + ".");
            }
            String phase = MPropHandler.convertToString(reaction.properties(), KEY_PHASE);
            // A missing or empty phase defaults to 0; non-numeric text makes parseInt throw
            // NumberFormatException.
            int phaseValue = 0;
            if (phase != null && !phase.isEmpty()) {
                phaseValue = Integer.parseInt(MPropHandler.convertToString(reaction.properties(), KEY_PHASE));
            }
            phases.put(id, phaseValue);
            Transformation reactor = new Transformation();
            reactor.setLicenseEnvironment(LICENSE_ENVIRONMENT_FOR_INTERNAL_USE);
            // set the identifier of the reaction
            reactor.setReaction(reaction, id);
            // Minor products are requested only when the Specific property reads "false" in any
            // letter case; an absent property turns them off.
            reactor.setGenerateMinorProducts("false".equalsIgnoreCase(MPropHandler.convertToString(reaction.properties(), KEY_SPECIFIC)));
            reactor.setResultType(0);
            reactor.setReactionIDPropertyName(KEY_SYNTHESISCODE);
            reactor.setComponentIDPropertyNames(KEY_SYNTHESISCODE, KEY_SYNTHESISCODE);
            reactors.add(reactor);
        }
        // Set only after every reaction succeeds, so a failure partway through leaves the flag
        // false and enumerate rebuilds the reactors next time.
        initialized = true;
    }

    public void reset() {
        queue.clear();
    }

    public void setLoops(boolean value) {
        loops = value;
    }

    /**
     * Sets the used reactions. If the reactions change, the corresponding
     * transformations has to be reinitialized later.
     */
    public void setReactions(List<RxnMolecule> reactions) {
        this.reactions = reactions;
        // Forces the next enumerate call to rebuild reactors and phases from the new list.
        initialized = false;
    }

    public void setSubstrate(Metabolite substrate) 
            throws MetabolizerException, MolFormatException {
        String id = MPropHandler.convertToString(
                substrate.getMolecule().properties(), KEY_SYNTHESISCODE);
        // The substrate must carry a non-empty synthesis code.
        if (id == null || id.isEmpty()) {
            throw new MetabolizerException("Missing substrate identifier.");
        }
        if (id.matches(INVALIDCHARS)) {
            throw new MetabolizerException("Invalid character in " +
                    "substrate identifier " + id + ".");
        }
        this.substrate = substrate;
        reset();
    }
}
