/*
 * Base for chemical-terms filters. Before each evaluation it copies the target's precomputed
 * chemical-term values onto the target molecule as properties, then lets the subclass evaluate the
 * expression against it. Each property name is the substitution prefix plus the value's list
 * index, the same prefix CtSubstitution uses when rewriting the filter expression.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.List;

abstract class AbstractChemTermFilter implements SearchFilter {

	private boolean ignoreChemTermException;
	private ChemTermSubstitution ctSubstitution;

	public AbstractChemTermFilter(boolean ignoreChemTermException, ChemTermSubstitution ctSubstitution) {
		Preconditions.checkNotNull(ctSubstitution);
		this.ignoreChemTermException = ignoreChemTermException;
		this.ctSubstitution = ctSubstitution;
	}

	/**
	 * An evaluation error becomes NOT_HIT when ignoreChemTermException is set and is wrapped
	 * otherwise. Any other exception, including a failed value lookup during substitution, is
	 * wrapped in FilterException.
	 */
	@Override
	public final SearchFilterResult accept(final int cdId, 
			final Supplier<ChemicalStructure> target, 
			final MolIndexEntry targetMolIndex) throws FilterException {
		try {
			applySubstitution(cdId, target.get().asMolecule());
			return SearchFilterResult.fromBoolean(evaluateChemTermExpression(target.get().asMolecule()));
		} catch (ChemTermEvaluationException e) {
			if(ignoreChemTermException){
				return SearchFilterResult.NOT_HIT;
			}
			else {
				throw new FilterException(e);
			}
		} catch(Exception e ) {
			throw new FilterException(e);
		}
	}

	private void applySubstitution(int cdId, Molecule target) throws PersistenceException {
		List<Object> autoCalcValues = ctSubstitution.getAutcalcValue(cdId);
		for(int ctIdx = 0; ctIdx < autoCalcValues.size(); ctIdx++){
			Object autoCalcValue = autoCalcValues.get(ctIdx);
			String key = ChemTermSubstitution.SUBSTITUTED_CT_FIELD_PROPERY_PREFIX + ctIdx;
			target.setPropertyObject(key, autoCalcValue);
		}
	}

	protected abstract boolean evaluateChemTermExpression(Molecule target) throws ChemTermEvaluationException, SearchException;

	/**
	 * The substitution's resources are released when this filter is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		ctSubstitution.close();
		super.finalize();
	}
}
