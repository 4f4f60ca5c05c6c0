package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

/**
 * Abstract base class for iterators, that produce consecutive lookaheadable ClosableExIterator chains with
 * a close functionality.
 */

public abstract class LookAheadIteratorChain<T> extends LookAheadIterator<T> {

    /**
     * Current sub-iterator; null once the chain is used up or if the first nextLookAheadIterator
     * call gave none.
     */
    private LookAheadIterator<T> lookAheadIterator = null;

    /**
     * The last element produced across all sub-iterators, passed to nextLookAheadIterator so the
     * next one can continue in order.
     */
    private T lastValue = null;

    /**
     * Gets the next LookAheaderIterator from the parent class.
     * The parent class MUST have a way to create the iterator, even if there is no element in it,
     * (like a null pointer. If no more LookAheadIterators exist, returns null.
     *
     * @param lastValue Value produced by the recently returned LookAheadIterator in its lookAhead(). It is needed for
     * obtain the next element, that satisfy the order of the previous elements.
     * @return the next lookAheadIterator
     * @throws PersistenceException
     */
    protected abstract LookAheadIterator<T> nextLookAheadIterator(T lastValue) throws PersistenceException;

    /**
     * This function is called, when no more LookAheadIterators to be obtained by nextLookAheadiIterator.
     * The parent class MUST clean up here all resources.
     *
     * @throws PersistenceException
     */
    protected abstract void closeChain() throws PersistenceException;

    /**
     * Creates a new LookAheadIteratorChain.
     *
     * @throws PersistenceException
     */
    public LookAheadIteratorChain() throws PersistenceException {
        // Calls an abstract method from the constructor, so subclass fields are not yet
        // initialised when it runs.
        lookAheadIterator = nextLookAheadIterator(null);
    }

    @Override
    public void close() throws PersistenceException {
        // Null when the chain is already exhausted; closeChain still runs in that case. If the
        // sub-iterator close throws, closeChain is skipped.
        if(lookAheadIterator != null) {
            lookAheadIterator.close();
        }
        closeChain();
    }

    @Override
    protected T lookAhead() throws PersistenceException {
        // Empty chain (the first nextLookAheadIterator call gave none):
        if(lookAheadIterator == null) {
            return setExhausted();
        }
        // Tries to get the next value from the original (current) lookAheadIterator:
        if(lookAheadIterator.hasNext()) {
            // Pulls from the current sub-iterator; its exceptions reach LookAheadIterator.hasNext
            // and are wrapped there.
            lastValue = lookAheadIterator.next();
            return lastValue;
        }
        // No more elements, switches to the next in the chain:
        lookAheadIterator.close();
        // Each used-up sub-iterator is closed before the next one is requested. For example, with
        // sub-iterators [1,2] and [] and [3], the values are 1, 2, 3 and lastValue is 2 for both
        // later requests.
        lookAheadIterator = nextLookAheadIterator(lastValue);
        // No more elements in the chain, setting "exhausted" in LookAheadIterator:
        if(lookAheadIterator == null) {
            // Setting EXHAUSTED makes hasNext return false; lookAheadIterator stays null so
            // close() skips it.
            return setExhausted();
        }
        // Continue the search in the next:
        return lookAhead();
    }


}
