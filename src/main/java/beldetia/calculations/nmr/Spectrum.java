/*
 * Interface exposing a spectrum's multiplets, a default value and its local maximum positions.
 */
package beldetia.calculations.nmr;

public interface Spectrum
{
    Multiplet[] getMultiplets();
    double getDefaultValue();
    double[] getLocalMaximumPlaces();
}
