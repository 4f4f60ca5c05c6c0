package com.beldetia.descriptors.vectors.floats;

import com.beldetia.descriptors.common.realvector.LinearScaler;
import com.beldetia.descriptors.common.realvector.ScaledFvDescriptorFactory;

/**
 * Makes the custom float vector generators: the parameters' numeric representation picks the
 * descriptor factory, and the scaled range the scaler.
 */
class ConstructFvGeneratorImpl implements FvParameters.ConstructFvGenerator {

    @Override
    public FvGenerator constructFvGenerator(FvParameters p) {
        ScaledFvDescriptorFactory.Representation r;
        // SCALED_BYTE and SCALED_SHORT pick their scaled representations; every other numeric
        // representation becomes FLOAT.
        switch (p.getNumericRepresentation()) {
            case SCALED_BYTE:
                r = ScaledFvDescriptorFactory.Representation.BYTE;
                break;
            case SCALED_SHORT:
                r = ScaledFvDescriptorFactory.Representation.SHORT;
                break;
            default:
                r = ScaledFvDescriptorFactory.Representation.FLOAT;
                break;
        }
        // Sparse compression in the factory is on only for ZRLL_BYTES.
        ScaledFvDescriptorFactory factory = new ScaledFvDescriptorFactory(r, p.getLength(),
            p.getSparseCompression() == FvParameters.SparseCompression.ZRLL_BYTES);
        // The scaler takes the parameters' scaled range.
        return new ScaledFvGeneratorImpl(p, factory, new LinearScaler(p.getScaledMin(), p.getScaledMax()));
    }
}
