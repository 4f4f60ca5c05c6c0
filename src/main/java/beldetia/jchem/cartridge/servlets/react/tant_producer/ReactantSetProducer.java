package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.interop.reactor.Reactant;
import beldetia.jchem.interop.reactor.ReactantProducer;

import java.io.IOException;

/**
 * This class handles the creation of {@link beldetia.jchem.interop.reactor.Reactant}
 * sets as input for the next reaction.
 * <p>
 * With the combinatorial method, instead of enumerating all the reactant sets
 * in the beginning (from all the producers) an array of reactant producers is used,
 * and the next set is created in each step: the reactant of the last producer is
 * advanced; when that producer is exhausted, the previous producer is advanced
 * (recursively) and the exhausted producer is restarted. The enumeration ends when
 * the first producer is exhausted.
 * <p>
 * With the sequential method each step takes the next reactant from every producer.
 * Exhausted producers keep their last reactant in the set; the iteration ends when
 * all of the producers are exhausted.
 */
public class ReactantSetProducer {

    /**
     * Supply all the possible reactant combinations
     */
    public static final int MATCHING_COMBINATORIAL = 0;

    /**
     * Supply the consecutive reactants from the reactant providers
     */
    public static final int MATCHING_SEQUENTIAL = 1;

    /**
     * Defaults to combinatorial, but the constructor always overwrites it. Any value other than
     * the two constants makes each step leave the set unchanged, so nextSet() keeps returning the
     * same set.
     */
    private int matchingMethod = MATCHING_COMBINATORIAL;

    private ReactantProducer[] reactantProducers;

    private Reactant[] nextSet;

    private boolean ignoreErrors;
    public boolean initialized;
    protected boolean hasSqlProducer;

    public ReactantSetProducer(int matchingMethod, boolean ignoreErrors) {
        this.matchingMethod = matchingMethod;
        this.ignoreErrors = ignoreErrors;
    }

    /**
     * Producers take part in the order they were added; that order is the position of each
     * reactant in every returned set. Adding is refused once the first set has been built.
     */
    public void addProducer(ReactantProducer reactantProducer) {
        if (initialized) {
            throw new IllegalStateException("This " + ReactantSetProducer.class.getName()
                    + "is already initialized, accepts no more producers");
        }

        if (reactantProducers == null) {
            reactantProducers = new ReactantProducer[1];
            reactantProducers[0] = reactantProducer;
        } else {
            int len = reactantProducers.length;
            ReactantProducer[] tmp = new ReactantProducer[len + 1];
            System.arraycopy(reactantProducers, 0, tmp, 0, len);
            tmp[len] = reactantProducer;
            reactantProducers = tmp;
        }
        if (reactantProducer instanceof SqlReactantProducer) {
            hasSqlProducer = true;
        }
    }

    public boolean hasSqlProducer() {
        return hasSqlProducer;
    }

    /**
     * Builds the first set from the first reactant of every producer. A producer that is empty
     * from the start ends the enumeration before any set is produced.
     */
    private void initCurrentSet() throws Exception {
        nextSet = new Reactant[reactantProducers.length];
        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer rtantProducer = reactantProducers[i];
            nextSet[i] = getNextReactant(rtantProducer);
            if (nextSet[i] == null) {
                nextSet = null;
                break;
            }
        }
        initialized = true;
    }

    /**
     * With ignoreErrors set, an IOException skips that reactant and the next one is tried, so a
     * producer that keeps failing loops here forever. Any other exception always propagates.
     */
    private Reactant getNextReactant(ReactantProducer rtantProducer) throws Exception {
        while (true) {
            try {
                return rtantProducer.nextReactant();
            } catch (IOException ioException) {
                if (!ignoreErrors) {
                    throw ioException;
                }
            }
        }
    }

    /**
     * Returns a copy of the prepared set and then advances, so the caller's array is never changed
     * by later steps. A null result means the enumeration has ended, and every later call also
     * returns null.
     */
    public synchronized Reactant[] nextSet() throws Exception {
        if (!initialized) {
            initCurrentSet();
        }
        if (nextSet == null) {
            return null;
        }
        Reactant[] currentSet = cloneSet(nextSet);
        calcNextSet();
        return currentSet;
    }

    private Reactant[] cloneSet(Reactant[] set) {
        Reactant[] clone = new Reactant[set.length];
        for (int i = 0; i < set.length; i++) {
            clone[i] = (Reactant) set[i].clone();
        }
        return clone;
    }

    private void calcNextSet() throws Exception {
        switch (matchingMethod) {
            case MATCHING_COMBINATORIAL:
                int currentProducerIdx = reactantProducers.length - 1;
                roll(currentProducerIdx);
                break;
            case MATCHING_SEQUENTIAL:
                roll();
                break;
            default:
                new IllegalArgumentException("Unkown matching method: " + matchingMethod);
                break;
        }
    }

    /**
     * Sequential step: a producer that has run out keeps its last reactant in place. The whole set
     * becomes null only when every producer returned null in the same step.
     */
    private void roll() throws Exception {
        int exhaustedCount = 0;
        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer reactantProducer = reactantProducers[i];
            Reactant rtant = getNextReactant(reactantProducer);
            if (rtant == null) {
                exhaustedCount++;
            } else {
                nextSet[i] = rtant;
            }
        }
        if (exhaustedCount == reactantProducers.length) {
            nextSet = null;
        }
    }

    /**
     * Odometer step. For example, with producers of 2 and 3 reactants, the sets come out in the
     * order (a1,b1)(a1,b2)(a1,b3)(a2,b1)...(a2,b3), and then null.
     */
    private void roll(int currentProducerIdx) throws Exception { // recursive roll procedure

        ReactantProducer currentProducer = reactantProducers[currentProducerIdx];

        if (setNextReactant(currentProducer, currentProducerIdx)) {
            return;
        }

        // The first producer running out means every combination has been produced.
        if (currentProducerIdx == 0) {
            nextSet = null;
            return;
        }
        roll(currentProducerIdx - 1);
        // Restarting must wait until the earlier producer has advanced; after the last combination
        // the inner producer is left exhausted, not restarted.
        if (nextSet == null) {
            return;
        }

        // Relies on restart() making the producer yield its sequence again from the start, so the
        // slot gets that producer's first reactant once more.
        currentProducer.restart();
        setNextReactant(currentProducer, currentProducerIdx);
    }

    private boolean setNextReactant(ReactantProducer currentProducer, int currentProducerIdx) throws Exception {
        Reactant nextRtant = getNextReactant(currentProducer);
        if (nextRtant == null) {
            return false;
        }
        nextSet[currentProducerIdx] = nextRtant;
        return true;
    }

    /**
     * Called with no producers, or called a second time, this does nothing. A set requested after
     * cleanup fails, because the producer array is gone.
     */
    public synchronized void cleanup() {
        if (reactantProducers != null) {
            for (int i = 0; i < reactantProducers.length; i++) {
                ReactantProducer rp = reactantProducers[i];
                rp.cleanup();
            }
            reactantProducers = null;
        }
    }
}
