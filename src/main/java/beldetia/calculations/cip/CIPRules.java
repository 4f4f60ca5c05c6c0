package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Ranks the ligands of a stereo center by the CIP sequence rules on its hierarchical digraph:
 * 1a atomic number, 1b root distance of duplicated atoms, 2 mass, 3 seqCis before seqTrans,
 * 4a stereogenic before non-stereogenic, 4b like before unlike pairs, 4c r before s, 5 R before S.
 * Each rule is applied to the whole digraph, sphere by sphere, before the next rule is tried; the
 * branches of a sphere are compared in the order their parents were ranked.
 * <p>
 * A ranking that needed rule 5 marks the center pseudo-asymmetric.
 */
public class CIPRules {

    /** Spheres explored below the compared ligands. */
    private static final int MAX_SPHERES = 16;

    /** Set when a ranking needed rule 5. */
    public boolean pseudoAsymmetric;

    /** The ranked ligand order of a center. */
    public static class CIPOrderResult {
        /** True if two ligands could not be told apart. */
        public boolean equality;
        /** The ligand indexes, highest priority first; indexes from the atom count up are hydrogens. */
        public int[] order;
    }

    /** The rules of one ranking, in the order they are applied. */
    public static class CIPRulesCollection {
        private final List<Comparator<CIPObject>> rules = new ArrayList<>();
        private final Comparator<CIPObject> rule5;

        public CIPRulesCollection(DigraphConstructor dc) {
            // Every comparator here returns a negative value when its first node ranks higher.
            // Passing b first sorts by falling atomic number, so O (8) before C (6) gives
            // compare(6, 8) < 0.
            rules.add((a, b) -> Integer.compare(b.getAtno(), a.getAtno()));
            // Rule 1b is inserted before mass, so it decides only after rule 1a has tied on the
            // whole digraph.
            rules.add(CIPRules::compareDuplicates);
            rules.add((a, b) -> Double.compare(mass(dc, b), mass(dc, a)));
            rules.add((a, b) -> Integer.compare(cisTransRank(dc, b), cisTransRank(dc, a)));
            rules.add(new Rule4aComparator(this, dc));
            rules.add(new Rule4bComparator(this, dc));
            rules.add(new Rule4cComparator(this, dc));
            // The rule 5 instance is kept by itself so that rank() can tell, by identity, whether
            // rule 5 decided a pair.
            rule5 = new Rule5Comparator(this, dc);
            rules.add(rule5);
        }

        List<Comparator<CIPObject>> rules() {
            return rules;
        }
    }

    /** The result of ranking a list of nodes. */
    static final class Ranking {
        final List<CIPObject> nodes;
        final boolean tie;

        Ranking(List<CIPObject> nodes, boolean tie) {
            this.nodes = nodes;
            this.tie = tie;
        }
    }

    /**
     * Ranks the ligands of the root.
     * @return the order, highest priority first, and whether two ligands tied
     */
    public CIPOrderResult calculateOrders(CIPObject root, DigraphConstructor dc) {
        Ranking r = rank(new ArrayList<>(root.getChildren()), dc, new CIPRulesCollection(dc));
        CIPOrderResult result = new CIPOrderResult();
        result.equality = r.tie;
        result.order = new int[r.nodes.size()];
        for (int k = 0; k < result.order.length; k++) {
            result.order[k] = r.nodes.get(k).getIndex();
        }
        return result;
    }

    /** @return true if the last ranking needed rule 5 */
    public boolean isPseudoAsymmetric() {
        return pseudoAsymmetric;
    }

    /** Sorts the nodes by priority (insertion sort: later rules need not be transitive). */
    Ranking rank(List<CIPObject> nodes, DigraphConstructor dc, CIPRulesCollection rc) {
        List<CIPObject> sorted = new ArrayList<>(nodes);
        for (int i = 1; i < sorted.size(); i++) {
            CIPObject x = sorted.get(i);
            int j = i - 1;
            // The strict > 0 keeps nodes that compare equal in their input order, so ties stay
            // stable.
            while (j >= 0 && decide(sorted.get(j), x, rc) > 0) {
                sorted.set(j + 1, sorted.get(j));
                j--;
            }
            sorted.set(j + 1, x);
        }
        boolean tie = false;
        // Only neighbours in the sorted list are checked: a tie means some adjacent pair is equal
        // under every rule.
        for (int i = 0; i + 1 < sorted.size(); i++) {
            int rule = decidingRule(sorted.get(i), sorted.get(i + 1), rc);
            if (rule < 0) {
                tie = true;
            } else if (rc.rules().get(rule) == rc.rule5) {
                // The flag is only ever set here, so it stays true for every later ranking by this
                // object.
                pseudoAsymmetric = true;
            }
        }
        return new Ranking(sorted, tie);
    }

