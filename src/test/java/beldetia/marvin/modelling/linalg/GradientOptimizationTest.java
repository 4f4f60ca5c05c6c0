package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The gradient optimizer on functions with known minima. */
public class GradientOptimizationTest {

    /** Rosenbrock's function, minimum 0 at (1, 1). */
    private static class Rosenbrock implements GradientOptimization.FunctionToMinimize {
        /**
         * The usual start point (-1.2, 1), on the curved valley wall.
         */
        double[] x = {-1.2, 1.0};
        int evaluations = 0;
        int cancelAfter = Integer.MAX_VALUE;

        @Override
        public double[] getVariables() {
            // Copies go both ways, so the optimizer never shares the array. r.x is always the last
            // point set.
            return x.clone();
        }

        @Override
        public boolean setVariables(double[] v) {
            x = v.clone();
            return true;
        }

        @Override
        public double getFunctionValue() {
            evaluations++;
            // f = (1-x)^2 + 100(y-x^2)^2. At the start, a = 2.2 and b = 1 - 1.44 = -0.44, so f =
            // 4.84 + 19.36 = 24.2.
            double a = 1 - x[0], b = x[1] - x[0] * x[0];
            return a * a + 100 * b * b;
        }

        @Override
        public double[] getFunctionGradient() {
            double b = x[1] - x[0] * x[0];
            // df/dx = -2(1-x) - 400x(y-x^2) and df/dy = 200(y-x^2), matching the function above.
            return new double[] {-2 * (1 - x[0]) - 400 * x[0] * b, 200 * b};
        }

        @Override
        public boolean isCancelled() {
            // True once getFunctionValue has run more than cancelAfter times. MAX_VALUE never
            // cancels in practice.
            return evaluations > cancelAfter;
        }

        @Override
        public void print() {
        }

        @Override
        public void print(String comment) {
        }
    }

    @Test
    public void findsTheMinimumOfRosenbrocksFunction() throws Exception {
        Rosenbrock r = new Rosenbrock();
        GradientOptimization o = new GradientOptimization(r);
        o.setGradientRMSLimit(1e-6);
        assertTrue(o.run());
        assertTrue(o.isOptimizationConverged());
        assertEquals(1.0, r.x[0], 1e-4);
        assertEquals(1.0, r.x[1], 1e-4);
    }

    @Test
    public void cancellationAndBadStartingPoints() throws Exception {
        Rosenbrock r = new Rosenbrock();
        // Cancels from the fourth evaluation on. run must then report false and not converged.
        r.cancelAfter = 3;
        GradientOptimization o = new GradientOptimization(r);
        o.setGradientRMSLimit(1e-9);
        assertFalse(o.run());
        assertFalse(o.isOptimizationConverged());

        // Every point is rejected, so nothing can be evaluated. run must throw rather than return.
        Rosenbrock bad = new Rosenbrock() {
            @Override
            public boolean setVariables(double[] v) {
                return false;
            }
        };
        try {
            new GradientOptimization(bad).run();
            fail("a function that cannot be evaluated is reported");
        } catch (GradientOptimization.GradientOptimizationException expected) {
        }
    }

    @Test
    public void stepsAreLimited() throws Exception {
        // f = (x - 10)^2: with steps of at most 0.5 the optimizer still gets there
        final double[] maxJump = {0};
        GradientOptimization.FunctionToMinimize q = new GradientOptimization.FunctionToMinimize() {
            double x = 0;

            @Override
            public double[] getVariables() {
                return new double[] {x};
            }

            @Override
            public boolean setVariables(double[] v) {
                // Records the largest single change of x between calls.
                maxJump[0] = Math.max(maxJump[0], Math.abs(v[0] - x));
                x = v[0];
                return true;
            }

            @Override
            public double getFunctionValue() {
                return (x - 10) * (x - 10);
            }

            @Override
            public double[] getFunctionGradient() {
                return new double[] {2 * (x - 10)};
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void print() {
            }

            @Override
            public void print(String comment) {
            }
        };
        GradientOptimization o = new GradientOptimization(q);
        // Caps each step component at 0.5, so going from 0 to 10 takes at least 20 steps.
        o.setMaxStepComponent(0.5);
        o.setVerboseLevel(0);
        assertTrue(o.run());
        assertEquals(10.0, q.getVariables()[0], 1e-3);
        // The 1e-12 only allows for rounding.
        assertTrue(maxJump[0] <= 0.5 + 1e-12);
    }
}
