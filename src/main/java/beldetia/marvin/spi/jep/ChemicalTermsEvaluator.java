package beldetia.marvin.spi.jep;

import beldetia.struc.Molecule;

/**
 * Service that evaluates Chemical Terms expressions for the sketcher (e.g. its analysis box);
 * implemented by {@link beldetia.marvin.jep.ChemicalTermsEvaluatorImpl}.
 */
public interface ChemicalTermsEvaluator {

    /**
     * Evaluates the expression on the molecule.
     *
     * @return the result as text, "" if there is none
     * @throws IllegalArgumentException if the expression has a syntax error
     */
    String evaluate(String expr, Molecule mol) throws Exception;
}
