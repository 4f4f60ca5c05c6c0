/*
 * Estimates how many bonding electrons the still-unassigned region bonds of a molecule need, using
 * a graph of region atoms and region bonds. The constructor builds that graph from BondEndPoints
 * and classifies ring bonds on the evolving generic tautomer. fixRegionBond checks both end atoms
 * for negative remaining valence, then removes the bond from the graph and logs the removal.
 * getMaxRemainingElectronCount resets node valences, peels off chain ends while assigning bond
 * orders, and adds an estimate for what is left. One atom index addresses all three molecules, so
 * their atom numbering must agree.
 */
package beldetia.sss.search.matcher.regionalized;

import beldetia.core.calculations.BondClassifier;
import beldetia.sss.search.matcher.RegionMatchingLogger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;
import org.jgrapht.graph.SimpleGraph;

public class ValenceChecker {


    /**
     * Holds the current bonds of the tautomer; calcRemainingValenceCountForAtom subtracts these
     * bonds from atom valences.
     */
    private EvolvingGenericTautomer evolvingGenericTautomerObj;

    /**
     * One region atom. remainingRegionDegree stays -1 until resetRegionGraph runs and is set to 0
     * once the node is processed. Only positive values count as unprocessed. Equality is by
     * identity and the hash is the atom index.
     */
    static class RegionNode {
        final int origGraphIndex;
        int remainingRegionDegree = -1;

        RegionNode(int origGraphIndex) {
            this.origGraphIndex = origGraphIndex;
        }

        public String toString() {
            return String.format(" o-%d d-%d", origGraphIndex,
                remainingRegionDegree);
        }

        public int hashCode() {
            return origGraphIndex;
        }
    }

    /**
     * One region bond, hashed by its bond index with identity equality. An estimatedBondType of 0
     * means no order has been assigned yet.
     */
    public static class RegionEdge {
        private final int origBondIdx;
        /**
         * valence included bond type
         */
        int estimatedBondType = 0;

        public RegionEdge(int bIdx) {
            this.origBondIdx = bIdx;
        }

        public int hashCode() {
            return origBondIdx;
        }

        public String toString() {
            return origBondIdx + " e-" + estimatedBondType;
        }

    }

    /**
     * SimpleGraph allows no loops and at most one edge between two nodes. Edges and nodes leave
     * this graph as bonds are fixed.
     */
    private Graph<RegionNode, RegionEdge> remainingRegionGraph = new SimpleGraph<RegionNode, RegionEdge>(
        RegionEdge.class);
    /**
     * Entries stay in this map after their edge has been removed from the graph.
     */
    private Map<Integer, RegionEdge> bondIdx2Edge;
    private Molecule kekuleOrigMol;
    private BondClassifier classifier;
    /**
     * Set from targetValenceGraph. It supplies bond end atoms, bond types and aromatic flags,
     * while valences come from kekuleOrigMol.
     */
    private Molecule originalGenericTautomer;
    private RegionMatcher regionMatcher;

    public ValenceChecker(HashSet<Regionalized.BondEndPoints> regionBondIndexes,
            Molecule targetValenceGraph, Molecule kekuleOrigMol,
            EvolvingGenericTautomer evolvingGenericTautomerObj,
            RegionMatcher regionMatcher) {

        this.originalGenericTautomer = targetValenceGraph;
        this.kekuleOrigMol = kekuleOrigMol;
        this.evolvingGenericTautomerObj = evolvingGenericTautomerObj;
        this.regionMatcher = regionMatcher;

        // ring bonds are classified on the evolving generic tautomer
        classifier = new BondClassifier();
        // classify is called only here, at construction time.
        classifier.classify(evolvingGenericTautomerObj.getMol());

        initRegionGraph(regionBondIndexes);
    }

    /**
     * The first pass creates one node per distinct atom index. The second pass adds one edge per
     * bond, because addEdge needs both nodes to be in the graph already.
     */
    private void initRegionGraph(HashSet<Regionalized.BondEndPoints> regionBondIndexes) {
        Map<Integer, RegionNode> orig2RegionNode = new HashMap<Integer, RegionNode>();
        for (Regionalized.BondEndPoints bondEndp : regionBondIndexes) {
            for (int origRegionIndex : new int[] { bondEndp.smaller,
                    bondEndp.larger }) {
                if (orig2RegionNode.get(origRegionIndex) == null) {
                    RegionNode newNode = new RegionNode(origRegionIndex);
                    orig2RegionNode.put(origRegionIndex, newNode);
                    remainingRegionGraph.addVertex(newNode);
                }
            }
        }

        bondIdx2Edge = new HashMap<Integer, RegionEdge>();
        for (Regionalized.BondEndPoints bondEndp : regionBondIndexes) {
            RegionEdge newEdge = new RegionEdge(bondEndp.bIdx);
            remainingRegionGraph.addEdge(orig2RegionNode.get(bondEndp.smaller),
                orig2RegionNode.get(bondEndp.larger), newEdge);
            bondIdx2Edge.put(bondEndp.bIdx, newEdge);
        }
    }

