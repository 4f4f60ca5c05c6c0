package beldetia.core.calculations;

import beldetia.struc.Smolecule;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * A class that is able to return the different ring sets (SSSR, CSSR) and
 * the additional information deriving from those (ring bonds, ring atoms...)
 *
 */
public final class SSSR implements Cloneable {

    /**
     * The molecule that the ring set belongs to.
     */
    private Smolecule molecule;

    /**
     * The atoms of each SSSR ring
     */
    private int[][] sssrAtoms;

    /**
     * The atoms of each extra CSSR ring (derived from the SSSR rings)
     */
    private int[][] cssrExtraAtoms;

     /**
     * The bonds of each SSSR ring
     */
    private BitSet[] sssrBondsAsBitSet;

    /**
     * The SSSR rings, each stored as a bit set of bond indices packed into longs.
     * The ring bond set of the molecule is the union of the bond sets of all
     * rings in the SSSR.
     */
    private long[][] sssrRings;
    /**
     * The extra CSSR rings derived from the SSSR, in the same packed-long bond format as
     * sssrRings; empty when the SSSR has at most one ring.
     */
    private long[][] cssrExtraRings;

    /**
     * all bonds belonging to any ring
     */
    private BitSet bondBitSet;

    /**
     * Asociates with each atom the size of the smallest ring it belongs to.
     */
    private transient int[] smallestRingSizeForAtoms;

    /**
     * The ring indices each atom belongs to
     */
    private transient int[][] sssrForAtoms;

    /**
     * Leaves the molecule null, so every lazy getter here would fail until a molecule is supplied.
     */
    @Deprecated
    public SSSR() {
        smallestRingSizeForAtoms = null;
        sssrForAtoms = null;
    }

    /**
     * All ring data is computed lazily on first request and then cached; the molecule must not
     * change afterwards or the cache goes stale.
     */
    public SSSR(Smolecule mol) {
        smallestRingSizeForAtoms = null;
        sssrForAtoms = null;
        molecule = mol;
    }

    /**
     * Provides the atoms of all rings in the ring set - when there are more SSSR rings
     * returns their concatenation
     */
    public int[][] getSSSR() {
        setSSSRRingAtoms();
        return sssrAtoms;
    }

    /**
     * Collects all rings' atoms even when ring systems are present, but
     * does not need to re-calculate them if they were calculated once already.
     *
     * @return all cyclic atoms ({SSSR atoms, CSSR extra atoms})
     */
    public int[][] getCSSR() {
        setSSSRRingAtoms();
        setCSSRRingAtoms();
        return concat(sssrAtoms, cssrExtraAtoms);
    }

    /**
     * Provides the bonds of all rings in the ring set - when there are more SSSR rings
     * returns their concatenation.
     */
    public int[][] getSSSRBonds() {
        setSSSRBondsAsBitSet();
        return convertToIntArray(sssrBondsAsBitSet);
    }

    /**
     * Turns each bond bit set into a sorted array of its set bond indices, keeping ring order.
     */
    private int[][] convertToIntArray(BitSet[] bitSets) {
        int[][] intArray = new int[bitSets.length][];

        int rCount = 0;
        for (BitSet set : bitSets) {
            intArray[rCount] = new int[set.cardinality()];
            int bCount = 0;
            for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
                intArray[rCount][bCount++] = i;
            }
            rCount++;
        }

