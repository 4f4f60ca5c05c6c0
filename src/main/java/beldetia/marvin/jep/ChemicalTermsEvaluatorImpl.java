package beldetia.marvin.jep;

import beldetia.jep.CTFactory;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.EvaluatorUtils;
import beldetia.jep.context.MolContext;
import beldetia.marvin.spi.jep.ChemicalTermsEvaluator;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import com.google.common.base.Function;

import java.util.Hashtable;

/**
 * Implements {@link ChemicalTermsEvaluator}.
 */
public class ChemicalTermsEvaluatorImpl implements ChemicalTermsEvaluator {

    private final Evaluator evaluator;
    private final Hashtable<String, ChemJEP> jepCache;

    private final MolContext molContext;

    public ChemicalTermsEvaluatorImpl() {
        try {
            // CTFactory reports a bad built-in setup as a checked ParseException; it is rethrown
            // unchecked so that a failed constructor never leaves a half-built evaluator.
            this.evaluator = CTFactory.createEvaluator();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        jepCache = new Hashtable<String, ChemJEP>();
        molContext = CTFactory.createMolContext();
    }

    /**
     * Evaluates an expression for a given molecule.
     *
     * @return The result of the evaluation as string
     *         ("" in case of error)
     */
    @Override
    public String evaluate(String expr, Molecule mol) throws Exception {
        // The trimmed text is the cache key, so " logp()" and "logp()" share one compiled entry.
        expr = expr.trim();
        ChemJEP jep;
        // compiled expressions are cached; the cache is dropped when it grows too large
        if (jepCache.size() > 75) {
            jepCache.clear();
        }
        if (jepCache.containsKey(expr)) {
            jep = jepCache.get(expr);
        } else {
            try {
                jep = CTFactory.createChemJEP(evaluator, expr, molContext.getClass());
                jepCache.put(expr, jep);
            } catch (Exception e) {
                // Any compile failure turns into IllegalArgumentException; nothing is cached for
                // an expression that failed to compile.
                throw new IllegalArgumentException("Syntax error!", e);
            }
        }
        // A null molecule still compiles and caches the expression, which gives a syntax check,
        // but it always returns "".
        if (mol != null) {
            // context setup
            try {
                // The one shared context is cleared and refilled on every call, so calls must not
                // run concurrently even though Hashtable itself is synchronized.
                molContext.clear();
                molContext.setMolecule(mol);

                final Object result = jep.evaluate(molContext);
                // pretty print result
                return EvaluatorUtils.toString(result, new Function<Double, String>() {
                    @Override
                    public String apply(Double input) {
                        return input.toString();
                    }
                });
            } catch (SecurityException se) {
                se.printStackTrace();
            } catch (IllegalArgumentException iae) {
                // catch any thrown error from JEP (e.g.
                // no such method)
                iae.printStackTrace();
            }
        }
        return "";
    }
}
