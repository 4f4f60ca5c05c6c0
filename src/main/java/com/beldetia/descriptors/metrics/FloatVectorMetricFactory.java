package com.beldetia.descriptors.metrics;

import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.apidiscovery.linenote.Linenotes;
import com.google.common.annotations.Beta;
import com.google.common.base.Function;

/**
 * Factory to obtain dissimilarity metrics of real vector descriptors.
 *
 * @param <C> type of the dissimilarity or similarity metrics
 */
@Description(shortName = "Float vector",
             name = "Float vector metrics",
             description = "Metrics interpreted on vectors of real numbers, e.g. histograms.")
@Beta
public interface FloatVectorMetricFactory<C> extends MetricFactory<C> {

    /** The metric of a {@link FloatVectorMetrics} constant. */
    C forFloatMetrics(FloatVectorMetrics metric);

    /**
     * The Tversky metric on vectors taken as histograms (the common part is the sum of the
     * cell-wise minima).
     */
    C forTversky(TverskyParameters parameters);

    /** The Tversky metric with the target-only weight alpha and the query-only weight beta. */
    C forTverskyCoefficients(double alpha, double beta);

    /**
     * Builds a linenote of the metrics of a factory: one choice per {@link FloatVectorMetrics}
     * constant (by its short name) and "tversky" with symmetric and asymmetric presets. The
     * choices' type comes from the factory given.
     */
    @Beta
    class ToLinenote<C> {
        public <X> Linenote<X> apply(final FloatVectorMetricFactory<X> f) {
            // The three descriptions and the three preset suppliers are paired by position, so
            // reordering one list without the other mislabels a preset.
            return Linenotes.builder()
                .addEnumChoice(FloatVectorMetrics.class, new Function<FloatVectorMetrics, X>() {
                    @Override
                    public X apply(FloatVectorMetrics input) {
                        // Each enum constant becomes a choice through forFloatMetrics, so the
                        // choices take the metric type of the given factory.
                        return f.forFloatMetrics(input);
                    }
                })
                .addMultiDtoChoices("tversky",
                    java.util.Arrays.asList("Symmetric Tversky dissimilarity (Tanimoto).",
                        "Substructure-like Tversky dissimilarity: no penalty for what only the target has.",
                        "Superstructure-like Tversky dissimilarity: no penalty for what only the query has."),
                    java.util.Arrays.asList(
                        com.google.common.base.Suppliers.ofInstance(new TverskyParameters.Builder(1.0, 1.0)),
                        com.google.common.base.Suppliers.ofInstance(new TverskyParameters.Builder(1.0, 0.0)),
                        com.google.common.base.Suppliers.ofInstance(new TverskyParameters.Builder(0.0, 1.0))),
                    new Function<TverskyParameters.Builder, X>() {
                        @Override
                        public X apply(TverskyParameters.Builder input) {
                            // Suppliers.ofInstance hands out the same Builder on every call, so a
                            // change made to it carries over to later uses of that preset. build()
                            // runs each time the preset is chosen.
                            return f.forTversky(input.build());
                        }
                    })
                .build();
        }
    }
}
