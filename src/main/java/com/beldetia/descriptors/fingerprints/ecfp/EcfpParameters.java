package com.beldetia.descriptors.fingerprints.ecfp;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.apidiscovery.util.ServiceUtil;
import com.beldetia.descriptors.common.DescriptorParameters;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * ECFP parameters. Extended-connectivity fingerprints (ECFPs) describe molecules by their circular atomic neighborhoods.
 * Using a hashing algoritm an integer identifier is associated to each neighborhood and the
 * identifiers used to set bits in a fixed length binary vector.
 * <p>The following is a simplified overview of the algorithm produce the ECFP descriptors:</p>
 * <ol>
 *     <li>
 *         Assign initial identifiers to atoms based on their initial properties.
 *         The atom typizer parameter either assigns atomic numbers or pharmacophoric features for the first iteration.
 *     </li>
 *     <li>
 *         At the k<sup>th</sup> (k = 1, 2, ..., diameter/2) iteration aggregate identifers of immediate neighbors
 *         to atom's identifier and get new atom neighborhood identifiers.
 *     </li>
 *     <li>
 *         Remove duplicate neighborhood identifiers.
 *     </li>
 *     <li>
 *         Use the list of remaining neighborhood identifiers in the bit string representation of the ECFP descriptor.
 *     </li>
 * </ol>
 * <p>The ECFP fingerprint is described by two parameters: diameter and length.</p>
 * <ul>
 *     <li>
 *         <strong>Diameter:</strong> The maximum diameter of the circular neighborhoods considered for each atom.
 *         It is twice the number of iterations the algorithm is applied.
 *     </li>
 *     <li>
 *         <strong>Length:</strong> The number ot bits used in the bit string representation.
 *         The hash value from the algorithm is wrapped into a bit string of this length.
 *     </li>
 * </ul>
 */
@Description(shortName = "ECFP", name = "Extended-Connectivity Fingerprint family (ECFP)",
        description = "Extended-Connectivity Fingerprints (ECFPs) represent circular topological atomic neighborhoods of the chemical structure. "
                + "Using a hashing algoritm an integer identifier is associated to each neighborhood. "
                + "The identifiers used to set bits in a fixed length binary vector.")
@BuilderClass(builderClass = EcfpParameters.Builder.class)
@Beta
public class EcfpParameters implements DescriptorParameters {

    /**
     * Changing a field or its type breaks reading instances serialized with this value.
     */
    private static final long serialVersionUID = 0L;

    /** Default diameter */
    public static final int DEFAULT_ECFP_DIAMETER = 4;
    /** Default descriptor length */
    public static final int DEFAULT_ECFP_LENGTH = 1024;
    /** Default atom typing scheme */
    public static final EcfpAtomTypizers DEFAULT_ECFP_ATOMTYPIZER = EcfpAtomTypizers.ECFP;

    /**
     * Always even and non-negative when set through the builder; the number of iterations is
     * diameter / 2, so the default 4 means two iterations.
     */
    private final int diameter;
    /**
     * Always a positive multiple of 64 when set through the builder, so the default 1024 bits fill
     * exactly 16 longs.
     */
    private final int length;
    private final EcfpAtomTypizers atomTypizer;
    /**
     * Absent unless set through the builder, where the XML is checked against the schema before it
     * is stored.
     */
    private final Optional<String> identifierConfigurationXml;

    /**
     * Generator construction is looked up as a service rather than called directly, so the
     * implementation can be supplied by another module.
     */
    protected interface ConstructEcfpGenerator {
        EcfpGenerator constructEcfpGenerator(final EcfpParameters params);
    }

    @Override
    public EcfpGenerator getDescriptorGenerator() {
        // The true flag is passed on to the service loader; the lookup runs on every call, so each
        // call may return a new generator.
        final ConstructEcfpGenerator constructor = ServiceUtil.loadService(ConstructEcfpGenerator.class, true);
        return constructor.constructEcfpGenerator(this);
    }

    /**
     * Copies the builder fields without checks; the builder setters and build() hold the range and
     * CUSTOMXML rules.
     */
    private EcfpParameters(Builder builder) {
        diameter = builder.diameter;
        length = builder.length;
        atomTypizer = builder.atomTypizer;
        identifierConfigurationXml = builder.identifierConfigurationXml;
    }

    /**
     * Default constructor. Default parameters are loaded.
     */
    public EcfpParameters() {
        this(new Builder());
    }

