package com.beldetia.search.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Class to find the smallest ring containing a specified bond 
 * in a molecule using a breadth first search algorithm.
 * Costs of bonds cannot be taken into account, so the ring with shortest path is considered.
 * A size threshold can be given to speed up the computation, i.e. all rings with size larger
 * than the threshold are considered infinite. A selection bit array can be given the consider
 * only selected bonds, which may reduce computation time further.
 */
public final class SmallestRingMembershipFinder {

    /**
     * Array of ring sizes of the smallest ring containing the bond specified by the index in the array.
     */
    private final int [] smallestRing;
    /**
     * Maximum ring size, which is to be considered as finite.
     */
    private final int max;
    /**
     * Selection array specifying bonds to consider.
     */
    private final boolean[] select;

    /**
     * Creates a new instance that has a chance to find rings of all minimum sizes.
     * All bonds of the molecule are considered, hence the selection array contains bits set to true.
     * @param mol The molecule
     */
    public SmallestRingMembershipFinder(Molecule mol) {
        // Atom count as the threshold is a size no simple ring can exceed, so no ring is cut off.
        this(mol, mol.getAtomCount());
    }

    /**
     * Creates a new instance that has a chance to find rings of given maximum size.
     * All bonds of the molecule are considered, hence the selection array contains bits set to true.
     * @param mol The molecule
     * @param max Ring size threshold
     */
    public SmallestRingMembershipFinder(Molecule mol, int max) {
        this(mol, max,ArrayTools.createArray(mol.getBondCount(), true));
    }

    /**
     * Creates a new instance that has a chance to find rings of given maximum size but only
     * containing bond in the given selection array
     * @param mol The molecule
     * @param max Ring size threshold
     * @param selection Selection mask with selected bonds having a true value
     * @throws IllegalArgumentException if the length of the boolean array does not equals to the number of bonds
     */
    public SmallestRingMembershipFinder(Molecule mol, int max, boolean[] selection) {
        this.max = max;
        // Cloned so later changes to the caller's array do not affect results.
        select = selection.clone();
        if(select.length != mol.getBondCount()){
            throw new IllegalArgumentException("Given selection array should contain one boolean flag for each bond");
        }
        final int na = mol.getAtomCount();
        final int nb = mol.getBondCount();
        smallestRing = new int[nb];
        // No ring has fewer than 3 bonds, so a smaller threshold leaves every entry 0, meaning no
        // ring.
        if(max < 3){
            return;
        }

        final int queue[] = new int[na];
        final int ancestor[] = new int[na];
        final int dist[] = new int[na];

        for(int sb=0; sb < nb; ++sb){
            if(!select[sb]) {
                continue;
            }
            // The search grows from both ends of the bond at once, so each side needs only about
            // half the ring size; max 6 gives depth 3.
            int lmax = max/2;
            int qfront = 0;
            int qback = 0;
            final int sa1 = mol.indexOf(mol.getBond(sb).getAtom1());
            final int sa2 = mol.indexOf(mol.getBond(sb).getAtom2());
            // Both ends start at distance 1 with themselves as ancestor, which tags every later
            // atom by the side it was reached from.
            dist[sa1] = 1; 
            dist[sa2] = 1;
            ancestor[sa1] = sa1;
            ancestor[sa2] = sa2;
            queue[qback++] = sa1;
            queue[qback++] = sa2;
            while(qfront < qback) {
                int t = queue[qfront++];
                MolAtom tAtom = mol.getAtom(t);
                // Atoms are dequeued in distance order, so once one is too deep all remaining ones
                // are too.
                if(dist[t] > lmax) {
                    break;
                }
                for(int i=0; i < tAtom.getBondCount(); ++i){                    
                    if(!select[mol.indexOf(tAtom.getBond(i))]) {
                        continue;
                    }
                    int t2 = mol.indexOf(tAtom.getLigand(i));
                    if(dist[t2] == 0) {
                        queue[qback++] = t2;
                        ancestor[t2] = ancestor[t];
                        dist[t2] = dist[t]+1;
                    } 
                    else if(dist[t2] != 1 && dist[t] <= dist[t2] && ancestor[t] != ancestor[t2]){
                        int ringSize = dist[t]+dist[t2];
                        if(ringSize <= max && (smallestRing[sb] == 0 || smallestRing[sb] > ringSize)) {
                            smallestRing[sb] = ringSize;
                            // A ring is found, so deeper atoms can only give larger rings; the
                            // depth limit shrinks.
                            lmax = dist[t];
                        }
                    }
                }
            }
            // Only touched atoms are reset, keeping each bond's search proportional to the atoms
            // it visited rather than to the atom count.
            while(qback > 0) {
                dist[queue[--qback]]=0;
            }
        }
    }

    /**
     * Tells if bond at index was considered by the algorithm, i.e. if bond is in the selection.
     * @param index Index of the bond
     * @return True if bond is in the selection
     * @throws IllegalArgumentException if <code>index</code> is out of range
     */
    public boolean isInSelection(int index){
       if(index < 0 || index>=smallestRing.length) {
            throw new IllegalArgumentException("Invalid bond index");
       }
       return select[index];
    }


    /**
     * Tells whether finder has found a ring of size at most {@link #maxConsideredRingSize()}
     * containing the bond specified by the index.
     * @param index Index of the bond
     * @return True if there is a membership
     * @throws IllegalArgumentException if <code>index</code> is out of range
     * @throws IllegalArgumentException if bond is not in the selection
     */
    public boolean isRingBond(int index){
       if(index < 0 || index>=smallestRing.length) {
            throw new IllegalArgumentException("Invalid bond index");
       }
       if(!select[index]) {
           throw new IllegalArgumentException("Index is not part of the selection");
       }
       // 0 means no ring of at most max was found.
       return smallestRing[index] != 0;
    }


    /**
     * Gets the size of the smallest ring that contains the bond specified by the index.
     * @param index Index of the bond
     * @return Size of the smallest ring of at most {@link #maxConsideredRingSize()} containing the bond
     * @throws IllegalArgumentException if the bond is not in a ring of at most {@link #maxConsideredRingSize()}
     */
    public int smallestRingContainingBond(int index){
       if(!isRingBond(index)) {
            throw new IllegalArgumentException("Atom "+index+" is not a member of any ring of size at most "+max);
       }      
       return smallestRing[index];
    }


    /**
     * Gets the maximum ring size considered by the algorithm.
     * Rings larger than this threshold are considered infinitely large.
     * @return Maximum ring size, i.e. the size of the largest rings to be found by the algorithm.
     */
    public int maxConsideredRingSize() {
        return max;
    }

}
