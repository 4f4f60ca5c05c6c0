/*
 * Optimizes a single flexible molecule like its superclass, and in addition samples the span
 * constraint distance at each gradient evaluation, keeping the last two samples; reset clears both
 * samples back to the -1 sentinel.
 */
package beldetia.marvin.alignment;

class FunctionMinMax extends FunctionOneFlexibleMol {

    private final MinMaxConstraint span;
    private double last = -1;
    private double beforeLast = -1;

    FunctionMinMax(FlexibleMolecule fm, int stepLimit, int timeLimit, int countStart, MinMaxConstraint span, double gradLimit) throws AlignmentException {
        super(fm, stepLimit, timeLimit, countStart, gradLimit);
        this.span = span;
    }

    @Override
    public double[] getFunctionGradient() {
        // The -1 sentinel marks an empty slot: the first call fills beforeLast, the second fills
        // last, and later calls shift last into beforeLast and then store the new distance.
        if (beforeLast == -1) {
            beforeLast = span.getDist();
        } else if (last == -1) {
            last = span.getDist();
        } else {
            beforeLast = last;
            last = span.getDist();
        }
        return super.getFunctionGradient();
    }

    @Override
    public boolean isCancelled() {
        return super.isCancelled() ;
    }

    @Override
    void reset() {
        super.reset();
        last = -1;
        beforeLast = -1;
    }
}
