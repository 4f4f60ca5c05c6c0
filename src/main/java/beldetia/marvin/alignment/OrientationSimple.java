/*
 * Offers two fixed orientations for molecules with one to three shape nodes each. The first call
 * to addConstraints pairs nodes index by index, and the second swaps the pairing of the first two
 * nodes. Any later call returns false until reset sets the counter back to zero. Every pair is
 * added with the constants 10 and 0 and a quadratic potential.
 */
package beldetia.marvin.alignment;

final class OrientationSimple extends Orientation {

    private int count;
    private final ShapeElementNode shapeNodes1[], shapeNodes2[];

    @Override
    public boolean addConstraints() {
        final int l1 = shapeNodes1.length;
        final int l2 = shapeNodes2.length;

        // Example: with 3 nodes in the first molecule and 2 in the second, pairs 0-0 and 1-1 are
        // added; the third pair needs both lengths to be 3.
        if (count == 0) {
            constr.add(new AlignmentConstraint(shapeNodes2[0], shapeNodes1[0],
                    10, 0, PotentialType.QUADRATIC));
            if (l1 > 1 && l2 > 1) {
                constr.add(new AlignmentConstraint(shapeNodes2[1],
                        shapeNodes1[1], 10, 0, PotentialType.QUADRATIC));
            }
            if (l1 == 3 && l2 == 3) {
                constr.add(new AlignmentConstraint(shapeNodes2[2],
                        shapeNodes1[2], 10, 0, PotentialType.QUADRATIC));
            }
        } else if (count == 1) {
            // Two single-node molecules have only one distinct orientation, so the second round
            // adds nothing and reports false.
            if (l1 == 1 && l2 == 1) {
                return false;
            }

            // When only one side has a single node, that node is paired with the other side's
            // second node instead.
            if (l1 == 1 && l2 != 1) {
                constr.add(new AlignmentConstraint(shapeNodes2[1],
                        shapeNodes1[0], 10, 0, PotentialType.QUADRATIC));
            }
            if (l1 != 1 && l2 == 1) {
                constr.add(new AlignmentConstraint(shapeNodes1[1],
                        shapeNodes2[0], 10, 0, PotentialType.QUADRATIC));
            }
            if (l1 > 1 && l2 > 1) {
                constr.add(new AlignmentConstraint(shapeNodes2[0],
                        shapeNodes1[1], 10, 0, PotentialType.QUADRATIC));
                constr.add(new AlignmentConstraint(shapeNodes2[1],
                        shapeNodes1[0], 10, 0, PotentialType.QUADRATIC));
            }
            if (l1 == 3 && l2 == 3) {
                constr.add(new AlignmentConstraint(shapeNodes2[2],
                        shapeNodes1[2], 10, 0, PotentialType.QUADRATIC));
            }

        } else {
            return false;
        }
        // Reached only after a round that added constraints, so count tracks how many orientations
        // have been produced.
        ++count;

        return true;
    }

    @Override
    public void reset() {
        count = 0;
    }

    @Override
    public boolean areConstraintsAddable() {
        return false;
    }

    @Override
    public int getOrientationCount() {
        return 2;
    }

    public OrientationSimple(final AlignmentMolecule am1,
            final AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);
        shapeNodes1 = am1.getShapeNodes();
        shapeNodes2 = am2.getShapeNodes();
        // Bounds of one to three nodes keep every index used in addConstraints within the arrays,
        // since index 1 is read only when a length exceeds 1 and index 2 only when it is 3.
        if (shapeNodes1.length > 3 || shapeNodes2.length > 3) {
            throw new AlignmentException(
                    "Simple orientation is only for or three two selected atoms "
                    + shapeNodes1.length + " " + shapeNodes2.length);
        }
        if (shapeNodes1.length < 1 || shapeNodes2.length < 1) {
            throw new AlignmentException(
                    "Simple orientation is only for or three two selected atoms "
                    + shapeNodes1.length + " " + shapeNodes2.length);
        }
        count = 0;
    }
}
