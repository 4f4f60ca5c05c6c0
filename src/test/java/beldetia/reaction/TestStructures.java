package beldetia.reaction;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.SimpleSearcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Test support: builds molecules and reactions from a small SMILES subset (organic atoms,
 * bracket atoms with charge and map number, branches, ring closure digits, "=" and "#"), and a
 * plain substructure searcher standing in for the structure search while the reactor's own rules
 * are tested.
 */
public final class TestStructures {

    private TestStructures() {
    }

    /** A molecule from the SMILES subset; "." separates fragments. */
    public static Molecule mol(String smiles) {
        // No aromatic lowercase atoms, stereo or two-digit ring numbers. A pending "=" or "#"
        // applies to the next chain bond or ring closure.
        Molecule m = new Molecule();
        MolAtom prev = null;
        List<MolAtom> stack = new ArrayList<MolAtom>();
        // Ring digits 0 to 9 index the array directly; an open slot holds the atom where the ring
        // started.
        MolAtom[] rings = new MolAtom[10];
        int bond = 1;
        for (int i = 0; i < smiles.length(); i++) {
            char c = smiles.charAt(i);
            if (c == '(') {
                stack.add(prev);
            } else if (c == ')') {
                // Returns to the atom the branch started from.
                prev = stack.remove(stack.size() - 1);
            } else if (c == '=') {
                bond = 2;
            } else if (c == '#') {
                bond = 3;
            } else if (c == '.') {
                // The next atom starts a new fragment with no bond to the previous one.
                prev = null;
            } else if (Character.isDigit(c)) {
                int r = c - '0';
                if (rings[r] == null) {
                    rings[r] = prev;
                } else {
                    // The ring bond takes the order pending at the closing digit.
                    m.add(new MolBond(rings[r], prev, bond));
                    rings[r] = null;
                    bond = 1;
                }
            } else {
                String sym;
                int charge = 0;
                int map = 0;
                if (c == '[') {
                    int end = smiles.indexOf(']', i);
                    String in = smiles.substring(i + 1, end);
                    // i lands on ']' and the loop increment moves past it.
                    i = end;
                    int colon = in.indexOf(':');
                    if (colon >= 0) {
                        // The map number is stripped first, so the charge sign must come before
                        // the colon, as in "[N+:1]" (charge +1, map 1).
                        map = Integer.parseInt(in.substring(colon + 1));
                        in = in.substring(0, colon);
                    }
                    if (in.endsWith("+")) {
                        charge = 1;
                        in = in.substring(0, in.length() - 1);
                    } else if (in.endsWith("-")) {
                        charge = -1;
                        in = in.substring(0, in.length() - 1);
                    }
                    // The search starts at index 1 so a leading H stays the symbol; "[OH:3]" gives
                    // "O", and the H count is dropped.
                    int h = in.indexOf('H', 1);
                    sym = h > 0 ? in.substring(0, h) : in;
                } else if (c == 'C' && i + 1 < smiles.length() && smiles.charAt(i + 1) == 'l') {
                    sym = "Cl";
                    i++;
                } else if (c == 'B' && i + 1 < smiles.length() && smiles.charAt(i + 1) == 'r') {
                    sym = "Br";
                    i++;
                } else {
                    sym = String.valueOf(c);
                }
                MolAtom a = new MolAtom(MolAtom.numOf(sym));
                a.setCharge(charge);
                a.setAtomMap(map);
                m.add(a);
                if (prev != null) {
                    m.add(new MolBond(prev, a, bond));
                }
                bond = 1;
                prev = a;
            }
        }
        return m;
    }

    /** A reaction "reactants>>products", components separated by ".". */
    public static RxnMolecule rxn(String smiles) {
        RxnMolecule r = new RxnMolecule();
        // Without ">>" only reactants are added.
        String[] sides = smiles.split(">>");
        // split takes a regex, so the dot is escaped.
        for (String s : sides[0].split("\\.")) {
            r.addComponent(mol(s), RxnMolecule.REACTANTS);
        }
        if (sides.length > 1) {
            for (String s : sides[1].split("\\.")) {
                r.addComponent(mol(s), RxnMolecule.PRODUCTS);
            }
        }
        return r;
    }

