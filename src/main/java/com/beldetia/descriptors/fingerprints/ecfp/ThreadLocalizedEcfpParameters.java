package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Thread localized ECFP parameters.
 */
@BuilderClass(builderClass = ThreadLocalizedEcfpParameters.Builder.class)
public class ThreadLocalizedEcfpParameters implements DescriptorParameters, Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * A separate service interface from EcfpParameters.ConstructEcfpGenerator, so a different
     * generator implementation can be supplied for the same parameters.
     */
    protected interface ConstructThreadLocalizedEcfpGenerator {
        EcfpGenerator constructEcfpGenerator(final EcfpParameters params);
    }

    /**
     * All values live in this delegate, which is validated at construction, so no field here can
     * disagree with it.
     */
    private final EcfpParameters params;

    /**
     * Constructor. Creates ECFP parameters from {@link Builder}
     * after validation of the parameters.
     *
     * @param builder {@link Builder}
     */
    public ThreadLocalizedEcfpParameters(Builder builder) {
        // The values are passed again through the EcfpParameters setters and build(). Diameter,
        // length and typizer errors surface here as IllegalArgumentException, and CUSTOMXML
        // without XML as IllegalStateException.
        final EcfpParameters.Builder paramsBuilder = EcfpParameters.createNewBuilder().
                diameter(builder.diameter).
                length(builder.length).
                atomTypizer(builder.atomTypizer);
        // Set only when present, because the delegate setter rejects null.
        if (builder.identifierConfigurationXml.isPresent()) {
            // The XML is validated against the schema a second time here, after the check in this
            // builder's setter.
            paramsBuilder.identifierConfigurationXml(builder.identifierConfigurationXml.get());
        }
        this.params = paramsBuilder.build();
    }

    /**
     * Default constructor. Default parameters are loaded.
     */
    public ThreadLocalizedEcfpParameters() {
        this(new Builder());
    }

    @Override
    public EcfpGenerator getDescriptorGenerator() {
        // The service is looked up on each call, just as in EcfpParameters.
        final ConstructThreadLocalizedEcfpGenerator constructor = ServiceUtil.loadService(ConstructThreadLocalizedEcfpGenerator.class, true);
        return constructor.constructEcfpGenerator(params);
    }

    @Override
    public String toString() {
        return "Thread localized ECFP parameters. Delegated parameters: " + params.toString();
    }

    /**
     * Gets the delegated {@link EcfpParameters}.
     *
     * @return {@link EcfpParameters}
     */
    public EcfpParameters getParams() {
        return params;
    }

    /**
     * Builder class for building thread localized ECFP parameters.
     */
    public static class Builder implements ParameterBuilder<ThreadLocalizedEcfpParameters> {

        /**
         * Mirrors the fields of EcfpParameters.Builder, but is not annotated for discovery.
         */
        private int diameter;
        private int length;
        private EcfpAtomTypizers atomTypizer;
        private Optional<String> identifierConfigurationXml;

        /**
         * Constructor. Takes the default values for parameters.
         */
        public Builder() {
            diameter = EcfpParameters.DEFAULT_ECFP_DIAMETER;
            length = EcfpParameters.DEFAULT_ECFP_LENGTH;
            atomTypizer = EcfpParameters.DEFAULT_ECFP_ATOMTYPIZER;
            identifierConfigurationXml = Optional.absent();
        }

        /**
         * Constructor which takes values for thread localized ECFP parameters from the given {@link ThreadLocalizedEcfpParameters}
         * @param params the given {@link ThreadLocalizedEcfpParameters}
         */
        public Builder(ThreadLocalizedEcfpParameters params) {
            // The values are read from the delegate, so copying an instance gives a builder that
            // is valid for building.
            diameter = params.getParams().getDiameter();
            length = params.getParams().getLength();
            atomTypizer = params.getParams().getAtomTypizer();
            identifierConfigurationXml = params.getParams().getIdentifierConfigurationXml();
        }

        /**
         * Setter of diameter parameter.
         *
         * @param diameter {@link int} to set as diameter parameter
         * @return this
         * @throws IllegalArgumentException in case of negative or odd value
         */
        public Builder diameter(int diameter) {
            // Same rules as EcfpParameters.Builder.diameter, so an invalid value is rejected here
            // before it reaches the delegate.
            if (diameter < 0) {
                throw new IllegalArgumentException("Diameter should be non negative: " + diameter);
            }
            if ((diameter % 2) != 0) {
                throw new IllegalArgumentException("Diameter should be multiple of 2: " + diameter);
            }
            this.diameter = diameter;
            return this;
        }

        /**
         * Setter of length parameter.
         *
         * @param length {@link int} to set as length parameter
         * @return this
         * @throws IllegalArgumentException in case of non positive value or value not multiple of 64
         */
        public Builder length(int length) {
            // Same rules as EcfpParameters.Builder.length; for example 1000 is rejected and 1024
            // is accepted.
            if (length <= 0) {
                throw new IllegalArgumentException("Length should be positive: " + length);
            }
            if ((length % 64) != 0) {
                throw new IllegalArgumentException("Length should be multiple of 64: " + length);
            }
            this.length = length;
            return this;
        }

        /**
         * Setter of atom typizer parameter.
         *
         * @param atomTypizer {@link EcfpAtomTypizers} to set as atom typizer parameter
         * @return this
         * @throws NullPointerException in case of {@code null}
         */
        public Builder atomTypizer(EcfpAtomTypizers atomTypizer) {
            this.atomTypizer = Preconditions.checkNotNull(atomTypizer);
            return this;
        }

        /**
         * Setter of identifier configuration parameter.
         *
         * @param identifierConfiguration {@link String} to set as identifier configuration parameter
         * @return this
         * @throws NullPointerException in case of {@code null}
         * @throws IllegalArgumentException in case of non valid
         */
        public Builder identifierConfigurationXml(String identifierConfiguration) {
            Preconditions.checkNotNull(identifierConfiguration);
            try {
                // The same schema as EcfpParameters.Builder. Any failure here is wrapped as
                // IllegalArgumentException.
                XmlUtils.xsdFromResource(getClass(), "/com/beldetia/descriptors/fingerprints/ecfp/EcfpIdentifierConfiguration.xsd").
                        validate(XmlUtils.sourceFromString(identifierConfiguration));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid identifier configuration: " + identifierConfiguration, e);
            }
            this.identifierConfigurationXml = Optional.of(identifierConfiguration);
            return this;
        }

        /**
         * Builds the {@link ThreadLocalizedEcfpParameters}.
         *
         * @return {@link ThreadLocalizedEcfpParameters}
         */
        @Override
        public ThreadLocalizedEcfpParameters build() {
            // No CUSTOMXML check is made here; the delegate's build() throws IllegalStateException
            // from inside the constructor.
            return new ThreadLocalizedEcfpParameters(this);
        }
    }
}
