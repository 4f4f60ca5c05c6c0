package beldetia.marvin.services;

import beldetia.jep.CTFactory;
import beldetia.jep.ChemContext;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Represents a ServiceArgument evaluated using Chemical Terms expressions.
 * <p>
 * The expression is evaluated against a molecule, or against the reactants and
 * products of a reaction. The {@link #getPlaceholderText() placeholder text}
 * of this argument is <b>&lt;Chemical Terms&gt;</b>.
 * </p>
 */
public class ChemicalTermsArgument<T> extends AbstractChemicalTermsArgument<T> {

	/**
	 * Default constructor, creating a ChemicalTermsArgument
	 * with no expression specified and without explicit type information.
	 */
	public ChemicalTermsArgument() {
		// Delegates with a null expression, so the argument starts with neither an expression nor
		// a type.
		this(null);
	}
	
	/**
	 * Creates a ChemicalTermsArgument with the given
	 * Chemical Terms expression with the type of the return value not specified.
	 * @param expression Chemical Terms expression
	 */
	public ChemicalTermsArgument(String expression) {
		this(expression, null);
	}
	
	/**
	 * Creates a Chemical Terms argument with the given
	 * Chemical Terms expression and with its return type specified.
	 * @param expression Chemical Terms expression
	 * @param type expected type of the return value
	 */
	public ChemicalTermsArgument(String expression, Class<T> type) {
		super(expression);
		setType(type);
	}
	
	/**
	 * Evaluates the Chemical Terms expression on the given molecule or reaction.
	 * @param molecule molecule to use in the evaluation
	 * @return the evaluation result
	 * @throws IllegalArgumentException if the expression cannot be parsed
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T evaluate(Molecule molecule)
		throws IllegalArgumentException
	{
		T value = null;
		try {
			Evaluator evaluator = CTFactory.createEvaluator();
			ChemContext context = null;
			// A reaction is evaluated against its reactants and products, so the expression can
			// refer to both sides of the reaction.
			if (molecule.isReaction()) {
				RxnMolecule rxn = (RxnMolecule)molecule;
				context = new ReactionContext();
				((ReactionContext)context).setReactants(rxn.getReactants());
				((ReactionContext)context).setProducts(rxn.getProducts());
			} else {
				context = CTFactory.createMolContext();
				((MolContext)context).setMolecule(molecule);
			}
			// The expression is compiled for the concrete context class chosen above, so the same
			// expression text may compile against a reaction context but fail against a molecule
			// context.
			ChemJEP expr = evaluator.compile(getExpression(), context.getClass());
			// The cast is unchecked; a result that does not match T fails only where the caller
			// uses it as T, not here.
			value = (T) expr.evaluate(context);
		} catch (ParseException e) {
			// Parse errors are rethrown unchecked, which matches the documented
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return value;
	}
	
	/**
	 * Inspects whether this argument denotes a valid Chemical Terms expression.
	 */
	@Override
	public boolean isValid() {
		// Compiling is attempted only when the base check passes, so an argument without a type is
		// invalid even if its expression parses.
		if (super.isValid()) {
			boolean result = true;
			try {
				Evaluator evaluator = CTFactory.createEvaluator();
				// This compiles without a context class, so an expression that passes here can
				// still fail in evaluate against a reaction or molecule context.
				evaluator.compile(getExpression());
			}catch (ParseException e) {
				result = false;
			}
			return result;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns a textual representation of this ChemicalTermsArgument.
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Chemical Terms ");
		if (getExpression() != null) {
			sb.append("expression: ");
			sb.append(getExpression());
		}
		// Without an expression the text reads "Chemical Terms  as <type>", with two spaces.
		sb.append(" as ");
		sb.append(getType() == null ? "null" : getType().getName());
		return sb.toString();
	}

	
	/**
	 * Returns the default text <b>&lt;Chemical Terms&gt;</b>.
	 */
	@Override
	public String getPlaceholderText() {
		return "<Chemical Terms>";
	}
	
}
