/*
 * A one-sided penalty of a distance x around r0. It is zero on the allowed side, cubic for a width
 * h beyond r0, and quadratic after that; increasingPot false mirrors the shape so that it
 * penalises values below r0.
 */
package beldetia.marvin.alignment;

class BowlFunction {
	double weight;
	double hAbs;

	public BowlFunction(double weight, double h) {
		this.weight = weight;
		this.hAbs = h;
	}

	/**
	 * For example, with weight 1, h 1, r0 2 and increasingPot true, x 2.5 gives 0.125/6 ≈ 0.021
	 * and x 4 gives 7/6 ≈ 1.17; functionDeriv returns the derivative with respect to x.
	 */
	double function(double x, double r0, boolean increasingPot) {
		double hSign = 1f;
		if (!increasingPot) {
			hSign = -1f;
		}
		double h = hAbs * hSign;

		if (hSign * x <= hSign * r0) {
			return 0;
		}
		double dx = r0 - x;

		if (x * hSign < hSign * (r0 + h)) {
			return -weight * dx * dx * dx / (6 * h);
		} else {
			return weight / 6. * (h * h + 3 * h * dx + 3 * dx * dx);
		}
	}

	double functionDeriv(double x, double r0, boolean increasingPot) {
		double hSign = 1f;

		if (!increasingPot) {
			hSign = -1f;
		}
		double h = hAbs * hSign;

		if (hSign * x <= hSign * r0) {
			return 0;
		}
		double dx = r0 - x;

		if (x * hSign < hSign * (r0 + h)) {
			return weight * dx * dx / (2 * h);
		} else {
			return -weight * (dx + h / 2.);
		}
	}
	public double getWeight() {
		return weight;
	}
}
