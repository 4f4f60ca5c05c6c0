/*
 * Evaluates the chemical-terms expression with both the query and the target, for expressions that
 * compare the two. The expression is compiled once and the query is kept for every call.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.chemterm.MissingHitArgumentException;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

public class TargetQueryDependentChemTermFilter extends AbstractChemTermFilter {

	private ChemTermExpression chemTermFilter;
	private Molecule query;

	public TargetQueryDependentChemTermFilter(ChemTermsFilterOption chemTermsFilterOptions, Molecule query, ChemTermSubstitution ctSubstitution) {
		super(chemTermsFilterOptions.isIgnoreCTExceptions(), ctSubstitution);
		this.query = query;
		chemTermFilter = new DefaultChemTermExpression(chemTermsFilterOptions.getChemTermsFilter(),
				chemTermsFilterOptions.getChemTermsFilterConfig());
	}

	/**
	 * Evaluation errors other than the missing-hit case propagate to the base class, which applies
	 * the ignore flag.
	 */
	@Override
	protected boolean evaluateChemTermExpression(Molecule target)	throws ChemTermEvaluationException {
		try {
			return chemTermFilter.evaluate(query, target);
		} catch (MissingHitArgumentException e) {
			// an expression that needs a hit argument is accepted here
			return true;
		}
	}

}
