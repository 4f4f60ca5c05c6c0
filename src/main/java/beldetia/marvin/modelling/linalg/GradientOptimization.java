package beldetia.marvin.modelling.linalg;

/**
 * Minimizes a function of many variables from its value and gradient (force fields, alignment
 * scores) by the limited memory BFGS method with a backtracking line search.
 * Convergence: the root mean square of the gradient drops below the RMS limit, or its largest
 * component below the "stop at gradient max" limit (if set).
 */
public class GradientOptimization {

    /** The function to minimize. */
    public interface FunctionToMinimize {

        /** The current variables (a copy may be returned). */
        double[] getVariables();

        /**
         * Sets the variables the value and the gradient are computed at.
         *
         * @return false if the function cannot be evaluated at these values
         */
        boolean setVariables(double[] values);

        /** The value at the current variables. */
        double getFunctionValue();

        /** The gradient at the current variables. */
        double[] getFunctionGradient();

        /** Whether the optimization should stop now. */
        boolean isCancelled();

        /** Prints the state (for verbose runs). */
        void print();

        /** Prints the state with a comment. */
        void print(String comment);
    }

    /** Receives the optimizer's verbose output. */
    public interface VerbosePrinter {
        void print(String s);

        void print(boolean b);

        void print(double d);

        void print(int i);

        void println();

        void println(String s);

        void println(boolean b);

        void println(double d);

        void println(int i);
    }

    /** The optimization could not proceed (e.g. the function is not finite at the start). */
    public static class GradientOptimizationException extends Exception {
        private static final long serialVersionUID = 1L;

        public GradientOptimizationException() {
        }

        public GradientOptimizationException(String message) {
            super(message);
        }

        public GradientOptimizationException(String message, Throwable cause) {
            super(message, cause);
        }

        public GradientOptimizationException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The number of recent (s, y) pairs kept for the inverse Hessian estimate, used as a circular
     * buffer indexed by newest.
     */
    private static final int MEMORY = 6;
    private static final int MAX_ITERATIONS = 5000;
    private static final int MAX_LINE_STEPS = 40;

    private final FunctionToMinimize f;
    private double gradientRMSLimit = 1e-4;
    private double stopAtGradientMax = 0;
    private double maxStepComponent = Double.POSITIVE_INFINITY;
    private int verboseLevel = 0;
    private int innerSteps = 0;
    private boolean converged = false;

    public GradientOptimization(FunctionToMinimize f) {
        this.f = f;
    }

    /** Converged when the RMS of the gradient is below the limit. */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** Also converged when the largest absolute gradient component is below the limit (0: off). */
    public void setStopAtGradientMax(double limit) {
        stopAtGradientMax = limit;
    }

    /** The largest change of any variable in one step. */
    public void setMaxStepComponent(double max) {
        maxStepComponent = max;
    }

    /** 0: silent; 1 and above: the steps are printed to standard error. */
    public void setVerboseLevel(int level) {
        verboseLevel = level;
    }

    /** The index of the current trial within the running line search (0 for its first trial). */
    public int getNumberOfInnerSteps() {
        return innerSteps;
    }

    public boolean isOptimizationConverged() {
        return converged;
    }

