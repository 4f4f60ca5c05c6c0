/*
 * Proximity potential whose radius r0 is set after construction.
 */
package beldetia.marvin.alignment;

interface ProximityPotential extends PotentialFunction {
    void setVanDerWaalsRadius(double r0);
}
