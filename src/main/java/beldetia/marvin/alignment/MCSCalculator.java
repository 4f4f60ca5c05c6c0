/*
 * Contract for producing the MCS results of a molecule pair.
 */
package beldetia.marvin.alignment;

interface MCSCalculator {
    Iterable<MCSResult> create();
}
