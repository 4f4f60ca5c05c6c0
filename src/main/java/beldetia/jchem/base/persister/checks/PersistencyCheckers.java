/*
 * Provides checker collections for the runner: all() returns a new immutable list of the checkers
 * in a fixed order, and none() returns an empty list, which makes every pair pass.
 */
package beldetia.jchem.base.persister.checks;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

public class PersistencyCheckers {

    public static ImmutableCollection<PersistencyChecker> all() {
        // Order matters, because the runner stops at the first checker that fails and reports only
        // that one.
        return ImmutableList.of(
            new BondTypeChecker(),
            new ValencePropertyChecker(),
            new QueryPropertyChecker(),
            new ImplicitHCountChecker(),
            new BondStereoMarkingChecker(),
            new AromaticityQueryPropertyChecker(),
            new RadicalChecker(),
            new HigherOrderStereoChecker(),
            new DoubleBondStereoChecker(),
            new TetrahedralStereoChecker(),
            new MixtureAndPolymerSgroupChecker(),
            new DataSgroupChecker(),
            new AtomPropertyChecker(),
            new BondQueryPropertyChecker(),
            new RlogicChecker()
        );
    }

    public static ImmutableCollection<PersistencyChecker> none() {
        return ImmutableList.of();
    }

}