        return intArray;

    }

    public BitSet[] getSSSRBondsAsBitSet() {

        setSSSRBondsAsBitSet();
        return sssrBondsAsBitSet;
    }

     /**
      * Unpacks each packed ring into a BitSet by testing every bond index below the molecule's
      * bond count.
      */
     private void setSSSRBondsAsBitSet() {
        if (sssrBondsAsBitSet == null) {
            setSSSRRings();
            sssrBondsAsBitSet = new BitSet[sssrRings.length];
            for (int r = 0; r < sssrRings.length; r++) {
                sssrBondsAsBitSet[r] = new BitSet(molecule.getBondCount());
                for (int i = 0; i < molecule.getBondCount(); i++) {
                    if (SSSRCalculator.get(i, sssrRings[r])) {
                        sssrBondsAsBitSet[r].set(i);
                    }
                }
            }
        }
    }

    /**
     * Deep copies every cached array so the two instances never share mutable state; nothing is
     * copied unless the other instance has computed its SSSR rings.
     */
    public SSSR(Smolecule mol, SSSR other) {
        molecule = mol;
        smallestRingSizeForAtoms = null;
        sssrForAtoms = null;
        if (other.sssrRings != null) {
            sssrAtoms = copyMatrix(other.sssrAtoms);
            cssrExtraAtoms = copyMatrix(other.cssrExtraAtoms);
            sssrBondsAsBitSet = copyBitSetArray(other.sssrBondsAsBitSet);
            sssrRings = copyMatrix(other.sssrRings);
            cssrExtraRings = copyMatrix(other.cssrExtraRings);
            if (other.bondBitSet != null) {
                bondBitSet = new BitSet();
                bondBitSet.or(other.bondBitSet);
            }
            if (other.smallestRingSizeForAtoms != null) {
                smallestRingSizeForAtoms = Arrays.copyOf(other.smallestRingSizeForAtoms, other.smallestRingSizeForAtoms.length);
            }
            sssrForAtoms = copyMatrix(other.sssrForAtoms);
        }
    }

    private BitSet[] copyBitSetArray(BitSet[] from) {
        BitSet[] to = null;
        if (from != null) {
            to = new BitSet[from.length];
                for (int i = 0; i < from.length; i++) {
                    to[i] = (BitSet) from[i].clone();
                }
        }
        return to;
    }

    private int[][] copyMatrix(int[][] from) {
        int[][] to = null;
        if (from != null) {
            to = new int[from.length][];
            for (int i = 0; i < from.length; i++) {
                to[i] = new int[from[i].length];
                System.arraycopy(from[i], 0, to[i], 0, from[i].length);
            }
        }
        return to;
    }

    private long[][] copyMatrix(long[][] from) {
        long[][] to = null;
        if (from != null) {
            to = new long[from.length][];
            for (int i = 0; i < from.length; i++) {
                to[i] = new long[from[i].length];
                System.arraycopy(from[i], 0, to[i], 0, from[i].length);
            }
        }
        return to;
    }

    /**
     * Pushes exactly eight entries, in a fixed order that restoreCache reads back; the two methods
     * must change together.
     */
    public void saveCache(List<Object> list) {
        list.add(sssrAtoms);
        list.add(cssrExtraAtoms);
        list.add(sssrBondsAsBitSet);
        list.add(sssrRings);
        list.add(cssrExtraRings);
        list.add(bondBitSet);
        list.add(smallestRingSizeForAtoms);
        list.add(sssrForAtoms);
    }

    /**
     * Consumes exactly eight entries in the order saveCache wrote them; any entry may be null,
     * meaning "not yet computed".
     */
    public void restoreCache(Iterator<Object> iterator) {
        sssrAtoms = (int[][]) iterator.next();
        cssrExtraAtoms = (int[][]) iterator.next();
        sssrBondsAsBitSet = (BitSet[]) iterator.next();
        sssrRings = (long[][]) iterator.next();
        cssrExtraRings = (long[][]) iterator.next();
        bondBitSet = (BitSet) iterator.next();
        smallestRingSizeForAtoms = (int[]) iterator.next();
        sssrForAtoms = (int[][]) iterator.next();
    }

    private void setCSSRRingAtoms() {
        if (cssrExtraAtoms == null) {
            setCSSRRings();
            cssrExtraAtoms = SSSRCalculator.fillRingAtoms(molecule, cssrExtraRings);
        }
    }

    /**
     * The packed rings are computed first because the atom lists are derived from them.
     */
    private void setSSSRRingAtoms() {
        setSSSRRings();
        if (sssrAtoms == null) {
            sssrAtoms = SSSRCalculator.fillRingAtoms(molecule, sssrRings);
        }
    }

    /**
     * Copies only the row references, so the result shares its inner arrays with the inputs.
     */
    private  static int[][] concat(final int[][] ... arrays) {
            int length = 0;
            for (int[][] array : arrays) {
                length += array.length;
            }
            final int[][] concatenated = new int[length][];
            int currentPos = 0;
            for (int[][] array : arrays) {
                System.arraycopy(array, 0, concatenated, currentPos, array.length);
                currentPos += array.length;
            }
            return concatenated;
    }

    public final int getSSSRCount() {
        setSSSRRings();
        return sssrRings.length;
    }

    /**
     * The CSSR count includes the SSSR rings plus the extra rings.
     */
    public final int getCSSRCount() {
        setCSSRRings();
        return sssrRings.length + cssrExtraRings.length;
    }

    /**
     * Returns the union of the SSSR ring bonds as bits packed into longs.
     * Use getBondBitSet instead.
     */
    @Deprecated
    public final long[] getBondSet() {
        setSSSRRings();
        return getUnionOfRings();
    }

    /**
     * One long per 64 bonds, plus one; for example 64 bonds give 2 words and 10 bonds give 1. Each
     * ring is assumed to have at least as many words.
     */
    private long[] getUnionOfRings() {
        long[] ringBonds = new long[molecule.getBondCount() / 64 + 1];
        int rbl = ringBonds.length;
        for (long[] sssrRing : sssrRings) {
            for (int i = 0; i < rbl; i++) {
                ringBonds[i] |= sssrRing[i];
            }
        }
        return ringBonds;
    }

    public final BitSet getBondBitSet() {
        setBondBitSet();
        return bondBitSet;
    }

    /**
     * Reuses the per-ring BitSets when they already exist and falls back to the packed union
     * otherwise; both paths yield the same bonds.
     */
    private void setBondBitSet() {
        if (bondBitSet == null) {
            bondBitSet = new BitSet(molecule.getBondCount());// an empty set of bonds is created, having the size of the molecule's bonds
            if (sssrBondsAsBitSet != null) {
                for (BitSet ring : sssrBondsAsBitSet) {
                    bondBitSet.or(ring);
                }
            } else {
                setSSSRRings();
                long[] union = getUnionOfRings();
                for (int i = 0; i < molecule.getBondCount(); i++) {
                    if (SSSRCalculator.get(i, union)) {
                        bondBitSet.set(i);
                    }
                }
            }
        }
    }

    private void setSSSRRings() {
        if (sssrRings == null) {
            sssrRings = new SSSRCalculator(molecule).getSSSRRings();
        }
    }

    /**
     * A single ring has no combinations, so the calculator is skipped and an empty array is
     * stored, keeping the field non-null.
     */
    private void setCSSRRings() {
        if (cssrExtraRings == null) {
            setSSSRRings();
            cssrExtraRings = sssrRings.length > 1 ?
                new SSSRCalculator(molecule).generateCSSRfromSSSR(sssrRings) : new long[0][0];
        }
    }

    /**
     * Provides SSSR ring indices each atom belongs to
     */
    public int[][] getSSSRForAtoms() {
        setSSSRForAtoms();
        return sssrForAtoms;
    }

    /**
     * Two passes: first count each atom's rings to size its row exactly, then reset the counters
     * and fill in ring indices. Atoms in no ring get an empty row, never null.
     */
    private void setSSSRForAtoms() {
        if (sssrForAtoms == null) {
            setSSSRRingAtoms();
            int sssrl = sssrAtoms.length;
            int nc = molecule.getAtomCount();
            sssrForAtoms = new int[nc][];
            int[] rl = new int[nc];
            for (int i = 0; i < sssrl; i++) {
                int[] r = sssrAtoms[i];
                int ringl = r.length;
                for (int j = 0; j < ringl; j++) {
                    int idx = r[j];
                    rl[idx]++;
                }
            }
            for (int i = 0; i < nc; i++) {
                sssrForAtoms[i] = new int[rl[i]];
                rl[i] = 0;
            }
            for (int i = 0; i < sssrl; i++) {
                int[] r = sssrAtoms[i];
                int ringl = r.length;
                for (int j = 0; j < ringl; j++) {
                    int idx = r[j];
                    sssrForAtoms[idx][rl[idx]] = i;
                    rl[idx]++;
                }
            }
        }
    }

    public int[] getSmallestRingSizeForAtoms() {
        setSmallestRingSizeForAtoms();
        return smallestRingSizeForAtoms;
    }

    /**
     * 0 marks an atom in no ring; otherwise it holds the smallest ring length seen. For example an
     * atom in a 6 and a 5 ring ends at 5.
     */
    private void setSmallestRingSizeForAtoms() {
        if (smallestRingSizeForAtoms == null) {
            setSSSRRingAtoms();
            smallestRingSizeForAtoms = new int[molecule.getAtomCount()];
            int sssrl = sssrAtoms.length;
            for (int i = 0; i < sssrl; i++) {
                int[] r = sssrAtoms[i];
                int rl = r.length;
                for (int j = 0; j < rl; j++) {
                    int idx = r[j];
                    smallestRingSizeForAtoms[idx] =
                        smallestRingSizeForAtoms[idx] != 0 &&
                        smallestRingSizeForAtoms[idx] <= rl ?
                            smallestRingSizeForAtoms[idx] : rl;
                }
            }
        }
    }

}
