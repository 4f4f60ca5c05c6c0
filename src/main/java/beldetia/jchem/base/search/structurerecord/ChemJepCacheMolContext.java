package beldetia.jchem.base.search.structurerecord;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.util.cache.CachedPools;

/**
 * Process-wide pool of compiled Chemical Terms expressions, keyed by the expression string. All
 * callers share the single static instance.
 */
public class ChemJepCacheMolContext extends CachedPools {

    private static ChemJepCacheMolContext chemJepCache = new ChemJepCacheMolContext();

    private Evaluator evaluator;

    /**
     * Creates the cache and sets its maximum size.
     */
    public ChemJepCacheMolContext() {
        super();
        // At most 10000 pooled items are kept.
        setMaxSize(10000);
    }

    /* (non-Javadoc)
     * @see beldetia.util.cache.CachedPools#createPoolItem(java.lang.Object)
     */
    @Override
    public Object createPoolItem(Object key) throws Exception {
        // The evaluator is created lazily on the first compile and then reused for every later
        // key.
        if (evaluator == null) {
            evaluator = new Evaluator();
        }
        // Keys are always expression strings; any other key type fails this cast.
        String expression = (String) key;

        // The expression is compiled against MolContext, so the result evaluates on molecule
        // contexts only.
        return evaluator.compile(expression, MolContext.class);
    }

    /**
     * Returns a ChemJep item, either from the cache, or by compiling it as a new object
     */
    public static ChemJEP getCreateChemJep(String expression) throws Exception {
        // The returned instance should be handed back through recycleChemJep under the same
        // expression so it can be reused.
        return (ChemJEP)chemJepCache.getCreatePoolItem(expression);
    }

    /**
     * Recycles a ChemJEP item back to the cache for possible re-use
     */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        chemJepCache.recyclePoolItem(expression, chemJep);
    }

}
