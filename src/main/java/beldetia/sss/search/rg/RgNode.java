package beldetia.sss.search.rg;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-atom of the R-group query's root structure, with its connections and the valid hits found
 * for it at the current root hit. The valid hits are the real hits followed, when present, by one
 * dummy hit standing for the R-atom left empty.
 */
public class RgNode {

    /** Index of the R-atom in the original query. */
    public int atomIndex;
    /** The R-group id (R1 is 1). */
    public int groupID;
    /** Number of bonds of the R-atom (attachment points used). */
    public int connectionCount;
    /**
     * Per connection: the ID of the root atom bonded to the R-atom (root index + 1), or
     * -(index of the other R-node + 1) when the R-atom is bonded to another R-atom.
     */
    public int[] outerAtomID;
    /** Per connection: query type of the bond to the outer atom. */
    public int[] connectingBondType;
    /**
     * Per connection: cis/trans constraints of a root double bond at the outer atom, each
     * {query CT, ID(outer), ID(other double bond atom), ID(its reference ligand)}.
     */
    public List<List<int[]>> rootCT = new ArrayList<>();
    /**
     * Per connection: cis/trans constraints of a root double bond between this node and another
     * R-node, each {query CT, ID(outer), ID(other double bond atom), other node index + 1,
     * connection index of the other node}.
     */
    public List<List<int[]>> rNodeCT = new ArrayList<>();

    private final List<RgNodeSearchHit> validHits = new ArrayList<>();
    private boolean hasDummy;

    public void clearValidHits() {
        validHits.clear();
        hasDummy = false;
    }

    /** Adds a real hit; it goes before the dummy hit if there is one. */
    public void addValidHit(RgNodeSearchHit hit) {
        // When the dummy is present it is always last, so a real hit goes in just before it. For
        // example, [h1, dummy] plus h2 gives [h1, h2, dummy].
        validHits.add(hasDummy ? validHits.size() - 1 : validHits.size(), hit);
    }

    /** Adds the dummy hit at the end (once). */
    public void addDummyHit() {
        // The flag keeps at most one dummy in the list.
        if (!hasDummy) {
            validHits.add(RgNodeSearchHit.dummy(connectionCount));
            hasDummy = true;
        }
    }

    public void removeDummyHit() {
        if (hasDummy) {
            // The dummy is always the last element, so removing the last entry removes it.
            validHits.remove(validHits.size() - 1);
            hasDummy = false;
        }
    }

    public RgNodeSearchHit getValidHit(int i) {
        return validHits.get(i);
    }

    /** Number of valid hits, the dummy included. */
    public int getValidHitCount() {
        return validHits.size();
    }

    public int getNonDummyValidHitCount() {
        return hasDummy ? validHits.size() - 1 : validHits.size();
    }
}
