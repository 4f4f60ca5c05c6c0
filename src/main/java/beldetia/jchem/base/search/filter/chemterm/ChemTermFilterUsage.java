/*
 * Three named kinds of chemical-terms filter usage, without behaviour of their own.
 */
package beldetia.jchem.base.search.filter.chemterm;

public enum ChemTermFilterUsage {

	NONE, MOLSEARCH, EVALUATOR

}
