package com.beldetia.descriptors.common;

import com.google.common.annotations.Beta;

/**
 * The result of comparing two descriptors.
 */
@Beta
public interface ComparisonResult {

    /**
     * Both values come from one comparison of the same target and query.
     */
    double getSimilarity();

    double getDissimilarity();
}
