/*
 * Isotropic 3D Gaussian p*exp(-a*r²) centred at crd, with integral over all space p*(π/a)^(3/2);
 * set moves and reshapes it in place.
 */
package beldetia.marvin.alignment;

import static java.lang.Math.PI;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;

class ElementFnGaussian implements ElementFn {

	public static final double BLUR = 10;
	private final double[] crd; //position
	private double p;
	private double a;

	public ElementFnGaussian(double p, double a, double[] crd) {
		this.crd = crd;
		this.p = p;
		this.a = a;
	}

	public double getA() {
		return a;
	}

	public double getP() {
		return p;
	}

	/**
	 * Takes the squared distance, so no square root is needed.
	 */
	private double getValue(double rSquare) {
		return p * Math.exp(-a * rSquare);
	}

	@Override
	public double getValue(double[] crdPos) {
		double rSquare = CoordinateCalculation.getDistSq(crd, crdPos);
		return getValue(rSquare);
	}

	@Override
	public double integral() {
		double v = PI / a;
		return p * Math.sqrt(v * v * v);
	}

	void set(double x, double y, double z, double a, double p) {
		crd[0] = x;
		crd[1] = y;
		crd[2] = z;
		this.a = a;
		this.p = p;
	}

	@Override
	public String toString() {
		return " p: " + p + " a: " + a;
	}

	@Override
	public double[] getCrd() {
		return crd;
	}

	/**
	 * Approximates e^val by building the upper 32 bits of an IEEE 754 double.
	 */
	public static double exp(double val) {
		final long tmp = (long) (1512775d * val + 1072632447);
		return Double.longBitsToDouble(tmp << 32);
	}

	/**
	 * Divides both height and exponent by BLUR, giving a lower, wider Gaussian that shares this
	 * one's coordinate array, so moving either moves both.
	 */
	@Override
	public ElementFn expand() {
		return new ElementFnGaussian(p / BLUR, a / BLUR, crd);
	}

}
