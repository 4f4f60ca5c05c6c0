/*
 * Adapts the alignment objective to the gradient optimizer, and decides when an optimization run
 * stops. Subclasses allocate the shared gradient and variables arrays, supply the function value,
 * gradient and variable handling, and increment stepCount in their gradient method. The optimizer
 * polls isCancelled, which checks these stopping causes in order: outside cancellation, step
 * limit, gradient convergence and time limit. It records the step count, elapsed time and limit
 * flags in the Status object. resetStepCount must run before a new run so that the limit flags and
 * the timer start fresh.
 */
package beldetia.marvin.alignment;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.struc.MolGeom;

/**
 * Abstract class of the function for the optimizer. Superclass of the classes
 * implementing methods for the optimization process.
 */
abstract class Function implements GradientOptimization.FunctionToMinimize {

    /**
     * Gradient array.
     */
    double[] gradient;

    /**
     * Variable array.
     */
    double[] variables;

    /**
     * Number of optimization steps.
     */
    int stepCount = 0;

    /**
     * Wall-clock budget in milliseconds, compared with System.currentTimeMillis differences; any
     * negative value turns the time check off.
     */
    private final long timeLimit;
    /**
     * The value -1 means the clock has not started yet; the first isCancelled call after a reset
     * records the start time.
     */
    private long startTime = -1;
    private final double maxGradLimit;
    private final int stepLimit;

    /**
     * progressMonitor to cancel operation from outside.
     */
    public MProgressMonitor progressMonitor;

    /**
     * Progress value pushed to the monitor; it advances once per isCancelled call, relative to
     * progressBarCounterStart.
     */
    private int progressBarCounter = 0;
    private int progressBarCounterStart;

    /**
     * The visualizer.
     */
    Visualizer vis;

    Status statusOpt;

    boolean isInsideNumericGradient = false;

//----------------------------- METHODS ---------------------------------
    
    public Function(int stepLimit, int timeLimit, double maxGrad) {
        this.stepLimit = stepLimit;
        this.timeLimit = timeLimit;
        this.statusOpt = new Status();
        this.maxGradLimit = maxGrad;
    }

    public abstract void setGr(GradientOptimization gr);



    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setProgressBarCounterStart(int progressBarCounter) {
        this.progressBarCounterStart = progressBarCounter; 
    }

    public void setProgressBarCounter(int progressBarCounter) {
        this.progressBarCounter = progressBarCounter;
    }

    public int getProgressBarCounter() {
        return progressBarCounter;
    }
    
