/*
 * Evaluates ChemTerm expressions against one structure for RMI callers, and each method creates a
 * fresh InteropEval and delegates to it. evaluateToNumeric takes the expression directly and asks
 * for numeric output. evaluate and evaluateToArray read the expression and output format from the
 * "chemTerms" and "outFormat" keys of a CxOptions string, and only evaluateToArray requests an
 * array result. Failures go to RmiExceptionHandler and null is returned.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.rmi.impl.scanresult.EvaluationException;
import beldetia.jchem.cartridge.servlets.chemterms.ChemTermSupport;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Evaluator;
import beldetia.jchem.interop.InteropEval;
import beldetia.util.CxOptions;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class EvaluatorImpl implements Evaluator {

	private static Logger logger = Logger.getLogger(EvaluatorImpl.class
			.getName());

	protected EvaluatorImpl() throws RemoteException {
	}

	public String evaluateToNumeric(InputData query, String standizerConfig,
			String expression, String decimalSeparator, String flags) throws RemoteException {
		try {
			InteropEval interopEval = ChemTermSupport.createInteropEval(null);
			return (String) interopEval
					.evaluate(query, standizerConfig, expression, null, false,
							true, decimalSeparator, flags);
		} catch (Throwable tbl) {
			RmiExceptionHandler.handleError(logger, tbl);
			return null;
		}
	}

	/**
	 * An EvaluationException goes straight to the handler. Any other Throwable is first logged at
	 * SEVERE with the expression and the query, and the expression is still null if parsing the
	 * options failed.
	 */
	public String evaluate(InputData query, String standizerConfig,
			String options, String decimalSeparator, String flags) throws RemoteException {
		String expression = null;
		try {
			CxOptions opts = new CxOptions(options);
			expression = opts.getStringValue("chemTerms");
			String outFormat = opts.getStringValue("outFormat");
			InteropEval interopEval = ChemTermSupport
					.createInteropEval(null);
			return (String) interopEval.evaluate(query, standizerConfig,
					expression, outFormat, false, false, decimalSeparator, flags);
		} catch (EvaluationException evaluationException) {
			RmiExceptionHandler.handleError(logger, evaluationException);
			return null;
		} catch (Throwable tbl) {
			String errMessage = "Error while applying '" + expression
					+ "' to '" + (query == null ? "null" : query) + "'";
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, errMessage, tbl);
			}
			RmiExceptionHandler.handleError(logger, tbl);
			return null;
		}
	}

	/**
	 * Identical to evaluate except that the array flag is true, so the result is cast to String[].
	 */
	public String[] evaluateToArray(InputData query, String standizerConfig,
			String options, String decimalSeparator, String flags) throws RemoteException {
		try {
			CxOptions opts = new CxOptions(options);
			String expression = opts.getStringValue("chemTerms");
			String outFormat = opts.getStringValue("outFormat");
			InteropEval interopEval = ChemTermSupport
					.createInteropEval(null);
			return (String[]) interopEval.evaluate(query, standizerConfig,
					expression, outFormat, true, false, decimalSeparator, flags);
		} catch (Throwable tbl) {
			RmiExceptionHandler.handleError(logger, tbl);
			return null;
		}
	}

}
