package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives access to searchers of special structures.
 */
public final class SearchPortal {

    private SearchPortal() {
    }

    /**
     * The searcher of reactions: the query reaction's reactants are searched in the target's
     * reactants and its products in the target's products (role by role, as one combined
     * structure per role), so a hit maps reactant atoms to reactant atoms and product atoms
     * to product atoms.
     */
    public static ExtendedSearcherBase getReactionSearch() {
        return new ReactionSearch();
    }

    /** Searches reactions role by role with the atom-by-atom search. */
    private static final class ReactionSearch extends StructureSearch {
        @Override
        protected SearchHit postProcessHit(int[] hit) {
            Molecule q = getQueryMolecule();
            Molecule t = getTargetMolecule();
            if (!(q instanceof RxnMolecule) || !(t instanceof RxnMolecule)) {
                return super.postProcessHit(hit);
            }
            RxnMolecule qr = (RxnMolecule) q;
            RxnMolecule tr = (RxnMolecule) t;
            for (int i = 0; i < hit.length; i++) {
                // A mapped query atom must sit in the same role as its target atom, or the whole
                // hit is dropped. Negative entries are atoms with no target atom and are not
                // checked.
                if (hit[i] >= 0 && role(qr, q, i) != role(tr, t, hit[i])) {
                    return null;
                }
            }
            return super.postProcessHit(hit);
        }

        /** 1 reactant, 2 product, 3 agent, 0 none. */
        private static int role(RxnMolecule r, Molecule union, int atom) {
            Object a = union.getAtom(atom);
            List<Molecule[]> roles = new ArrayList<>();
            roles.add(r.getReactants());
            roles.add(r.getProducts());
            roles.add(r.getAgents());
            // Roles are tried in the order reactant, product, agent, so the first component that
            // holds the atom decides.
            for (int k = 0; k < roles.size(); k++) {
                for (Molecule m : roles.get(k)) {
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        // Atoms are compared by identity, so the union molecule must hold the
                        // components' own atom objects. An atom found in none of them gives 0.
                        if (m.getAtom(i) == a) {
                            return k + 1;
                        }
                    }
                }
            }
            return 0;
        }
    }
}
