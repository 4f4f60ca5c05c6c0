/*
 * Decides whether a structure is a hit by evaluating a compiled chemical-terms expression on it
 * and testing the numeric result against the predicate from EvalChemTermInfo. The expression is
 * compiled once in the constructor with the default evaluator configuration. The compiled
 * expression and one MolContext are reused by every yieldsHit call, each call replacing the
 * context's molecule. Compile and evaluation failures become EvaluationException, which can later
 * file the error for its session and scan.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.servlets.chemterms.ChemTermSupport;
import beldetia.jchem.cartridge.servlets.chemterms.config.EvaluatorConfiguration;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.CardinalPredicat;
import beldetia.jchem.cartridge.util.hitfinder.HitFinder;
import beldetia.jchem.cartridge.util.hitfinder.HitStructure;
import beldetia.jchem.interop.InteropMiscellanious;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;

import com.beldetia.search.model.ChemicalStructure;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvalHitFinder implements HitFinder<HitStructure> {

	private static final Logger logger = 
		Logger.getLogger(EvalHitFinder.class.getName());
	
	private EvalChemTermInfo evalInfo;
	private CardinalPredicat cardinalPredicat;
	
	private ChemJEP jep;
	private MolContext context;
	
	public EvalHitFinder(EvalChemTermInfo evalInfo) 
		throws EvaluationException  {
		this.evalInfo = evalInfo;
		this.cardinalPredicat = new CardinalPredicat(evalInfo.getPredicateInfo());
		InputData chemterms = evalInfo.getEvalOptions();
		
		// compile the expression up front so that invalid expressions fail early
		try {
			Evaluator evaluator = new Evaluator();
			EvaluatorConfiguration evalConfig = ChemTermSupport.getDefaultEvaluatorConfiguration();
			evalConfig.configure(evaluator);
			jep = evaluator.compile(chemterms.getAsString(), MolContext.class);
			
			context = new MolContext();
		} catch (Exception e) {
			throw new EvaluationException(e.getMessage(), evalInfo);
		}
	}

	public boolean yieldsHit(HitStructure scanObject) throws Exception {
		InputData structure = scanObject.getStructure();
		if (structure == null)
			throw new IllegalArgumentException("structure should not be null");
		// Null, empty or empty-SMILES structures are not hits and are never evaluated.
		if (structure.isNull() || structure.isEmpty() || JCartBasicSqlFunctions.isEmptySmiles(structure))
			return false;
		
		String message;
		Object result;
		try {
			ChemicalStructure chemicalStructure = 
				InteropMiscellanious.getChemicalStructure(structure, scanObject.getFlags());
			context.setMolecule(chemicalStructure.asMolecule());
			result = jep.evaluate(context);
		} catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, e.getMessage(), e);
			message = 
				MessageFormat.format("Problem evaluating {0} for {1}: {2}", 
					evalInfo.getEvalOptions(), structure, e.getMessage());
			throw new EvaluationException(message, evalInfo);
		}

		// True becomes 1 and false 0, so the predicate compares them as 1.0 or 0.0.
		if (result instanceof Boolean) {
			// we map booleans by default to integers
			final Boolean b = (Boolean)result;
			result = b.booleanValue() ? new Integer(1) : new Integer(0);
		}
		
		if (result instanceof Double || result instanceof Float || 
			result instanceof Integer || result instanceof Long) {
			// Converting through String.valueOf handles all four types alike: Integer 3 gives "3"
			// then 3.0, and Float 0.1f gives "0.1" then 0.1 rather than its wider binary value.
			String strValue = String.valueOf(result);
			double dbl = Double.parseDouble(strValue);
			return this.cardinalPredicat.isMatching(dbl);
		} else {
			// Any other result type, such as a string, is rejected.
			throw new Exception("Expression "+this.evalInfo.getOptions()+
					" yields "+result.getClass().getName()+
					". Expressions must yield one single number!");
		}
	}

}
