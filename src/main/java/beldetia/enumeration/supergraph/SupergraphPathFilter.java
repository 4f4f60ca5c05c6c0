package beldetia.enumeration.supergraph;

import beldetia.sss.screen.PathFilter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Lets the fingerprint paths of a supergraph contain only atoms that can occur in the same
 * expansion; aromatic bonds of rings with Markush atoms are ambiguous.
 */
public class SupergraphPathFilter extends PathFilter {

    private final SupergraphPathRules rules;

    public SupergraphPathFilter(Supergraph supergraph) {
        // The ambiguous bonds are collected once, here, so later changes to the supergraph are not
        // seen by this filter.
        rules = new SupergraphPathRules(supergraph);
    }

    @Override
    public boolean isCompatible(MolAtom next, MolAtom[] path, int count) {
        return rules.isCompatible(next, path, count);
    }

    @Override
    public boolean isAmbiguousAromaticBond(MolBond bond) {
        return rules.isAmbiguousAromaticBond(bond);
    }
}
