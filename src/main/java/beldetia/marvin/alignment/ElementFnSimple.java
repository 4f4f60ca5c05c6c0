/*
 * Models one atom as a hard sphere of radius vdw around crd: getValue is 1 inside or on the
 * surface and 0 outside, integral() is the sphere volume, and expand() returns the object itself.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;

/**
 * Element function of one (spherical symmertic) atom- default case
 * 
 */
class ElementFnSimple implements ElementFn {
    double[] crd;
    double vdw;

    public ElementFnSimple(double[] crd, double vdw) {
        this.crd = crd;
        this.vdw = vdw;
    }

    @Override
    public double[] getCrd() {
        return crd;
    }

    @Override
    public double integral() {
        return 4 * vdw * vdw * vdw * Math.PI / 3;
    }

    //r^2
    private double getValue(double rSquare) {
        // Comparing squared distances avoids a square root; with vdw 1.5 a squared distance of
        // 2.25 still counts as inside.
        if (rSquare <= vdw * vdw) {
            return 1d;
        }
        return 0d;
    }

    @Override
    public double getValue(double[] crdPos) {
        final double rSquare = CoordinateCalculation.getDistSq(crd, crdPos);
        return getValue(rSquare);
    }

    @Override
    public ElementFn expand() {
        return this;
    }

    public double getVdw() {
        return vdw;
    }
}
