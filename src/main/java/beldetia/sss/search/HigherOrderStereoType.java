package beldetia.sss.search;

/**
 * The kinds of stereo beyond tetrahedral centers and plain double bonds. The index orders them
 * and keeps them apart in sums (a record of index i weighs 10^i there).
 */
public enum HigherOrderStereoType {
    /** Cis/trans of an odd cumulene (C=C=C=C): the substituent pairs at its ends lie in one plane. */
    CUMULENE_CIS_TRANS(1),
    /** Cis/trans of a double bond in a ring of at least eight atoms. */
    RING_CIS_TRANS(2),
    /** Axial chirality of an allene or other even cumulene (C=C=C). */
    ALLENE_AXIAL(3),
    /** Atropisomerism of a hindered biaryl bond. */
    ATROP(4),
    /** Syn/anti substituent of a bridged bicycle. */
    BICYCLO(5);

    /**
     * Indexes run 1 to 5; a sum weighted 10^i keeps kinds apart only while each kind has fewer
     * than ten records.
     */
    private final int index;

    HigherOrderStereoType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
