package beldetia.jchem.base.storage.util;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.NoSuchElementException;

/**
 * Helper class to implement a ClosableExIterator, that can lookAhead minimum one element.
 *
 */
public abstract class LookAheadIterator<T> implements CloseableExIterator<T, PersistenceException> {

    // The state of lookAhead
    private enum State {
        /**
         * lookAhead not performed
         */
        UNSET,
        /**
         * lookAhead performed and cached the next element
         */
        SET,
        /**
         * lookAhead performed and chain ended
         */
        EXHAUSTED
    };

    /**
     * Starts UNSET so the first hasNext call triggers lookAhead; nothing is fetched at
     * construction.
     */
    private State state = State.UNSET;
    /**
     * Holds the element fetched by lookAhead while state is SET.
     */
    private T next;

    @Override
    public boolean hasNext() throws PersistenceException {
        // Repeated hasNext calls without next return the cached answer and never call lookAhead
        // twice.
        switch (state) {
            case EXHAUSTED:
                return false;
            case SET:
                return true;
            case UNSET:
                try {
                    // Any exception from lookAhead, including a PersistenceException, is wrapped
                    // in a new PersistenceException, and the state stays UNSET.
                    next = lookAhead();
                } catch (Exception pe) {
                    throw new PersistenceException(pe);
                }
                // lookAhead reports the end by calling setExhausted, not by its return value, so a
                // null element is still valid while the state is not EXHAUSTED.
                if (state == State.EXHAUSTED) {
                    return false;
                }
                state = State.SET;
                return true;
            default:
                // Unreachable while State has only three values; it guards against a new constant
                // added without a case.
                throw new IllegalStateException(state.name());
        }
    }

    @Override
    public T next() throws PersistenceException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to UNSET makes the next hasNext fetch a new element; the returned value stays
        // in the field until then.
        state = State.UNSET;
        return next;
    }

    /**
     * An implementation lookAhead function. The implementation MUST render the state to EXAHUSTED,
     * if no more values are available. To do that call the setExhausted() function for that.
     * @return the next element of the itearor
     * @throws Exception
     */
    protected abstract T lookAhead() throws Exception;

    /**
     * Set the iterator state to exhausted, thus when hasNext is called, it will always false.
     * (Methods, that calculate other stuffs may also call this, if they produce such result. It is
     * more efficient to actually do the calculation in lookAhead, than doing hasNext() and next()
     * @return null.
     */
    protected <R> R setExhausted() {
        // Once EXHAUSTED, nothing here resets the state, so hasNext returns false from then on.
        state = State.EXHAUSTED;
        // Returning null lets lookAhead end with "return setExhausted();" whatever its element
        // type is.
        return null;
    }
}
