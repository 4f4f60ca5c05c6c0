/*
 * Evaluates the chemical-terms expression against the target alone; the expression is compiled
 * once in the constructor from the filter string and configuration of the given options.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

public class TargetDependentChemTermFilter extends AbstractChemTermFilter {

	private ChemTermExpression chemTermExpression;

	/**
	 * The exception-ignoring flag comes from the same options, so NOT_HIT replaces evaluation
	 * errors only when those options ask for it.
	 */
	public TargetDependentChemTermFilter(ChemTermsFilterOption chemTermsFilterOptions, ChemTermSubstitution ctSubstitution) {
		super(chemTermsFilterOptions.isIgnoreCTExceptions(), ctSubstitution);
		chemTermExpression = new DefaultChemTermExpression(
						chemTermsFilterOptions.getChemTermsFilter(), chemTermsFilterOptions.getChemTermsFilterConfig());
	}

	@Override
	protected boolean evaluateChemTermExpression(Molecule target) throws ChemTermEvaluationException {
		return chemTermExpression.evaluate(target);
	}

}
