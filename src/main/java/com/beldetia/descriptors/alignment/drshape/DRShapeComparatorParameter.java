package com.beldetia.descriptors.alignment.drshape;

import beldetia.marvin.alignment.AlignmentProperties;

import com.beldetia.apidiscovery.annotations.BuilderClass;
import com.beldetia.apidiscovery.annotations.Description;
import com.beldetia.apidiscovery.annotations.Parameter;
import com.beldetia.apidiscovery.annotations.Parametrized;
import com.beldetia.apidiscovery.interfaces.ParameterBuilder;
import com.beldetia.descriptors.alignment.DRShapeMetrics;
import com.beldetia.descriptors.alignment.ShapeFunction;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

import java.io.Serializable;

/**
 * Parameters of a distance range assisted 3D shape comparison: the measure, the volume function
 * of the atoms, the flexibility of the two structures and optionally the number of atom pairings
 * tried.
 */
@BuilderClass(builderClass = DRShapeComparatorParameter.Builder.class)
@Beta
public final class DRShapeComparatorParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DRShapeMetrics metrics;
    private final ShapeFunction shapeFunction;
    private final AlignmentProperties.FlexibilityMode flexibilityMode;
    /** 0 for the alignment module's own limit. */
    private final int tryCount;

    /**
     * Takes the builder's values at the time of build(). Later changes to the builder don't reach
     * this object, so a builder can be reused.
     */
    private DRShapeComparatorParameter(Builder builder) {
        this.metrics = builder.metrics;
        this.shapeFunction = builder.shapeFunction;
        this.flexibilityMode = builder.flexibilityMode;
        this.tryCount = builder.tryCount;
    }

    public DRShapeMetrics getMetrics() {
        return metrics;
    }

    public ShapeFunction getShapeFunction() {
        return shapeFunction;
    }

    /** The degrees of freedom of the query (first) and the target (second). */
    public AlignmentProperties.FlexibilityMode getFlexibilityMode() {
        return flexibilityMode;
    }

    /** The number of best atom pairings aligned, if limited. */
    public Optional<Integer> getTryCount() {
        // 0 gives absent, so the caller falls back on the alignment module's own limit. A count of
        // 5 gives Optional.of(5). The builder never lets a negative count through.
        return tryCount > 0 ? Optional.of(tryCount) : Optional.<Integer>absent();
    }

    @Override
    public String toString() {
        // The try count is shown only when limited. With the defaults and a count of 5 the text
        // starts "SHAPETANIMOTO, GAUSSIAN," and ends ", tries: 5".
        return metrics + ", " + shapeFunction + ", " + flexibilityMode + (tryCount > 0 ? ", tries: " + tryCount : "");
    }

    /** Defaults: shape Tanimoto, Gaussian atoms, both structures rigid, no try limit. */
    @Parametrized
    @Beta
    public static class Builder implements ParameterBuilder<DRShapeComparatorParameter> {

        @Parameter(order = 1)
        @Description(shortName = "Metrics", name = "Measure", description = "Shape Tanimoto, histogram Tanimoto or overlap volume.")
        private DRShapeMetrics metrics = DRShapeMetrics.SHAPETANIMOTO;

        @Parameter(order = 2)
        @Description(shortName = "ShapeFunction", name = "Shape function", description = "The volume function of the atoms.")
        private ShapeFunction shapeFunction = ShapeFunction.GAUSSIAN;

        @Parameter(order = 3)
        @Description(shortName = "Flexibility", name = "Flexibility", description = "Which structures are kept rigid during the alignment.")
        private AlignmentProperties.FlexibilityMode flexibilityMode = AlignmentProperties.FlexibilityMode.KEEP_BOTH_RIGID;

        /**
         * minLong = 0 matches the check in tryCount(int). 0 is valid and means no limit of its
         * own.
         */
        @Parameter(order = 4, minLong = 0)
        @Description(shortName = "TryCount", name = "Try count", description = "The number of best atom pairings aligned (0: no limit of its own).")
        private int tryCount = 0;

        public Builder() {
        }

        public Builder metrics(DRShapeMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder shapeFunction(ShapeFunction shapeFunction) {
            this.shapeFunction = shapeFunction;
            return this;
        }

        public Builder flexibilityMode(AlignmentProperties.FlexibilityMode flexibilityMode) {
            this.flexibilityMode = flexibilityMode;
            return this;
        }

        public Builder tryCount(int tryCount) {
            // A negative count is rejected here, so the built parameter only ever holds 0 or more.
            if (tryCount < 0) {
                throw new IllegalArgumentException("Try count should be non negative: " + tryCount);
            }
            this.tryCount = tryCount;
            return this;
        }

        @Override
        public DRShapeComparatorParameter build() {
            return new DRShapeComparatorParameter(this);
        }
    }
}
