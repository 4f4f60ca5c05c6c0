/*
 * Builds a piecewise polynomial f of distance that reaches zero at r3, with its derivatives df and
 * ddf. ddf is linear between the knots 0, r1, r2 and r3, and the precomputed prefixes are the
 * integration factors of each piece. The create factories turn a volume and radii into the
 * parameters. main tabulates splines beside a sphere-overlap volume and a Gaussian overlap
 * integral.
 */
package beldetia.marvin.alignment;

import static com.google.common.base.Preconditions.checkArgument;
import static java.lang.Math.PI;
import static java.lang.Math.max;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

final class CubicSpline {

	private final double r1;
	private final double r2;
	private final double r3;
	private final double m1;
	private final double m2;

	private final double f1dPrefix;
	private final double f2dPrefix;
	private final double f3dPrefix;

	private final double f1c;
	private final double f1Prefix;
	private final double f2Prefix;
	private final double f3Prefix;

	/**
	 * r1 is derived as r3 + m1*r2/m2; for positive r2 the checks give 0 < r1 < r2 < r3, the knot
	 * order the evaluators' branches rely on.
	 */
	CubicSpline(double r2, double r3, double m1, double m2) {
		checkArgument(m2 > 0);

		checkArgument(r2 < r3);
		checkArgument(m1 < ((m2 * (r2 - r3) / r2)));

		this.r1 = (m1 * r2 + m2 * r3) / m2;

		checkArgument(r1 > 0);

		this.r2 = r2;
		this.r3 = r3;
		this.m1 = m1;
		this.m2 = m2;

		f1dPrefix = m1 * m2 / (2 * m1 * r2 + 2 * m2 * r3);
		f2dPrefix = 1 / (2 * (m1 * r2 + m2 * (-r2 + r3)));
		f3dPrefix = m2 / (2 * (r2 - r3));

		// f1c is f(0); with m1 from the volume factory it equals v.
		f1c = -0.166666666666666666667 * m1 * r2 * r3;
		f1Prefix = m1 * m2 / (3 * (2 * m1 * r2 + 2 * m2 * r3));
		f2Prefix = m2 / (6 * (m1 * r2 + m2 * (-r2 + r3)));
		f3Prefix = -(m2 / (6 * (r2 - r3)));
	}

	/**
	 * The m2 limits restate the constructor's checks for m1 = -6v/(r2*r3): the lower one is r1 >
	 * 0, the upper one r1 < r2.
	 */
	static CubicSpline create(double r3, double v, double r2, double m2) {
		checkArgument(r2 > 0);
		checkArgument(r2 < r3);
		final double m2LowerLimit = 6 * v / (r3 * r3);
		final double m2Upperimit = -6 * v / (r3 * (r2 - r3));
		checkArgument(m2 > m2LowerLimit);
		checkArgument(m2 < m2Upperimit);
		final double m1 = -6 * v / (r2 * r3);

		return new CubicSpline(r2, r3, m1, m2);
	}

	/**
	 * Steps m2 upward from its lower limit by STEP, adding before each build, and stops two steps
	 * short of the upper limit.
	 */
	private static class M2Iterator implements Iterator<CubicSpline> {

		private static final double STEP = 0.1;

		private final double r3;
		private final double r2;
		private final double v;

		private double m2;
		private final double m2LowerLimit;
		private final double m2Upperimit;

		public M2Iterator(double r3, double r2, double v) {
			this.r3 = r3;
			this.r2 = r2;
			this.v = v;

			m2LowerLimit = 6 * v / (r3 * r3);
			m2Upperimit = -6 * v / (r3 * (r2 - r3));
			m2 = m2LowerLimit;
		}

		@Override
		public boolean hasNext() {
			return m2 < m2Upperimit - 2 * STEP;
		}

		@Override
		public CubicSpline next() {
			m2 += STEP;
			return CubicSpline.create(r3, v, r2, m2);
		}

		@Override
		public void remove() {
		}

	}

	/**
	 * Linear from 0 at x = 0 to m1 at r1, then to m2 at r2, then to 0 at r3, and 0 beyond; all
	 * three evaluators clamp negative x to 0.
	 */
	public double ddf(double x) {
		x = max(0, x);
		if (x >= 0 && x < r1) {
			return m1 * x / r1;
		} else if (x >= r1 && x < r2) {
			return ((m1 - m2) / (r1 - r2)) * (x - r1) + m1;
		} else if (x >= r2 && x < r3) {
			return (m2 / (r2 - r3)) * (x - r3);
		} else if (x >= r3) {
			return 0;
		}
		throw new AssertionError("invalid x");
	}

	/**
	 * Integral of ddf, continuous at r1 and r2 and 0 from r3 on; the first piece is m1*x²/(2*r1).
	 */
	public double df(double x) {
		x = max(0, x);
		if (x >= 0 && x < r1) {
			return f1dPrefix * x * x;
		} else if (x >= r1 && x < r2) {
			return -(m2 * (m2 * (r3 - x) * (r3 - x) + m1 * (r2 * r3 - x * x)) * f2dPrefix);
		} else if (x >= r2 && x < r3) {
			return f3dPrefix * (r3 - x) * (r3 - x);
		} else if (x >= r3) {
			return 0;
		}
		throw new IllegalStateException("invalid x");
	}

