/*
 * Represents the product of two Gaussians as one Gaussian, whose integral is their overlap:
 * exponent a1 + a2, centre the exponent-weighted mean, height p1*p2*exp(-a1*a2*d²/(a1+a2)). update
 * must be called after either input moves or changes.
 */
package beldetia.marvin.alignment;

import static java.lang.Math.PI;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;

final class ElementFnPairGaussian extends ElementFnGaussian implements ElementFnPair {

	private final ElementFnGaussian g1, g2;
	private double distSQ;

	public ElementFnPairGaussian(ElementFnGaussian g1, ElementFnGaussian g2) {
		super(0, 0, new double[3]);
		this.g1 = g1;
		this.g2 = g2;
		update();
	}

	@Override
	public double getDistance() {
		return Math.sqrt(distSQ);
	}

	/**
	 * The integral falls as exp(-k*d²) with k = a1*a2/a, so its derivative divided by d is -2k
	 * times the integral.
	 */
	@Override
	public double getDerivateDividedByDist() {
		double x = PI / this.getA();
		x = Math.sqrt(x * x * x);
		return -2 * (g1.getA() * g2.getA() / this.getA()) * this.getP() * x;
	}

	@Override
	public void update() {
		distSQ = CoordinateCalculation.getDistSq(g1.getCrd(), g2.getCrd());

		double a = g1.getA() + g2.getA();
		double p = g1.getP() * g2.getP() * Math.exp(-g1.getA() * g2.getA() * distSQ / a);

		double x = (g1.getA() * g1.getCrd()[0] + g2.getA() * g2.getCrd()[0]) / a;
		double y = (g1.getA() * g1.getCrd()[1] + g2.getA() * g2.getCrd()[1]) / a;
		double z = (g1.getA() * g1.getCrd()[2] + g2.getA() * g2.getCrd()[2]) / a;

		set(x, y, z, a, p);
	}

}
