package beldetia.marvin.services;

import beldetia.struc.Molecule;

/**
 * Base of the service arguments whose value is a Chemical Terms expression evaluated on a molecule.
 *
 * @param <T> type of the value the expression gives
 */
public abstract class AbstractChemicalTermsArgument<T> extends DynamicArgument<Molecule, T> {

    private String expression;

    /**
     * @param expression the Chemical Terms expression, or null if not given yet
     */
    protected AbstractChemicalTermsArgument(String expression) {
        this.expression = expression;
    }

    /**
     * @return the Chemical Terms expression
     */
    public String getExpression() {
        return expression;
    }

    /**
     * @param expression the Chemical Terms expression
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Valid when the type is known and the expression is not blank.
     */
    @Override
    public boolean isValid() {
        // A null or whitespace-only expression such as "  " is invalid, and the constructor allows
        // null until it is set.
        return super.isValid() && expression != null && expression.trim().length() > 0;
    }
}
