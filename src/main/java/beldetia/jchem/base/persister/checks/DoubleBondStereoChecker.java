/*
 * Treats two molecules as matching when BondUtil computes the same double-bond stereo hash for
 * both.
 */
package beldetia.jchem.base.persister.checks;

import beldetia.struc.Molecule;

import com.beldetia.search.util.BondUtil;

class DoubleBondStereoChecker implements PersistencyChecker {

    @Override
    public boolean check(Molecule incoming, Molecule persistedCandidate) {
        return BondUtil.calculateDoubleBondStereoHash(incoming) == BondUtil.calculateDoubleBondStereoHash(persistedCandidate);
    }

}