    private boolean converged(double[] g) {
        double sum = 0;
        double max = 0;
        for (double v : g) {
            sum += v * v;
            max = Math.max(max, Math.abs(v));
        }
        // Math.max(1, ...) avoids dividing by zero when there are no variables. A limit of 0
        // disables the max test, since max is never negative. A NaN component makes both tests
        // false.
        return Math.sqrt(sum / Math.max(1, g.length)) < gradientRMSLimit || max < stopAtGradientMax;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * Runs the minimization from the function's current variables; the function is left at the
     * best point found.
     *
     * @return whether it converged
     * @throws GradientOptimizationException if the function cannot be evaluated at the start
     */
    public boolean run() throws GradientOptimizationException {
        converged = false;
        // Copied so the function's own array is never changed by the steps.
        double[] x = f.getVariables().clone();
        int n = x.length;
        innerSteps = 0;
        // The variables are set before the value and gradient are read, so those belong to exactly
        // this point.
        if (!f.setVariables(x)) {
            throw new GradientOptimizationException("The function cannot be evaluated at the starting point.");
        }
        double fx = f.getFunctionValue();
        double[] g = f.getFunctionGradient().clone();
        if (Double.isNaN(fx) || Double.isInfinite(fx)) {
            throw new GradientOptimizationException("The function is not finite at the starting point: " + fx);
        }
        double[][] s = new double[MEMORY][];
        double[][] y = new double[MEMORY][];
        double[] rho = new double[MEMORY];
        int stored = 0;
        int newest = -1;
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            if (converged(g)) {
                converged = true;
                return true;
            }
            if (f.isCancelled()) {
                return false;
            }
            // two-loop recursion: d = -H g
            double[] d = new double[n];
            for (int i = 0; i < n; i++) {
                d[i] = -g[i];
            }
            double[] alpha = new double[MEMORY];
            for (int k = 0; k < stored; k++) {
                // k = 0 is the newest pair. For example newest 1 and k 3 with MEMORY 6 gives slot
                // 4.
                int j = (newest - k + MEMORY) % MEMORY;
                alpha[j] = rho[j] * dot(s[j], d);
                for (int i = 0; i < n; i++) {
                    d[i] -= alpha[j] * y[j][i];
                }
            }
            if (stored > 0) {
                // Scales the initial inverse Hessian by s·y / y·y. This is positive because only
                // pairs with s·y above 1e-12 are stored.
                double gamma = dot(s[newest], y[newest]) / dot(y[newest], y[newest]);
                for (int i = 0; i < n; i++) {
                    d[i] *= gamma;
                }
            }
            for (int k = stored - 1; k >= 0; k--) {
                int j = (newest - k + MEMORY) % MEMORY;
                double b = rho[j] * dot(y[j], d);
                for (int i = 0; i < n; i++) {
                    d[i] += s[j][i] * (alpha[j] - b);
                }
            }
            double slope = dot(g, d);
            // This also catches a NaN slope. Falling back to steepest descent drops the history,
            // which gave a non-descent direction.
            if (!(slope < 0)) {
                for (int i = 0; i < n; i++) {
                    d[i] = -g[i];
                }
                slope = dot(g, d);
                stored = 0;
            }
            double maxComp = 0;
            for (double v : d) {
                maxComp = Math.max(maxComp, Math.abs(v));
            }
            // Caps the largest variable change. The slope is scaled by the same factor so the
            // Armijo test matches the scaled direction. For example maxComp 2 and limit 0.5 give
            // sc 0.25.
            if (maxComp > maxStepComponent) {
                double sc = maxStepComponent / maxComp;
                for (int i = 0; i < n; i++) {
                    d[i] *= sc;
                }
                slope *= sc;
            }
            // backtracking line search (Armijo condition)
            double step = 1;
            double[] xn = new double[n];
            double fn = Double.NaN;
            boolean accepted = false;
            // The step halves up to 40 times. The smallest trial is 2^-39 of the full step, about
            // 1.8e-12.
            for (innerSteps = 0; innerSteps < MAX_LINE_STEPS; innerSteps++) {
                for (int i = 0; i < n; i++) {
                    xn[i] = x[i] + step * d[i];
                }
                // A point the function cannot be evaluated at counts as a failed trial and the
                // step is halved. A NaN value fails the test below the same way.
                if (f.setVariables(xn)) {
                    fn = f.getFunctionValue();
                    if (fn <= fx + 1e-4 * step * slope) {
                        accepted = true;
                        break;
                    }
                }
                step *= 0.5;
            }
            // Reset so that outside a line search getNumberOfInnerSteps reads 0.
            innerSteps = 0;
            if (!accepted) {
                // The last trial left the function at a rejected point, so it is moved back to the
                // current x.
                f.setVariables(x);
                // With history, one retry along the steepest descent is made, and it uses up an
                // iteration. A failure with no history ends the run.
                if (stored > 0) {
                    stored = 0;
                    continue;
                }
                // no descent possible along the gradient: at a minimum within numerical precision
                converged = converged(f.getFunctionGradient());
                return converged;
            }
            double[] gn = f.getFunctionGradient().clone();
            double[] sk = new double[n];
            double[] yk = new double[n];
            for (int i = 0; i < n; i++) {
                sk[i] = xn[i] - x[i];
                yk[i] = gn[i] - g[i];
            }
            double sy = dot(sk, yk);
            // Pairs failing the curvature condition are skipped. This keeps the estimated inverse
            // Hessian positive definite and rho finite.
            if (sy > 1e-12) {
                newest = (newest + 1) % MEMORY;
                s[newest] = sk;
                y[newest] = yk;
                rho[newest] = 1 / sy;
                // Once MEMORY pairs are stored, each new pair overwrites the oldest.
                stored = Math.min(stored + 1, MEMORY);
            }
            x = xn;
            fx = fn;
            g = gn;
            if (verboseLevel > 0) {
                System.err.println("step " + (iter + 1) + ": f = " + fx);
                if (verboseLevel > 1) {
                    f.print("step " + (iter + 1));
                }
            }
        }
        converged = converged(g);
        return converged;
    }
}
