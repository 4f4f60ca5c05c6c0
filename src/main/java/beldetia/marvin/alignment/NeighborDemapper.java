package beldetia.marvin.alignment;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WARNING: this operates with molecules with EXPLICIT HYDROGENS
 *
 */
class NeighborDemapper {
    private final int[][] ctab;
    private final int[] map;
    private final int[] atoms;
    private static Logger logger = Logger.getLogger(NeighborDemapper.class.getName());

    /**
     * WARNING: this operates with molecules with EXPLICIT HYDROGENS
     * @param ctab Adjacency table (with explicitly added hydrogens)
     * @param map must have -1s for unmapped parts
     * @param atoms atoms that have morphing neighborhood (i.e. they are chiral in
     * the two input molecule, but their neighborhood is changing from the MCS)
     * 
     */
    public NeighborDemapper(int[][] ctab, int[] map, int[] atoms) {
        this.ctab = ctab;
        this.map = map;
        this.atoms = atoms;
        // One map entry per atom. Every listed atom must have 3 or 4 neighbours, explicit
        // hydrogens included.
        Preconditions.checkArgument(ctab.length == map.length);
        
        for(int i = 0; i < atoms.length; ++i) {
            int l = ctab[atoms[i]].length;
            Preconditions.checkArgument(l == 3 || l == 4); //only accept 3 or 4-valenced atoms
        }
    }

    private static class NeighborFragment {
        private final int[] frag;
        private final int atomCount;
        List<Integer> neighbors; //neighbors of the center atom within this fragment
        
        public NeighborFragment(int[] frag, List<Integer> neighbors){
            this.frag = frag;
            int c = 0;
            for(int i : frag) {
                if(i > -1) c++;
            }
            this.atomCount = c;
            this.neighbors = neighbors;
        }
        public void removeMeFrom(int[] ret){
            for(int i = 0; i < frag.length; ++i){
                if(frag[i] > -1) ret[i] = -1;
            }
        }
        /**
         * Cyclic means the fragment touches the center atom through more than one neighbour, so it
         * closes a ring through the center.
         */
        boolean isCyclic(){
            return this.neighbors.size() > 1;
        }
    }

    private static int getCyclicSize(List<NeighborFragment> frags){
        int count = 0;
        for(NeighborFragment frag : frags){
            if(frag.isCyclic()) count += frag.atomCount;
        }
        return count;
    }

    private static int getAcyclicSize(List<NeighborFragment> frags){
        int count = 0;
        for(NeighborFragment frag : frags){
            if(!frag.isCyclic()) count += frag.atomCount;
        }
        return count;
    }
    
    private static void removeCyclic(List<NeighborFragment> frags, int[] ret){
        for(NeighborFragment frag : frags){
            if(frag.isCyclic()) frag.removeMeFrom(ret);
        }
    }

    private static void removeACyclic(List<NeighborFragment> frags, int[] ret){
        for(NeighborFragment frag : frags){
            if(!frag.isCyclic()) frag.removeMeFrom(ret);
        }
    }
    
    private List<NeighborFragment> getFragmentList(List<int[]> frags, int center){
        List<NeighborFragment> ret = new ArrayList<NeighborFragment>();
        for(int[] fragment : frags) {
            List <Integer> neighbors = new ArrayList<Integer>();
            for(int neighbor : ctab[center]) { //ctab H explicit
                if(fragment[neighbor] != -1) neighbors.add(neighbor);
            }
            // Fragments that do not touch the center atom are dropped.
            if(!neighbors.isEmpty()){
                ret.add(new NeighborFragment(fragment, neighbors));
            }
        }
        return ret;
    }

    private static class FragComparator implements Comparator<NeighborFragment> {

        @Override
        public int compare(NeighborFragment o1, NeighborFragment o2) {
            if(o1.atomCount < o2.atomCount) return -1;
            else if(o1.atomCount > o2.atomCount) return 1;
            return 0;
        }

    }

    private int mcsNeighborCountOf(int atom){
        int count = 0;
        for(int neigh : ctab[atom]){
            // Counts against the original map, not against ret, so demapping done for earlier
            // atoms does not lower this count.
            if(map[neigh] != -1) count++; //count mcs atom neighbors of changing molecule
        }
        return count;
    }

    public int[] demap() {
        if(logger.isLoggable(Level.FINE)){
            logger.log(Level.FINE,
                    "Atoms with changing chirality (index according to the "
                    + "toAlign molecule):\n" + Arrays.toString(atoms));
        }
        FragComparator fc = new FragComparator();
        // map keeps the original mapping, while ret collects the demapping done for earlier atoms.
        // Later fragment searches therefore see those atoms as unmapped.
        int[] ret = map.clone();
        for(int i = 0; i < atoms.length; ++i) {
            
            if(map[atoms[i]] != -1) {
                int mcsNeighborCount = mcsNeighborCountOf(atoms[i]);
                if(mcsNeighborCount >= 3) {
                // Unmapping the center splits its mapped neighbourhood into separate fragments.
                // The center is restored right after the search.
                ret[atoms[i]] = -1; //disconnect (for fragment search)
                FindFrags ff = new FindFrags(ctab, ret);
                List<NeighborFragment> frags = getFragmentList(ff.getFragments(), atoms[i]);
                ret[atoms[i]] = map[atoms[i]];  //reset
                if(logger.isLoggable(Level.FINE)){
                    String message = "Fragment count for " + atoms[i] + " is " +
                                   frags.size() + "\n";
                    message += "MCS Neighbor count for "+ atoms[i] + " is " +
                               mcsNeighborCount;
                    logger.log(Level.FINE, message);
                }
                if(frags.size() > 1) { //if only one fragment, don't rearrange it's mapping

                    // Ascending atom count. Equal sizes keep their list order, since the sort is
                    // stable.
                    Collections.sort(frags, fc);

                    NeighborFragment smallest = frags.get(0); // remove the two smallest sets
                    NeighborFragment secondSmallest = frags.get(1);

                    if(mcsNeighborCount == 4) {
                        // Example: fragments of sizes 1, 1, 4 and 7 lose the two single-atom ones.
                        if(frags.size() == 4){ // 4 neighbor : everything is mapped except itself
                            smallest.removeMeFrom(ret);
                            secondSmallest.removeMeFrom(ret);
                        }else if(frags.size() == 3){ // remove either cyclic and acyclic
                            // With four neighbours and three fragments, one fragment holds two
                            // neighbours. The side with fewer atoms in total is demapped, and on a
                            // tie the acyclic fragments go.
                            int cyclicSize = getCyclicSize(frags);
                            int aCyclicSize = getAcyclicSize(frags);
                            if(cyclicSize < aCyclicSize){ // the cyclic or acyclic fragment is only one
                                removeCyclic(frags, ret);
                            }else{
                                removeACyclic(frags, ret);
                            }
                        }else if(frags.size() == 2){ // one remains a 5-6 ring, so demap the other one if acyclic
                            // Demapped only when both fragments are cyclic. A cyclic fragment next
                            // to an acyclic one leaves the mapping as it is.
                            if(getAcyclicSize(frags) == 0) smallest.removeMeFrom(ret);
                        }
                    } else if(mcsNeighborCount == 3) {
                        smallest.removeMeFrom(ret);
                    }
                }
                }
            }
        }
        return ret;
    }
}
