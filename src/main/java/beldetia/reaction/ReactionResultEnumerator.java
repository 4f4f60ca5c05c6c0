package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.Map;

/**
 * Gives the results of a reaction for a reactant set one by one. The {@link ReactionPerformer}
 * computes them; wrappers ({@link ReactantRatioHandlerEnumerator},
 * {@link FusedReactionEnumerator}) reshape the results of an inner enumerator.
 */
public abstract class ReactionResultEnumerator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setOptions is called; subclasses read this field directly.
     */
    protected ReactorOptions options;

    /**
     * Sets the options; wrappers hand them on to the enumerator they wrap.
     */
    public void setOptions(ReactorOptions options) {
        this.options = options;
    }

    /**
     * Returns the object as it was set, so changes to it reach this enumerator.
     */
    public ReactorOptions getOptions() {
        return options;
    }

    /**
     * Sets the reactants (one molecule for each reactant of the reaction) and restarts the
     * enumeration of results.
     */
    public abstract void setReactants(Molecule[] reactants) throws ReactionException;

    /**
     * Returns the next result (the products, or a reaction, as the options say), or null if
     * there is no more.
     */
    public abstract Molecule[] react() throws ReactionException;

    /**
     * Maps the atoms of the last result to the reactant atoms they come from.
     */
    public abstract Map<MolAtom, AtomIdentifier> getReactionMap();
}
