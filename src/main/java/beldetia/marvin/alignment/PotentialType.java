/*
 * Kind tags for potentials and constraints; FF marks force-field proximity.
 */
package beldetia.marvin.alignment;

enum PotentialType {
    QUADRATIC,
    BOWL,
    VOL_GAUSS,
    EXPANDING,
    HALF_BOWL,
    
    PROX_SIMPLE,
    PROX_COMPLEX,
    PROX_GAUSS,
    
    FF
}