	public double f(double x) {
		x = max(0, x);
		if (x >= 0 && x < r1) {
			return f1Prefix * x * x * x + f1c;
		} else if (x >= r1 && x < r2) {
			final double p = (r3 - x) * (r3 - x) * (r3 - x);
			return f2Prefix * (m2 * p + m1 * (r2 * r3 * (r2 + r3) - 3 * r2 * r3 * x + x * x * x));
		} else if (x >= r2 && x < r3) {
			return f3Prefix * (r3 - x) * (r3 - x) * (r3 - x);
		} else if (x >= r3) {
			return 0;
		}
		throw new IllegalStateException("invalid x");
	}

	/**
	 * Adds a row at a knot lying strictly between two grid points, so the kinks show even when the
	 * grid steps over them.
	 */
	private StringBuilder addExtraPoints(StringBuilder sb, double border, double x, double step) {
		if ((x < border) && (x + step > border)) {
			sb.append(border).append(" ").append(f(border)).append(" ").append(df(border))
					.append(" ").append(ddf(border)).append("\n");
		}
		return sb;
	}

	private String chart() {
		final StringBuilder sb = new StringBuilder("x f(x) df(x) ddf(x) \n");
		double step = r3 * 0.01;

		for (double x = 0; x < r3 * 1.2; x += step) {
			sb.append(x).append(" ");
			sb.append(f(x)).append(" ").append(df(x)).append(" ").append(ddf(x)).append("\n");
			addExtraPoints(sb, r1, x, step);
			addExtraPoints(sb, r2, x, step);
			addExtraPoints(sb, r3, x, step);
		}
		return sb.toString();
	}

	/**
	 * Shared volume of two spheres with centres x apart: the smaller sphere's volume when it lies
	 * inside the other, including x = 0, zero when apart, else the two-cap lens formula.
	 */
	private static double sphereIntersection(double x, double r1, double r2) {
		final double rmin = Math.min(r1, r2);
		final double rmax = Math.max(r1, r2);

		if (x + rmin <= rmax) {
			return 4 * rmin * rmin * rmin * PI / 3;
		}

		if (x > r1 + r2) {
			return 0;
		}

		final double p1 = -x + rmax + rmin;
		final double p2 = rmax - rmin;
		return PI * p1 * p1 * (x * x - 3 * p2 * p2 + 2 * x * (rmax + rmin)) / (12 * x);
	}

	/**
	 * Height p at the origin; the exponent scales with 1/vdw², so larger radii give broader
	 * Gaussians.
	 */
	private static ElementFnGaussian createG(double vdw) {
		final double p = 2.7d;
		double lambda = 12.882493375126646;
		lambda = Math.pow(lambda, (double) 1 / 3);

		final double alpha = lambda / (vdw * vdw);

		return new ElementFnGaussian(p, alpha, new double[3]);
	}

	/**
	 * For radii 1.7 and 1.7: r3 = 3.74, r2 = 1.7, v ≈ 20.58, m2 ≈ 8.93 against limits of about
	 * 8.83 and 16.18, so r1 ≈ 0.04.
	 */
	static CubicSpline create(double vdw1, double vdw2) {
		final double r3 = (vdw1 + vdw2) * 1.1;
		final double r2 = (vdw1 + vdw2) / 2;
		final double minr = Math.min(vdw1, vdw2);
		final double v = 4 * minr * minr * minr * PI / 3;
		final double m2 = 6 * v / (r3 * r3) + 0.1;

		return create(r3, v, r2, m2);
	}

	public static void main(String[] args) {
		final double vdw1 = 1.7;
		final double vdw2 = 1.7;
		// create cubic spline parameters
		final double r3 = (vdw1 + vdw2) * 1.3;
		final double r2 = (vdw1 + vdw2) / 2;
		final double minr = Math.min(vdw1, vdw2);
		final double v = 4 * minr * minr * minr * PI / 3;
		// create Gaussian atom representations
		final ElementFnGaussian g1 = createG(vdw1);
		final ElementFnGaussian g2 = createG(vdw2);
		final ElementFnPairGaussian gg = new ElementFnPairGaussian(g1, g2);

		final double stepX = r3 * 0.0001;
		final StringBuilder head = new StringBuilder("x ");
		final StringBuilder data = new StringBuilder();
		NumberFormat f = new DecimalFormat("0.00000");

		// Each row takes only the first spline of a fresh iterator, then shifts the second
		// Gaussian to x and recomputes the pair before printing its integral.
		for (double x = 0; x < r3 * 1.2; x += stepX) {
			final Iterator<CubicSpline> it = new M2Iterator(r3, r2, v);
			data.append(f.format(x)).append(" ");
			final CubicSpline cs = it.next();
			if (x == 0) {
				head.append("f(x,m2=").append(f.format(cs.m2)).append(") ");
				head.append("df(x,m2=").append(f.format(cs.m2)).append(") ");
				head.append("ddf(x,m2=").append(f.format(cs.m2)).append(") ");
			}
			data.append(f.format(cs.f(x))).append(" ");
			data.append(f.format(cs.df(x))).append(" ");
			data.append(f.format(cs.ddf(x))).append(" ");
			data.append(f.format(sphereIntersection(x, vdw1, vdw2))).append(" ");

			g2.getCrd()[0] = x;
			gg.update();
			data.append(f.format(gg.integral()));

			data.append("\n");
		}
		head.append("sphere gauss").append("\n").append(data);

		System.err.println(head);
	}
}
