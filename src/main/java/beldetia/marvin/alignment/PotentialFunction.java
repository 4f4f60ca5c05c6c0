/*
 * Distance-based energy term giving value, derivative over distance, weight, tolerance and an
 * acceptance test.
 */
package beldetia.marvin.alignment;

interface PotentialFunction {
    PotentialType getType();
    double functionValue(double x);
    double functionDerivateDividedByDist(double x);
    double getWeight();
    double getTolerance();
    boolean isOk(double dist);
}
