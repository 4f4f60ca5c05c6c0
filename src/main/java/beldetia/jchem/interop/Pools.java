package beldetia.jchem.interop;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.standardizer.Standardizer;
import beldetia.util.cache.CachedPools;

/**
 * Pools of the objects that are costly to build and used for one call at a time: standardizers,
 * keyed by their configuration, and compiled Chemical Terms expressions, keyed by the expression.
 * Take one with a <code>getCreate</code> method and give it back with the matching
 * <code>recycle</code> method.
 */
public class Pools {

    /**
     * Standardizers are pooled per configuration text; the key itself is the configuration the
     * item is built from.
     */
    private static final CachedPools STANDARDIZERS = new CachedPools() {
        @Override
        protected Object createPoolItem(Object key) {
            return new Standardizer((String) key);
        }
    };

    private static final CachedPools CHEM_JEPS = new CachedPools() {
        @Override
        protected Object createPoolItem(Object key) throws Exception {
            // Each item comes from a new Evaluator without a configuration file or services, so
            // only built-in functions are known. It is compiled for MolContext only.
            return new Evaluator().compile((String) key, MolContext.class);
        }
    };

    private Pools() {
    }

    public static Standardizer getCreateStandardizer(String configuration) throws Exception {
        return (Standardizer) STANDARDIZERS.getCreatePoolItem(configuration);
    }

    /**
     * Give it back under the same configuration it was taken with, so it returns to the matching
     * pool.
     */
    public static void recycleStandardizer(String configuration, Standardizer standardizer) {
        STANDARDIZERS.recyclePoolItem(configuration, standardizer);
    }

    /** A parser of the expression, compiled for molecule contexts. */
    public static ChemJEP getCreateChemJep(String expression) throws Exception {
        return (ChemJEP) CHEM_JEPS.getCreatePoolItem(expression);
    }

    /**
     * The expression must be the one the parser was taken with.
     */
    public static void recycleChemJep(String expression, ChemJEP jep) {
        CHEM_JEPS.recyclePoolItem(expression, jep);
    }
}