    private int decide(CIPObject a, CIPObject b, CIPRulesCollection rc) {
        for (Comparator<CIPObject> rule : rc.rules()) {
            // Each rule is run over the whole digraph before the next rule is tried.
            int c = compareBranches(a, b, rule);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private int decidingRule(CIPObject a, CIPObject b, CIPRulesCollection rc) {
        List<Comparator<CIPObject>> rules = rc.rules();
        for (int k = 0; k < rules.size(); k++) {
            if (compareBranches(a, b, rules.get(k)) != 0) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Compares two branches by one rule, sphere by sphere.
     * @return negative if {@code a} ranks higher
     */
    static int compareBranches(CIPObject a, CIPObject b, Comparator<CIPObject> rule) {
        return compareBranches(a, b, rule, MAX_SPHERES);
    }

    private static int compareBranches(CIPObject a, CIPObject b, Comparator<CIPObject> rule, int spheres) {
        int c = rule.compare(a, b);
        // With no spheres left, only the two nodes themselves are compared.
        if (c != 0 || spheres == 0) {
            return c;
        }
        List<CIPObject> layerA = List.of(a);
        List<CIPObject> layerB = List.of(b);
        // Breadth-first walk. The k-th node of one layer is paired with the k-th node of the
        // other, in ranked order. The walk stops when both layers are empty or the sphere budget
        // is spent.
        for (int s = 0; s < spheres && !(layerA.isEmpty() && layerB.isEmpty()); s++) {
            List<CIPObject> nextA = new ArrayList<>();
            List<CIPObject> nextB = new ArrayList<>();
            int n = Math.max(layerA.size(), layerB.size());
            for (int k = 0; k < n; k++) {
                // Children are ranked by the same rule before pairing, with the budget shrunk by
                // the spheres already walked.
                List<CIPObject> ga = k < layerA.size() ? sortedChildren(layerA.get(k), rule, spheres - s - 1) : List.of();
                List<CIPObject> gb = k < layerB.size() ? sortedChildren(layerB.get(k), rule, spheres - s - 1) : List.of();
                int m = Math.max(ga.size(), gb.size());
                for (int i = 0; i < m; i++) {
                    // The branch that runs out of children first ranks lower. If a has 2 children
                    // and b has 3, the result at i = 2 is 1, meaning b is higher.
                    if (i >= ga.size()) {
                        return 1;
                    }
                    if (i >= gb.size()) {
                        return -1;
                    }
                    c = rule.compare(ga.get(i), gb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                nextA.addAll(ga);
                nextB.addAll(gb);
            }
            layerA = nextA;
            layerB = nextB;
        }
        return 0;
    }

    private static List<CIPObject> sortedChildren(CIPObject node, Comparator<CIPObject> rule, int spheres) {
        CIPObject[] ch = node.getChildren().toArray(new CIPObject[0]);
        if (ch.length > 1) {
            // insertion sort, stable and safe for the stateful rules
            for (int i = 1; i < ch.length; i++) {
                CIPObject x = ch[i];
                int j = i - 1;
                // Sorting siblings looks at most 2 spheres deeper, which bounds the nested
                // recursion.
                while (j >= 0 && compareBranches(ch[j], x, rule, Math.min(spheres, 2)) > 0) {
                    ch[j + 1] = ch[j];
                    j--;
                }
                ch[j + 1] = x;
            }
        }
        return Arrays.asList(ch);
    }

    /** Rule 1b: of two duplicates, the one whose original is nearer the root ranks higher. */
    private static int compareDuplicates(CIPObject a, CIPObject b) {
        // If only one node is a duplicate, or neither, rule 1b does not decide.
        if (a.isDuplicate() && b.isDuplicate()) {
            return Integer.compare(a.getDuplicateOfDepth(), b.getDuplicateOfDepth());
        }
        return 0;
    }

    private static double mass(DigraphConstructor dc, CIPObject n) {
        if (n.getIndex() >= dc.getAtomCount()) {
            // Indexes from the atom count up are hydrogens.
            return 1.008;
        }
        MolAtom a = dc.getMolecule().getAtom(n.getIndex());
        // A set mass number, meaning an isotope, takes precedence over the element's mass.
        return a.getMassno() > 0 ? a.getMassno() : a.getMass();
    }

    /** Rule 3 rank of a node: 2 for seqCis (Z), 1 for seqTrans (E), 0 otherwise. */
    private static int cisTransRank(DigraphConstructor dc, CIPObject n) {
        // Nodes without a cis/trans descriptor rank 0, below seqTrans.
        if (n.getDescriptorType() != CIPType.CISTRANS) {
            return 0;
        }
        CisTransStereoIUPACValue v = ((CisTransStereoIUPACDescriptor) n.calculateCTDescriptor(dc.getMolecule(), dc))
                .getStereoValue();
        // Z is ranked like seqCis, and E like seqTrans.
        if (v == CisTransStereoIUPACValue.Z || v == CisTransStereoIUPACValue.seqCis) {
            return 2;
        }
        return v == CisTransStereoIUPACValue.E || v == CisTransStereoIUPACValue.seqTrans ? 1 : 0;
    }
}
