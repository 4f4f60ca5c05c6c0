package com.beldetia.descriptors.alignment.shape;

import beldetia.marvin.alignment.AlignmentProperties;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.descriptors.alignment.ShapeFunction;
import com.beldetia.descriptors.alignment.ShapeMetrics;
import com.google.common.annotations.Beta;

import java.io.Serializable;

/**
 * Parameters of a 3D shape comparison: the measure, the volume function of the atoms and which
 * of the two structures may move or bend during the alignment.
 */
@BuilderClass(builderClass = ShapeComparatorParameter.Builder.class)
@Beta
public final class ShapeComparatorParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ShapeMetrics metrics;
    private final ShapeFunction shapeFunction;
    private final AlignmentProperties.FlexibilityMode flexibilityMode;

    /**
     * Takes the builder's values at the time of build(). Later changes to the builder don't reach
     * this object, so a builder can be reused.
     */
    private ShapeComparatorParameter(Builder builder) {
        this.metrics = builder.metrics;
        this.shapeFunction = builder.shapeFunction;
        this.flexibilityMode = builder.flexibilityMode;
    }

    public ShapeMetrics getMetrics() {
        return metrics;
    }

    public ShapeFunction getShapeFunction() {
        return shapeFunction;
    }

    /** The degrees of freedom of the query (first) and the target (second). */
    public AlignmentProperties.FlexibilityMode getFlexibilityMode() {
        return flexibilityMode;
    }

    @Override
    public String toString() {
        // With the defaults the text starts "SHAPETANIMOTO, GAUSSIAN, ", followed by the
        // flexibility mode.
        return metrics + ", " + shapeFunction + ", " + flexibilityMode;
    }

    /** Defaults: shape Tanimoto, Gaussian atoms, both structures rigid. */
    @Parametrized
    @Beta
    public static class Builder implements ParameterBuilder<ShapeComparatorParameter> {

        @Parameter(order = 1)
        @Description(shortName = "Metrics", name = "Measure", description = "Shape Tanimoto or overlap volume.")
        private ShapeMetrics metrics = ShapeMetrics.SHAPETANIMOTO;

        /**
         * The Gaussian function is the fast default, with pairwise atom overlaps only.
         */
        @Parameter(order = 2)
        @Description(shortName = "ShapeFunction", name = "Shape function", description = "The volume function of the atoms.")
        private ShapeFunction shapeFunction = ShapeFunction.GAUSSIAN;

        /**
         * By default neither structure moves or bends beyond the rigid alignment.
         */
        @Parameter(order = 3)
        @Description(shortName = "Flexibility", name = "Flexibility", description = "Which structures are kept rigid during the alignment.")
        private AlignmentProperties.FlexibilityMode flexibilityMode = AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;

        public Builder() {
        }

        /**
         * Any measure is stored as given; ShapeMetrics lists what the comparator offers.
         */
        public Builder metrics(ShapeMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder shapeFunction(ShapeFunction shapeFunction) {
            this.shapeFunction = shapeFunction;
            return this;
        }

        /**
         * The mode sets the freedom of the query first and the target second.
         */
        public Builder flexibilityMode(AlignmentProperties.FlexibilityMode flexibilityMode) {
            this.flexibilityMode = flexibilityMode;
            return this;
        }

        @Override
        public ShapeComparatorParameter build() {
            return new ShapeComparatorParameter(this);
        }
    }
}
