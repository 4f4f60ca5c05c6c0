/*
 * Enumerates, one per call to addConstraints, every injective mapping of the shorter molecule's
 * shape nodes onto the longer molecule's nodes. For each complete mapping it adds one quadratic
 * constraint per shorter node to the inherited constraint list. A BacktrackingMy instance holds
 * one digit per shorter node, each ranging over the longer node count, and a BitSet of longer
 * indices already taken rules out repeats. reset must run before the first addConstraints call,
 * since it builds a fresh backtracker so the enumeration restarts from the first mapping.
 */
package beldetia.marvin.alignment;

import java.util.Arrays;
import java.util.BitSet;

final class OrientationPerm extends Orientation {

    private final ShapeElementNode shapeNodesLonger[], shapeNodesShorter[]; 
    /**
     * Set by reset so that the next addConstraints starts the search with findFirst instead of
     * findNext.
     */
    private boolean first = false;
	private BacktrackingMy bt;

    private final class BacktrackingMy extends Backtracking {

        private final BitSet mapped = new BitSet();

        public BacktrackingMy(int[] basenumber) {
            super(basenumber.length, basenumber);
        }

        @Override
        protected void processBeforeNext() {
        }

        @Override
        protected void processAfterNext() {
            // Frees the longer-node index held at the current position when the search moves off
            // it, so other positions may use it again.
            mapped.set(getValue(), false);
        }

        @Override
        protected boolean good() {
            final int position = getPos(), value = getValue();
            if (!mapped.get(value) && acceptType(position, value)) {
                // At the last position the mapping is complete, so its value is not marked;
                // instead, constraints pairing each shorter node i with the longer node chosen at
                // position i are added.
                if (position == shapeNodesShorter.length - 1) {
                    for (int i = 0; i < shapeNodesShorter.length; ++i) {
                        constr.add(new AlignmentConstraint(shapeNodesShorter[i],
                                shapeNodesLonger[this.getValue(i)], 10, 0,
                                PotentialType.QUADRATIC));
                    }
                } else {
                    mapped.set(value, true);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean acceptType(final int position, final int value) {
        return true;
    }

    @Override
    public boolean addConstraints() {

        if (first) {
            first = false;
            return bt.findFirst();
        } else {
            return bt.findNext();
        }
    }

    @Override
    public boolean areConstraintsAddable() {
        return false;
    }

    @Override
    public int getOrientationCount() {
        // Counts partial permutations: with 2 shorter and 3 longer nodes this gives 3 * 2 = 6
        // mappings.
        int ret = 1;
        for (int i = 0; i < shapeNodesShorter.length; ++i) {
            ret *= shapeNodesLonger.length - i;
        }
        return ret;
    }

    @Override
    public void reset() {
        final int basenumber[] = new int[shapeNodesShorter.length];
        Arrays.fill(basenumber, shapeNodesLonger.length);
        bt = new BacktrackingMy(basenumber);
        first = true;
    }

    public OrientationPerm(final AlignmentMolecule am1,
            final AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);
        // With equal node counts, am2 is treated as the longer molecule.
        if (am1.getShapeNodes().length > am2.getShapeNodes().length) {
            shapeNodesLonger = am1.getShapeNodes();
            shapeNodesShorter = am2.getShapeNodes();
        } else {
            shapeNodesShorter = am1.getShapeNodes();
            shapeNodesLonger = am2.getShapeNodes();
        }
        reset();
    }
}
