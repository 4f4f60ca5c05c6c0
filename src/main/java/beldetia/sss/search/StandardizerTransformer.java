package beldetia.sss.search;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolSearchStandardizerUtil;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.ArrayBasedAtomIndexMapper;

/**
 * Standardizes the query and the target of a search with a {@link Standardizer}.
 */
public class StandardizerTransformer implements Transformer, AromatizationDataProvider {

    private final Standardizer standardizer;

    public StandardizerTransformer(Standardizer standardizer) {
        // The standardizer is not checked for null. A null one fails in transform as a
        // TransformationException.
        this.standardizer = standardizer;
    }

    @Override
    public AtomIndexMapper transform(Molecule mol) throws TransformationException {
        try {
            // This standardizes mol in place. The mapper is built afterwards, from the index
            // arrays of this very run.
            standardizer.standardize(mol);
            return new ArrayBasedAtomIndexMapper(standardizer.getOldToNew(), standardizer.getNewToOld());
        } catch (RuntimeException e) {
            throw new TransformationException("Standardization failed: " + e.getMessage(), e);
        }
    }

    /** The aromatization the standardizer's configuration ends with. */
    @Override
    public AromatizationMethod getAromatizationMethod() {
        return MolSearchStandardizerUtil.getAromatizationMethod(standardizer);
    }
}