    /**
     * Returns false with the graph unchanged when either end atom already has a negative remaining
     * valence. tBondIdx must be a key of bondIdx2Edge.
     */
    public boolean fixRegionBond(int tBondIdx, int fixedType) {
        MolAtom[] sourceTargetEndPoints = new MolAtom[] {
                originalGenericTautomer.getBond(tBondIdx).getAtom1(),
                originalGenericTautomer.getBond(tBondIdx).getAtom2() };
        for (MolAtom endPoint : sourceTargetEndPoints) {
            int remainingValence = calcRemainingValenceCountForAtom(originalGenericTautomer
                .indexOf(endPoint));
            if (remainingValence < 0) {
                return false;
            }
        }

        RegionEdge valenceGraphEdge = bondIdx2Edge.get(tBondIdx);
        // The ends are read before removeEdge, because the graph no longer knows an edge once it
        // is removed.
        RegionNode node1 = remainingRegionGraph.getEdgeSource(valenceGraphEdge);
        RegionNode node2 = remainingRegionGraph.getEdgeTarget(valenceGraphEdge);

        remainingRegionGraph.removeEdge(valenceGraphEdge);

        RegionMatchingLogger logger = regionMatcher.getLogOut();
        logger.addChange(RegionMatchingLogger.createEdgeRemovalChange(
            remainingRegionGraph, valenceGraphEdge, node1, node2));

        // Nodes left without edges are dropped, so they are neither taken as terminal nodes nor
        // counted in the estimates.
        if (remainingRegionGraph.edgesOf(node1).isEmpty()) {
            remainingRegionGraph.removeVertex(node1);
        }
        if (remainingRegionGraph.edgesOf(node2).isEmpty()) {
            remainingRegionGraph.removeVertex(node2);
        }
        return true;
    }

    /**
     * Assigns bond orders to the remaining bonds and returns the required
     * electron count of the remaining part of the molecule
     *
     * @return required electron count
     */
    public int getMaxRemainingElectronCount() {
        // A previous run leaves degrees at 0 and estimates set, so every call starts from fresh
        // valences.
        resetRegionGraph();
        int eCount = 0;
        // Only nodes with exactly one edge start the walk. A graph made only of rings starts with
        // an empty list and goes straight to the cyclic estimate.
        LinkedList<RegionNode> terminalNodes = initTerminalNodes();

        while (!terminalNodes.isEmpty()) {
            // Nodes are taken from the end, so the walk is last-in first-out. A node can be queued
            // more than once and is checked again each time it is taken.
            RegionNode node = terminalNodes.removeLast();

            List<RegionNode> neighbours = getNonProcessedNeighbours(node);
            // A node with no unprocessed neighbours, or with several, is just marked processed and
            // adds no electrons.
            if (neighbours.size() == 1) {
                RegionNode neighbour = neighbours.get(0);
                RegionEdge edgeToNeighbour = remainingRegionGraph.getEdge(node,
                    neighbour);

                /*
                 * bond order = min(remaining valence of node, remaining
                 * valence of neighbour - its unprocessed neighbour count + 1)
                 */
                int bondTypeOfTerminalBond = calculateBondTypeOfTerminalBond(
                    node, neighbour, edgeToNeighbour);
                edgeToNeighbour.estimatedBondType = bondTypeOfTerminalBond;
                // A bond of order n adds 2n electrons; a double bond, for example, adds 4.
                eCount += 2 * bondTypeOfTerminalBond;
                node.remainingRegionDegree = 0;
                // The neighbour keeps only the valence left for its other bonds. Once it has a
                // single unprocessed neighbour left, it becomes a chain end itself.
                neighbour.remainingRegionDegree -= bondTypeOfTerminalBond;
                if (getNonProcessedNeighbours(neighbour).size() == 1) {
                    terminalNodes.add(neighbour);
                }
            } else {
                node.remainingRegionDegree = 0;
            }
            if (terminalNodes.isEmpty()) {
                // assign single bonds to nodes whose remaining degree equals
                // their unprocessed neighbour count
                eCount = addRingAtomsWithOnlySingleBonds(eCount, terminalNodes);
            }
        }
        eCount += getRemainingCyclicECount();
        return eCount;
    }

