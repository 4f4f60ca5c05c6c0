/*
 * Pairs a chemical-terms expression with an evaluator configuration and builds a ChemJEP from them
 * on demand. A fresh Evaluator is created, the configuration is applied to it, and the expression
 * is compiled against MolContext. equals and hashCode compare both fields by value. As a result,
 * two factories made from the same expression and an equal configuration count as one key in the
 * keyed pool of ChemTermSupport and share its pooled instances.
 */
package beldetia.jchem.cartridge.servlets.chemterms;

import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds all information to properly initialize and create a {@link ChemJEP} instance.
 * 
 */
public class ChemJepFactory {

    private static final Logger logger = Logger.getLogger(ChemJepFactory.class.getName());

    private EvaluatorConfiguration evaluatorConfiguration;

    private String ctExpression;

    public ChemJepFactory(String ctExpression, EvaluatorConfiguration evaluatorConfiguration) {
        this.ctExpression = ctExpression;
        this.evaluatorConfiguration = evaluatorConfiguration;
    }

    /**
     * Each call builds a new Evaluator, so no evaluator state carries over between results. The
     * configuration is applied before compiling, so compilation runs on an evaluator that is
     * already set up. A ParseException from the expression or an IOException from configuring
     * propagates to the caller; when the pool calls this from makeObject, that caller is the pool.
     */
    public ChemJEP createChemJep() throws ParseException, IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Creating Evaluator...");
        }
        Evaluator evaluator = new Evaluator();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Configuring Evaluator...");
        }
        evaluatorConfiguration.configure(evaluator);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Compiling expression...");
        }
        ChemJEP result = evaluator.compile(ctExpression, MolContext.class);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Returning " + result + "...");
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, which matches equals treating two nulls as equal. With both
        // fields null the result is 31*1+0 = 31, then 31*31+0 = 961.
        result = prime * result + ((ctExpression == null) ? 0 : ctExpression.hashCode());
        result = prime * result + ((evaluatorConfiguration == null) ? 0 : evaluatorConfiguration.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to an instance of this class.
        if (getClass() != obj.getClass())
            return false;
        ChemJepFactory other = (ChemJepFactory) obj;
        if (ctExpression == null) {
            if (other.ctExpression != null)
                return false;
        } else if (!ctExpression.equals(other.ctExpression))
            return false;
        if (evaluatorConfiguration == null) {
            if (other.evaluatorConfiguration != null)
                return false;
        } else if (!evaluatorConfiguration.equals(other.evaluatorConfiguration))
            return false;
        return true;
    }

}