     /**
      * Used by optimization algorithms to decide whether to cancel the job.
      * @return true if job should be canceled.
      */
    @Override
    public boolean isCancelled() {
        statusOpt.setStepCount(stepCount);
        if (progressMonitor != null) {
            // Caps the progress movement: the counter can move at most 1501 units past the start
            // value, after which it stays put.
            if (progressBarCounter - progressBarCounterStart <= 1500) {
                progressBarCounter++;
                progressMonitor.setProgressValue(progressBarCounter);
            }
            if (progressMonitor.isCanceled()){
                return true;
            }
        }

        // Equality test only, so a stepLimit of -1 never triggers, because stepCount starts at 0
        // and only grows.
        if (stepCount == stepLimit){
            statusOpt.setStepLimitReached(true);
            return true;
        }
        
        // Gradient convergence is only tested after the second gradient evaluation, since before
        // that the gradient array may still hold zeros from construction. The largest absolute
        // component is compared.
        if (stepCount > 1 && maxGradLimit > maxAbs(gradient))
            return true;
        // The first call with a time limit only starts the clock and never cancels, so the elapsed
        // time is measured from the first poll.
        if (timeLimit > -1){
            if (startTime == -1)
                startTime = System.currentTimeMillis();
            else{
                long t = System.currentTimeMillis() - startTime;
                statusOpt.setTime(t);
                if (t > timeLimit){
                    statusOpt.setTimeLimitReached(true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the parameters.
     *
     */
    void reset() {
        // update runs before getVariables so that the variables read back reflect the refreshed
        // molecule state.
        update();
        getVariables();
    }

    /**
     * Returns 0 for an empty array, so a maxGradLimit above 0 then counts as converged.
     */
    private static double maxAbs(double[] a) {
        double m = 0;
        for (double v : a) {
            m = Math.max(m, Math.abs(v));
        }
        return m;
    }

    void resetStepCount(){
        stepCount = 0;
        // Clearing startTime makes the next isCancelled call restart the time budget.
        startTime = -1;
        statusOpt.setStepLimitReached(false);
        statusOpt.setTimeLimitReached(false);
    }

    /**
     * Processing of molecules, calculation of the volume overlap and the
     * geometry grid (if being present).
     */
    abstract void update();

    /**
     * Dummy implementation. It is not used.
     */
    @Override
    public void print() {
    }

    /**
     * Dummy implementation. Not used.
     *
     * @param comment
     */
    @Override
    public void print(String comment) {
    }

    public Status getStatusOpt() {
        return statusOpt;
    }

    /**
     * Sets the visualizer of the calculation.
     *
     * @param vis
     */
    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * Central-difference gradient over the current variables, with step h = 5e-6 per coordinate;
     * each coordinate is restored before moving on to the next. ret decides how many coordinates
     * are differentiated.
     */
    public double[] numericDerivate(double ret[]) {
        // Subclasses read this flag in setVariables to skip line-search bookkeeping during the
        // probe evaluations.
        isInsideNumericGradient = true;
        final double small = .000005;
        for (int i = 0; i < ret.length; i++) {
            double c = variables[i];

            variables[i] += small;
            setVariables(variables);
            double e1 = getFunctionValue();

            variables[i] = c - small;
            setVariables(variables);
            double e2 = getFunctionValue();

            // Example: for f(x) = x² at x = 1, (1.000005² − 0.999995²) / 0.00001 = 2, the exact
            // derivative.
            ret[i] = (e1 - e2) / (2 * small);
            variables[i] = c;
            setVariables(variables);
        }
        isInsideNumericGradient = false;

        return ret;
    }

    /**
     * Compares the analytic gradient with numericDerivate, throws right away on NaN or infinite
     * entries, and remembers the last index that fails both tolerance tests. When an index fails,
     * it prints a table of all entries and throws AssertionError.
     */
    void checkGradient() {
        double num[] = new double[gradient.length];
        num = numericDerivate(num);
        int error = -1;
        for (int i = 0; i < num.length; i++) {
            if (Double.isNaN(gradient[i]) || Double.isNaN(num[i])) 
                throw new UnsupportedOperationException(i + "th position of gradient is NAN!!");
            if (Double.isInfinite(gradient[i]) || Double.isInfinite(num[i])) 
                throw new UnsupportedOperationException(i + "th position of gradient is Inf!!");
            // Example: numeric 1.0 against analytic 1.02 gives ratio 0.980 and difference 0.02, so
            // index i is flagged; opposite signs always give a negative ratio.
            double ratio = Math.min(num[i], gradient[i]) / Math.max(num[i], gradient[i]);
            double difference = Math.abs(num[i] - gradient[i]);
            if (ratio < 0.99 && difference > 0.000001)
                error = i;
        }
        if (error > -1) {
            System.err.println("pos num    anal    diff");

            for (int i = 0; i < num.length; i++) {
                double d = MolGeom.doubleEquals(gradient[i], num[i]);
                double ratio = Math.min(num[i], gradient[i]) / Math.max(num[i], gradient[i]);
                double difference = Math.abs(num[i] - gradient[i]);
                System.err.print(i + " " + num[i] + " " + gradient[i] + " " + d + " " + ratio + " " + difference);
                if (error == i)
                    System.err.println(" ************");
                else System.err.println();
            }
            throw new AssertionError("Gradient error!!");
        }

    }

    /**
     * Fills the status data by the score values.
     */
    public abstract void fillStatus();

    public ChangeCorrector getChangeCorrector() {
        // The base corrector returns the step vector unchanged.
        return new ChangeCorrector() {

            @Override
            public double[] correct(double[] steps) {
                return steps;
            }
        };
    }

    /**
     * Wraps an angle into [−π, π] by whole turns; for example, 4 becomes 4 − 2π ≈ −2.283, and −7
     * becomes −7 + 2π ≈ −0.717.
     */
    static double angleDiff(double d) {
        while (d > Math.PI) {
            d -= 2. * Math.PI;
        }
        while (d < -Math.PI) {
            d += 2. * Math.PI;
        }
        if (Math.abs(d) > Math.PI) {
            throw new UnsupportedOperationException("d: " + MolGeom.forHumans(d));
        }
        return d;
    }
}
