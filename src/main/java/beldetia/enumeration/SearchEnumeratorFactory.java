/*
 * Builds the iterator of enumerated molecules that a search runs over. When the molecule is
 * Markush-enumerable, when tautomer bit 2 is set, or when the full feature set is enumerable, a
 * SearchEnumerator is wrapped in a Guava AbstractIterator adapter. Otherwise a single-element
 * iterator returns the molecule itself, with an atom map that sends each index to itself. Only the
 * Markush case works on a clone, so the caller's molecule is never prepared for index mapping.
 */
package beldetia.enumeration;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import com.google.common.collect.AbstractIterator;

import java.util.Collections;
import java.util.Iterator;

public class SearchEnumeratorFactory {
    public static Iterator<? extends EnumeratedMol> create(Molecule molecule, int features, MolSearchOptions searchOptions) {
        molecule.getSSSR();
        boolean isMarkushEnumerable = isMarkushEnumerable(molecule, features);
        Molecule enumBaseMol = molecule;
        // The clone keeps prepareMolForIndexMapCalculation from changing the caller's molecule,
        // which the identity fallback still wraps.
        if (isMarkushEnumerable) {
            enumBaseMol = molecule.clone();
            EnumeratedMol.prepareMolForIndexMapCalculation(enumBaseMol);
        }
        // Short-circuits: tautomer bit 2 alone makes the molecule enumerable without consulting
        // SearchEnumerator.isEnumerable.
        boolean isEnumerable = isMarkushEnumerable || areTautomersEnumerated(features) || isQuerywiseEnumerable(features, enumBaseMol);

        if (isEnumerable) {
            // Passing false skips the complex R-group adjustment that clears Markush bit 8.
            SearchEnumerator enumerator = new SearchEnumerator(features, enumBaseMol, false);
            // Both conditions are needed: vague bond level at least 2 and the sp-hybridization
            // check switched on.
            if (searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb()) {
                enumerator.setOrigNeeded(true);
            }
            return new SearchEnumeratorAdapter(enumerator);
        } else {            
            return Collections.singleton((EnumeratedMol) new IdentityEnumeratedMol(molecule)).iterator();
        }
    }

    private static boolean isQuerywiseEnumerable(int features, Molecule enumBaseMol) {
        return SearchEnumerator.isEnumerable(enumBaseMol, features);
    }

    private static boolean isMarkushEnumerable(Molecule molecule, int features) {
        // Clearing the query mask leaves only the Markush bits; for example, 0x0A is tested as
        // 0x08.
        return SearchEnumerator.isEnumerable(molecule, features & ~0x47c6);
    }

    private static boolean areTautomersEnumerated(int features) {
        return (features & 2) != 0;
    }

    private static class SearchEnumeratorAdapter extends AbstractIterator<EnumeratedMol> {
        private final SearchEnumerator enumerator;

        public SearchEnumeratorAdapter(SearchEnumerator enumerator) {
            this.enumerator = enumerator;
        }

        /**
         * endOfData ends the iteration once the enumerator reports no more elements.
         */
        @Override
        protected EnumeratedMol computeNext() {
            return enumerator.hasMoreElements() ? enumerator.nextResult() : endOfData();
        }
    }

    private static class IdentityEnumeratedMol extends EnumeratedMol {
        public IdentityEnumeratedMol(Molecule molecule) {
            super(molecule);
        }

        @Override
        public int[] getEnumToOrigRootIndexMap() {
            // The molecule is not enumerated, so atom i maps to root atom i; for example, 3 atoms
            // give [0, 1, 2].
            return createIdentityMap(getMol().getAtomCount());
        }

        private int[] createIdentityMap(int atomCount) {
            int[] identityMap = new int[atomCount];
            for (int i = 0; i < identityMap.length; i++) {
                identityMap[i] = i;
            }
            
            return identityMap;
        }
    }
}
