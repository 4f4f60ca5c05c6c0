/*
 * Parses expressions whose functions can call back into a chemical context. The constructor
 * instantiates the context class once, only to read its function names, and registers each name as
 * a ContextFunction bound to this parser. Callers compile first and then evaluate with a
 * ChemContext, which is held only during that evaluation while callback forwards to it. The typed
 * variants read values above 0.5 as true and NaN as undecided.
 */
package beldetia.jep;

import beldetia.marvin.util.CallbackIface;
import beldetia.nfunk.jep.JEP;
import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.SymbolTable;
import beldetia.nfunk.jep.function.PostfixMathCommandI;

public class ChemJEP extends JEP implements CallbackIface { 
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	public static final int UNDECIDED = 2;
	
	private Class	contextClass = null;
	private ChemContext	context = null;
	
	public ChemJEP() throws ParseException {
		this(null);
	}
	
	public ChemJEP(Class contextClass) throws ParseException {
		super();
		setAllowUndeclared(true);
		if (contextClass != null) {
			this.contextClass = contextClass;
      String[] fnames = null;
      try {
				// The instance is created only to list names and is then discarded; a class that
				// cannot be instantiated or accessed fails as a ParseException.
				fnames = ((ChemContext) contextClass.newInstance()).getContextFunctionNames();
			} catch (InstantiationException e) {
				throw new ParseException(e);
			} catch (IllegalAccessException e) {
				throw new ParseException(e);
			}
      if (fnames != null) {
        for (int i=0; i < fnames.length; i++)
          addFunction(fnames[i], new ContextFunction(fnames[i], this));
      }          
		}
	}
	
	/**
	 * Refuses to replace an existing function, so a context name that clashes with an already
	 * registered one makes the constructor fail.
	 */
	public void addFunction(String name, PostfixMathCommandI function) throws ParseException {
		if (getFunction(name) != null) 
			throw new ParseException(
					"Function with name '" + name + "' already exists: " + getFunction(name).getClass() 
					+ "; new function: " + function.getClass() + " cannot be added with the same name."
					);
		super.addFunction(name, function);
	}
	
	protected void setSymbolTable(SymbolTable symTab) {
		this.symTab = symTab;
	}
	
	public void compile(String expression) throws ParseException {
		parseExpression(expression);
	}

	public Object callback(String method, Object arg) {
		if (context == null) 
			return null;
		return context.callback(method, arg);
	}
	
	private void setContext(ChemContext context) {
		this.context = context;
	}

	/**
	 * The finally block resets the context even when evaluation throws, so a callback outside an
	 * evaluation returns null.
	 */
	public Object evaluate(ChemContext context) throws ParseException {
		setContext(context);
		try {
			return getValueAsObject();
		} finally {
			setContext(null);
		}
	}

  public double evaluate_double(ChemContext context) throws ParseException {
    setContext(context);
    try {
      return getValue();
    } finally {
      setContext(null);
    }
  }

	/**
	 * Accepts a double array as is, wraps a single Number (3 gives {3.0}), and converts an Object
	 * array element by element, failing on the first element that is not a Number.
	 */
	public double[] evaluate_doubles(ChemContext context) throws ParseException {
		Object result = evaluate(context);
		if (result instanceof double[]) 
			return (double[]) result;
		if (result instanceof Number)
			return new double[]{((Number) result).doubleValue()};
		if (result instanceof Object[]) {
			Object[] r = (Object[]) result;
      double[] d = new double[r.length];
      for (int i = 0; i < r.length; i++) {
        if (!(r[i] instanceof Number)) 
          throw new ParseException("could not convert to double: " + r[i]);
        d[i] = ((Number) r[i]).doubleValue();
      }
			return d;
		}
		throw new ParseException("could not convert to double[]: " + result);
	}
	
	public boolean evaluate_boolean(ChemContext context) throws ParseException {
		double result = evaluate_double(context);
		if (Double.isNaN(result)) 
			throw new ParseException("Undecided result.");
		return result > 0.5;
	}
	
	public boolean[] evaluate_booleans(ChemContext context) throws ParseException {
		double[] d = evaluate_doubles(context);
		boolean[] b = new boolean[d.length];
		for (int i=0; i<d.length; i++) {
			if (Double.isNaN(d[i])) 
				throw new ParseException("Undecided result.");
			b[i] = d[i] > 0.5;
		}
		return b;
	}
	
	/**
	 * Logical constants are matched by reference. A Double is thresholded at 0.5, so 0.7 gives
	 * TRUE and 0.2 gives FALSE, while NaN, other Number types and anything else give UNDECIDED.
	 */
	public static int getLogicalValue(Object result) {
		if (result == ChemFunction.TRUE) return TRUE;
		if (result == ChemFunction.FALSE) return FALSE;
		if (result == ChemFunction.UNDECIDED) return UNDECIDED;
		if (result instanceof Double) {
			double d = ((Double) result).doubleValue();
			if (!Double.isNaN(d)) return d > 0.5 ? TRUE : FALSE;
		}
		return UNDECIDED;
	}


	public static boolean isUndecided(Object result) {
		return result == ChemFunction.UNDECIDED;
	}
}
