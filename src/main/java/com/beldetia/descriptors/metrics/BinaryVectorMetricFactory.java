/*
 * Adapts a BinaryVectorMetricFactory into a Linenote of the metrics it can supply. The interface
 * has three lookups, by BinaryMetrics constant, by TverskyParameters, or by a raw alpha and beta
 * pair. The nested ToLinenote function uses only the first two. It registers one choice per
 * BinaryMetrics constant, resolved through forBinaryMetrics, and six fixed Tversky configurations,
 * resolved by building their parameters and passing them to forTversky.
 */
package com.beldetia.descriptors.metrics;

import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.apidiscovery.linenote.Linenotes;
import com.google.common.annotations.Beta;
import com.google.common.base.Function;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

/**
 * Factory to obtain dissimilarity metrics suitable for binary vector descriptors. Methods in this interface
 * provide the most commonly used similarity and dissimilarity measures in cheminformatics.
 *
 * @param <C> type of the dissimilarity or similarity metrics
 */
@Description(shortName = "Binary vector",
             name = "Binary vector metrics",
             description = "Metrics interpreted on binary vector descriptors (also known as bit strings and binary fingerprints)."
                           + " These metrics are function of the following bit position counts: bits where only the query has set bit,"
                           + " the target has set bit, both has set bit and none has set bit. Fingerprint length is also possibly considered.")
@Beta
public interface BinaryVectorMetricFactory<C> extends MetricFactory<C> {

    /**
     * Retrieves the metric for specific {@link BinaryMetrics} enum constant.
     */
    C forBinaryMetrics(BinaryMetrics dissimilarityMetric);

    /**
     * Retrieves the Tversky metric for specific {@link TverskyParameters} instance.
     */
    C forTversky(TverskyParameters parameters);

    /**
     * Retrieves the Tversky metric for specific pair of alpha and beta coefficients.
     */
    C forTverskyCoefficients(double alpha, double beta);

    /**
     * Builds a linenote describing the metrics available from a factory.
     *
     * @param <C> type of the obtained object
     */
    @Beta
    public static class ToLinenote<C> implements Function<BinaryVectorMetricFactory<C>, Linenote<C>> {

        /**
         * The returned Linenote does not resolve any metric here; the anonymous functions keep a
         * reference to the factory f and call it only when a choice is applied.
         */
        @Override
        public Linenote<C> apply(final BinaryVectorMetricFactory<C> f) {
            // Two choice groups are added in turn, the enum constants first and then the "tversky"
            // group, and build() finishes the Linenote.
            return Linenotes.builder()
                            .addEnumChoice(BinaryMetrics.class,
                                           new Function<BinaryMetrics, C>() {

                                               // Maps an enum constant to a metric for
                                               // addEnumChoice, so each BinaryMetrics constant,
                                               // such as BINARY_TANIMOTO or PETKE, gets the
                                               // factory's own metric object for it.
                                               @Override
                                               public C apply(final BinaryMetrics input) {
                                                   // The constant is passed through unchanged, so the
                                                   // metric for each choice is whatever this factory
                                                   // returns for it.
                                                   return f.forBinaryMetrics(input);
                                               }
                                           }
                                          )
                            .addMultiDtoChoices("tversky",
                                                ImmutableList.of("Assymetric tversky dissimilarity with substructure-like configuration: "
                                                                 + "no similarity penalty associated to features present only in the target.",
                                                                 "Assymetric tversky dissimilarity with relaxed substructe-like configuration: "
                                                                 + "low similarity penalty associated to features present only in the target.",
                                                                 "Assymetric tversky dissimilarity with more relaxed substructure-like configuration.",
                                                                 "Assymetric tversky dissimilarity with superstructure-like configuration: "
                                                                 + "no similarity penalty associated to features present "
                                                                 + "only in the query.",
                                                                 "Assymetric tversky dissimilarity with relaxed superstructure-like configuration: "
                                                                 + "low similarity penalty associated to features present only in the query.",
                                                                 "Assymetric tversky dissimilarity with more relaxed superstructure-like configuration."),
                                                ImmutableList.of(Suppliers.ofInstance(new TverskyParameters.Builder(0.0, 1.0)),
                                                                 Suppliers.ofInstance(new TverskyParameters.Builder(0.01, 0.99)),
                                                                 Suppliers.ofInstance(new TverskyParameters.Builder(0.15, 0.85)),
                                                                 Suppliers.ofInstance(new TverskyParameters.Builder(1.0, 0.0)),
                                                                 Suppliers.ofInstance(new TverskyParameters.Builder(0.99, 0.01)),
                                                                 Suppliers.ofInstance(new TverskyParameters.Builder(0.85, 0.15))),
                                                new Function<TverskyParameters.Builder, C>() {

                                                    // The six description strings follow the order of
                                                    // the six suppliers, so editing one list means
                                                    // editing the other to match. Each alpha and beta
                                                    // pair sums to 1.0, and the last three mirror the
                                                    // first three: (0.0, 1.0) against (1.0, 0.0), (0.01,
                                                    // 0.99) against (0.99, 0.01), and (0.15, 0.85)
                                                    // against (0.85, 0.15).
                                                    @Override
                                                    public C apply(final TverskyParameters.Builder input) {
                                                        // Suppliers.ofInstance returns the same builder
                                                        // object each time, so build() runs on that shared
                                                        // builder at every call and a TverskyParameters is
                                                        // built per lookup.
                                                        return f.forTversky(input.build());
                                                    }
                                                }
                                               )
                            .build();
        }
    }
}
