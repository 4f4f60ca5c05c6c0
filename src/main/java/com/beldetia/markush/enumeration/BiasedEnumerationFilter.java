/*
 * Accepts a molecule unless the property bounds from a lazily built calculator prove its value
 * lies outside the configured range.
 */
package com.beldetia.markush.enumeration;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

public abstract class BiasedEnumerationFilter implements MolFilter {

    private static final double DELTA = 0.0001;

    private final double acceptedMin;
    private final double acceptedMax;
    private MarkushPropertyCalculator calculator;

    BiasedEnumerationFilter(double min, double max) {
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin");
        // DELTA widens the limits slightly, so min 2 and max 5 accept bounds from 1.9999 to
        // 5.0001.
        this.acceptedMin = min - DELTA;
        this.acceptedMax = max + DELTA;
    }

    @Override
    public boolean accept(Molecule mol) {
        double min, max;
        // The calculator is built from the first molecule seen and reused for all later calls.
        if (this.calculator == null) {
            calculator = initCalculator(mol);
        }

        min = calculator.getMin(mol);
        // NaN bounds count as unknown and accept; getMax is read only when the lower bound falls
        // below the range.
        if (Double.isNaN(min) || !(min > acceptedMax)) {
            if (min < acceptedMin) {
                max = calculator.getMax(mol);
                if (Double.isNaN(max) || !(max < acceptedMin)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    protected abstract MarkushPropertyCalculator initCalculator(Molecule mol);
}
