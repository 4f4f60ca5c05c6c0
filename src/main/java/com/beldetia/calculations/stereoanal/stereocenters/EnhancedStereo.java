/*
 * Pairs an enhanced stereo type with an optional group number, requires the number for AND and OR,
 * and renders the pair as a flag string.
 */
package com.beldetia.calculations.stereoanal.stereocenters;

import com.beldetia.calculations.stereoanal.StereoConstants.EnhancedStereoType;
import com.google.common.annotations.Beta;
import com.google.common.base.Optional;

import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines an enhanced stereo definition.
 */
@Beta
public class EnhancedStereo {

    private static final Log LOG = LogFactory.getLog(EnhancedStereo.class);

    private final EnhancedStereoType type;
    private final Optional<Integer> number;

    private final static EnumSet<EnhancedStereoType> AND_OR = EnumSet.of(EnhancedStereoType.AND, EnhancedStereoType.OR);

    private EnhancedStereo(EnhancedStereoType type, Optional<Integer> number) {
        // AND and OR must carry a number, or construction fails with IllegalArgumentException;
        // other types may come with a number or without one.
        if (AND_OR.contains(type) && !number.isPresent()) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.number = number;
        if (LOG.isTraceEnabled()) {
            LOG.trace("Constructs new instance: " + flag());
        }
    }

    public EnhancedStereo(EnhancedStereoType type, int number) {
        this(type, Optional.of(number));
    }

    public EnhancedStereo(EnhancedStereoType type) {
        this(type, Optional.<Integer>absent());
    }

    public EnhancedStereoType getType() {
        return type;
    }

    public int getNumber() {
        if (number.isPresent()) {
            return number.get();
        }
        // An absent number reads as 0, which callers cannot tell apart from an explicit 0.
        return 0;
    }

    public String flag() {
        // Only AND and OR get the number appended, e.g. OR with 2 gives the type's string followed
        // by 2; for any other type, a number that was given is left out.
        return AND_OR.contains(type) ? type.toString() + number.get() : type.toString();
    }
}
