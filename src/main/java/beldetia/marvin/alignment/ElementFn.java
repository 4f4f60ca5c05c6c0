/*
 * Spatial function at a position, giving point values, total integral and expanded form.
 */
package beldetia.marvin.alignment;

interface ElementFn {

	public double[] getCrd();

	double integral();

	double getValue(double[] crdPos);

	ElementFn expand();
}
