package beldetia.enumeration.supergraph;

import beldetia.sss.screen.PathFilter2;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The {@link SupergraphPathFilter} rules for {@link beldetia.sss.screen.ScreenMol2}.
 */
public class SupergraphPathFilter2 extends PathFilter2 {

    private final SupergraphPathRules rules;

    public SupergraphPathFilter2(Supergraph supergraph) {
        // Builds the same rules as SupergraphPathFilter, so both screen versions filter paths
        // alike.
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
