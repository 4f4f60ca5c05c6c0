/*
 * Evaluates a chosen no-argument method of ElementalAnalysisCalc on a chemical formula and pushes
 * the method's return value. run pops every parameter; a String that matches the formula pattern
 * becomes the formula, and any other String becomes the method name. The pattern and the
 * calculator are created once and kept, so each call sets a new formula on the same calculator
 * before the reflective call.
 */
package beldetia.jep.function;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElementalAnalysis extends ChemFunction {

    /**
     * A formula is one or more element symbols, each one capital letter with an optional
     * lower-case letter, or a bracketed mass such as "[13C]", each with an optional count that
     * does not start with 0, followed by optional dot-separated parts; "C2H6O" and "[13C]H4.H2O"
     * match, "c2" does not.
     */
    private static final String REGEX_FORMULA =
            "((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)+)" +
            "((\\.(((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*)*)";
    
    private Pattern formulaPattern = null;
    ElementalAnalysisCalc ea = null;

    public ElementalAnalysis() {
        super(-1);
    }

    private void initialize() {
        if ( formulaPattern == null ) {
            formulaPattern = Pattern.compile(REGEX_FORMULA);
        }

        if ( ea == null ) {
            ea = new ElementalAnalysisCalc();
        }
    }

    private boolean isValidFormula(String formula) {
        Matcher formulaMatcher = formulaPattern.matcher(formula);
        return formulaMatcher.matches();
    }

    @Override
    public void run(Stack s) throws ParseException {
        initialize();

        String formula = null;
        String function = null;

        // Arguments may come in any order; when several strings qualify for the same role, the one
        // nearest the start of the argument list wins, because it is popped last.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof String) {
                String ps = (String) p;
                if ( isValidFormula(ps) ) {
                    formula = ps;
                    continue;
                }

                function = ps;
                continue;
            }

            throw new ParseException("Illegal argument: " + p);
        }

        if ( formula == null ) {
            throw new ParseException("Formula parameter is not set.");
        }

        if ( function == null ) {
            throw new ParseException("Function parameter is not set.");
        }

        ea.setMolecule(formula);

        Class<? extends ElementalAnalysisCalc> c = ea.getClass();
        Method m = null;
        try {
            // Null parameter types make getMethod look up a public no-argument method, inherited
            // ones included; an unknown name becomes "Invalid function".
            m = c.getMethod(function, (Class<?>[])null);
        } catch (SecurityException e) {
            throw new ParseException("Security exception.", e);
        } catch (NoSuchMethodException e) {
            throw new ParseException("Invalid function: " + function, e);
        }

        if ( m != null ) {
            try {
                // The return value, boxed for primitives, goes onto the stack as it is; reflective
                // failures are all reported as "Cannot invoke function".
                s.push(m.invoke(ea, (Object[])null));
            } catch (IllegalArgumentException e) {
                throw new ParseException("Cannot invoke function: " + function, e);
            } catch (IllegalAccessException e) {
                throw new ParseException("Cannot invoke function: " + function, e);
            } catch (InvocationTargetException e) {
                throw new ParseException("Cannot invoke function: " + function, e);
            }
        }
    }
}
