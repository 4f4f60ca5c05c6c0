package beldetia.jchem.base.storage.acceptor;

import java.io.Serializable;

/**
 * Interface for testing of whether a specific integer is accepted,
 * 
 * Acceptance is a generalized meaning, 
 *  in some cases valid integer can be tested 
 *  in other cases already invalid or deleted integer can be also wanted 
 *  therefore the test content can be a test of validity of an Integer value, or something else.
 * 
 * This is an open future in order to allow additional search features, so future implementation 
 *  can do some more sophisticated test.
 */
public interface IdAcceptor extends Serializable {

    /**
     * Ids are long even where callers hold int vectors.
     */
    public boolean isAccepted(long value);
    /**
     * When true, every id must pass isAccepted, so callers may skip per-id tests; implementations
     * must keep the two consistent.
     */
    public boolean isEverythingAccepted();
}
