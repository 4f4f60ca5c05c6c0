package beldetia.sss.search.rg;

import beldetia.sss.search.SearchHit;

import java.util.Arrays;

/**
 * A valid hit of an R-node: a member hit placed onto the target, with the target atoms and bonds of
 * each of the node's connections (indexed by connection: 0 primary, 1 secondary).
 */
public class RgNodeSearchHit {

    /** The member hit restricted to the member's own atoms. */
    public SearchHit searchHit;
    /** The member that gave the hit; null for the dummy (empty) hit. */
    public RgMember rgMember;
    /** Target atom of the member side of each connection. */
    public int[] innerAtomIndexesInTarget;
    /** Target atom of the root (or other R-node) side of each connection. */
    public int[] outerAtomIndexesInTarget;
    /** Target bond of each connection. */
    public int[] connectingBondIndexesInTarget;

    public RgNodeSearchHit(SearchHit searchHit, int connectionCount) {
        this.searchHit = searchHit;
        innerAtomIndexesInTarget = new int[connectionCount];
        outerAtomIndexesInTarget = new int[connectionCount];
        connectingBondIndexesInTarget = new int[connectionCount];
        // -1 marks a connection not yet placed on the target. Bond indexes start as 0.
        Arrays.fill(innerAtomIndexesInTarget, -1);
        Arrays.fill(outerAtomIndexesInTarget, -1);
    }

    /** The empty hit of an R-node that is left unmatched (zero occurrence). */
    static RgNodeSearchHit dummy(int connectionCount) {
        RgNodeSearchHit h = new RgNodeSearchHit(new SearchHit(new int[0][]), connectionCount);
        // The dummy has an empty bond array whatever the connection count, while its atom arrays
        // keep connectionCount entries of -1.
        h.connectingBondIndexesInTarget = new int[0];
        return h;
    }
}
