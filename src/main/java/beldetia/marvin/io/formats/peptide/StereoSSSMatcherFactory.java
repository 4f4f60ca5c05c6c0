package beldetia.marvin.io.formats.peptide;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

/**
 * Implements a matcher factory used in the stereo specific substructure search
 * for peptide formatting.
 *
 */
class StereoSSSMatcherFactory implements CustomMatcherFactory {
    @Override
    public CustomMatcher create(Molecule query, Molecule target) {
        return new StereoSSSMatcher(query, target);
    }
}
