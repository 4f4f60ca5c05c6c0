package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.Iterator;

/**
 * Handles the case of chem term filters, where the filter result depends on the target, the query and the found match 
 * (@see searchHit variable in chem term filter expressions).
 * both A SearchHit and a full match must be searched.
 *
 */
public class TargetQueryHitDependentChemTermFilter extends AbstractChemTermFilter{ 
	private ChemTermExpression chemTermFilter;
	private Molecule query;
	private CachingStructureMatcher matcher;

	/**
	 * The expression is built once here and evaluated against each target, together with the fixed
	 * query and each hit.
	 */
	public TargetQueryHitDependentChemTermFilter(ChemTermsFilterOption chemTermsFilterOption,Molecule query,CachingStructureMatcher matcher,
			ChemTermSubstitution ctSubstitution) {
		super(chemTermsFilterOption.isIgnoreCTExceptions(),ctSubstitution);
		this.query = query;
		this.matcher = matcher;
		this.chemTermFilter = new DefaultChemTermExpression(chemTermsFilterOption.getChemTermsFilter(),chemTermsFilterOption.getChemTermsFilterConfig());
	}

	
	@Override
	protected boolean evaluateChemTermExpression(Molecule target)  throws ChemTermEvaluationException, SearchException{
		// All hits come from the shared matcher, so hits found for this target are cached there
		// and reused by any other filter that matches the same target object.
		Iterator<SearchHit> matches = matcher.match(new MoleculeGraphWrapper(target));
		while(matches.hasNext()){
			// Accepts as soon as one hit satisfies the expression; later hits are never computed.
			// With no hits at all the target is rejected.
			if (chemTermFilter.evaluate(query, target, matches.next().getSingleHit())){
				return true;
			}
		}
		return false;
	}
}
