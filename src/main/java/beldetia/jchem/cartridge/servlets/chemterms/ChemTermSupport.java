package beldetia.jchem.cartridge.servlets.chemterms;

import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jchem.cartridge.sharedorajcsrv.JccConfigConstants;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.interop.InteropEval;
import beldetia.jep.ChemJEP;

import java.io.File;
import java.io.IOException;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Central class responsible for configuring {@link ChemJEP} instances.<br>
 * Creates an {@link InteropEval} instance to encapsulate the configured evaluator, and a pool of
 * {@link ChemJEP} instances keyed by {@link ChemJepFactory}.
 * 
 */
public class ChemTermSupport implements JccConfigConstants {

    /**
     * Holder idiom: the pool is built only on the first call to getChemJepPool, and class
     * initialization makes that creation happen once across threads.
     */
    private static class LazyPoolHolder {
        
        public static final GenericKeyedObjectPool<ChemJepFactory, ChemJEP> chemJepPool = new GenericKeyedObjectPool<ChemJepFactory, ChemJEP>(
                new BaseKeyedPoolableObjectFactory<ChemJepFactory, ChemJEP>() {

                    // Called by the pool only when no idle instance exists for the key; a
                    // ParseException from a bad expression surfaces from borrowObject.
                    @Override
                    public ChemJEP makeObject(ChemJepFactory chemJepFactory) throws Exception {
                        return chemJepFactory.createChemJep();
                    }

                }) {};

    }

    public static GenericKeyedObjectPool<ChemJepFactory, ChemJEP> getChemJepPool() {
        return LazyPoolHolder.chemJepPool;
    }

    /**
     * With no file path configured, the services path is left null and the content property is
     * ignored. Reads the configuration anew on each call, so the result reflects the property
     * values at that moment.
     */
    public static final EvaluatorConfiguration getDefaultEvaluatorConfiguration() throws IOException {

        String mrvSrvConfigFilePath = JccConfig.getInstance().getProperty("marvin.services.config.file");
        String mrvSrvConfig = JccConfig.getInstance().getProperty("marvin.services.config");
        if (mrvSrvConfigFilePath == null) {
            return new EvaluatorConfiguration(null, null);
        } else {
            return new EvaluatorConfiguration(new File(mrvSrvConfigFilePath), mrvSrvConfig);
        }
    }

    /**
     * Do not delay initialization of the {@link EvaluatorConfiguration}, it holds the File and its content!<br>
     * This call should happen immediately before the creation of the {@link InteropEval}! The content
     * of the file could be changed between object creations if creation is delayed.
     */
    public static InteropEval createInteropEval(final EvaluatorConfiguration evaluatorConfiguration) {
        return new InteropEval() {

            /**
             * the {@link ChemJepFactory} used for the lifetime of "this" instance. It needs to be
             * cached, because we only pass the expression to create the {@link ChemJEP} and as such, ensuring
             * that {@link #recycleChemJep(String, ChemJEP)} is executed with the same {@link ChemJepFactory}
             * that was used for {@link #createChemJep(String)}.
             */
            private ChemJepFactory key;

            @Override
            protected ChemJEP createChemJep(final String expression) throws Exception {
                // A fresh factory is built each call but equals the earlier one for the same
                // expression and configuration, so it still finds pooled instances.
                ChemJepFactory chemJepFactory = getChemJepFactory(expression, evaluatorConfiguration);
                key = chemJepFactory;
                @SuppressWarnings("unchecked")
                ChemJEP value = getChemJepPool().borrowObject(chemJepFactory);
                return value;
            }

            @Override
            protected void recycleChemJep(final String expression, final ChemJEP jep) throws Exception {
                getChemJepPool().returnObject(key, jep);
            }

            @Override
            protected void invalidateChemJep(final String expression, final ChemJEP jep) throws Exception {
                // Invalidating removes the instance from the pool, so the next borrow under this
                // key builds a new one.
                getChemJepPool().invalidateObject(key, jep);
            }

        };
    }

    /**
     * A null configuration falls back to the default, which is re-read from JccConfig on every
     * call rather than cached.
     */
    private static ChemJepFactory getChemJepFactory(final String expression, EvaluatorConfiguration evaluatorConfiguration) throws IOException {
        if (evaluatorConfiguration == null) {
            return new ChemJepFactory(expression, getDefaultEvaluatorConfiguration());
        } else {
            return new ChemJepFactory(expression, evaluatorConfiguration);
        }
    }
}
