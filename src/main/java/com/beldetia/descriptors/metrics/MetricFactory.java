/*
 * Describes a source of comparisons of type C that exposes one default comparison and a Linenote
 * of comparison choices. ToLinenote turns any factory into a Linenote that offers just that
 * default.
 */
package com.beldetia.descriptors.metrics;

import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.linenote.Linenote;
import com.beldetia.apidiscovery.linenote.Linenotes;
import com.google.common.annotations.Beta;
import com.google.common.base.Function;
import com.google.common.base.Suppliers;

import java.io.Serializable;

@Description(shortName = "Generic", name = "Generic metric", description = "Generic metric, usually exposing a default comparison.")
@Beta
public interface MetricFactory<C> extends Serializable {

    C defaultComparison();


    Linenote<C> comparisonLinenote();


    @Beta
    static class ToLinenote<C> implements Function<MetricFactory<C>, Linenote<C>> {

        @Override
        public Linenote<C> apply(final MetricFactory<C> f) {
            // Suppliers.ofInstance captures the comparison returned at this point, so the
            // "default" choice keeps supplying that same object rather than calling
            // defaultComparison again.
            return Linenotes.<C>builder().addSimpleChoice("default", "Default comparison", Suppliers.ofInstance(f.defaultComparison())).build();
        }
    }


}
