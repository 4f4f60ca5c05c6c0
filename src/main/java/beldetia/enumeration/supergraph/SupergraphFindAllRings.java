package beldetia.enumeration.supergraph;

import beldetia.core.calculations.FindAllRings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Ring finder that, when the graph is a Supergraph, judges edge compatibility by the supergraph's
 * own compatibility test instead of the inherited rule.
 */
public class SupergraphFindAllRings extends FindAllRings {

    /**
     * Null whenever the current graph is not a Supergraph; every override below falls back to the
     * superclass in that case.
     */
    private Supergraph supergraph = null;
    
    /**
     * Creates a new, uninitialized object. To initialize call the
     * {@link #setGraph(beldetia.struc.MoleculeGraph)} method.
     */
    public SupergraphFindAllRings() {}

    /**
     * Creates a new, initialized object.
     * 
     * @param graph the molecule for the search
     */
    public SupergraphFindAllRings(MoleculeGraph graph) {
        super(graph);
        // Must follow super(graph) so the supergraph field matches the graph the superclass
        // stored.
        setSupergraph(graph);
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public void setGraph(MoleculeGraph graph) {
        super.setGraph(graph);
        // Called after super.setGraph so a non-Supergraph graph clears any supergraph left from an
        // earlier call.
        setSupergraph(graph);
    }
    
    private void setSupergraph(MoleculeGraph graph) {
        if (graph instanceof Supergraph) {
            this.supergraph = (Supergraph) graph;
        } else {
            this.supergraph = null;
        }
    }
    
    /**
     * For a supergraph, checks compatibility of the original neighbours in the
     * supergraph; otherwise uses the superclass method.
     */
    @Override
    protected boolean checkEdgeCompatibility(BitSet labelN1, BitSet labelN2,
            int idx, int e1OtherIdx, int e2OtherIdx) {
        
        if (supergraph == null) {
            return super.checkEdgeCompatibility(labelN1, labelN2, idx, e1OtherIdx, e2OtherIdx);
        }

        // Each edge is mapped to a neighbour of idx before the compatibility test; a -1 result
        // reaches isCompatible unchanged.
        int idx1 = getOriginalNeighbour(labelN1, idx, e1OtherIdx);
        int idx2 = getOriginalNeighbour(labelN2, idx, e2OtherIdx);
        return supergraph.isCompatible(idx1, idx2);
    }
    
    /**
     * The method takes an atom index <code>idx</code> and one of it's neighbour
     * indices <code>otherIdx</code> (only temporary), and also the index of a 
     * neighbour of <code>otherIdx</code> <code>x</code>, and returns 
     * the index of one of the neighbours in the original supergraph of the atom
     * originally referred as <code>idx</code>. <code>otherIdx</code> and 
     * <code>x</code> both can be any atom, but the atom <code>idx</code> is only
     * one of the neighbours of <code>otherIdx</code>, hence this neighbour will
     * be returned, which is not <code>otherIdx</code> itself.
     * 
     * @param labelN neighbours of <code>x</code>
     * @param idx a vertex index
     * @param otherIdx index of a neighbour of atom <code>idx</code>
     * @return One of the neighbours in the original supergraph of <code>idx</code>
     */
    private int getOriginalNeighbour(BitSet labelN, int idx, int otherIdx) {
        
        if (labelN == null) {
            // With no neighbour label the given other index is used directly.
            return otherIdx;
        }
        
        MolAtom atom = supergraph.getAtom(idx);
        int count = atom.getBondCount();
        // Returns the first ligand of idx, in bond order, whose index is set in labelN, so which
        // neighbour is chosen depends on bond order when several match.
        for (int j = 0; j < count; j++) {
            int nindex = supergraph.indexOf(atom.getLigand(j));
            if (labelN.get(nindex)) {
                return nindex;
            }
        }
        // No ligand of idx is in labelN.
        return -1;
    }
    
    /**
     * Returns all non-aromatic rings within the current molecule.
     * 
     * @return All non-aromatic rings of the current molecule.
     */
    public int[][] getNonAromRings() {
        // Uses ringIdxes as filled by the superclass; the result is empty when no ring passes the
        // filter.
        List<int[]> list = new ArrayList<int[]>(ringIdxes.length);
        for (int i = 0; i < ringIdxes.length; i++) {
            if (!isAromatic(ringIdxes[i])) {
                list.add(ringIdxes[i]);
            }
        }
        int[][] nonAromRingIdxes = new int[list.size()][];
        list.toArray(nonAromRingIdxes);
        return nonAromRingIdxes;
    }

    /**
     * Returns all aromatic rings within the current molecule.
     * 
     * @return All aromatic rings of the current molecule.
     */
    public int[][] getAromRings() {
        List<int[]> list = new ArrayList<int[]>(ringIdxes.length);
        for (int i = 0; i < ringIdxes.length; i++) {
            if (isAromatic(ringIdxes[i])) {
                list.add(ringIdxes[i]);
            }
        }
        int[][] aromRingIdxes = new int[list.size()][];
        list.toArray(aromRingIdxes);
        return aromRingIdxes;
    }
    
    /**
     * Lets superclass code that calls getGraph see the Supergraph instance itself.
     */
    @Override
    protected MoleculeGraph getGraph() {
        return supergraph == null ? super.getGraph() : supergraph;
    }

}
