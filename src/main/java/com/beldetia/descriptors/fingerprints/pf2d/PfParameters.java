/*
 * Holds the options for 2D pharmacophore fingerprints, at present a single optional XML
 * configuration string, and builds them through the nested Builder. getDescriptorGenerator looks
 * up a ConstructPfGenerator implementation through ServiceUtil and passes this object to it. The
 * generator built from these parameters reads the config to create its legacy parameters.
 */
package com.beldetia.descriptors.fingerprints.pf2d;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

/**
 * Parameters for interpreting a molecule using PF descriptor library
 *
 */
@Description(shortName = "PF2D",
        name = "2D pharmacophore fingerprint (PF2D)",
        description = "Atom-pair based 2D pharmacophore fingerprints are defined as the collection of "
        + "all atom-atom pharmacophore feature pairs along with their topological distances. "
        + "These datasets are represented in histograms.")
@BuilderClass(builderClass = PfParameters.Builder.class)
@Beta
public class PfParameters implements DescriptorParameters {

    private static final long serialVersionUID = 0L;

    private final Optional<String> xmlConfig;

    /**
     * Only the Builder can set the config, and the field is final, so an instance never changes
     * after construction.
     */
    private PfParameters(Builder builder) {
        xmlConfig = builder.xmlConfig;
    }

    /**
     * Equivalent to building from a fresh Builder, which leaves the config absent.
     */
    public PfParameters() {
        this(new Builder());
    }

    public static Builder createNewBuilder() {
        return new Builder();
    }

    @Override
    public PfGenerator getDescriptorGenerator() {
        // The implementation is found at run time, so which generator is returned depends on the
        // service configuration on the classpath.
        ConstructPfGenerator c = ServiceUtil.loadService(ConstructPfGenerator.class, true);

        return c.constructPfGenerator(this);
    }

    @Override
    public String toString() {
        // Prints the config string itself after the label; with no config the result is "XML
        // config file: -".
        return "XML config file: " + (xmlConfig.isPresent() ? xmlConfig.get() : "-");
    }

    public Optional<String> getXmlConfig() {
        return xmlConfig;
    }

    @Parametrized
    public static class Builder implements ParameterBuilder<PfParameters> {

        /**
         * XML configuration string.
         */
        @Parameter(order = 1)
        @Description(shortName = "XML config",
                name = "XML configuration string",
                description = "XML configuration string.")
        private Optional<String> xmlConfig;

        public Builder() {
            xmlConfig = Optional.<String>absent();
        }

        /**
         * Starts from an existing instance's config so it can be changed and rebuilt.
         */
        public Builder(PfParameters parameters) {
            xmlConfig = parameters.getXmlConfig();
        }

        public Builder xmlConfig(String xmlConfig) {
            // Guava's Optional.of rejects null with a NullPointerException; use the Optional
            // overload to clear the config.
            this.xmlConfig = Optional.of(xmlConfig);

            return this;
        }

        /**
         * Accepts an absent Optional, which brings back the default configuration.
         */
        public Builder xmlConfig(Optional<String> xmlConfig) {
            this.xmlConfig = xmlConfig;

            return this;
        }

        @Override
        public PfParameters build() {
            return new PfParameters(this);
        }
    }

    /**
     * Service contract that getDescriptorGenerator loads; implementations are located through
     * ServiceUtil.
     */
    protected static interface ConstructPfGenerator {

        PfGenerator constructPfGenerator(PfParameters parameters);
    }
}