    /**
     * Static method to create builder to build ECFP descriptor parameters.
     *
     * @return created builder to build ECFP descriptor parameters.
     */
    public static Builder createNewBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // The Optional is printed by its own toString, so the quotes wrap that text and not the
        // raw XML.
        return "Diameter: " + diameter + ", length: " + length + ", atom typizer: " + atomTypizer + ", identifier config: \"" + identifierConfigurationXml + "\"";
    }

    /**
     * Gets the diameter parameter.
     *
     * @return {@link int} with diameter
     */
    public int getDiameter() {
        return diameter;
    }

    /**
     * Gets the length parameter.
     *
     * @return {@link int} with length
     */
    public int getLength() {
        return length;
    }

    /**
     * Gets the atom typizer parameter.
     *
     * @return {@link EcfpAtomTypizers}
     */
    public EcfpAtomTypizers getAtomTypizer() {
        return atomTypizer;
    }

    /**
     * Gets the identifier configuration XML string applied for custom atom typing.
     *
     * @return {@link Optional} with the identifier configuration for custom atom typing in String format
     */
    public Optional<String> getIdentifierConfigurationXml() {
        return identifierConfigurationXml;
    }

    /**
     * Builder class for building ECFP descriptor parameters.
     */
    @Parametrized
    public static class Builder implements ParameterBuilder<EcfpParameters> {

        /**
         * Field names and order values describe the parameters for discovery, so renaming or
         * reordering them changes what callers see.
         */
        @Parameter(order = 1)
        @Description(shortName = "Diameter", name = "Diameter", description = "The maximum diameter of the circular neighborhoods considered for each atom.")
        private int diameter;

        @Parameter(order = 2)
        @Description(shortName = "Length", name = "Fingerprint length", description = "The number ot bits used in the bit string representation.")
        private int length;

        @Parameter(order = 3)
        @Description(shortName = "Atom typing", name = "Atom typing shourtcut", description = "Shortcut to predefined atom typing settings to be used.")
        private EcfpAtomTypizers atomTypizer;

        @Parameter(order = 4)
        @Description(shortName = "Identifier configuration", name = "Identifier confgiguration for custom XML atom typing", description = "Identifier confgiguration for custom XML atom typing")
        private Optional<String> identifierConfigurationXml;

        /**
         * Constructor. Takes the default values for parameters.
         */
        public Builder() {
            diameter = DEFAULT_ECFP_DIAMETER;
            length = DEFAULT_ECFP_LENGTH;
            atomTypizer = DEFAULT_ECFP_ATOMTYPIZER;
            identifierConfigurationXml = Optional.absent();
        }

        /**
         * Constructor which takes values for ECFP parameters from the given {@link EcfpParameters}
         * @param parameters the given {@link EcfpParameters}
         */
        public Builder(EcfpParameters parameters) {
            // Copies stored values directly, skipping the setter checks; they held when the source
            // was built.
            diameter = parameters.getDiameter();
            length = parameters.getLength();
            atomTypizer = parameters.getAtomTypizer();
            identifierConfigurationXml = parameters.getIdentifierConfigurationXml();
        }

        /**
         * Setter of diameter parameter.
         *
         * @param diameter {@link int} to set as diameter parameter
         * @return this
         * @throws IllegalArgumentException in case of negative or odd value
         */
        public Builder diameter(int diameter) {
            // Zero passes both checks, and gives zero iterations.
            if (diameter < 0) {
                throw new IllegalArgumentException("Diameter should be non negative: " + diameter);
            }
            // An odd diameter cannot be split into whole iterations; for example 5 is rejected,
            // while 6 gives three iterations.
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
            // The positive check comes first so zero gets the clearer message, since zero is also
            // a multiple of 64.
            if (length <= 0) {
                throw new IllegalArgumentException("Length should be positive: " + length);
            }
            // Lengths must fill whole 64-bit words; for example 1000 is rejected, while 1024 is 16
            // words.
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
                // The schema is reloaded on every call. Any failure, whether malformed XML, a
                // schema violation or a missing resource, becomes IllegalArgumentException.
                XmlUtils.xsdFromResource(getClass(), "/com/beldetia/descriptors/fingerprints/ecfp/EcfpIdentifierConfiguration.xsd").
                        validate(XmlUtils.sourceFromString(identifierConfiguration));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid identifier configuration: " + identifierConfiguration, e);
            }
            // Set only after validation passes, so a rejected string leaves the previous value in
            // place.
            this.identifierConfigurationXml = Optional.of(identifierConfiguration);
            return this;
        }

        /**
         * Builds the ECFP descriptor parameters.
         *
         * @return {@link EcfpParameters}
         * @throws IllegalStateException in case of atom typizer parameter is set to
         * {@link com.beldetia.descriptors.fingerprints.ecfp.EcfpAtomTypizers#CUSTOMXML}
         * but there is no identifier configuration parameter set.
         */
        @Override
        public EcfpParameters build() {

            // The check is made only here, not in the setters, so the typizer and the XML can be
            // set in either order. Setting XML with another typizer is allowed and the XML is
            // kept.
            if (atomTypizer == EcfpAtomTypizers.CUSTOMXML && !identifierConfigurationXml.isPresent()) {
                throw new IllegalStateException("No identifier configuration specified for atom typizer " + atomTypizer);
            }

            return new EcfpParameters(this);
        }
    }
}
