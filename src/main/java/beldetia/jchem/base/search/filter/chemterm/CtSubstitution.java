/*
 * Rewrites a chemical-terms filter expression so that parts matching the collection's
 * auto-calculated chemical terms refer to prefixed property names, and supplies those values for
 * each molecule. The constructor merges the expressions through SubstitutionUtil. When anything
 * was substituted, it opens an AutocalcCtValueFilter over the used columns. getAutcalcValue then
 * reads values by cd_id, and close releases that filter.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.AutocalcCtValueFilter;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jep.util.SubstitutionUtil;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CtSubstitution implements ChemTermSubstitution {

	private static final Logger logger = Logger.getLogger(CtSubstitution.class.getName());
	private AutocalcCtValueFilter filter;
	private String mergedFilterExpression;

	public CtSubstitution(TargetCollection targetCollection, String filterExpression) throws PersistenceException {
		TargetCollectionMetaData meta = targetCollection.getMetaData();
		String[] expressions = meta.getAutoCalculatedChemicalTerms();
		SubstitutionUtil su = merge(expressions, filterExpression);		
		mergedFilterExpression = su.getModifiedExpression(ChemTermSubstitution.SUBSTITUTED_CT_FIELD_PROPERY_PREFIX);
		if(logger.isLoggable(Level.FINER)){
			logger.finer("mergedFilterExpression="+mergedFilterExpression);
		}
		
		// A null rewrite means nothing was substituted: the original expression is kept, no value
		// filter is opened, and getAutcalcValue returns an empty list.
		if(mergedFilterExpression == null){
			mergedFilterExpression = filterExpression;
			return;
		}
		
		int[] indexesOfExpressionsToSubstitute = su.getUsedColumns();
		filter = targetCollection.createAutocalcCtValueFilter(indexesOfExpressionsToSubstitute);
	}
	
	private SubstitutionUtil merge(String[] expressions, String filterExpression) {
		SubstitutionUtil su = new SubstitutionUtil();
		su.setExpression(filterExpression);
		su.setSubExpressions(expressions);
		su.evaluate();
		return su;
	}

	@Override
	public List<Object> getAutcalcValue(int cdId) throws PersistenceException {
		if(filter == null){
			return Collections.emptyList();
		}
		return filter.getCtValues(cdId);
	}

	@Override
	public void close() throws PersistenceException {
		if(filter != null){
			filter.close();
		}
	}

	@Override
	public String getMergedFilterExpression() {
		return mergedFilterExpression;
	}

}