    private int calculateBondTypeOfTerminalBond(RegionNode terminalNode,
            RegionNode neighbour, RegionEdge edgeToNeighbour) {
        // The count includes the terminal node while its degree is still positive, hence the + 1,
        // which leaves one valence for each other neighbour. Example: terminal degree 2 and
        // neighbour degree 3 with two unprocessed neighbours give min(2, 3 - 2 + 1) = 2.
        int neighbourConnCount = getNonProcessedNeighbours(neighbour).size();
        int bondTypeOfTerminalBond = Math.min(terminalNode.remainingRegionDegree,
            neighbour.remainingRegionDegree - neighbourConnCount + 1);

        // Ring bonds are capped at order 2. A non-aromatic ring bond drops to 1 when it would be a
        // second double ring bond on the same carbon or nitrogen.
        if (classifier.isRingBond(terminalNode.origGraphIndex,
            neighbour.origGraphIndex)) {
            if ((originalGenericTautomer.getBond(edgeToNeighbour.origBondIdx)
                .getType()) == 4) {
                // aromatic ring bond
                bondTypeOfTerminalBond = 2;
            } else {
                bondTypeOfTerminalBond = Math.min(bondTypeOfTerminalBond, 2);
                kekuleOrigMol.getAtom(neighbour.origGraphIndex);
                if (isCumulatedDoubleRingBond(terminalNode,
                    edgeToNeighbour, bondTypeOfTerminalBond)) {
                    bondTypeOfTerminalBond = 1;
                }
            }
        }
        return bondTypeOfTerminalBond;
    }

