package beldetia.sss.search.matcher;

/**
 * A query bond mapped to a target bond, with the atoms at their ends (molecule indexes; atom 1
 * of the query bond is mapped to atom 1 of the target bond).
 */
public class BondPair {
    public int qBondIdx;
    /**
     * Atom 1 pairs with target atom 1 and atom 2 with target atom 2. Swapping the ends on one side
     * maps the bond the other way round.
     */
    public int qAtom1Idx;
    public int qAtom2Idx;
    public int tBondIdx;
    public int tAtom1Idx;
    public int tAtom2Idx;

    public BondPair(int qBondIdx, int qAtom1Idx, int qAtom2Idx, int tBondIdx, int tAtom1Idx, int tAtom2Idx) {
        this.qBondIdx = qBondIdx;
        this.qAtom1Idx = qAtom1Idx;
        this.qAtom2Idx = qAtom2Idx;
        this.tBondIdx = tBondIdx;
        this.tAtom1Idx = tAtom1Idx;
        this.tAtom2Idx = tAtom2Idx;
    }
}
