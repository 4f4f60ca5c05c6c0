package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;

/**
 * Aromatizes molecules with one method; atom indexes are kept.
 */
public final class Aromatizer implements Transformer, AromatizationDataProvider {

    /**
     * Shared instances. ChainedTransformer recognizes NONE by identity, so the constructor is
     * private and fromMethod returns these.
     */
    public static final Aromatizer NONE = new Aromatizer(AromatizationMethod.NONE);
    public static final Aromatizer GENERAL = new Aromatizer(AromatizationMethod.GENERAL);
    public static final Aromatizer BASIC = new Aromatizer(AromatizationMethod.BASIC);

    private final AromatizationMethod method;

    private Aromatizer(AromatizationMethod method) {
        this.method = method;
    }

    public static Aromatizer fromMethod(AromatizationMethod method) {
        switch (method) {
            case GENERAL:
                return GENERAL;
            case BASIC:
                return BASIC;
            // Every other method, NONE included, maps to NONE. A null method throws
            // NullPointerException in the switch.
            default:
                return NONE;
        }
    }

    @Override
    public AtomIndexMapper transform(Molecule mol) {
        // NONE leaves the molecule untouched. Either way atoms keep their indexes, hence the
        // identity mapper.
        if (method != AromatizationMethod.NONE) {
            mol.aromatize(method.getCode());
        }
        return AtomIndexMapper.IDENTITY;
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        return method;
    }
}
