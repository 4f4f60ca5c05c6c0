package beldetia.jchem.interop.reactor;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.reaction.Reactor;

/**
 * A reactor set up for one reaction and one set of options, kept in the {@link ReactDataCache}
 * under its key between calls. One caller uses it at a time.
 */
public class CachedReactData {
    private String key;
    private InputData reaction;
    private Reactor reactor;
    /**
     * InteropReactor uses this to store reactant ids as tags and, for fused reactants, to unify
     * component id properties.
     */
    private SynthCodeInfo synthCodeInfo;
    /**
     * When set, InteropReactor reacts every order of the reactants: n reactants give n! runs.
     */
    private boolean permuteReactants;
    /**
     * InteropReactor only tests for METHOD_FUSE_REACTANTS; any other value reacts the reactants
     * one by one.
     */
    private int method;
    private boolean ignoreErrors;

    /** The key it is cached under. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public InputData getReaction() {
        return reaction;
    }

    public void setReaction(InputData reaction) {
        this.reaction = reaction;
    }

    public Reactor getReactor() {
        return reactor;
    }

    public void setReactor(Reactor reactor) {
        this.reactor = reactor;
    }

    public SynthCodeInfo getSynthCodeInfo() {
        return synthCodeInfo;
    }

    public void setSynthCodeInfo(SynthCodeInfo synthCodeInfo) {
        this.synthCodeInfo = synthCodeInfo;
    }

    public boolean isPermuteReactants() {
        return permuteReactants;
    }

    public void setPermuteReactants(boolean permuteReactants) {
        this.permuteReactants = permuteReactants;
    }

    /** {@link InteropReactorConsts#METHOD_NORMAL} or {@link InteropReactorConsts#METHOD_FUSE_REACTANTS}. */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    /** Whether reactant sets the reaction fails on are skipped. */
    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }
}