    /** A molecular formula in Hill order (C, H, then the others alphabetically). */
    public static String formula(Molecule m) {
        // TreeMap puts the elements other than C and H in alphabetical order.
        java.util.TreeMap<String, Integer> count = new java.util.TreeMap<String, Integer>();
        int c = 0;
        int h = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Implicit hydrogens are added to explicit H atoms, so "CN" gives CH5N.
            h += a.getImplicitHcount();
            if (a.getAtno() == 6) {
                c++;
            } else if (a.getAtno() == 1) {
                h++;
            } else {
                count.merge(a.getSymbol(), 1, Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder();
        // A count of 1 is written without a digit, as in "CH4O".
        if (c > 0) {
            sb.append('C').append(c > 1 ? String.valueOf(c) : "");
        }
        if (h > 0) {
            sb.append('H').append(h > 1 ? String.valueOf(h) : "");
        }
        for (java.util.Map.Entry<String, Integer> e : count.entrySet()) {
            sb.append(e.getKey()).append(e.getValue() > 1 ? String.valueOf(e.getValue()) : "");
        }
        return sb.toString();
    }

    /** The formulas of a product set, in order. */
    public static List<String> formulas(Molecule[] mols) {
        List<String> f = new ArrayList<String>();
        for (Molecule m : mols) {
            f.add(formula(m));
        }
        return f;
    }

    /**
     * A plain backtracking substructure searcher: a query atom matches a target atom of the
     * same element (and the same charge if the query atom is charged), a query bond a target
     * bond of the same type; query hydrogen counts are ignored. Hits come in a fixed order.
     */
    public static class PlainSearcher implements SimpleSearcher {

        private Molecule query;
        private Molecule target;
        private List<int[]> hits;
        private int next;

        @Override
        public void setQuery(Molecule query) {
            this.query = query;
            // Any new query or target drops the cached hits, so the next findNextHit searches
            // again.
            hits = null;
        }

        @Override
        public void setQuery(Molecule query, int[] queryAtoms) {
            // Atom subsets are ignored; the whole molecule is always searched.
            setQuery(query);
        }

        @Override
        public void setTarget(Molecule target) {
            this.target = target;
            hits = null;
        }

        @Override
        public void setTarget(Molecule target, int[] targetAtoms) {
            setTarget(target);
        }

        @Override
        public void addMatch(int queryAtomIdx, int targetAtomIdx) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SearchHit findNextHit() {
            if (hits == null) {
                hits = new ArrayList<int[]>();
                next = 0;
                // All hits are collected on the first call. Each map entry gives the target atom
                // index for a query atom.
                extend(new int[query.getAtomCount()], 0);
            }
            if (next >= hits.size()) {
                return null;
            }
            final int[] hit = hits.get(next++);
            return new SearchHit(hit) {
                @Override
                public int[] getSingleHit() {
                    return hit;
                }
            };
        }

        @Override
        public boolean isMatching() {
            // This restarts the search and consumes the first hit, so a following findNextHit
            // returns the second.
            hits = null;
            return findNextHit() != null;
        }

        /**
         * Query atom q is placed against every free target atom. Only bonds to earlier query atoms
         * are checked, and extra target bonds are allowed.
         */
        private void extend(int[] map, int q) {
            if (q == map.length) {
                // The map is reused while backtracking, so each hit is stored as a copy.
                hits.add(map.clone());
                return;
            }
            MolAtom qa = query.getAtom(q);
            for (int t = 0; t < target.getAtomCount(); t++) {
                MolAtom ta = target.getAtom(t);
                if (used(map, q, t) || ta.getAtno() != qa.getAtno()
                        || (qa.getCharge() != 0 && qa.getCharge() != ta.getCharge())) {
                    continue;
                }
                boolean ok = true;
                for (int p = 0; p < q && ok; p++) {
                    MolBond qb = qa.getBondTo(query.getAtom(p));
                    if (qb != null) {
                        MolBond tb = ta.getBondTo(target.getAtom(map[p]));
                        ok = tb != null && tb.getType() == qb.getType();
                    }
                }
                if (ok) {
                    map[q] = t;
                    extend(map, q + 1);
                }
            }
        }

        private static boolean used(int[] map, int q, int t) {
            for (int p = 0; p < q; p++) {
                if (map[p] == t) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A performer that searches with the {@link PlainSearcher}. */
    public static ReactionPerformer performer(Reaction reaction, ReactorOptions options) {
        return new ReactionPerformer(reaction, options) {
            private static final long serialVersionUID = 1L;

            @Override
            protected SimpleSearcher createSearcher(beldetia.sss.search.MolSearchOptions o) {
                // Only the searcher is replaced; the rest of the performer runs as is.
                return new PlainSearcher();
            }
        };
    }

    /** Product output options without duplicate filtering. */
    public static ReactorOptions productOptions() {
        return new ReactorOptions(Reactor.PRODUCT_OUTPUT, Reactor.NO_DUPLICATE_FILTERING, 0, null, false, false,
                false, null, null, null);
    }
}
