/*
 * Declares queries for bond ring membership and aromatic and aliphatic ring lists.
 */
package beldetia.marvin.alignment;

interface RingDetector {



    boolean isRingBond(int bondSeq);

    int[][] aromaticRings();

    int[][] aliphaticRings();

}
