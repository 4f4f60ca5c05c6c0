/*
 * Enumerates reactant sets by advancing all reactant iterators in lockstep, one molecule from each
 * per set. An iterator that runs out keeps repeating its last molecule until every iterator is
 * exhausted. So iterators of lengths 2 and 1 yield [a1,b1] then [a2,b1].
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

class SequentialModeReactantSetEnumerator implements ReactantSetEnumeration {

    private MoleculeIterator[] reactantIterators;
    private Molecule[] nextMols;

    public SequentialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
        this.reactantIterators = reactantIterators;
        nextMols = new Molecule[reactantIterators.length];
        // Primes nextMols: this first call returns the all-null array, which is discarded, and
        // loads the first molecule of each iterator. With no iterators, or all of them empty,
        // hasNext is already false.
        next();
    }

    @Override
    public boolean hasNext() {
        return nextMols != null;
    }

    @Override
    public Molecule[] next() {
        if (hasNext()) {
            Molecule[] mols = nextMols;
            nextMols = new Molecule[reactantIterators.length];

            boolean isEndReached = true;
            for (int i = 0; i < reactantIterators.length; i++) {
                isEndReached &= !reactantIterators[i].hasNext();
                if (reactantIterators[i].hasNext()) {
                    nextMols[i] = reactantIterators[i].next();
                } else {
                    // Repeats the previous molecule; if this iterator was empty from the start,
                    // the value is null.
                    nextMols[i] = mols[i];
                }
            }
            // Ends only once no iterator had a further molecule at this step.
            if (isEndReached) {
                nextMols = null;
            }
            return mols;
        } else {
            return null;
        }
    }

    @Override
    public double getProgress() {
        // Reports the least advanced iterator, which gives 1 when there are none.
        double min = 1;
        for (MoleculeIterator it : reactantIterators) {
            double p = it.estimateProgress();
            min = Math.min(p, min);
        }
        return min;
    }

}
