package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;

/**
 * Applies two transformers one after the other; null parts are skipped.
 */
public class ChainedTransformer implements Transformer, AromatizationDataProvider {

    /** A transformer that changes nothing. */
    public static final Transformer EMPTY_TRANSFORMER = mol -> AtomIndexMapper.IDENTITY;

    private final Transformer first;
    private final Transformer second;

    public ChainedTransformer(Transformer first, Transformer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public AtomIndexMapper transform(Molecule mol) throws TransformationException {
        // If both parts are skipped, the chain maps every atom to itself.
        AtomIndexMapper result = AtomIndexMapper.IDENTITY;
        // Identity comparison: a different transformer that also does nothing is still called.
        if (first != null && first != EMPTY_TRANSFORMER) {
            result = first.transform(mol);
        }
        if (second != null && second != EMPTY_TRANSFORMER) {
            // The second part works on the molecule already changed by the first. Composing the
            // maps relates original indexes to final ones.
            result = result.then(second.transform(mol));
        }
        return result;
    }

    /**
     * Returns true if the chain does nothing but (at most) aromatize with no method, so the
     * search may skip it.
     */
    public boolean isEmptyAromatizer() {
        // Recurses into nested chains. Only the shared Aromatizer.NONE counts as empty, not other
        // Aromatizer instances.
        return isEmpty(first) && isEmpty(second);
    }

    private static boolean isEmpty(Transformer t) {
        return t == null || t == EMPTY_TRANSFORMER || t == Aromatizer.NONE
                || (t instanceof ChainedTransformer && ((ChainedTransformer) t).isEmptyAromatizer());
    }

    /** The aromatization of the last part that aromatizes. */
    @Override
    public AromatizationMethod getAromatizationMethod() {
        // The second part wins unless it reports NONE. First GENERAL and second BASIC gives BASIC;
        // a non-aromatizing second gives GENERAL.
        AromatizationMethod m = method(second);
        return m != AromatizationMethod.NONE ? m : method(first);
    }

    private static AromatizationMethod method(Transformer t) {
        // Transformers that do not implement AromatizationDataProvider count as NONE.
        return t instanceof AromatizationDataProvider ? ((AromatizationDataProvider) t).getAromatizationMethod() : AromatizationMethod.NONE;
    }
}
