package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Collects the aromatic rings of the molecule.
 * Aromatic rings does not include a ring that is not convex.
 * Provides a list of RingData objects that contains the datas
 * to calculate the ellipses for the aromatic rings of the molecule.
 */
public class AromaticRingCalculations {

    /**
     * Each ring is one SSSR ring kept as its bond stack; the stack object itself is the key into
     * aromaticRingVertexes, so identity matters, not content.
     */
    private final List<Stack<MolBond>> aromaticRings = new LinkedList<Stack<MolBond>>();
    private final Map<Stack<MolBond>, List<DPoint3>> aromaticRingVertexes = new HashMap<Stack<MolBond>, List<DPoint3>>();
    private final ColorCollection colors;

    /**
     * Constructor.
     * @param molgraph the molecule to consider
     * @param colors the color collection to use
     */
    public AromaticRingCalculations(MoleculeGraph molgraph, ColorCollection colors) {
        this.colors = colors;
        BitSet[] sssr = molgraph.getGraphUnion().getSSSRBondsAsBitSet();
        addDataFromSSSR(molgraph, sssr);
    }

    /**
     * A ring is kept only if every bond set in its SSSR bit set is aromatic and its vertexes form
     * a convex polygon in their stored coordinates.
     */
    private void addDataFromSSSR(MoleculeGraph molgraph, BitSet[] sssr) {
        for (int i = 0; i < sssr.length; i++) {
            // ... goes in rings ...
            // collects the aromatic rings information
            boolean aromatic = true;
            Stack<MolBond> aromBonds = new Stack<MolBond>();
            // Stops at the first non-aromatic bond, so aromBonds may hold only part of a ring;
            // such a stack is never stored because aromatic is then false.
            for (int j = 0; j < sssr[i].length() && aromatic; j++) {

                if (sssr[i].get(j) && (molgraph.getBond(j).getType() != MolBond.AROMATIC)) {
                    aromatic = false;
                } else if (sssr[i].get(j) && (molgraph.getBond(j).getType() == MolBond.AROMATIC)) {
                    aromBonds.push(molgraph.getBond(j));
                }
            }
            // Vertexes are computed even for rejected rings, so isConvex also runs on partial bond
            // stacks.
            List<DPoint3> orderedVertexes = getRingVertexesInOrder(aromBonds);
            if (aromatic && isConvex(orderedVertexes)) {
                aromaticRings.add(aromBonds);
                aromaticRingVertexes.put(aromBonds, orderedVertexes);
            }
        }

    }

    /**
     * Returns bonds that belong to an aromatic ring
     * @return The list of the bonds
     */
    public Collection<MolBond> getAromaticRingBonds() {
        Set<MolBond> aromaticBonds = new HashSet<MolBond>();
        for (Stack<MolBond> ring : aromaticRings) {
            for (int i = 0; i < ring.size(); i++) {
                MolBond b = ring.get(i);
                aromaticBonds.add(b);
            }
        }
        return aromaticBonds;
    }

    /**
     * Needs at least three vertexes; every consecutive triple, wrapping round the end, must turn
     * the same way as the first triple.
     */
    private boolean isConvex(List<DPoint3> orderedVertexes) {
        final int n = orderedVertexes.size();
        DPoint3 p1 = orderedVertexes.get(0);
        DPoint3 p2 = orderedVertexes.get(1);
        DPoint3 p3 = orderedVertexes.get(2);
        boolean firstTurn = isRightTurn(p1, p2, p3);
        for (int i = 1; i < n; i++) {
            p1 = orderedVertexes.get(i);
            p2 = orderedVertexes.get((i + 1) % n);
            p3 = orderedVertexes.get((i + 2) % n);
            if (firstTurn != isRightTurn(p1, p2, p3)) {
                return false;
            }
        }
        return true;
    }

    private List<DPoint3> getRingVertexesInOrder(Stack<MolBond> ringBonds) {
        List<DPoint3> vertexes = new LinkedList<DPoint3>();
        // empty ring: return empty vertex list
        if (ringBonds.isEmpty()) {
            return vertexes;
        }
        
        // Walks the ring from the top bond: starts at atom1, steps through atom2 and follows the
        // ring bond not just used until atom1 is reached again.
        MolBond start = ringBonds.peek();
        MolAtom lastVisited = start.getAtom2();
        MolBond other = start;
        vertexes.add(0, start.getAtom1().getLocation());
        // Ends only when the walk returns to the start atom, so the bonds must form a closed
        // cycle.
        while (!lastVisited.equals(start.getAtom1())) {
            for (MolBond b : lastVisited.getBondArray()) {
                // Picks the first bond at this atom that is in the ring and differs from the one
                // just used; in a simple cycle there is exactly one such bond.
                if (ringBonds.contains(b) && !b.equals(other)) {
                    other = b;
                    break;
                }
            }

            vertexes.add(lastVisited.getLocation());
            lastVisited = other.getOtherAtom(lastVisited);

        }
        return vertexes;
    }
    private static final double HALPF = 0.01;

    /**
     * Compares the direction of p1 to p2 with the direction of p2 to p3, with a tolerance of HALPF
     * radians; collinear triples fall to one side by the strict and non-strict bounds.
     */
    private boolean isRightTurn(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double alpha = p1.angle2D(p2.x, p2.y);
        double beta = p2.angle2D(p3.x, p3.y);
        if (alpha >= 0.0) {
            return (alpha - Math.PI + HALPF < beta) && (beta + HALPF <= alpha);
        } else {
            return !((alpha + HALPF <= beta) && (beta + HALPF < (alpha + Math.PI)));
        }
    }

    /**
     * Calculates the ellipses needed to draw aromatic rings
     * @param gpCalc the coordinate calculator to use for the calculations
     * @return list of the calculated RingData objects
     */
    public List<RingData> calculateAromaticRingCircles(GraphicalPointCalculator gpCalc) {
        List<RingData> ringDataList = new ArrayList<RingData>();
        // One RingData per stored ring, in SSSR order.
        for (Stack<MolBond> ringBonds : aromaticRings) {
            appendRingData(gpCalc, ringDataList, ringBonds);
        }

        return ringDataList;
    }

    private void appendRingData(GraphicalPointCalculator gpCalc, List<RingData> ringDataList, Stack<MolBond> ringBonds) {
        // calculate information about the ring (color, selection, etc...)
        RingDataCalculator rdCalc = new RingDataCalculator(gpCalc, ringBonds, aromaticRingVertexes.get(ringBonds), colors);
        ringDataList.add(rdCalc.getRingData());
    }

    /**
     * Calculates the ellipses needed to draw aromatic rings that contains the given bond
     * @param gpCalc the coordinate calculator to use for the calculations
     * @param bond the bond whose rings to draw
     * @return list of the calculated RingData objects
     */
    public List<RingData> calculateAromaticRingCirclesOfBond(GraphicalPointCalculator gpCalc, MolBond bond) {
        List<RingData> ringDataList = new ArrayList<RingData>();
        for (Stack<MolBond> ringBonds : aromaticRings) {
            // A bond shared by fused rings yields one entry for each ring containing it.
            if (ringBonds.contains(bond)) {
                appendRingData(gpCalc, ringDataList, ringBonds);
            }
        }

        return ringDataList;
    }
}
