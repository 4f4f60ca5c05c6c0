package beldetia.sss.search.matcher;

import beldetia.sss.search.matcher.regionalized.RegionMatcher;
import beldetia.sss.search.matcher.regionalized.Regionalized;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the bond matcher of regionalized electron (generic tautomer) substructure search:
 * query and target bonds are matched region by region with a {@link RegionMatcher}, so that the
 * electrons of a tautomer region of the target can be arranged to give the bonds of the query.
 * The changes made at each search level are logged separately and undone when the search steps
 * back.
 */
public class RegionalizedBondMatcherFactory implements BondMatcherFactory {

    @Override
    public BondMatcher create(StructureCarrier query, StructureCarrier target) {
        Regionalized rq = new Regionalized(query.getStructure().asMolecule(), query.getNonTautomerizedStructure().asMolecule());
        Regionalized rt = new Regionalized(target.getStructure().asMolecule(), target.getNonTautomerizedStructure().asMolecule());
        return new RegionalizedBondMatcher(Regionalized.buildMatcher(rq, rt));
    }

    private static final class RegionalizedBondMatcher implements BondMatcher {

        private final RegionMatcher matcher;
        /** The change log of each level, index = level. */
        private final List<RegionMatchingLogger> logs = new ArrayList<>();

        RegionalizedBondMatcher(RegionMatcher matcher) {
            this.matcher = matcher;
        }

        @Override
        public boolean match(BondPair bondPair, int level) {
            // Levels may be skipped; the levels in between get empty logs.
            while (logs.size() <= level) {
                logs.add(new RegionMatchingLogger());
            }
            // The log is set before putMatch so the changes of this level are recorded in its own
            // log.
            matcher.setLogOut(logs.get(level));
            try {
                return matcher.putMatch(bondPair);
            } catch (RuntimeException e) {
                // the region checkers signal an impossible electron arrangement by throwing
                return false;
            }
        }

        @Override
        public void stepBack(int toLevel) {
            // Logs are reverted from the top level down, so later changes are undone first. The
            // log of toLevel is kept, and stepBack(-1) undoes everything.
            for (int l = logs.size() - 1; l > toLevel; l--) {
                logs.remove(l).revert();
            }
        }
    }
}
