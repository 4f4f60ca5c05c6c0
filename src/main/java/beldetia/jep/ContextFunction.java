package beldetia.jep;

import beldetia.nfunk.jep.ParseException;

import java.util.Stack;

/**
 * A function whose value comes from the evaluation context: {@code name(arg)} (or {@code name()})
 * gives what the context answers to the callback {@code name} with the argument, e.g. "mol()" the
 * molecule, "reactant(0)" the first reactant.
 */
public class ContextFunction extends ChemFunction {

    private final String name;
    private final ChemJEP jep;

    public ContextFunction(String name, ChemJEP jep) {
        // Any number of arguments, so the parser sets curNumberOfParameters for each call.
        super(-1);
        this.name = name;
        this.jep = jep;
    }

    @Override
    public boolean checkNumberOfParameters(int n) {
        // Only name() and name(arg) are accepted.
        return n <= 1;
    }

    @Override
    public void run(Stack s) throws ParseException {
        // With no argument the context gets null as its argument.
        Object arg = curNumberOfParameters > 0 ? s.pop() : null;
        Object result = jep.callback(name, arg);
        if (result instanceof ParseException) {
            // contexts report an undefined symbol by returning the exception
            throw (ParseException) result;
        }
        // A null answer means the context does not know the name, e.g. "Undefined symbol:
        // reactant(5)".
        if (result == null) {
            throw new ParseException("Undefined symbol: " + name + (arg == null ? "" : "(" + arg + ")"));
        }
        s.push(result);
    }
}
