/*
 * Yields every combination of one molecule from each reactant source, odometer style, with the
 * last source changing fastest. Each source is wrapped in a restartable CachedMoleculeIterator.
 * When filters are given, molecules are ring-perceived, standardized and filtered before they
 * reach the cache. The constructor reads the first combination into nextMols. Each next() returns
 * that held set and prepares the following one, so hasNext() only checks whether a set is pending.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.iterator.CachedMoleculeIterator;
import beldetia.util.iterator.FilteredMoleculeIterator;
import beldetia.util.iterator.MoleculeIterator;

class CombinatorialModeReactantSetEnumerator implements ReactantSetEnumeration {

    /**
     * Cache format and reserved memory size used by the short constructor.
     */
    private static final String DEFAULT_CACHE_FORMAT = "mrv";

    private static final double DEFAULT_RESERVED_MEMORY_SIZE = 64;
    
    /**
     * Joined with the 1-based source number to name each source's active standardizer group, e.g.
     * "reactant1".
     */
    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";

    /**
     * One cache per source, in the order of the constructor's iterator array.
     */
    private CachedMoleculeIterator cachedReactantIterators[];

    /**
     * The combination the next call of next() will return; null once every combination has been
     * delivered.
     */
    private Molecule[] nextMols;

    /**
     * Passes molecules through unchanged in order, computing rings and then applying the
     * standardizer when one is set.
     */
    private static class StandardizedMoleculeIterator implements MoleculeIterator {

        private MoleculeIterator iterator = null;
        private Standardizer standardizer = null;

        public StandardizedMoleculeIterator(MoleculeIterator iterator, Standardizer standardizer) {
            this.iterator = iterator;
            this.standardizer = standardizer;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Molecule next() {
            Molecule next = iterator.next();
            next.getSSSR(); // compute ring information before standardization
            try {
                return standardizer == null ? next : standardizer.standardize(next);
            } catch (SearchException e) {
                // A molecule that fails standardization is still delivered, unstandardized, so the
                // source loses no entries.
                return next;
            }
        }

        @Override
        public double estimateProgress() {
            return iterator.estimateProgress();
        }

        @Override
        @Deprecated
        public Throwable getThrowable() {
            return iterator.getThrowable();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * The chain runs standardize, then filter, then cache, so the cache holds only standardized
     * molecules that passed the filter.
     */
    private static class FilteredCachedMoleculeIterator extends CachedMoleculeIterator {

        public FilteredCachedMoleculeIterator(MoleculeIterator iterator, MolFilter filter, Standardizer standardizer, String format, double reserveMemorySize) {
            super(new FilteredMoleculeIterator(new StandardizedMoleculeIterator(iterator, standardizer), filter), format, reserveMemorySize);
        }    
    }

    /**
     * No filters and no standardizer: sources are cached as read.
     */
    public CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
        this(reactantIterators, null, null, DEFAULT_CACHE_FORMAT, DEFAULT_RESERVED_MEMORY_SIZE, ignoreError);
    }

    /**
     * The first molecule of each source is read ahead into nextMols; an empty source leaves no
     * combinations, so nextMols becomes null. Filters and standardizer apply only when filters is given, and it then needs an
     * entry per source.
     */
    CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, MolFilter[] filters, Standardizer standardizer, String cacheFormat, double reservedMemorySize, boolean ignoreError) {
        nextMols = new Molecule[reactantIterators.length];
        for (int i = 0; i < reactantIterators.length; i++) {
            if (cachedReactantIterators == null) {
                cachedReactantIterators = new CachedMoleculeIterator[reactantIterators.length];
            }

            if (filters != null) {
                cachedReactantIterators[i] = new FilteredCachedMoleculeIterator(reactantIterators[i], filters[i], getActiveStandardizer(standardizer, i), cacheFormat, reservedMemorySize);
            } else {
                cachedReactantIterators[i] = new CachedMoleculeIterator(reactantIterators[i], cacheFormat, reservedMemorySize);
            }
            // After one source proves empty, later sources are still wrapped but not read.
            if (nextMols != null && cachedReactantIterators[i].hasNext()) {
                nextMols[i] = cachedReactantIterators[i].next();
            } else {
                nextMols = null;
            }
        }
    }

    /**
     * Makes a standardizer from the given one via newInstance, with the active group "reactant"
     * plus i+1; source 0 gets "reactant1". Null means no standardization.
     */
    private Standardizer getActiveStandardizer(Standardizer standardizer, int i) {
        if (standardizer != null) {
            Standardizer newStandardizer = Standardizer.newInstance(standardizer);
            newStandardizer.setActiveGroup(REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + Integer.toString(i+1));
            return newStandardizer;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        return nextMols != null;
    }

    @Override
    public Molecule[] next() {
        if (!hasNext()) {
            return null;
        }

        // The pending set is returned, and a new array is built for the next set so the returned
        // array is not overwritten.
        Molecule mols[] = nextMols;
        nextMols = new Molecule[cachedReactantIterators.length];
        // The last slot is skipped because the carry below always writes it.
        for (int i = 0; i < cachedReactantIterators.length - 1; ++i) {
            nextMols[i] = mols[i];
        }
        int i = cachedReactantIterators.length - 1;
        // Carry step: exhausted sources are restarted and reset to their first molecule, moving
        // left. With A={a1,a2} and B={b1,b2}, after (a1,b2) B restarts to b1 and A advances to a2,
        // giving (a2,b1).
        while (i >= 0 && !cachedReactantIterators[i].hasNext()) {
            cachedReactantIterators[i].restart();
            nextMols[i] = cachedReactantIterators[i].next();
            --i;
        }
        if (i != -1) {
            nextMols[i] = cachedReactantIterators[i].next();
        } else {
            // Every source wrapped around, so no combination is left.
            nextMols = null;
        }
        return mols;
    }

    @Override
    public double getProgress() {
        // Progress comes from the first source alone, since it advances slowest.
        return cachedReactantIterators[0].estimateProgress();
    }

}
