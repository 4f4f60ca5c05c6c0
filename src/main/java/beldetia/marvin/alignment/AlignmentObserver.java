package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Interface to get notified when coordinates are updated.
 *
 */
public interface AlignmentObserver {

    /**
     * May throw any exception; what happens to it is up to the caller.
     */
    public void updateCoordinates(Molecule m) throws Exception;

}
