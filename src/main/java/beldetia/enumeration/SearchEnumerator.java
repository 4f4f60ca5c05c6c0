/*
 * Enumerates the molecules a search has to try, in two nested stages: an outer Markush enumerator
 * walks the forms of the input molecule, and for each form an inner query enumerator is built and
 * drained before the next form is taken. The search type integer is split by two disjoint bit
 * masks into Markush bits and query bits, and when no Markush bits remain a SimpleEnumerator
 * stands in for the outer stage. Factories for both stages are cached per thread, keyed by their
 * feature bits. The static isEnumerable checks only whether either factory can produce a first
 * enumerated form. Callers should check hasMoreElements before each nextElement.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.util.rgmol.RgMolChecker;

import java.util.Enumeration;
import java.util.HashMap;

public class SearchEnumerator implements Enumeration<Molecule>, Cloneable {
    /**
     * Outer enumerator; each molecule it yields seeds a new query enumerator. setOrigNeeded,
     * isOrigNeeded and clone dereference it without a null check.
     */
    private MolEnumerator markushEnumerator = null;
    /**
     * Stays null until the first Markush form is taken with nonzero queryFeatures, then is
     * replaced once per form.
     */
    private QueryMolEnumerator queryEnumerator = null;
  
    
    /**
     * Query bits; 0 means Markush forms are returned directly without a query stage.
     */
    private int queryFeatures = 0;
    /**
     * Copied only into query enumerators created later, so it must be set before iterating.
     */
    private boolean markushSearch = false;
    
    /**
     * Each thread gets its own map, so a factory is configured once per thread per bit combination
     * and is never shared across threads.
     */
    private static final ThreadLocal<HashMap<Integer, MarkushEnumeratorFactory>> markushFactoryStore = new ThreadLocal<HashMap<Integer, MarkushEnumeratorFactory>>() {
        @Override
        protected HashMap<Integer, MarkushEnumeratorFactory> initialValue() {
            return new HashMap<Integer, MarkushEnumeratorFactory>();
        }
    };
    
    private static final ThreadLocal<HashMap<Integer, QueryEnumeratorFactory>> queryFactoryStore = new ThreadLocal<HashMap<Integer, QueryEnumeratorFactory>>() {
        @Override
        protected HashMap<Integer, QueryEnumeratorFactory> initialValue() {
            return new HashMap<Integer, QueryEnumeratorFactory>();
        }
    };

    public SearchEnumerator(int features, Molecule mol) {
        this(features, mol, true);
    }

    /**
     * The query enumerator is not built here but lazily in nextElement, once per Markush form.
     */
    public SearchEnumerator(int features, Molecule mol, boolean checkComplexRgroups) {
        int markushFeatures = adjustMarkushFeatures(checkComplexRgroups, getMarkushFeatures(features), mol);
        markushEnumerator = (markushFeatures != 0) ? createMarkushEnumerator(markushFeatures, mol) : new SimpleEnumerator(mol);
        this.queryFeatures = getQueryFeatures(features);
    }

    /**
     * The given bits are used as they are, without the query mask applied.
     */
    public SearchEnumerator(MolEnumerator markushEnumerator, int queryFeatures) {
        this.markushEnumerator = markushEnumerator;
        this.queryFeatures = queryFeatures;
    }

    /**
     * Both enumerators are cloned so the copy continues iterating from the same position without
     * advancing this one.
     */
    public Object clone() {
        SearchEnumerator se = null;
        try {
            se = (SearchEnumerator) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        se.markushEnumerator = markushEnumerator.clone();
        if (queryEnumerator != null) {
            se.queryEnumerator = queryEnumerator.clone();
        }
        se.queryFeatures = queryFeatures;
  
  
        return se;
    }

    /**
     * Affects only query enumerators created after this call, not one already in progress.
     */
    public void setMarkushSearch(boolean markushSearch) {
        this.markushSearch = markushSearch;
    }

    /**
     * Stored on the outer enumerator; nextElement passes it on to each new query enumerator.
     */
    public void setOrigNeeded(boolean origNeeded) {
        markushEnumerator.setOrigNeeded(origNeeded);
    }

    public boolean isOrigNeeded() {
        return markushEnumerator.isOrigNeeded();
    }

    /**
     * Does not look into forms not yet expanded, so true can be followed by null from nextElement
     * when the remaining forms yield no query results.
     */
    public boolean hasMoreElements() {
        if (queryEnumerator != null && queryEnumerator.hasMoreElements()) {
            return true;
        }


        return markushEnumerator.hasMoreElements();
    }

    public Molecule nextElement() {
        if (queryEnumerator != null && queryEnumerator.hasMoreElements()) {
            return nextElement(queryEnumerator);
        }

        // Each Markush form starts a fresh query enumerator that replaces the previous one. If it
        // yields nothing, the next Markush form is tried.
        while (markushEnumerator.hasMoreElements()) {
            Molecule m = markushEnumerator.nextElement();
            // With no query bits, the Markush form is selected and returned as is, and
            // queryEnumerator stays null.
            if (queryFeatures == 0) {
                SelectionUtil.select(m);
                return m;
            }
    
            queryEnumerator = createQueryEnumerator(queryFeatures, m);
    
    
  
            queryEnumerator.setOrigNeeded(markushEnumerator.isOrigNeeded());

            queryEnumerator.setMarkushSearch(markushSearch);
      
            if (queryEnumerator.hasMoreElements()) {
                return nextElement(queryEnumerator);
            }
        }
        // Reached when every remaining Markush form gave an empty query enumeration.
        return null;
    }
    
    public final EnumeratedMol nextResult() {
        return new EnumeratedMol(nextElement());
    }

    private static Molecule nextElement(QueryMolEnumerator enumerator) {
        Molecule m = enumerator.nextElement();
    
        SelectionUtil.select(m);
        return m;
    }

    public static boolean isEnumerable(Molecule searchedMolecule, int searchType) {
        return isEnumerable(searchedMolecule, searchType, true);
    }

    public static boolean isEnumerable(Molecule searchedMolecule, int searchType, boolean checkComplexRgroups) {
        return isEnumerable(searchedMolecule, null, searchType, checkComplexRgroups);
    }

    /**
     * When matchingAtoms is given, a clone is selected so the caller's molecule keeps its
     * selection. The Markush factory is tried first and the query factory only if it finds
     * nothing; the query check clears bit 0x200 from the query bits.
     */
    public static boolean isEnumerable(Molecule searchedMolecule, int[] matchingAtoms, int searchType, boolean checkComplexRgroups) {
        Molecule ml = searchedMolecule;
        if (matchingAtoms != null) {
            ml = ml.clone();
            SelectionUtil.select(ml, matchingAtoms);
        }
  
        int markushType = adjustMarkushFeatures(checkComplexRgroups, getMarkushFeatures(searchType), ml);
        int queryType = getQueryFeatures(searchType);
    
        boolean isEnumerable = false;
        if (markushType != 0) {
            MarkushEnumeratorFactory mef = getMarkushFactory(markushType);
            isEnumerable = (mef.getFirstEnumeratorClone(ml, markushType, "FreeMarkushEnumerationForInternalUseLicenseEnvironment") != null);
        }

        if (isEnumerable) {
            return true;
        }

        if (queryType != 0) {
            QueryEnumeratorFactory qef = getQueryFactory(queryType);
            isEnumerable = (qef.getFirstEnumeratorClone(ml, null, queryType & ~0x200, (markushType & 8) > 0, "FreeMarkushEnumerationForInternalUseLicenseEnvironment") != null);
        }

        return isEnumerable;
    }

    /**
     * The two masks share no bits, and bits 0x2000 and above 0x4000 fall in neither; for example,
     * searchType 0x0A gives Markush bits 0x08 and query bits 0x02.
     */
    public static int getMarkushFeatures(int searchType) {
        return searchType & 0x1839;
    }

    public static int getQueryFeatures(int searchType) {
        return searchType & 0x47c6;
    }

    public static MolEnumerator createMarkushEnumerator(int markushFeatures, Molecule mol) {
        return getMarkushFactory(markushFeatures).createEnumerator(mol);
    }

    /**
     * Bit 8 is cleared only for an RgMolecule that RgMolChecker reports as a complex query, and
     * only when checking is on; for example, 0x09 becomes 0x01.
     */
    private static int adjustMarkushFeatures(boolean checkComplexRgroups, int markushFeatures, Molecule mol) {
        final boolean adjustingNeeded = checkComplexRgroups && mol instanceof RgMolecule && (markushFeatures & 8) != 0;
        if (!adjustingNeeded) {
            return markushFeatures;
        }

        final boolean isComplexQuery = RgMolChecker.isComplexQuery(mol);
        return !isComplexQuery ? markushFeatures : markushFeatures & ~8; 
    }

    public static QueryMolEnumerator createQueryEnumerator(int queryFeatures, Molecule mol) {
        return getQueryFactory(queryFeatures).createEnumerator(mol);
    }
    
    /**
     * Creates, configures and caches a factory on first use in this thread, so later enumerators
     * on the same thread reuse that same factory object.
     */
    private static MarkushEnumeratorFactory getMarkushFactory(int features) {
        HashMap<Integer, MarkushEnumeratorFactory> factories = markushFactoryStore.get();
        if (!factories.containsKey(features)) {
            MarkushEnumeratorFactory mef = new MarkushEnumeratorFactory(features);
            mef.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            mef.setKeepSelectionMarkers(true);
            factories.put(features, mef);
        }
        return factories.get(features);
    }
    
    /**
     * Unlike the Markush factory, keep-selection-markers is not set here.
     */
    private static QueryEnumeratorFactory getQueryFactory(int queryFeatures) {
        HashMap<Integer, QueryEnumeratorFactory> factories = queryFactoryStore.get();
        if (!factories.containsKey(queryFeatures)) {
            QueryEnumeratorFactory qef = new QueryEnumeratorFactory(queryFeatures);
            qef.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
            factories.put(queryFeatures, qef);
        }
        return factories.get(queryFeatures);
    }
}
