/*
 * Builds pharmacophore fingerprint generators from PfParameters. A single guard object is shared
 * by the generating function, a serializer that throws UnsupportedOperationException, and a
 * comparison context factory that uses the Tanimoto histogram metric over the legacy fingerprint
 * length. Reflect.createSweetenedGenerator joins these into the PfGenerator it returns. Each
 * generation call builds a new legacy PFParameters object, from the XML configuration when one is
 * given and from defaults otherwise.
 */
package com.beldetia.descriptors.fingerprints.pf2d;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.PFParameters;
import beldetia.descriptors.PharmacophoreFingerprint;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.DescriptorSerializer;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.comparison.impl.FloatsComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.beldetia.descriptors.metrics.FloatVectorMetrics;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.Serializable;

public class ConstructPfGeneratorImpl implements PfParameters.ConstructPfGenerator {

    @Override
    public PfGenerator constructPfGenerator(PfParameters parameters) {
        // Passed to every part built below so they all carry the same guard.
        Object guardObject = Guarded.New.guardObject();

        GeneratePf generator = new GeneratePf(parameters, guardObject);
        DescriptorSerializer serializer = Reflect.throwingUnsupportedOperationExceptionGuarded(
                DescriptorSerializer.class, guardObject,
                "Serialization is not supported for pharmacophore fingerprints yet.");

        // A throwaway legacy parameters object supplies the vector length that the comparison
        // factory needs.
        int fplength = createLegacyDescriptorParameters(parameters).getLength();
        FloatsComparisonContextFactory ccf = new FloatsComparisonContextFactory(fplength,
                serializer, FloatVectorMetrics.TANIMOTO_HISTOGRAM);

        return Reflect.createSweetenedGenerator(guardObject, PfGenerator.class, PfComparator.class,
                generator, "PF2D " + parameters.toString(),
                Reflect.getBaseWhenProxied(), serializer, ccf, parameters);
    }

    /**
     * A present XML config is parsed by the PFParameters constructor; an absent one yields
     * defaults.
     */
    static PFParameters createLegacyDescriptorParameters(PfParameters p) {

        Optional<String> xmlConfig = p.getXmlConfig();
        PFParameters ret;
        if (xmlConfig.isPresent()) {
            ret = new PFParameters(xmlConfig.get());
        } else {
            ret = new PFParameters();
        }
        return ret;
    }

    /**
     * Wraps the checked MDGeneratorException in IllegalArgumentException, so callers of the
     * generator see an unchecked failure for a molecule that cannot be processed.
     */
    static PharmacophoreFP generateDescriptor(Molecule mol, PFParameters legacyPfParameters,
            Object guardObject) {
        PharmacophoreFingerprint fp = new PharmacophoreFingerprint(legacyPfParameters);
        try {
            fp.generate(mol);
        } catch (MDGeneratorException e) {
            throw new IllegalArgumentException(e);
        }
        return new PharmacophoreFPImpl(fp, guardObject);
    }

    /**
     * Serializable function behind the generator; it keeps only the wrapper parameters and the
     * guard.
     */
    static class GeneratePf implements Function<Molecule, PharmacophoreFP>, Serializable {

        private final PfParameters parameters;
        private final Object guard;

        public GeneratePf(PfParameters parameters, Object guard) {
            this.parameters = parameters;
            this.guard = guard;
        }

        @Override
        public PharmacophoreFP apply(Molecule mol) {
            // A new legacy object is built on every call, so no generation state is shared between
            // calls or threads.
            PFParameters legacyPfParameters = createLegacyDescriptorParameters(parameters);
            return generateDescriptor(mol, legacyPfParameters, guard);
        }
    }
}