    /**
     * True only when the proposed order is above 1, the terminal atom has atomic number 6 or 7,
     * and another of its edges is a ring bond with an estimated order above 1.
     */
    private boolean isCumulatedDoubleRingBond(RegionNode terminalNode,
            RegionEdge edgeToNeighbour, int bondTypeOfTerminalBond) {
        if (bondTypeOfTerminalBond > 1) {
            MolAtom origTerminalAtom = kekuleOrigMol.getAtom(terminalNode.origGraphIndex);
            if (origTerminalAtom.getAtno() <= 7
                    && origTerminalAtom.getAtno() >= 6) {
                for (RegionEdge edgeOfNode : remainingRegionGraph
                    .edgesOf(terminalNode)) {
                    if (edgeOfNode != edgeToNeighbour
                            && edgeOfNode.estimatedBondType > 1) {
                        RegionNode node1 = remainingRegionGraph
                            .getEdgeSource(edgeOfNode);
                        RegionNode node2 = remainingRegionGraph
                            .getEdgeTarget(edgeOfNode);
                        RegionNode edgeOtherEnd = (node1 == terminalNode) ? node2
                            : node1;
                        if (classifier.isRingBond(terminalNode.origGraphIndex,
                            edgeOtherEnd.origGraphIndex)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A node whose remaining degree equals its count of unprocessed neighbours can only take
     * single bonds to all of them. It adds 2 electrons per neighbour, and each neighbour loses one
     * valence. Neighbours with at most one unprocessed neighbour left are queued so the walk can
     * go on. Example: degree 2 with two unprocessed neighbours adds 4 electrons.
     */
    private int addRingAtomsWithOnlySingleBonds(int eCount,
            LinkedList<RegionNode> terminalNodes) {
        for (RegionNode nodeRing : remainingRegionGraph.vertexSet()) {
            List<RegionNode> ringNeighbours = getNonProcessedNeighbours(nodeRing);
            if (ringNeighbours.size() == nodeRing.remainingRegionDegree) {
                eCount += 2 * nodeRing.remainingRegionDegree;
                nodeRing.remainingRegionDegree = 0;
                for (RegionNode ringNeighbour : ringNeighbours) {
                    ringNeighbour.remainingRegionDegree -= 1;
                    if (getNonProcessedNeighbours(ringNeighbour).size() <= 1) {
                        terminalNodes.add(ringNeighbour);
                    }
                }
            }
        }
        return eCount;
    }

    private LinkedList<RegionNode> initTerminalNodes() {
        LinkedList<RegionNode> terminalNodes = new LinkedList<RegionNode>();
        for (RegionNode node : remainingRegionGraph.vertexSet()) {
            if (remainingRegionGraph.edgesOf(node).size() == 1) {
                terminalNodes.add(node);
            }
        }
        return terminalNodes;
    }

    /**
     * Both estimates cover only what the walk left: the open node degrees and the edges still at
     * order 0.
     */
    private int getRemainingCyclicECount() {
        int nodeDegreeEstimate = getNodeDegreeBasedEstimate();
        int edgeCountBasedEstimate = getEdgeCountBasedEstimate();
        return Math.min(edgeCountBasedEstimate, nodeDegreeEstimate);
    }

    private int getEdgeCountBasedEstimate() {
        int cyclicEdgeCount = 0;
        int acyclicEdgeCount = 0;
        for (RegionEdge edge : remainingRegionGraph.edgeSet()) {
            if (edge.estimatedBondType == 0) {
                int origSourceIndex = remainingRegionGraph.getEdgeSource(edge).origGraphIndex;
                int origTargetIndex = remainingRegionGraph.getEdgeTarget(edge).origGraphIndex;
                if (classifier.isRingBond(origSourceIndex, origTargetIndex)) {
                    cyclicEdgeCount += 1;
                } else {
                    acyclicEdgeCount += 1;
                }
            }
        }
        // unassigned ring bonds: 2 electrons each plus 2 for every second one;
        // unassigned chain bonds: 4 electrons each
        return (int)((cyclicEdgeCount * 2)
                + (Math.floor(cyclicEdgeCount / 2) * 2)
                + (4 * acyclicEdgeCount));
    }

    /**
     * Processed nodes contribute 0, so this sums the valence still open on the other nodes.
     */
    private int getNodeDegreeBasedEstimate() {
        int nodeDegreeEstimate = 0;
        for (RegionNode node : remainingRegionGraph.vertexSet()) {
            nodeDegreeEstimate += node.remainingRegionDegree;
        }
        return nodeDegreeEstimate;
    }

    /**
     * Sets each node's remaining degree to the remaining valence of its atom
     * and clears the estimated bond types of all edges.
     */
    private void resetRegionGraph() {
        for (RegionNode node : remainingRegionGraph.vertexSet()) {
            node.remainingRegionDegree = calcRemainingValenceCountForAtom(node.origGraphIndex);
        }
        for (RegionEdge edge : remainingRegionGraph.edgeSet()) {
            edge.estimatedBondType = 0;
        }
    }

    /**
     * Example: if getValence gives 4 and the atom has one double and one single bond to
     * non-hydrogen atoms, 4 - 2 - 1 = 1 remains. A bond type of 4 or more subtracts 1, and the
     * result can be negative.
     */
    private int calcRemainingValenceCountForAtom(int atomIndex) {
        if (originalAtomHasAromaticBond(atomIndex)) {
            // atoms with aromatic bonds get a fixed remaining valence
            return 5;
        }

        int valence = kekuleOrigMol.getAtom(atomIndex).getValence();
        MolAtom atom = evolvingGenericTautomerObj.getAtom(atomIndex);
        for (MolBond bond : atom.getBondArray()) {
            if (bond.getOtherAtom(atom).getAtno() == 1) // hydrogen
            {
                continue;
            }
            if (bond.getType() < 4) {
                valence -= bond.getType();
            } else {
                valence -= 1;
            }
        }
        return valence;
    }

    private boolean originalAtomHasAromaticBond(int atomIndex) {
        // Checks the original generic tautomer, not the evolving one, so the fixed value depends
        // only on the starting bonds.
        for (MolBond origBond : originalGenericTautomer.getAtom(atomIndex).getBondArray()) {
            if (origBond.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    // neighbours whose remaining degree is still positive
    private List<RegionNode> getNonProcessedNeighbours(RegionNode node) {
        List<RegionNode> neighbours = new LinkedList<RegionNode>();
        for (RegionEdge edge : remainingRegionGraph.edgesOf(node)) {
            RegionNode node1 = remainingRegionGraph.getEdgeSource(edge);
            RegionNode node2 = remainingRegionGraph.getEdgeTarget(edge);
            if (node1 == node) {
                if (node2.remainingRegionDegree > 0) {
                    neighbours.add(node2);
                }
            } else {
                if (node1.remainingRegionDegree > 0) {
                    neighbours.add(node1);
                }
            }
        }
        return neighbours;
    }

    /**
     * Returns the live graph, not a copy of it.
     */
    Graph<RegionNode, RegionEdge> getRemainingRegionGraph() {
        return remainingRegionGraph;
    }
}
