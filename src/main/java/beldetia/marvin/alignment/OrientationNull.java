/*
 * Orientation with no orientations: addConstraints is always false, so nextOrientation returns
 * false at once without restoring or aligning anything.
 */
package beldetia.marvin.alignment;

final class OrientationNull extends Orientation {

    public OrientationNull(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);
    }

    @Override
    public boolean addConstraints() {
        return false;
    }

    @Override
    public boolean areConstraintsAddable() {
        return false;
    }

    @Override
    public int getOrientationCount() {
        return 0;
    }

    @Override
    public void reset() {
        // Nothing to do.
    }
}
