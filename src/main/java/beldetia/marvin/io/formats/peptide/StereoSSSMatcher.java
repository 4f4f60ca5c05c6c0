package beldetia.marvin.io.formats.peptide;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;

/**
 * Implements the stereo specific search with the CustomMatcher interface.
 * Used for search three-letter names with stereo considerations.
 *
 */
class StereoSSSMatcher implements CustomMatcher {
    Molecule query;
    Molecule target;

    public StereoSSSMatcher(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    @Override
    public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
        return query.getChirality(query.indexOf(queryAtom)) ==
                target.getChirality(target.indexOf(targetAtom));
    }

    @Override
    public boolean match(MolBond queryBond, MolBond targetBond) {
        return true;
    }
}
