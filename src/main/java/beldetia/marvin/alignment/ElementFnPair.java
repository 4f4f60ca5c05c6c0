/*
 * An element function over a pair, with distance, a distance derivative and update.
 */
package beldetia.marvin.alignment;

interface ElementFnPair extends ElementFn {

	double getDistance();

	double getDerivateDividedByDist();

	void update();
}
