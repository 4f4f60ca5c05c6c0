package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.transformation.Transformer;

import java.util.Hashtable;

/**
 * A structure matcher that forwards every call to another one; decorators override the calls
 * they change.
 */
public abstract class ForwardingStructureMatcher implements StructureMatcher {

    /** The matcher the calls are forwarded to. */
    public abstract StructureMatcher delegate();

    /**
     * Each call asks delegate() again, so state set through one call stays in whichever matcher
     * delegate() returned at that moment.
     */
    @Override
    public void setQuery(Molecule query) {
        delegate().setQuery(query);
    }

    /**
     * Each overload forwards to the same overload of the delegate, not to another overload here. A
     * decorator that changes the query must override both variants.
     */
    @Override
    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        delegate().setQuery(query, excludedQueryAtoms);
    }

    @Override
    public void setTarget(Molecule target) {
        delegate().setTarget(target);
    }

    @Override
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        delegate().setTarget(target, excludedTargetAtoms);
    }

    @Override
    public void setTarget(ChemicalStructure target, int[] excludedTargetAtoms) {
        // This ChemicalStructure variant is forwarded too, so a decorator that only overrides the
        // Molecule variants does not see targets passed here.
        delegate().setTarget(target, excludedTargetAtoms);
    }

    @Override
    public void setTransformer(Transformer transformer) {
        delegate().setTransformer(transformer);
    }

    @Override
    public void addMatch(int queryAtomIndex, int targetAtomIndex) {
        // Forced pairs are kept only in the delegate. A decorator that renumbers atoms must
        // translate the indices here as well.
        delegate().addMatch(queryAtomIndex, targetAtomIndex);
    }

    @Override
    public void clearMatch() {
        delegate().clearMatch();
    }

    @Override
    public boolean isMatching() throws SearchException {
        return delegate().isMatching();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        return delegate().findFirstHit();
    }

    /**
     * This continues the delegate's enumeration. A decorator overriding findFirstHit has to
     * override this too, or the two disagree.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        return delegate().findNextHit();
    }

    @Override
    public Molecule getMatchingQuery() {
        return delegate().getMatchingQuery();
    }

    @Override
    public Molecule getMatchingTarget() {
        return delegate().getMatchingTarget();
    }

    @Override
    public void stop() {
        // Forwarded so that a search running in the delegate can be stopped through the decorator
        // from another thread.
        delegate().stop();
    }

    @Override
    public void setLicenseEnvironment(String env) {
        delegate().setLicenseEnvironment(env);
    }

    @Override
    public void setOrigTargetMayBeMarkush(boolean b) {
        delegate().setOrigTargetMayBeMarkush(b);
    }

    @Override
    public void setKeepUndefRgroupOrder(boolean b) {
        delegate().setKeepUndefRgroupOrder(b);
    }

    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return delegate().getStereoMatchingDirections(hit);
    }
}
